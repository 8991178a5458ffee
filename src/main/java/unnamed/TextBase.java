/*
 * Gives subclasses character arrays for a text and its label.
 */
package unnamed;

public abstract class TextBase extends KeyStateTracker {
  public char[] textChars;
  public char[] labelChars;
}
