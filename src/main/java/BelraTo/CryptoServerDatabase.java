package BelraTo;

import java.io.IOException;

/**
 * Java interface to the CryptoServer database functionality.
 *
 * Class CryptoServerDatabase wraps the database functionality via native
 * methods. The database operations are accessible via corresponding
 * methods applied to a database object instance.
 */
public class CryptoServerDatabase
{
    /**
     * Filenames are converted with this before they reach the native open.
     */
    public final static String CHARSET = "ISO-8859-15"; ///< string-encoding used by JCSA

    /** Database load error (Exception) */
    private static IOException exception = CryptoServerCSX.loadException; // native methods live in cs2

    /* --- Database Operations -------------------------------------- */

    private native int nopen(byte[] name, int flags, int mode);
    private native void nclose(int handle);
    private native int ngetidxlen(int handle);
    private native byte[] nfind(int handle, int idx, byte[] key);
    private native void ninsert(int handle, byte[] key, byte[] data);
    private native void nupdate(int handle, byte[] key, byte[] data);
    private native void ndelete(int handle, byte[] key);
    private native void nlock(int handle);
    private native void nunlock(int handle);

    /* --- Class members ---------------------------------------- */

    private String filename;
    /**
     * -1 marks a closed database.
     */
    private int handle;
    /**
     * Written by the native methods. Each wrapper presets it to E_JCSA_DB_JNI_ERR, so a call
     * succeeds only if the native side writes 0. A native method that returns without writing it
     * is reported as that error. One field serves all calls, so calls on one object must not
     * overlap.
     */
    private int errorCode;

    /*
     * flags
     */
    public final static int SDB_RDONLY    = 0x0000;         ///< Open database for read.
    /**
     * Bit flags combined with |. SDB_RDONLY is 0, i.e. the absence of SDB_RDWR; SDB_RDWR |
     * SDB_LOCK gives 0x0005.
     */
    public final static int SDB_RDWR      = 0x0001;         ///< Open database for read/write.
    public final static int SDB_CREAT     = 0x0002;         ///< Create new database if file does not exist.
    public final static int SDB_LOCK      = 0x0004;         ///< Open database for exclusive access.

    /*
     * comparisons
     */
    public final static int SDB_EQUAL   = 0x0000;           ///< Search record with exact same key.
    public final static int SDB_GTEQ    = 0x0001;           ///< Search record with key greater or equal than given key.
    public final static int SDB_GREATER = 0x0002;           ///< Search record with key greater than given key.

    /* --- Error Codes JCSA ----------------------------------------- */

    public final static int E_JCSA_DB          = 0xB98003;
    public final static int E_JCSA_DB_JNI_ERR  = 0xB9800300;


    /**
     * Create a new database object.
     *
     * Opens the database, creating it if it does not exist.
     *
     * @param filename The database's filename.
     * @param mode The mode with which the database shall be opened.
     *
     * @throws IOException If an error occurs.
     * @throws CryptoServerException if the database cannot be opened
     */
    public CryptoServerDatabase(String filename, int mode) throws IOException, CryptoServerException
    {
        // A stored load failure is rethrown before any native call.
        if (exception != null) {
            throw exception;
        }
        errorCode = E_JCSA_DB_JNI_ERR;
        handle = nopen(filename.getBytes(CHARSET), SDB_CREAT | mode, mode); // always opened with SDB_CREAT

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }

        // Recorded only after a successful open.
        this.filename = filename;
    }

    /** Close a database object. */
    public void close()
    {
        // Idempotent: the handle is -1 afterwards, so a second call or the finalizer does nothing.
        if (handle >= 0) {
            nclose(handle);
        }
        handle = -1;
    }

    /**
     * Releases the native handle if the object is collected without close.
     */
    protected void finalize()
    {
        close();
    }

    /**
     * Get length of index entry.
     *
     * @throws CryptoServerException When error occur
     */
    public int getIndexLength() throws CryptoServerException
    {
        errorCode = E_JCSA_DB_JNI_ERR;
        int length = ngetidxlen(handle);

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }

        return length;
    }

    /** Search and fetch a record with specific key from database.
     *
     * @param idx Index to search
     * @param key Key data to match
     * @throws CryptoServerException if record could not be found
     */
    public byte[] find(int idx, byte[] key) throws CryptoServerException
    {
        // Failure, including a record not found, arrives through errorCode. result is returned
        // only when errorCode is 0.
        errorCode = E_JCSA_DB_JNI_ERR;
        byte[] result = nfind(handle, idx, key);

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }

        return result;
    }

    /** Insert a new record into the database.
     *
     * @param key Key data for this record
     * @param data Raw data for this record
     * @throws CryptoServerException if an error occur
     */
    public void insert(byte[] key, byte[] data) throws CryptoServerException
    {
        errorCode = E_JCSA_DB_JNI_ERR;
        ninsert(handle, key, data);

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }
    }

    /** Update a record identified by its key.
     *
     * @param key Key data for this record
     * @param data Raw data for this record
     * @throws CryptoServerException if an error occur
     */
    public void update(byte[] key, byte[] data) throws CryptoServerException
    {
        errorCode = E_JCSA_DB_JNI_ERR;
        nupdate(handle, key, data);

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }
    }

    /** Delete a record identified by its key.
     *
     * @param key Key data for this record
     * @throws CryptoServerException if an error occur
     */
    public void delete(byte[] key) throws CryptoServerException
    {
        errorCode = E_JCSA_DB_JNI_ERR;
        ndelete(handle, key);

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }
    }

    /** Lock database.
     *
     * @throws CryptoServerException if lock could not be obtained
     */
    public void lock() throws CryptoServerException
    {
        errorCode = E_JCSA_DB_JNI_ERR;
        nlock(handle);

        if (errorCode != 0) {
            throw new CryptoServerException(errorCode);
        }
    }

    /** Unlock database.
     *
     * @throws CryptoServerException if lock could not be removed
     */
    public void unlock() throws CryptoServerException
    {
      errorCode = E_JCSA_DB_JNI_ERR;
      nunlock(handle);

      if (errorCode != 0) {
          throw new CryptoServerException(errorCode);
      }
    }
}
