/*
 * Empty abstract layer that adds nothing to BaseScreen2 for its subclasses.
 */
package unnamed;

public abstract class BaseObject extends BaseScreen2 {
}
