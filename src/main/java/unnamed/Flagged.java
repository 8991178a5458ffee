package unnamed;

public abstract class Flagged extends GameLoop implements TimerListener {

  private int flags = 0;


  public final boolean hasFlag(int mask) {
    return (flags & mask) > 0;
  }


  /**
   * Sets or clears the bits, then fires onSoundFlagChanged for bit 1 and onVibrationFlagChanged for
   * bit 2 whenever the mask includes them.
   */
  public final void setFlag(int mask, boolean flag) {
    flags = (flag) ? (flags | mask) : (flags & ~mask);

    if ((mask & 1) > 0) {
      onSoundFlagChanged();
    }
    if ((mask & 2) > 0) {
      onVibrationFlagChanged();
    }
  }

  public final void sendEvent(int slot, int loops) {
    dispatchEvent(8, slot, loops);
  }

  /**
   * GameLoop: pauseThread calls it when the app is paused or hidden (pauseApp, hideNotify), and
   * every sound stops. That can come before load step 2 has created the players.
   */
  public void onPauseRequest() {
    if (players != null) {
      stopAll();
    }
  }

  /**
   * GameLoop: CodeEntryCanvas.run calls onStop and then onStopped as the loop parks after a pause;
   * the sound already stopped in onPauseRequest, so nothing is left to do.
   */
  public void onStop() {
  }

  public void onStopped() {
  }
}
