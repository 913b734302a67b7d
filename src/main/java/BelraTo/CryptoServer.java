package BelraTo;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Java wrapper for the CryptoServer Device Access API (libcs2)
 *
 * Class CryptoServer provides direct access to the CryptoServer commands
 * via access to the libcs2 shared library (native methods).
 * It also adds the Java side tracing, authentication and
 * session handling.
 *
 * Some <b>default values</b> that will be used by <b>constructors</b> without specified values:
 * <div class="wide">
 * <table style="width:500px">
 * <tr><td>Connection timeout</td><td> = 3000ms</td></tr>
 * <tr><td>Communication timeout</td><td> = 30000ms</td></tr>
 * <tr><td>Tracing</td><td>= off</td></tr>
 * </table>
 * </div>
 */
public class CryptoServer
{
    // Book keeping
    private final static String JCSA_NAME = "Java CSXAPI for Utimaco CryptoServer";
    /**
     * Read once when the class is initialized; getVersion returns this cached value.
     */
    private final static double JCSA_VERSION = Version.getVersionDouble();

    /* --- Exceptions Java Crypto Server API Native --- */
    public final static int E_JCSA               = 0xB980;
    /**
     * Each code is the 0xB980 prefix shifted into the upper 16 bits plus a number, so this one is
     * 0xB9800001. Because the top bit is set, all these int values are negative.
     */
    public final static int E_JCSA_TERM          = (E_JCSA << 16) +  1; // Illegal termination
    public final static int E_JCSA_BLK_LEN       = (E_JCSA << 16) +  2; // Illegal length of encrypted block
    public final static int E_JCSA_BAD_ANSW      = (E_JCSA << 16) +  3; // Illegal Response packet
    public final static int E_JCSA_BAD_TAG       = (E_JCSA << 16) +  4; // Illegal tag value
    public final static int E_JCSA_AUTH_MAX      = (E_JCSA << 16) +  5; // Max authentications exceeded
    public final static int E_JCSA_PWD_LEN       = (E_JCSA << 16) +  6; // Parameter length too long
    public final static int E_JCSA_TRANS_NAME    = (E_JCSA << 16) +  7; // Transform name not recognized
    public final static int E_JCSA_JCE_ALGO      = (E_JCSA << 16) +  8; // JCE algorithm not supported
    public final static int E_JCSA_GET_CH        = (E_JCSA << 16) +  9; // Get CR or ENC channel fails
    public final static int E_JCSA_JCE_PROV      = (E_JCSA << 16) + 10; // JCE provider verification fails
    public final static int E_JCSA_JCE_KEY       = (E_JCSA << 16) + 11; // JCE cannot find suitable key
    public final static int E_JCSA_JCE_EXC       = (E_JCSA << 16) + 12; // JCE reports internal exception
    public final static int E_JCSA_SM_FAIL       = (E_JCSA << 16) + 13; // RSA Session key signature verification failed
    public final static int E_JCSA_SM_MODE       = (E_JCSA << 16) + 14; // Illegal secmode argument value
    public final static int E_JCSA_SK_DEC        = (E_JCSA << 16) + 15; // Session key decryption failed
    public final static int E_JCSA_JNI_ERR       = (E_JCSA << 16) + 16; // JNI error
    public final static int E_JCSA_BAD_PARA      = (E_JCSA << 16) + 17; // Illegal argument value
    public final static int E_JCSA_NO_AUTH       = (E_JCSA << 16) + 18; // No authentication method defined
    public final static int E_JCSA_CHARSET       = (E_JCSA << 16) + 19; // Unsupported charset
    public final static int E_JCSA_DATALEN       = (E_JCSA << 16) + 20; // Illegal input data length
    public final static int E_JCSA_KEY_DECRYPT   = (E_JCSA << 16) + 21; // Key decryption failed
    public final static int E_JCSA_IO            = (E_JCSA << 16) + 22; // IOException caught
    public final static int E_JCSA_NO_DEV        = (E_JCSA << 16) + 23; // Device not found
    public final static int E_JCSA_AUTH_MECH     = (E_JCSA << 16) + 24; // Requested auth mech not supported
    // Cluster exceptions
    public final static int E_JCSA_CLUSTER       = 0x0B980002;
    /**
     * Cluster codes follow the same scheme at 33 to 35, i.e. 0xB9800021 to 0xB9800023.
     */
    public final static int E_JCSA_CLUSTER_OPEN  = (E_JCSA << 16) + 33; // Cluster is already opened or open in error
    public final static int E_JCSA_CLUSTER_LOGON = (E_JCSA << 16) + 34; // All logons to the cluster devices failed
    public final static int E_JCSA_CLUSTER_EXEC  = (E_JCSA << 16) + 35; // Failed to execute command on all cluster devices

