package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseGameCanvas extends GameCanvas
{
	public static boolean suspended = false;

	/**
	 * Constructeur par défaut.
	 */
	protected BaseGameCanvas() {
		// False leaves key events delivered to the key handlers.
		super(false);
		this.setFullScreenMode(true);
	}

	/** Rend visible le contenu du Buffer. */
	public final void refresh() {
		// serviceRepaints blocks until the requested paint has completed.
		repaint();
		serviceRepaints();
	}
}
