package unnamed;

public abstract class ScratchBuffer {
  public int[]      ints;
  public Object[]   objects;
  // The same array as ints, under the names the subclasses and their callers read it by; only
  // setInts assigns them, so all six always denote one array.
  public int[]      vars;
  public int[]      state;
  public int[]      values;
  public int[]      data;
  public int[]      attrs;


  public ScratchBuffer() {}

  public ScratchBuffer(int numObjects) {
    objects = new Object[numObjects];
  }

  /**
   * Sets ints, and with it each of its other names, to the given array (null drops it).
   */
  protected final void setInts(int[] array) {
    ints = vars = state = values = data = attrs = array;
  }


  /**
   * Clears each object slot, then drops both arrays; a repeat call changes nothing further.
   */
  public final void release() {
    setInts(null);
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        objects[i] = null;
      }
    }
    objects = null;
  }

}
