package unnamed;

public abstract class KeyInput extends MenuBase {

  public final void initKeys() {
    liveStates = new byte[JAVA_KEY_COUNT];
    frameStates = new byte[JAVA_KEY_COUNT];
    keyLock = new Object();
  }


  /**
   * With bit 27 set, first runs the plain query on frameStates; failing that, reads liveStates and
   * marks a hit as held.
   */
  public final boolean isPressed(int keyCode) {
    // bit 27 selects the live table
    boolean down = (keyCode & 0x8000000) != 0;
    keyCode &= ~0x8000000;
    byte[] state = down ? liveStates : frameStates;
    if (down && isPressed(keyCode)) {
      return true;
    }
    // True only while JUST_DOWN is set and CONSUMED is not.
    boolean result = (state[keyCode] & STATE_JUST_DOWN) != 0 && (state[keyCode] & STATE_CONSUMED) == 0;
    if (down && result) {
      liveStates[keyCode] |= STATE_HELD;
    }
    return result;
  }


  public final boolean isDown(int keyCode) {
    // Value 7 means all three bits are set and never counts as down.
    return frameStates[keyCode] != 7 && ((frameStates[keyCode] & STATE_CONSUMED) != 0 || (frameStates[keyCode] & STATE_JUST_DOWN) != 0);
  }


  /**
   * Ignored while BaseGameCanvas.suspended; handleKey sees the raw code before the table is updated.
   */
  public final void keyPressed(int keyCode) {
    if (BaseGameCanvas.suspended) {
      return;
    }
    handleKey(keyCode);
    System.currentTimeMillis();
    updateKey(keyCode, STATE_JUST_DOWN);
  }


  public final void keyReleased(int keyCode) {
    if (BaseGameCanvas.suspended) {
      // While suspended, only a release of code 53 clears the flag and calls showNotify.
      if (keyCode == KEY_NUM5) {
        BaseGameCanvas.suspended = false;
        showNotify();
      }
      return;
    }
    else {
      updateKey(keyCode, STATE_RELEASED);
    }
  }


  private void updateKey(int keyCode, int state) {
    // Digit codes 48..57 map to slots 0..9, 42 and 35 to 10 and 11, listed negative codes to
    // 14..22; any other code is dropped.
    int slot = (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ? keyCode
        - KEY_NUM0 : -1;
    switch (keyCode) {

      case -1:
        slot = 15;
        break;

      case -2:
        slot = 16;
        break;

      case -3:
        slot = 17;
        break;

      case -4:
        slot = 18;
        break;

      case -8:
        slot = 19;
        break;

      case -11:
        slot = 20;
        break;

      case -6:
        slot = 21;
        break;

      case -7:
        slot = 22;
        break;

      case -5:
        slot = 14;
        break;

      case KEY_STAR:
        slot = 10;
        break;

      case KEY_POUND:
        slot = 11;
        break;
    }
    synchronized (keyLock) {
      if (slot != -1) {
        // A press overwrites the slot with JUST_DOWN alone. Other bits are ORed in only if the key
        // is already down, so a release without a press leaves 0.
        if (state == STATE_JUST_DOWN) {
          liveStates[slot] = (byte) state;
        }
        else if (liveStates[slot] != 0) {
          liveStates[slot] |= state;
        }
      }
    }
  }


  /**
   * Tags every down key as held, e.g. JUST_DOWN 1 becomes 3.
   */
  public final void markHeld() {
    for (int i = 0; i < JAVA_KEY_COUNT; i++) {
      if (liveStates[i] != 0) {
        liveStates[i] |= STATE_HELD;
      }
    }
  }


  abstract void handleKey(int keyCode);


  byte  liveStates[];

  byte  frameStates[];

  Object keyLock;

  static final int JAVA_KEY_COUNT = 23;

  static final int STATE_HELD     = 2;

  static final int STATE_CONSUMED = 4;

  static final int STATE_RELEASED = 2;

  private static final int STATE_JUST_DOWN = 1;
}
