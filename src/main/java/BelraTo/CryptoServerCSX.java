/*
 * Loads the native library cs2 once, when the class is initialized, and exposes each library call
 * as a package-private native method. A failed load is kept as an IOException rather than thrown
 * during initialization, so the class still initializes and each constructor call rethrows that
 * stored exception. The single-device methods take the int handle returned by cs_open_connection
 * and a SessionContext whose native pointer the library fills in. The cluster methods take the
 * handle from cs_cluster_open, and cs_close_connection and cs_cluster_close take those same
 * handles back.
 */
package BelraTo;

import java.io.IOException;

/**
 * Binding to libcs2, the CryptoServer Device Access API.
 *
 * One native method for each libcs2 call, implemented in the native library cs2.
 */
public class CryptoServerCSX
{
    /**
     * The failure to load the native library cs2, or null once it is loaded. Set once, when the
     * class is initialized.
     */
    static final IOException loadException = loadLibrary();

    /**
     * Catches only UnsatisfiedLinkError and keeps it as the cause, so the link failure stays
     * reachable through getCause.
     */
    private static IOException loadLibrary()
    {
        try {
            System.loadLibrary("cs2");
            return null;
        } catch (UnsatisfiedLinkError error) {
            return new IOException("libcs2 functionality cannot be accessed", error);
        }
    }

    /**
     * Constructor.
     *
     * @throws IOException if the libcs2 functionality cannot be accessed.
     */
    public CryptoServerCSX() throws IOException
    {
        // Every construction throws the same IOException instance, so its stack trace is the one
        // recorded at class initialization, not the caller's.
        if (loadException != null) {
            throw loadException;
        }
    }

    /**
     * Authentication and session context of one connection.
     */
    public class SessionContext
    {
        /** Native context, owned and set by libcs2 (0 while none). */
        private long context;
    }

    // Single device
    native int cs_open_connection(String device, int connectTimeout, int readTimeout) throws CryptoServerException;
    native void cs_close_connection(int handle);
    native void cs_set_timeout(int handle, int timeout) throws CryptoServerException;
    /**
     * cmd and subCmd select the function, and the answer bytes are returned; the example's echo
     * uses (0, 0).
     */
    native byte[] cs_exec_command(int handle, SessionContext context, int cmd, int subCmd, byte[] data) throws CryptoServerException;
    native void cs_prepare_auth(int handle, String user, String signName, byte[] key, SessionContext context) throws CryptoServerException;
    native void cs_get_sessionkey_ex(int handle, SessionContext context) throws CryptoServerException;
    native void cs_keep_session_alive_ex(int handle, SessionContext context, int interval) throws CryptoServerException;
    native int cs_get_auth_state(int handle, SessionContext context) throws CryptoServerException;
    native void cs_end_authentication(SessionContext context);
    native void cs_end_session(int handle, SessionContext context);

    // Cluster
    native int cs_cluster_open(String[] devices, int connectTimeout, int readTimeout, int fallbackInterval) throws CryptoServerException;
    native void cs_cluster_close(int handle);
    native String cs_cluster_get_current_device(int handle);
    native void cs_cluster_set_timeout(int handle, int timeout) throws CryptoServerException;
    native void cs_cluster_set_fallback_interval(int handle, int fallbackInterval) throws CryptoServerException;
    native void cs_cluster_keep_session_alive(int handle) throws CryptoServerException;
    /**
     * The handler's stateChanged and errorOccurred methods receive per-device notifications, as
     * the cluster tests record them.
     */
    native void cs_cluster_set_event_handler(int handle, CryptoServerCluster.EventHandler eventHandler) throws CryptoServerException;
    native void cs_cluster_logon(int handle, String user, String signKeyName, byte[] data) throws CryptoServerException;
    native void cs_cluster_logoff(int handle) throws CryptoServerException;
    native int cs_cluster_get_auth_state(int handle) throws CryptoServerException;
    /**
     * error is an output array; the cluster test expects one filled entry per opened device, each
     * with a device bit mask and a code.
     */
    native byte[] cs_cluster_exec(int handle, int cmd, int subCmd, CryptoServerCluster.Error[] error, byte[] data) throws CryptoServerException;
}
