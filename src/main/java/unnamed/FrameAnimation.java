/*
 * Pages through lists kept as seven-short records in frames, one per frameIndex: slot 0 holds the
 * first visible item, slot 1 the visible count and slot 4 the total.
 */
package unnamed;

public abstract class FrameAnimation extends T9TextInput {
  public short[] frames;
  public int     frameIndex;

  public final void popFrame() {
    frameIndex = Math.max(frameIndex - 1, 0);
  }

  public final boolean isLastPage() {
    if (frameIndex != -1) {
      int index = frameIndex * 7;
      return frames[index] >= frames[index + 4] - frames[index + 1];
    }
    return true;
  }

  /**
   * With a total of 10 and a count of 4, first goes 0, 4, then 6 (capped at 10 - 4), where
   * isLastPage turns true.
   */
  public final void nextPage() {
    int index = frameIndex * 7;
    if (frames[index] < frames[index + 4] - frames[index + 1]) {
      frames[index] = (short) Math.min(frames[index] + frames[index + 1], frames[index + 4]
          - frames[index + 1]);
    }
  }

  public final int getVisibleCount() {
    return frames[frameIndex * 7 + 1];
  }

  public final int getFirstVisible() {
    int index = frameIndex * 7;
    return frames[index];
  }
}