    /**
     * Created by the no-argument constructor, which every other constructor runs first, including
     * the subclass ones. All native calls go through it.
     */
    protected CryptoServerCSX csx; // provide anything that's device specific

    /**
     * One byte per character; every String password or key is converted with it before it reaches
     * libcs2. String.getBytes throws UnsupportedEncodingException, which is an IOException, if the
     * runtime lacks the charset.
     */
    protected final static String CHARSET = "ISO-8859-15"; // string-encoding used by JCSA

    /**
     * Constructor.
     *
     * Construct the connection layer (w/o opening it).
     *
     * @throws IOException if the libcs2 functionality cannot be accessed.
     * @throws CryptoServerException if initialization of libcs2 fails.
     */
    protected CryptoServer() throws IOException, CryptoServerException
    {
        csx = new CryptoServerCSX();
    }

    /**
     * Get the name of this library.
     *
     * @return The name.
     */
    public static String getName()
    {
        return JCSA_NAME;
    }

    /**
     * Get the version of this library.
     *
     * @return The version.
     */
    public static double getVersion()
    {
        return JCSA_VERSION;
    }

    protected final static int DEFAULT_CONNECT_TIMEOUT = 3000;
    protected final static int DEFAULT_READ_TIMEOUT = 30000;

    // Keep alive intervals (seconds)
    private final static int KEEP_ALIVE_INTERVAL_ENABLE = 300;
    /**
     * An interval of 0 switches keep-alive off. Whenever it is switched on, 300 seconds is used.
     */
    private final static int KEEP_ALIVE_INTERVAL_DISABLE = 0;

    // Connection state
    private enum ConnectionState { CLOSED, OPEN, AUTHED, SESSION };
    /**
     * -1 while CLOSED. States advance CLOSED -> OPEN (open) -> AUTHED (prepared logon) -> SESSION
     * (session key obtained). endAuthentication and endSession step back to OPEN, and close
     * returns to CLOSED from any state.
     */
    private int connHandle = -1;
    /**
     * Non-null only in AUTHED or SESSION; endAuthentication and endSession drop it.
     */
    private CryptoServerCSX.SessionContext sessContext = null;
    private String device;
    /**
     * Used as the read timeout by the next open, so a value set while closed still takes effect.
     */
    private int timeout = DEFAULT_READ_TIMEOUT;
    private ConnectionState connState = ConnectionState.CLOSED;
    private boolean trace = false;
    private PrintStream traceOut;
    /**
     * Both flags are read only when a session is opened. Changing them later does not affect an
     * open session, except through setKeepSessionAlive.
     */
    private boolean endSessionOnShutdown = false;
    /**
     * Non-null while a hook is registered; endSession removes it.
     */
    private ShutdownThread shutdownThread;
    private boolean keepSessionAlive = false;

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection to a device identified by device
     * and with a connection timeout (in milliseconds).
     *
     * @param device The device (resource id) or null (i.e. default)
     * @param connectTimeout The connection timeout in milliseconds
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the device connection cannot be established.
     */
    public CryptoServer(String device, int connectTimeout) throws IOException, NumberFormatException, CryptoServerException
    {
        // open runs before setTimeout so that the read timeout also reaches the new libcs2
        // connection. In the reverse order setTimeout would only store the value.
        this();
        open(device, connectTimeout);
        setTimeout(DEFAULT_READ_TIMEOUT);
    }

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection to a device identified by device
     * and with a connection timeout of DEFAULT_CONNECT_TIMEOUT.
     *
     * @param device The device (resource id) or null (i.e. default)
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the device connection cannot be established.
     */
    public CryptoServer(String device) throws IOException, NumberFormatException, CryptoServerException
    {
        this();
        open(device, DEFAULT_CONNECT_TIMEOUT);
        setTimeout(DEFAULT_READ_TIMEOUT);
    }

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection with a configuration.
     *
     * @param config The configuration (Device name, connection timeout, timeout, keepSessionAlive,
     * endSessionOnShutdown).
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the device connection cannot be established.
     */
    public CryptoServer(CryptoServerConfig config) throws IOException, NumberFormatException, CryptoServerException
    {
        this();
        // Only the first Device entry is used. The connection opens with the default read timeout,
        // and the configured Timeout is applied to it afterwards.
        open(config.getStringValues("Device", null)[0], config.getInt("ConnectionTimeout", DEFAULT_CONNECT_TIMEOUT));
        setTimeout(config.getInt("Timeout", DEFAULT_READ_TIMEOUT));
        // Set after open but before any logon, so the first session already uses them.
        endSessionOnShutdown = config.getBoolean("EndSessionOnShutdown", false);
        keepSessionAlive = config.getBoolean("KeepSessionAlive", false);
    }

