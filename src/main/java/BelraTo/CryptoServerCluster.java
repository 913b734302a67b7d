package BelraTo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Java wrapper for the CryptoServer Device Access API (libcs2)
 *
 * Class CryptoServerCluster provides access to libcs2 in cluster mode
 * via access to the shared library (native methods). A cluster is opened
 * on a list of devices; commands, logon and logoff are passed to the
 * cluster functions of libcs2.
 */
public class CryptoServerCluster extends CryptoServer {
    /**
     * These values are also the ordinals of DeviceState, which valueOf(int) relies on.
     */
    public final static int DEVICE_STATE_CLOSED = 0;
    public final static int DEVICE_STATE_OPEN     = 1;
    public final static int DEVICE_STATE_ACTIVE   = 2;

    /** Device state enum (representing DEVICE_STATE_CLOSED, DEVICE_STATE_OPEN and DEVICE_STATE_ACTIVE) */
    public enum DeviceState {

        Closed(DEVICE_STATE_CLOSED),
        Open(DEVICE_STATE_OPEN),
        Active(DEVICE_STATE_ACTIVE);

        private int state;

        private DeviceState(int state) {
            this.state = state;
        }

        public int intValue() {
            return state;
        }

        /**
         * Indexes values() by ordinal, so the constants must stay declared in the order 0, 1, 2.
         * Any other number throws ArrayIndexOutOfBoundsException.
         */
        public static DeviceState valueOf(int state) {
            return DeviceState.values()[state];
        }
    }

    /**
     * Cluster error pairs (device mask, error code).
     */
    public static class Error {
        public int mask; // Device describing mask part
        public int code; // Error code field

        /** Constructor */
        public Error(int mask, int code) {
            this.mask = mask;
            this.code = code;
        }
    }

    /**
     * -1 while Closed. States: Closed -> Open (open) -> Active (logon). logoff returns to Open,
     * and close returns to Closed.
     */
    private int clusterHandle = -1;
    private DeviceState clusterState = DeviceState.Closed;
    private int fallbackInterval = 0;
    private EventHandler eventHandler = null;
    /**
     * This and readTimeout are separate from the private fields of CryptoServer. The overriding
     * methods in this class use only these.
     */
    private boolean keepSessionAlive = false;
    /**
     * Also passed by open, so a timeout set while Closed applies when the cluster opens.
     */
    private int readTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * Constructor.
     *
     * Construct the connection layer (w/o opening it).
     *
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When initialization of the library fails.
     */
    public CryptoServerCluster() throws IOException, CryptoServerException {
        // nothing to do
    }

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection to the given devices.
     *
     * @param devices The devices (resource ids)
     * @param connectTimeout The connection timeout in milliseconds
     *
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the cluster cannot be opened.
     */
    public CryptoServerCluster(String[] devices, int connectTimeout) throws IOException, CryptoServerException {
        // Field initializers have already run, so this opens with a 30000 ms read timeout and a
        // fallback interval of 0.
        open(devices, connectTimeout);
    }

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection with a configuration.
     *
     * @param config The configuration (Device names, connection timeout, timeout, keepSessionAlive, fallbackInterval, endSessionOnShutdown)
     *
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the cluster cannot be opened.
     */
    public CryptoServerCluster(CryptoServerConfig config) throws IOException, CryptoServerException {
        // ConnectionTimeout and Timeout default to 0 here, not to the class defaults.
        this(config.getStringValues("Device", null), config.getInt("ConnectionTimeout", 0));
        setTimeout(config.getInt("Timeout", 0));
        setEndSessionOnShutdown(config.getBoolean("EndSessionOnShutdown", false));
        // Assigned directly; it is read at logon, which can only happen after this constructor.
        keepSessionAlive = config.getBoolean("KeepSessionAlive", false);
        setFallbackInterval(config.getInt("FallbackInterval", 0));
    }

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection to a single device.
     *
     * @param device The device
     * @param connectTimeout The connection timeout in milliseconds
     *
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the cluster cannot be opened.
     */
    public CryptoServerCluster(String device, int connectTimeout) throws IOException, CryptoServerException {
        this(new String[] { device }, connectTimeout);
    }

