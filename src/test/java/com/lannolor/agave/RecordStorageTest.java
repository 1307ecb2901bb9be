/*
 * Checks that ints and strings written to a named record store are read back by a new
 * RecordStorage opened on the same name, and that an unwritten slot reads 0.
 */
package com.lannolor.agave;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest {

    @BeforeClass
    public static void device() {
        Device.start();
    }

    @Test
    public void slotsSurviveReopening() {
        RecordStorage store = new RecordStorage("TEST_SLOTS");
        assertTrue(store.isEmpty());
        // The value comes first and the slot second: 42 goes into slot 5.
        store.writeInt(42, 5);
        store.writeString("day", 46);
        RecordStorage again = new RecordStorage("TEST_SLOTS");
        assertFalse(again.isEmpty());
        assertEquals(42, again.readInt(5));
        assertEquals("day", again.readString(46));
        assertEquals(0, again.readInt(3));
        // Overwriting slot 5 replaces 42 with 7 for the next store opened.
        again.writeInt(7, 5);
        assertEquals(7, new RecordStorage("TEST_SLOTS").readInt(5));
    }
}
