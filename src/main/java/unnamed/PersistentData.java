/*
 * Saves game state and settings into two record stores, "a" and "b", each holding one record.
 * Subclasses supply the byte layout through the read and write methods. Writes are refused until
 * the matching loaded flag is set, so saving before any load can't replace a stored record.
 * readRecord returns a store's record, or null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public abstract class PersistentData extends SizeAwareCanvas {

    public boolean stateLoaded;
    public boolean settingsLoaded;

    protected PersistentData() {
    }

    public abstract void readState(DataInputStream input);

    public abstract boolean writeState(DataOutputStream output);

    public abstract void readSettings(DataInputStream input);

    public abstract boolean writeSettings(DataOutputStream output);

    public final boolean saveSlot(int slot) {
        boolean saved = false;
        // Nothing is written until stateLoaded is set. Any exception is swallowed and shows only as
        // a false return.
        if (!this.stateLoaded) {
            return false;
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            try {
                try {
                    this.writeState(output);
                    output.flush();
                    saved = writeRecord(buffer.toByteArray(), "a");
                } finally {
                    output.close();
                }
            } catch (Exception e) {
            }
            return saved;
        }
    }

    public final boolean syncSettings(int slot) {
        boolean saved = false;
        // Works like saveSlot, but is gated by settingsLoaded and writes store "b".
        if (!this.settingsLoaded) {
            return false;
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            try {
                try {
                    this.writeSettings(output);
                    output.flush();
                    saved = writeRecord(buffer.toByteArray(), "b");
                } finally {
                    output.close();
                }
            } catch (Exception e) {
            }
            return saved;
        }
    }


    /**
     * Deleting first normally leaves a fresh store, so addRecord creates record 1, which is the
     * first id a new store gives. If the delete fails and the old store remains, record 1 is
     * overwritten instead. Any failure returns false.
     */
    private static boolean writeRecord(byte[] data, String storeName) {
        try {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }

            RecordStore store = RecordStore.openRecordStore(storeName, true);

            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] readRecord(String storeName) {
        try {
            // Opened without create, so a missing store, a missing record 1 or any other error
            // gives null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);

            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
