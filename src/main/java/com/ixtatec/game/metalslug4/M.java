/*
 * Entry class whose constructor hands a new GameScreen to BaseMidlet.
 */
package com.ixtatec.game.metalslug4;

import unnamed.BaseMidlet;
import unnamed.GameScreen;

public class M extends BaseMidlet
{
	public M()
	{
		super( new GameScreen() );
	}
}
