package unnamed;

/**
 * Declares nothing; it only gives BaseGameCanvas an abstract subtype.
 */
public abstract class Entity extends BaseGameCanvas {
}