    /**
     * Constructor.
     *
     * Construct the CryptoServer object connection to a single device
     * with a connection timeout of DEFAULT_READ_TIMEOUT.
     *
     * @param device The device
     *
     * @throws IOException When accessing the needed library functionality fails.
     * @throws CryptoServerException When the cluster cannot be opened.
     */
    public CryptoServerCluster(String device) throws IOException, CryptoServerException {
        // DEFAULT_READ_TIMEOUT, 30000 ms, is passed as the connection timeout.
        this(new String[] { device }, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Open a cluster of devices.
     *
     * @param devices The devices (resource ids)
     * @param connectTimeout The connection timeout in milliseconds
     *
     * @throws CryptoServerException if the cluster cannot be opened.
     */
    public synchronized void open(String[] devices, int connectTimeout) throws CryptoServerException {
        // Ignored unless Closed. If cs_cluster_open throws, the state and handle stay as they
        // were.
        if (clusterState == DeviceState.Closed) {
            clusterHandle = csx.cs_cluster_open(devices, connectTimeout, readTimeout, fallbackInterval);
            clusterState = DeviceState.Open;

            // register an event handler that was set before the cluster was opened
            if (eventHandler != null) {
                csx.cs_cluster_set_event_handler(clusterHandle, eventHandler);
            }
        }
    }

    /**
     * Close the cluster and release device access.
     */
    public synchronized void close() {
        if (clusterState != DeviceState.Closed) {
            // Closed from Open or Active alike; no logoff call precedes it.
            csx.cs_cluster_close(clusterHandle);
            clusterHandle = -1;
            clusterState = DeviceState.Closed;
        }
    }

    /**
     * Execute a command on the cluster.
     *
     * @param cmd The command number
     * @param subCmd The subcommand number
     * @param data The input data
     * @param error Array receiving the cluster errors, or null
     * @return The answer data
     *
     * @throws CryptoServerException when the command fails
     * @throws IOException
     */
    public byte[] exec(int cmd, int subCmd, byte[] data, Error error[]) throws IOException, CryptoServerException {
        // Not synchronized. error may be null and is handed to libcs2 as is.
        return csx.cs_cluster_exec(clusterHandle, cmd, subCmd, error, data);
    }

    /**
     * Execute a command on the cluster.
     *
     * @param cmd The command number
     * @param subCmd The subcommand number
     * @param data The input data
     * @return The answer data
     *
     * @throws CryptoServerException when the command fails
     * @throws IOException
     */
    public byte[] exec(int cmd, int subCmd, byte[] data) throws IOException, CryptoServerException {
        return exec(cmd, subCmd, data, null);
    }

    /**
     * Query the device the commands are being sent to
     *
     * @return Device string
     */
    public String getDevice() { return csx.cs_cluster_get_current_device(clusterHandle); }

    /**
     * Query the timeout
     */
    public int getTimeout() { return readTimeout; }

    /**
     * Set the timeout
     *
     * Only applied to the cluster while it is open; otherwise only the value is stored.
     *
     * @param readTimeout
     *
     * @throws IOException
     * @throws CryptoServerException when CryptoServerException was raised for the device
     */
    public synchronized void setTimeout(int readTimeout) throws IOException, CryptoServerException {
        // The field is set first, so the value is kept even if the native call throws, and the
        // next open uses it.
        this.readTimeout = readTimeout;

        // Reaches libcs2 once the cluster is open (Open or Active).
        if (clusterState != DeviceState.Closed) {
            csx.cs_cluster_set_timeout(clusterHandle, readTimeout);
        }
    }

    /**
     * Set the fallback interval.
     *
     * Only applied to the cluster while it is open; otherwise only the value is stored.
     */
    public synchronized void setFallbackInterval(int fallbackInterval) throws CryptoServerException {
        this.fallbackInterval = fallbackInterval;

        if (clusterState != DeviceState.Closed) {
            csx.cs_cluster_set_fallback_interval(clusterHandle, fallbackInterval);
        }
    }

    /**
     * Enable the keep-session-alive function
     *
     * If the cluster is logged on and keepSessionAlive is true, it is enabled immediately.
     *
     * @param keepSessionAlive
     *
     * @throws CryptoServerException when CryptoServerException was raised for the device
     */
    public synchronized void setKeepSessionAlive(boolean keepSessionAlive) throws CryptoServerException {
        this.keepSessionAlive = keepSessionAlive;

        // Only switching on reaches libcs2, and only after logon. false just prevents the start at
        // the next logon.
        if (clusterState == DeviceState.Active && keepSessionAlive) {
            csx.cs_cluster_keep_session_alive(clusterHandle);
        }
    }

    /**
     * Set an event handler being called on device state changes and errors that occur on the cluster.
     *
     * @param eventHandler The event handler or null
     *
     * @throws CryptoServerException when CryptoServerException was raised for the device
     */
    public synchronized void setEventHandler(EventHandler eventHandler) throws CryptoServerException {
        this.eventHandler = eventHandler;
        // A null handler is stored but not forwarded. A handler set while Closed is registered by
        // open.
        if (eventHandler != null && clusterState != DeviceState.Closed) {
            csx.cs_cluster_set_event_handler(clusterHandle, eventHandler);
        }
    }

    /**
     * Logon the cluster instance.
     *
     * If the keep-session-alive function is enabled, it is started after the logon.
     *
     * @param user The user
     * @param signKeyName The name of the signature key or null
     * @param data Authentication data
     *
     * @throws IOException
     * @throws CryptoServerException when the logon fails
     */
    public synchronized void logon(String user, String signKeyName, byte[] data) throws IOException, CryptoServerException {
        csx.cs_cluster_logon(clusterHandle, user, signKeyName, data);

        // Active is set only after the logon call returns, so a failed logon leaves the state
        // unchanged.
        clusterState = DeviceState.Active;

        // after logon enable keep session if necessary
        if (keepSessionAlive) {
            // If this throws, the cluster is already marked Active.
            csx.cs_cluster_keep_session_alive(clusterHandle);
        }
    }

    /**
     * Logoff in cluster mode.
     *
     * @throws CryptoServerException
     */
    public synchronized void logoff() throws IOException, CryptoServerException {
        // Only from Active; otherwise nothing is sent.
        if (clusterState == DeviceState.Active) {
            csx.cs_cluster_logoff(clusterHandle);
            clusterState = DeviceState.Open;
        }
    }

    /**
     * Get the authentication state of the current cluster context
     *
     * @return The authentication state
     * @throws IOException
     * @throws CryptoServerException
     */
    public int getAuthState() throws IOException, CryptoServerException {
        return csx.cs_cluster_get_auth_state(clusterHandle);
    }

    /**
     * The cast keeps the low 32 bits, so 4294967297L becomes 1.
     */
    public void setFallbackInterval(long fallbackInterval) throws CryptoServerException { setFallbackInterval((int)fallbackInterval); }

    /**
     * The password bytes become the logon data, with no signature key.
     */
    @Override
    public void logonPassword(String user, byte[] password) throws IOException, CryptoServerException { logon(user, null, password); }

    @Override
    public void logonPassword(String user, String password) throws IOException, CryptoServerException {
        try {
            // UnsupportedEncodingException is mapped to E_JCSA_CHARSET. A null password throws
            // NullPointerException.
            logon(user, null, password.getBytes(CHARSET));
        } catch (UnsupportedEncodingException except) {
            throw new CryptoServerException(E_JCSA_CHARSET);
        }
    }

    @Override
    public void logonSign(String user, String signName, String key) throws IOException, CryptoServerException {
        try {
            // A null key is forwarded as null logon data.
            logon(user, signName, key != null ? key.getBytes(CHARSET) : null);
        } catch (UnsupportedEncodingException except) {
            throw new CryptoServerException(E_JCSA_CHARSET);
        }
    }

    @Override
    public void keepSessionAlive() throws CryptoServerException { setKeepSessionAlive(true); }

    /**
     * Always throws E_JCSA_AUTH_MECH, whatever the arguments.
     */
    @Override
    public void logonSC(String user, String sPW) throws IOException, CryptoServerException { throw new CryptoServerException(E_JCSA_AUTH_MECH, "Smartcard authentication not supported on cluster"); }

    /**
     * Implemented by callers and registered with libcs2 through cs_cluster_set_event_handler.
     */
    public interface EventHandler {
        void stateChanged(String dSlave, int mgmtState);
        void errorOccurred(String dType, int errorcode, String dEnv, String errorDescr);
    }
}
