package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager. Each of the 29 slots holds one sound read into memory (slots 0 to 8 MIDI,
 * 9 to 28 WAV, as StageScene.mimeType says), and the one player plays the slot started last.
 * Nothing plays while the sound option (flag 1) is off, and a sound the device cannot play is
 * skipped, so the game goes on silent.
 */
public abstract class Entity extends BaseGameCanvas {

    /**
     * Resource name of each slot, "" where the slot has no sound. Callers test for "" by identity,
     * so an empty slot must hold the literal "". 0 title music, 1 sound-on jingle, 2 stage music,
     * 3 and 4 stage music for frame index 1 and 2, 6 boss music, 7 area cleared, 9 to 15 and
     * 17 to 24 effects. Slots 5 (frame index -1), 8 (loaded by the results screens), 16 and 25 to
     * 28 are never played, so they stay "".
     */
    final String[] soundPaths = new String[] {
        "/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/s4.mid", "", "/s6.mid", "/s7.mid", "",
        "/s9.wav", "/s10.wav", "/s11.wav", "/s12.wav", "/s13.wav", "/s14.wav", "/s15.wav", "",
        "/s17.wav", "/s18.wav", "/s19.wav", "/s20.wav", "/s21.wav", "/s22.wav", "/s23.wav",
        "/s24.wav", "", "", "", ""
    };

    // Set up by load step 2 (GameScreen.runLoadStep). Player i holds slot playerSounds[i] (-1 for
    // none) and playerPlaying[i] tells whether it was started and not stopped since.
    Player[] players;
    int[] playerSounds;
    // Per slot: the bytes read by loadSlot (null when not loaded), the MIME type, the volume
    // (0 to 100) and the loop count (-1 repeats until stopped).
    byte[][] soundData;
    String[] soundTypes;
    int[] soundVolumes;
    int[] soundLoops;
    // Allocated with the players; the one-player manager keeps no more state for them.
    int[] playerStates;
    boolean[] playerPlaying;
    // Guards the players; keys and the game thread both start and stop sounds.
    Object soundLock;

    /** The time given to setRepeatTime, -1 when none is set. */
    private long repeatTime = -1L;

    public final boolean hasSlot(int slot) {
        return soundData[slot] != null;
    }

    /**
     * Reads the resource into the slot. A missing or unreadable file leaves the slot unloaded, so
     * it never plays.
     */
    public final void loadSlot(String path, String type, int slot) {
        soundData[slot] = ResourceUtil.readResource(path);
        soundTypes[slot] = type;
    }

    public final void clearSlot(int slot) {
        stop(slot, true);
        soundData[slot] = null;
        soundTypes[slot] = null;
    }

    /**
     * Plays a loaded slot from its start on the player, which drops whatever it held. loops is the
     * number of times to play (-1 until stopped); 0 takes the slot's own count (dispatchEvent).
     */
    public final void startSlot(int slot, int loops) {
        if (!((Flagged) this).hasFlag(1) || soundData[slot] == null) {
            return;
        }
        synchronized (soundLock) {
            closePlayer(0);
            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), soundTypes[slot]);
                players[0] = player;
                playerSounds[0] = slot;
                player.realize();
                player.prefetch();
                // Players without a volume control keep the device level.
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(soundVolumes[slot]);
                }
                player.setLoopCount(loops != 0 ? loops : soundLoops[slot]);
                player.start();
                playerPlaying[0] = true;
            } catch (Exception e) {
                // No audio device, or data the device cannot play: this sound is skipped.
                closePlayer(0);
            }
        }
    }

    /**
     * Stops the slot if a player holds it. With close the player is also released; without, it
     * only stops, and the next startSlot releases it.
     */
    public final void stop(int slot, boolean close) {
        synchronized (soundLock) {
            for (int i = 0; i < players.length; ++i) {
                if (players[i] != null && playerSounds[i] == slot) {
                    if (close) {
                        closePlayer(i);
                    } else {
                        try {
                            players[i].stop();
                        } catch (Exception e) {
                        }
                        playerPlaying[i] = false;
                    }
                }
            }
        }
    }

    public final void stopAll() {
        synchronized (soundLock) {
            for (int i = 0; i < players.length; ++i) {
                closePlayer(i);
            }
        }
    }

    private void closePlayer(int i) {
        if (players[i] != null) {
            try {
                players[i].close();
            } catch (Exception e) {
            }
            players[i] = null;
        }
        playerSounds[i] = -1;
        playerPlaying[i] = false;
    }

    /**
     * Type 8 (Flagged.sendEvent, after each load) sets the slot's loop count: 1 for menu music
     * and effects, -1 for stage music, so that it repeats until stopped.
     */
    public final void dispatchEvent(int type, int slot, int value) {
        if (type == 8) {
            soundLoops[slot] = value;
        }
    }

    /** Sets the time that computeDelay counts down to; -1 clears it. */
    public final void setRepeatTime(long time) {
        repeatTime = time;
    }

    /**
     * TimerListener: the time left from time until the repeat time, or 0 when it has passed or
     * none is set. No caller in the game asks for it.
     */
    public long computeDelay(int type, int index, long time) {
        return repeatTime > time ? repeatTime - time : 0L;
    }

    /**
     * TimerListener: Flagged.setFlag calls it when bit 1, the sound option, changes. Turning sound
     * off stops every player; load step 1 clears the flag before step 2 has created them.
     */
    public void onSoundFlagChanged() {
        if (players != null && !((Flagged) this).hasFlag(1)) {
            stopAll();
        }
    }

    /**
     * TimerListener: Flagged.setFlag calls it when bit 2, the vibration option, changes. Sound has
     * nothing to do then.
     */
    public void onVibrationFlagChanged() {
    }
}
