package unnamed;

/**
 * Supplies a delay for a type, index and time, and receives hide and show notices.
 */
public interface TimerListener {
   long computeDelay(int type, int index, long time);

   void onHide();

   void onShow();
}
