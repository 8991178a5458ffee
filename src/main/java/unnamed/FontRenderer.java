package unnamed;

/**
 * The text drawing type that BitmapFont implements.
 */
public interface FontRenderer {
}
