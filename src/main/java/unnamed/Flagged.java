package unnamed;

public abstract class Flagged extends GameLoop implements TimerListener {

  private int flags = 0;


  public final boolean hasFlag(int mask) {
    return (flags & mask) > 0;
  }


  /**
   * Sets or clears the bits, then fires onShow for bit 1 and onHide for bit 2 whenever the mask
   * includes them.
   */
  public final void setFlag(int mask, boolean flag) {
    flags = (flag) ? (flags | mask) : (flags & ~mask);

    if ((mask & 1) > 0) {
      onShow();
    }
    if ((mask & 2) > 0) {
      onHide();
    }
  }

  public final void sendEvent(int key, int repeat) {
    dispatchEvent(8, key, repeat);
  }
}
