/*
 * Tests CryptoServerDatabase on a keys.db file in a fresh temporary directory, so each test starts
 * from a missing, empty database. Errors are matched by code, each an offset from
 * E_JCSA_DB_JNI_ERR. Records returned by find hold the key followed by the data, which every array
 * comparison relies on.
 */
package BelraTo;

import static BelraTo.CryptoServerDatabase.*;
import static BelraTo.CryptoServerTest.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CryptoServerDatabase against the stand-in (stubs/libcs2/db.c).
 */
class CryptoServerDatabaseTest
{
    // the stand-in's errors (stubs/libcs2/db.c)
    private static final int NOT_FOUND = E_JCSA_DB_JNI_ERR + 1, KEY_EXISTS = E_JCSA_DB_JNI_ERR + 2,
            KEY_LENGTH = E_JCSA_DB_JNI_ERR + 3, READ_ONLY = E_JCSA_DB_JNI_ERR + 4, LOCKED = E_JCSA_DB_JNI_ERR + 5;

    /**
     * JUnit injects a new directory for each test, and open always resolves keys.db inside it, so
     * several handles in one test share one file.
     */
    @TempDir
    Path dir;

    private CryptoServerDatabase open(int mode) throws Exception
    {
        return new CryptoServerDatabase(dir.resolve("keys.db").toString(), mode);
    }

    /**
     * Casts ints to bytes, so values above 0x7F such as 0x80 need no cast at each call.
     */
    private static byte[] bytes(int... values)
    {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    void records() throws Exception
    {
        CryptoServerDatabase db = open(SDB_RDWR);
        // The index length is expected to be 0 on an empty file and to follow the key length
        // later, 2 after two-byte keys.
        assertEquals(0, db.getIndexLength());
        db.insert(bytes(1, 1), bytes(10));
        db.insert(bytes(1, 2), bytes(20));
        // update replaces the whole data, so key 1,1 ends with 11,12 instead of 10.
        db.update(bytes(1, 1), bytes(11, 12));
        db.delete(bytes(1, 2));
        db.close();

        // Reopening checks that insert, update and delete reached the file, not just the open
        // handle.
        CryptoServerDatabase reopened = open(SDB_RDWR);
        assertEquals(2, reopened.getIndexLength());
        assertArrayEquals(bytes(1, 1, 11, 12), reopened.find(SDB_EQUAL, bytes(1, 1)));
        assertCode(NOT_FOUND, () -> reopened.find(SDB_EQUAL, bytes(1, 2)));
        reopened.close();
    }

    @Test
    void walk() throws Exception
    {
        CryptoServerDatabase db = open(SDB_RDWR);
        db.insert(bytes(0x80), bytes(3)); // above 0x7F in unsigned byte order
        db.insert(bytes(0x01), bytes(1));
        db.insert(bytes(0x7F), bytes(2));

        // GTEQ on an existing key returns that key, while GREATER steps to the next one: 0x01
        // leads to 0x7F and 0x7F to 0x80, and stepping past the last key fails with NOT_FOUND.
        assertArrayEquals(bytes(0x01, 1), db.find(SDB_GTEQ, bytes(0x01)));
        assertArrayEquals(bytes(0x7F, 2), db.find(SDB_GREATER, bytes(0x01)));
        assertArrayEquals(bytes(0x80, 3), db.find(SDB_GREATER, bytes(0x7F)));
        assertCode(NOT_FOUND, () -> db.find(SDB_GREATER, bytes(0x80)));
        db.close();
    }

    @Test
    void keyRules() throws Exception
    {
        CryptoServerDatabase db = open(SDB_RDWR);
        db.insert(bytes(1, 2), bytes(1));
        assertCode(KEY_EXISTS, () -> db.insert(bytes(1, 2), bytes(2)));
        // Once two-byte keys exist, a three-byte key is expected to be refused with KEY_LENGTH.
        assertCode(KEY_LENGTH, () -> db.insert(bytes(1, 2, 3), bytes(3)));
        assertCode(NOT_FOUND, () -> db.update(bytes(9, 9), bytes(4)));
        assertCode(NOT_FOUND, () -> db.delete(bytes(9, 9)));
        db.close();
    }

    @Test
    void readOnly() throws Exception
    {
        CryptoServerDatabase db = open(SDB_RDONLY);
        // A read-only open of a missing file is expected to reject writes yet still report index
        // length 0.
        assertCode(READ_ONLY, () -> db.insert(bytes(1), bytes(1)));
        assertEquals(0, db.getIndexLength());
        db.close();
    }

    @Test
    void lock() throws Exception
    {
        CryptoServerDatabase first = open(SDB_RDWR);
        CryptoServerDatabase second = open(SDB_RDWR);
        // While first holds the lock, second is expected to fail on both reads and writes; after
        // unlock it sees the record first inserted.
        first.lock();
        first.insert(bytes(5), bytes(50));
        assertCode(LOCKED, () -> second.find(SDB_EQUAL, bytes(5)));
        assertCode(LOCKED, () -> second.insert(bytes(6), bytes(60)));
        first.unlock();
        assertArrayEquals(bytes(5, 50), second.find(SDB_EQUAL, bytes(5)));

        second.close();
        // Opening with SDB_LOCK is expected to lock the file for that handle's whole life, so even
        // first fails until exclusive is closed.
        CryptoServerDatabase exclusive = open(SDB_RDWR | SDB_LOCK);
        assertCode(LOCKED, () -> first.getIndexLength());
        exclusive.close();
        assertEquals(1, first.getIndexLength());
        first.close();
    }
}