    /**
     * Open a device endpoint.
     *
     * Obtain access to a CryptoServer, identified by device.
     *
     * @param device The device (resource id)  or null
     * @param connectTimeout The connection timeout in milliseconds
     * @throws CryptoServerException if the device connection can not be established.
     */
    public synchronized void open(String device, int connectTimeout) throws CryptoServerException
    {
        // A second open on an object that is not closed is ignored, keeping the first device and
        // handle. If cs_open_connection throws, the state stays CLOSED and device is untouched.
        if (connState == ConnectionState.CLOSED) {
            connHandle = csx.cs_open_connection(device, connectTimeout, timeout);
            this.device = device;
            connState = ConnectionState.OPEN;
        }
    }

    /**
     * Open a device endpoint.
     *
     * Obtain access to a CryptoServer, identified by device and with a connection timeout of DEFAULT_CONNECT_TIMEOUT.
     *
     * @param device The device (resource id) or null (i.e. default)
     * @throws CryptoServerException if the device connection can not be established.
     */
    public void open(String device) throws CryptoServerException
    {
        open(device, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Close a device endpoint.
     *
     * Ends an open authentication or session and releases device access.
     */
    public synchronized void close()
    {
        if (connState != ConnectionState.CLOSED) {
            // Authentication data or the session is released before the connection it belongs to.
            // OPEN needs no extra step.
            switch (connState) {
                // end authentication
                case AUTHED:
                    endAuthentication();
                    break;

                // end session
                case SESSION:
                    endSession();
                    break;
            }

            // close HSM
            csx.cs_close_connection(connHandle);

            // finish
            device = "";
            // -1 marks no connection; from now on getDevice returns the empty string set above.
            connHandle = -1;
            connState = ConnectionState.CLOSED;
        }
        return;
    }

    /**
     * Get the device, the CryptoServer is connected to
     *
     * @return Device string
     */
    public String getDevice()
    {
        return device;
    }

    /**
     * Set timeout
     *
     * If an open connection exists the timeout is also applied to it.
     *
     * @param timeout Timeout in milliseconds
     * @throws IOException
     * @throws CryptoServerException
     */
    public synchronized void setTimeout(int timeout) throws IOException, CryptoServerException
    {
        // The native call comes first, so if it throws, the stored timeout keeps its old value.
        if (connState != ConnectionState.CLOSED) {
            csx.cs_set_timeout(connHandle, timeout); // applied on libcs2 level when an opened connection exists
        }

        this.timeout = timeout;
        return;
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Set tracing goals
     *
     * @param traceOut The stream the trace is written to
     * @param trace Enable trace or not
     */
    public void setTrace(PrintStream traceOut, boolean trace)
    {
        // The stream is replaced even when tracing is switched off.
        this.traceOut = traceOut;
        this.trace    = trace;
    }

    /**
     * Execute a generic CryptoServer command in the CryptoServer HSM.
     *
     * @param cmd The command identifier
     * @param subCmd The subCmd identifier
     * @param data Data (layout according command/subCmd)
     * @return Result data (layout according command/subCmd)
     * @throws IOException
     * @throws CryptoServerException if the command fails
     */
    public byte[] exec(int cmd, int subCmd, byte[] data) throws IOException, CryptoServerException
    {
        byte[] answer;

        if (trace) {
            CryptoServerUtil.xtrace(traceOut, "cmd", data); // output trace
        }

        // Not synchronized, so it uses whatever handle and context are current. Outside AUTHED and
        // SESSION, sessContext is null and is passed as is.
        answer = csx.cs_exec_command(connHandle, sessContext, cmd, subCmd, data);

        // The answer is traced only when the command returns. A thrown CryptoServerException
        // leaves just the command trace.
        if (trace) {
            CryptoServerUtil.xtrace(traceOut, "answ", answer); // output trace
        }

        return answer;
    }

    // Authentication

    /**
     * Prepare an up-coming logon.
     *
     * Transiting to ConnectionState.AUTHED state unless a session is already open.
     *
     * @param user The user identification
     * @param key Auth data for given authentication method (e.g. password) or null
     * @param signName The name of the authentication (RSA) private key or null
     *
     * @throws CryptoServerException if preparing the authentication fails
     */
    private synchronized void prepareAuthentication(String user, byte[] key, String signName) throws CryptoServerException
    {
        // An existing context is reused, so preparing again while a session is open feeds the same
        // context.
        if (sessContext == null) {
            sessContext = csx.new SessionContext();
        }

        csx.cs_prepare_auth(connHandle, user, signName, key, sessContext);

        // An open session is not downgraded; from OPEN or AUTHED the state becomes AUTHED.
        if (connState != ConnectionState.SESSION) {
            connState = ConnectionState.AUTHED;
        }
    }

    /**
     * Open a (secure) session.
     *
     * @throws CryptoServerException if obtaining the session key fails
     */
    private synchronized void openSession() throws CryptoServerException
    {
        if (sessContext == null) {
            sessContext = csx.new SessionContext();
        }

        // If obtaining the key throws, the state is left as it was (AUTHED after a prepared
        // logon), and no keep-alive or hook is set up.
        csx.cs_get_sessionkey_ex(connHandle, sessContext);

        // Set before keep-alive, so a failing keep-alive call still leaves a SESSION that
        // endSession or close can release.
        connState = ConnectionState.SESSION;

        if (keepSessionAlive) {
            csx.cs_keep_session_alive_ex(connHandle, sessContext, KEEP_ALIVE_INTERVAL_ENABLE);
        }

        // Registered only after the session exists, and once: a hook from an earlier logon is kept.
        // The hook holds this object until endSession removes it.
        if (endSessionOnShutdown && shutdownThread == null) {
            shutdownThread = new ShutdownThread(this); // create
            Runtime.getRuntime().addShutdownHook(shutdownThread); // register
        }
    }

    /**
     * Login as specified user with given password.
     *
     * @param user The user identification
     * @param password The password for this user
     *
     * @throws IOException
     * @throws CryptoServerException when some problem with the user logon happened
     */
    public void logonPassword(String user, byte[] password) throws IOException, CryptoServerException
    {
        // The prepared authentication lives in sessContext, which openSession then hands to
        // libcs2, so this order is required.
        prepareAuthentication(user, password, null);
        openSession();
    }

    /**
     * Login as specified user with given password.
     *
     * @param user The user identification
     * @param password The password for this user
     * @throws IOException
     * @throws CryptoServerException when some problem with the user logon happened
     */
    public void logonPassword(String user, String password) throws IOException, CryptoServerException
    {
        // A null password throws NullPointerException here, unlike logonSign, which forwards null.
        logonPassword(user, password.getBytes(CHARSET));
    }

    /**
     * Login as specified user and the given signName.
     *
     * @param user The user identification
     * @param signName The name of the authentication (RSA) private key or null
     * @param key The password or key data for this user, or null
     *
     * @throws IOException
     * @throws CryptoServerException when some problem with the user logon happened
     */
    public void logonSign(String user, String signName, String key) throws IOException, CryptoServerException
    {
        // A null key is forwarded as null auth data rather than encoded.
        prepareAuthentication(user, key != null ? key.getBytes(CHARSET) : null, signName);
        openSession();
    }

    /**
     * Logoff the current user by ending the session.
     *
     * @throws IOException
     * @throws CryptoServerException when some problem with the user logoff happened
     */
    public void logoff() throws IOException, CryptoServerException
    {
        // Only a SESSION is ended. A prepared but unused authentication (AUTHED) stays until
        // endAuthentication or close.
        endSession();
    }

    /**
     * Get the authentication state of the current session
     *
     * @return The authentication state
     * @throws IOException
     * @throws CryptoServerException
     */
    public int getAuthState() throws IOException, CryptoServerException
    {
        // sessContext is null outside AUTHED and SESSION.
        return csx.cs_get_auth_state(connHandle, sessContext);
    }

    /**
     * Prepare HMAC password authentication.
     *
     * The authentication data is prepared and stored for later use.
     *
     * @param user The user identification
     * @param password The password (HMAC) to be used for authentication
     *
     * @throws CryptoServerException
     */
    public void prepareAuthenticationHMAC(String user, byte[] password) throws CryptoServerException
    {
        prepareAuthentication(user, password, null);
    }

    /**
     * Prepare HMAC password authentication.
     *
     * The authentication data is prepared and stored for later use.
     *
     * @param user The user identification
     * @param password The password (HMAC) to be used for authentication
     *
     * @throws CryptoServerException
     * @throws UnsupportedEncodingException
     */
    public void prepareAuthenticationHMAC(String user, String password) throws CryptoServerException, UnsupportedEncodingException
    {
        prepareAuthentication(user, password.getBytes(CHARSET), null);
    }

    /**
     * Prepare RSA signature authentication.
     *
     * The authentication data is prepared and stored for later use.
     *
     * @param user The user identification
     * @param signName The name of the authentication (RSA) private key or null
     * @param password The password or key data to be used for authentication, or null
     *
     * @throws IOException
     * @throws CryptoServerException
     */
    public void prepareAuthenticationRSASign(String user, String signName, String password) throws IOException, CryptoServerException
    {
        prepareAuthentication(user, password != null ? password.getBytes(CHARSET) : null, signName);
    }

    /**
     * Prepare RSA smartcard authentication.
     *
     * The authentication data is prepared and stored for later use.
     *
     * @param user The user identification
     * @param password The smartcard authentication data
     *
     * @throws IOException
     * @throws CryptoServerException
     */
    public void prepareAuthenticationRSASC(String user, String password) throws IOException, CryptoServerException
    {
        prepareAuthentication(user, password.getBytes(CHARSET), null);
    }


    /**
     * End authentication
     *
     * Frees the prepared authentication data and moves back to the open state.
     */
    public synchronized void endAuthentication()
    {
        // Does nothing in SESSION, so it cannot drop the context of an open session.
        if (connState == ConnectionState.AUTHED) {
            csx.cs_end_authentication(sessContext); // free authentication data
            sessContext = null;
            connState = ConnectionState.OPEN;
        }

        return;
    }

    // Session

    /**
     * Get a Diffie Hellman based session.
     *
     * @throws IOException
     * @throws CryptoServerException
     */
    public void getSessionKeyDH() throws IOException, CryptoServerException
    {
        // Without a prior prepare, a fresh context is created and the session opens without
        // prepared authentication.
        openSession();
    }

    /**
     * Set whether the session should be kept alive.
     *
     * If a session is open, keep-alive is switched on or off immediately.
     *
     * @param keepSessionAlive A flag indicating whether the session should be kept alive or not
     * @throws CryptoServerException when executing fails
     */
    public synchronized void setKeepSessionAlive(boolean keepSessionAlive) throws CryptoServerException
    {
        // Stored first, so the next openSession uses it even when no session is open now.
        this.keepSessionAlive = keepSessionAlive;

        // With an open session the change is immediate: 300 seconds to enable, or 0 to switch off.
        if (connState == ConnectionState.SESSION) {
            csx.cs_keep_session_alive_ex(connHandle, sessContext, keepSessionAlive ? KEEP_ALIVE_INTERVAL_ENABLE : KEEP_ALIVE_INTERVAL_DISABLE);
        }
    }

    /**
     * Set, if the session should be ended automatically by a shutdown hook.
     *
     * The hook is registered when a session is opened.
     *
     * @param endSessionOnShutdown
     */
    public void setEndSessionOnShutdown(boolean endSessionOnShutdown)
    {
        // Read only by openSession. An existing session keeps its hook, or its lack of one.
        this.endSessionOnShutdown = endSessionOnShutdown;
    }

    /**
     * End a session.
     *
     * Release the session and move back to the open state.
     */
    public synchronized void endSession()
    {
        // The hook is removed below even if no session was open, so a call outside SESSION still
        // unregisters it.
        if (connState == ConnectionState.SESSION) {
            csx.cs_end_session(connHandle, sessContext);
            sessContext = null;
            connState = ConnectionState.OPEN;
        }

        // removeShutdownHook throws IllegalStateException once the JVM is shutting down. This is
        // the case when the hook itself calls endSession, and shutdownThread then stays set.
        try { // unregister the shutdown hook
            if (shutdownThread != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownThread);
                shutdownThread = null;
            }
        } catch (IllegalStateException ise) { // VM is already shutting down...
        }

        return;
    }

    /**
     * Smartcard logon.
     *
     * The given String is converted into a byte array (ISO-8859-15).
     *
     * @param user The user identification
     * @param sPW The smartcard authentication data
     *
     * @throws IOException
     * @throws CryptoServerException
     */
    public void logonSC(String user, String sPW) throws IOException, CryptoServerException
    {
        // Smartcard data is passed as the key, with no signing key name.
        logonSign(user, null, sPW);
    }

    /**
     * Get a Diffie Hellman based session (legacy).
     *
     * The mode is ignored.
     *
     * @param mode Session key mode
     * @throws IOException
     * @throws CryptoServerException
     */
    public void getSessionKeyDH(int mode) throws IOException, CryptoServerException { openSession(); }

    /**
     * Same as setKeepSessionAlive(true); with a session open, it takes effect immediately.
     */
    public void keepSessionAlive() throws CryptoServerException { setKeepSessionAlive(true); }

    // =========================== tracing stuff ===========================

    /**
     * Enable tracing to the given stream.
     *
     * @param stream The stream the trace is written to
     */
    public void setTrace(PrintStream stream) { setTrace(stream, true); }

    /**
     * Enable/disable tracing to stdout.
     *
     * @param trace set trace enabled (true) or disabled (false)
     */
    public void setTrace(boolean trace) { setTrace(System.out, trace); }

    /**
     * Shutdown hook ending the session on JVM exit.
     */
    private static class ShutdownThread extends Thread {
        /**
         * Strong reference: the CryptoServer stays reachable while the hook is registered.
         */
        private CryptoServer cs;

        ShutdownThread(CryptoServer cs) {
            this.cs = cs; // store CS instance
        }

        public void run() { // run on "exit"
            try {
                // Set on the connection before the session is ended. It limits how long a stalled
                // device can delay JVM exit.
                cs.setTimeout(1000); // short timeout during shutdown
                cs.endSession(); // end session
            } catch (Exception e) {
                // ignored, nothing can be reported during shutdown
            }
        }
     }
}
