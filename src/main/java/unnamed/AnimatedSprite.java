/*
 * Plays frame sequences from a sprite sheet and keeps all of its state in the shared ints array:
 * the current frame item, scene, frame index, play mode, step direction, last step time,
 * visibility and a done flag. A call to moveTo or select picks a scene and a start frame. Repeated
 * calls to advance then step frames as the canvas frame counter rises. paint and getOffsets use
 * the frame item that results. When a pass ends and ints[5] holds a scene, advance chains into
 * that scene, using ints[3] as the mode and ints[7] as the start frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends ScratchBuffer {
  private final void setDone(boolean done) { ints[12] = (done ? 1 : 0); }

  public AnimatedSprite() {}
  public AnimatedSprite(SpriteSheet sheet, int initIdx, boolean show) {
    init(sheet, initIdx, show, 0, 0, null);
  }
  /**
   * Slot 0 of objects holds the ints array and slot 1 the sheet, and any extra ints or object
   * slots follow these fixed ones. A hidden sprite stores initIdx directly as the frame item and
   * has no scene. The done flag is set last, so isDone reports true right after init even when
   * moveTo ran.
   */
  public final void init(SpriteSheet sheet, int initIdx, boolean show, int extraCount, int extraObjCount, Object[] extraObjects) {
    objects = new Object[2 + extraObjCount];
    setInts(new int[13 + extraCount]);
    objects[0] = ints;
    if (sheet != null) objects[1] = sheet;
    ints[10] = (show ? 1 : 0);
    ints[11] = 1;
    if (show) {
      moveTo(initIdx, 1, 0, true);
    } else {
      ints[4] = -1;
      ints[1] = initIdx;
    }
    ints[12] = 1;
  }
  public final SpriteSheet getModel() {
    return (SpriteSheet)objects[1];
  }
  public final void select(int scene) {
    moveTo(scene, 0, 0, true);
  }
  public final void moveTo(int newScene, int playMode, int startFrame, boolean autoStart) {
    if (newScene < 0) return;
    setDone(false);
    // Wraps the start frame into the scene, so 6 in a 4-frame scene becomes 2.
    startFrame %= getModel().getAnchorItemCount(newScene);
    // Clears any queued follow-up scene, so a new selection never chains into an old one.
    ints[5] = -1;
    ints[4] = newScene;
    ints[6] = (startFrame);
    ints[8] = ((StageScene)BaseMidlet.canvas).frameCounter;
    ints[2] = playMode;
    // Modes 0 to 2 step forward and modes 3 and 4 step backward; any other mode keeps the frame in
    // place.
    switch (playMode) {
    case 0: 
    case 1: 
    case 2: 
      ints[9] = 1;
      break;
    case 3: 
    case 4: 
      ints[9] = -1;
      break;
    default: 
      ints[9] = 0;
    }
    ints[1] = getModel().getAnchorItem(ints[4], startFrame, 0);
  }

  // Steps through every frame whose delay has elapsed since the last step.
  public final boolean advance() {
    boolean hitEnd = false;
    if (ints[10] != 0) {
      int now = ((StageScene)BaseMidlet.canvas).frameCounter;
      int cycleLength = getModel().getAnchorItemCount(ints[4]);
      int t = ints[6];
      while (true) {
        int delay;
        int start;
        // The delay is 80% of the sheet value, so 10 becomes 8, and a zero delay holds the frame
        // forever. With the last step at 100, a delay of 8 and now at 110, the due time 108 has
        // passed and the frame steps.
        if ((delay = getModel().getAnchorItem(ints[4], t, 1) * 80 / 100) == 0 || (start = ints[8] + delay) - now > 0) {
          ints[6] = t;
          ints[1] = getModel().getAnchorItem(ints[4], t, 0);
          return hitEnd;
        }
        t += ints[9];
        hitEnd = false;
        // Modes 0 and 3 play once, stop on the end frame and set done; modes 1 and 4 wrap around;
        // mode 2 bounces and flips direction at each end.
        switch (ints[2]) {
        case 0: 
          if (t >= cycleLength) {
            t = cycleLength - 1;
            hitEnd = true;
            setDone(true);
          }
          break;
        case 3: 
          if (t < 0) {
            t = 0;
            hitEnd = true;
            setDone(true);
          }
          break;
        case 1: 
          if (t >= cycleLength) {
            t = 0;
            hitEnd = true;
          }
          break;
        case 4: 
          if (t < 0) {
            t = cycleLength - 1;
            hitEnd = true;
          }
          break;
        case 2: 
          if (t <= 0) {
            t = 0;
            ints[9] = 1;
            hitEnd = true;
          }
          else if (t >= cycleLength - 1) {
            t = cycleLength - 1;
            ints[9] = -1;
            hitEnd = true;
          }
          break;
        default: 
          hitEnd = true;
        }
        // A queued scene takes over as soon as any pass ends, so the rest of the elapsed time is
        // not spent on the old scene.
        if ((hitEnd) && (ints[5] != -1)) {
          moveTo(ints[5], ints[3], ints[7], true);
          return hitEnd;
        }
        // Moves the step time on by exactly the delay rather than to now, so several overdue
        // frames can pass in one call.
        ints[8] = start;
      }
    }
    return hitEnd;
  }
  public final boolean isDone() {
    if (ints[12] != 0) return true; return false;
  }
  public final void paint(Graphics painter, int x, int y, int anchor) {
    getModel().paintFrame(painter, ints[1], -1, x, y, anchor);
  }
  public final int[] getOffsets(int[] dest, int anchor) {
    dest = getModel().getFrameInfo(ints[1], dest);
    // Anchor 4 turns the x offset into the negated far edge: an offset of 3 with a width of 10
    // becomes -13.
    if (anchor == 4) dest[0] = -(dest[0] + dest[2]);
    return dest;
  }
}
