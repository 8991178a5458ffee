package unnamed;

public final class SymbolCodec {

  private SymbolCodec() {}

  /**
   * Index in, one-char array out; encode reverses it and returns -1 for unknown input.
   */
  public static char[] decode(int index) {
    return new char[] { "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".charAt(index)    };
  }


  public static int encode(char chars[]) {
    return "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".indexOf(new String(chars));
  }
}
