package unnamed;

public abstract class ScratchBuffer {
  public int[]      ints;
  public Object[]   objects;


  public ScratchBuffer() {}

  public ScratchBuffer(int numObjects) {
    objects = new Object[numObjects];
  }


  /**
   * Clears each object slot, then drops both arrays; a repeat call changes nothing further.
   */
  public final void release() {
    ints = null;
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        objects[i] = null;
      }
    }
    objects = null;
  }

}
