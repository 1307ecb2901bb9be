/*
 * Stores int and String values by slot, one record per slot, each encoded with DataOutputStream as
 * a 4-byte int or a UTF string. Every read and write opens the store, creating it if it does not
 * exist, and closes it before returning. Reads give 0 or null for a slot that was never written,
 * that holds an empty record, or that fails. Writes add empty records until the slot's record
 * exists, then overwrite it.
 */
package com.lannolor.agave;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Int and String values by slot in one record store; record i + 1 holds slot i.
 */
public class RecordStorage implements Host {

    private final String name;

    public RecordStorage(String name) {
        this.name = name;
    }

    /** True while no value was ever written. */
    public boolean isEmpty() {
        RecordStore store = null;
        try {
            // Opening with create set to true means that even this check creates the store, and
            // any error is reported as empty.
            store = RecordStore.openRecordStore(name, true);
            return store.getNumRecords() == 0;
        } catch (Exception e) {
            return true;
        } finally {
            close(store);
        }
    }

    public int readInt(int slot) {
        byte[] data = read(slot);
        try {
            // readInt decodes the first four bytes whatever the slot holds, and a record shorter
            // than four bytes gives 0.
            return data == null ? 0 : new DataInputStream(new ByteArrayInputStream(data)).readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public String readString(int slot) {
        byte[] data = read(slot);
        try {
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public void writeInt(int value, int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(value);
            write(slot, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeString(String value, int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A null value is stored as an empty string, so readString then returns "" rather than
            // null.
            new DataOutputStream(bytes).writeUTF(value == null ? "" : value);
            write(slot, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] read(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Record ids count up from 1, so when slot + 1 is at least the next id the slot was
            // never written. For slot 2 (record 3) with next id 3, this returns null.
            if (slot + 1 >= store.getNextRecordID()) {
                return null;
            }
            byte[] data = store.getRecord(slot + 1);
            // Padding records are empty, so skipped slots read as 0 or null.
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Exceptions propagate to writeInt or writeString, which print them.
     */
    private void write(int slot, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Records are numbered from 1 in order, so empty ones fill the gap up to the slot.
            while (store.getNextRecordID() <= slot + 1) {
                store.addRecord(new byte[0], 0, 0);
            }
            // Writing slot 3 into a store whose next id is 2 first adds records 2, 3 and 4, then
            // overwrites record 4.
            store.setRecord(slot + 1, data, 0, data.length);
        } finally {
            close(store);
        }
    }

    /**
     * Close failures are printed and not thrown, so a value already read is still returned.
     */
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
