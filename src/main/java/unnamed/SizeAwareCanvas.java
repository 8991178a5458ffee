/*
 * Gives the entity a sizeChanged hook that ignores every size change.
 */
package unnamed;

public abstract class SizeAwareCanvas extends Entity
{
	public final void sizeChanged(int w, int h) {
	}
}
