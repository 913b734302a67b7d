/*
 * Tests CryptoServerCluster against a device list whose first entry cannot be opened, so the
 * cluster is expected to settle on the next entry. Each test stores its cluster in the shared
 * field so the AfterEach hook can close it, and errors are checked by code through
 * CryptoServerTest.assertCode.
 */
package BelraTo;

import static BelraTo.CryptoServerTest.assertCode;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CryptoServerCluster against the stand-in devices (stubs/libcs2).
 */
class CryptoServerClusterTest
{
    /**
     * The order matters: 3001@otherhost is skipped, 3001@localhost becomes current, and the error
     * masks expected in exec are 1 << index for entries 1 and 2.
     */
    private static final String[] DEVICES = { "3001@otherhost", "3001@localhost", "3002@localhost" };

    private CryptoServerCluster cluster;

    @AfterEach
    void close()
    {
        if (cluster != null) {
            cluster.close();
        }
    }

    @Test
    void open(@TempDir Path dir) throws Exception
    {
        cluster = new CryptoServerCluster(DEVICES, 1000);
        assertEquals("3001@localhost", cluster.getDevice()); // the first that opened
        cluster.close();
        // After close the cluster is expected to report null, unlike CryptoServer, which reports
        // the empty string.
        assertNull(cluster.getDevice());
        // A list holding only an unreachable device must fail with the cluster-open code.
        assertCode(CryptoServer.E_JCSA_CLUSTER_OPEN, () -> new CryptoServerCluster("3001@otherhost"));

        // Two Device lines with the first unreachable, so 2@localhost is expected to become
        // current, and Timeout 2000 should be read back by getTimeout.
        Path file = Files.writeString(dir.resolve("cluster.cfg"),
                "Device = 1@otherhost\nDevice = 2@localhost\nTimeout = 2000\nFallbackInterval = 60\nKeepSessionAlive = true\n");
        cluster = new CryptoServerCluster(new CryptoServerConfig(file.toString()));
        assertEquals("2@localhost", cluster.getDevice());
        assertEquals(2000, cluster.getTimeout());
        cluster.logonSign("ADMIN", "ADMIN_KEY", "admin-secret");
        assertEquals(0x02, cluster.getAuthState());
    }

    @Test
    void exec() throws Exception
    {
        cluster = new CryptoServerCluster(DEVICES, 1000);
        assertArrayEquals(new byte[] { 4, 2 }, cluster.exec(0, 0, new byte[] { 4, 2 }));

        CryptoServerCluster.Error[] errors = new CryptoServerCluster.Error[3];
        // This call is expected to fail on both open devices; the array has room for three, so the
        // unused third slot stays null.
        assertCode(CryptoServer.E_JCSA_CLUSTER_EXEC, () -> cluster.exec(0x68, 1, new byte[1], errors));
        assertEquals(1 << 1, errors[0].mask); // one Error per opened device
        assertEquals(1 << 2, errors[1].mask);
        assertEquals(errors[0].code, errors[1].code);
        assertNull(errors[2]);
    }

    @Test
    void logonEvents() throws Exception
    {
        List<String> events = new ArrayList<>();
        cluster = new CryptoServerCluster();
        // Set before open, so the test checks that open installs a handler stored earlier.
        cluster.setEventHandler(handler(events)); // registered by open
        cluster.open(DEVICES, 1000);

        assertCode(CryptoServer.E_JCSA_CLUSTER_LOGON, () -> cluster.logonPassword("USR_0001", "wrong"));
        // A wrong password is expected to produce one errorOccurred per open device, naming the
        // failing native function.
        assertEquals(List.of("3001@localhost cs_cluster_logon", "3002@localhost cs_cluster_logon"), events);

        events.clear();
        cluster.logonPassword("USR_0001", "usr1-secret".getBytes(CryptoServer.CHARSET));
        assertEquals(0x20, cluster.getAuthState());
        List<String> later = new ArrayList<>();
        // Swapping handlers between logon and logoff splits the events: the first list gets only
        // the Active states from logon, and the second gets the Open states from logoff.
        cluster.setEventHandler(handler(later)); // replaces the first while Active
        cluster.logoff();
        assertEquals(0, cluster.getAuthState());
        assertEquals(List.of("3001@localhost Active", "3002@localhost Active"), events);
        assertEquals(List.of("3001@localhost Open", "3002@localhost Open"), later);
    }

    private static CryptoServerCluster.EventHandler handler(List<String> events)
    {
        return new CryptoServerCluster.EventHandler() {
            // DeviceState.valueOf turns the int state into the name recorded in the list.
            public void stateChanged(String device, int state) { events.add(device + " " + CryptoServerCluster.DeviceState.valueOf(state)); }
            public void errorOccurred(String device, int code, String function, String description) { events.add(device + " " + function); }
        };
    }

    @Test
    void logonSCRefused() throws Exception
    {
        cluster = new CryptoServerCluster("localhost", 1000);
        // A cluster is expected to refuse smartcard logon with the authentication-mechanism code.
        assertCode(CryptoServer.E_JCSA_AUTH_MECH, () -> cluster.logonSC("USR_0002", "usr2-secret"));
    }
}
