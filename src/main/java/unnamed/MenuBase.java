package unnamed;

/**
 * Adds nothing to BaseScreen and serves only as a shared supertype.
 */
public abstract class MenuBase
extends BaseScreen {
}
