package unnamed;

/**
 * Supplies a delay for a type, index and time, and receives notices when the sound or vibration
 * flag changes.
 */
public interface TimerListener {
   long computeDelay(int type, int index, long time);

   void onVibrationFlagChanged();

   void onSoundFlagChanged();
}
