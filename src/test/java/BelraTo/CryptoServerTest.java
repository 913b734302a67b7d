/*
 * Tests CryptoServer connection, configuration, tracing, the logon variants, prepared
 * authentication and shutdown handling, each on a fresh connection kept in the shared field cs so
 * the AfterEach hook can close it. assertCode is shared with the other test classes; because
 * CryptoServerException keeps its code only in the message, it matches the eight-digit hex form in
 * the text. shutdownThread reads the private field by reflection, so tests can check whether a
 * shutdown hook is registered and can run it directly.
 */
package BelraTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * CryptoServer against the stand-in device (stubs/libcs2, CS2_DEVICE=localhost, users from stubs/libcs2/users).
 */
class CryptoServerTest
{
    private CryptoServer cs;

    @AfterEach
    void close()
    {
        if (cs != null) {
            cs.close();
        }
    }

    /** Asserts that call throws a CryptoServerException carrying code. */
    static void assertCode(int code, Executable call)
    {
        CryptoServerException e = assertThrows(CryptoServerException.class, call);
        // Both exception constructors format the code as %08X, so this match works for either; the
        // message doubles as the failure text.
        assertTrue(e.getMessage().contains(String.format("%08X", code)), e.getMessage());
    }

    @Test
    void connectAndClose() throws Exception
    {
        cs = new CryptoServer("3001@localhost");
        assertEquals("3001@localhost", cs.getDevice());
        // 30000 is the timeout expected when none is given.
        assertEquals(30000, cs.getTimeout());
        cs.close();
        // After close, getDevice is expected to return the empty string and exec to fail with
        // E_JCSA_BAD_PARA.
        assertEquals("", cs.getDevice());
        assertCode(CryptoServer.E_JCSA_BAD_PARA, () -> cs.exec(0, 0, new byte[1]));

        // The cast is required because a bare null would be ambiguous between the String and
        // CryptoServerConfig constructors.
        cs = new CryptoServer((String) null); // CS2_DEVICE
        assertArrayEquals(new byte[] { 7 }, cs.exec(0, 0, new byte[] { 7 }));
        assertCode(CryptoServer.E_JCSA_NO_DEV, () -> new CryptoServer("3001@otherhost"));
    }

    @Test
    void fromConfig(@TempDir Path dir) throws Exception
    {
        // Covers comments both on their own line and after a value, and EndSessionOnShutdown,
        // which logon is then expected to turn into a registered hook.
        Path file = Files.writeString(dir.resolve("cs.cfg"), "# device\nDevice = 288@localhost\nTimeout = 5000 # ms\nEndSessionOnShutdown = true\n");
        cs = new CryptoServer(new CryptoServerConfig(file.toString()));
        assertEquals("288@localhost", cs.getDevice());
        assertEquals(5000, cs.getTimeout());
        cs.logonPassword("USR_0001", "usr1-secret");
        // removeShutdownHook returns true only for a registered hook, and it also unregisters that
        // hook so it cannot run at JVM exit.
        assertTrue(Runtime.getRuntime().removeShutdownHook(shutdownThread(cs))); // was registered

        Files.writeString(file, "Device = localhost\nConnectionTimeout = soon\n");
        // A non-numeric ConnectionTimeout must surface as NumberFormatException from the
        // constructor instead of being replaced by a default.
        assertThrows(NumberFormatException.class, () -> new CryptoServer(new CryptoServerConfig(file.toString())));
    }

    @Test
    void execWithTrace() throws Exception
    {
        cs = new CryptoServer("localhost");
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        cs.setTrace(new PrintStream(trace, true));
        assertArrayEquals(new byte[] { 1, 2, 3 }, cs.exec(0, 0, new byte[] { 1, 2, 3 }));
        // This is the xtrace format for both directions; %n keeps the expected text independent of
        // the platform's line separator.
        assertEquals(String.format("cmd: 3 bytes%n  0000: 01 02 03%nansw: 3 bytes%n  0000: 01 02 03%n"), trace.toString());

        trace.reset();
        assertThrows(CryptoServerException.class, () -> cs.exec(0x68, 1, null)); // function not found
        // When exec throws, only the command is traced, and a null payload prints as null.
        assertEquals(String.format("cmd: null%n"), trace.toString());
    }

    @Test
    void logonPassword() throws Exception
    {
        cs = new CryptoServer("localhost");
        assertThrows(CryptoServerException.class, () -> cs.logonPassword("USR_0001", "wrong"));
        // A failed logon is expected to leave the auth state at 0.
        assertEquals(0, cs.getAuthState());
        cs.logonPassword("USR_0001", "usr1-secret");
        assertEquals(0x20, cs.getAuthState());
    }

    @Test
    void logonSignAndSmartcard() throws Exception
    {
        cs = new CryptoServer("localhost");
        assertThrows(CryptoServerException.class, () -> cs.logonSign("ADMIN", "OTHER_KEY", "admin-secret"));
        assertThrows(CryptoServerException.class, () -> cs.logonSC("ADMIN", "admin-secret")); // ADMIN needs its key
        cs.logonSign("ADMIN", "ADMIN_KEY", "admin-secret");
        assertEquals(0x02, cs.getAuthState());
        cs.logonSC("USR_0002", "usr2-secret"); // a second user in the same session
        // 0x202 combines ADMIN's 0x02 with USR_0002's 0x200, the value USR_0002 shows alone in the
        // next test.
        assertEquals(0x202, cs.getAuthState());
    }

    @Test
    void preparedAuthentication() throws Exception
    {
        cs = new CryptoServer("localhost");
        cs.prepareAuthenticationRSASC("USR_0002", "usr2-secret");
        // A prepared authentication is expected to appear in the auth state before any session
        // key, and endAuthentication to clear it while no session exists.
        assertEquals(0x200, cs.getAuthState());
        cs.endAuthentication();
        assertEquals(0, cs.getAuthState());

        cs.prepareAuthenticationHMAC("USR_0001", "usr1-secret");
        cs.prepareAuthenticationRSASign("ADMIN", "ADMIN_KEY", "admin-secret");
        cs.getSessionKeyDH();
        // 0x22 combines USR_0001's 0x20 with ADMIN's 0x02, both in effect once getSessionKeyDH has
        // run.
        assertEquals(0x22, cs.getAuthState());
        cs.endAuthentication(); // no effect on an open session
        assertEquals(0x22, cs.getAuthState());
    }

    @Test
    void keepSessionAlive() throws Exception
    {
        cs = new CryptoServer("localhost");
        cs.keepSessionAlive(); // stored; the device has no session yet
        cs.logonPassword("USR_0001", "usr1-secret");
        // Turning keep-alive off is expected to leave the logged-on session intact.
        cs.setKeepSessionAlive(false);
        assertEquals(0x20, cs.getAuthState());
    }

    @Test
    void endSessionOnShutdown() throws Exception
    {
        cs = new CryptoServer("localhost");
        cs.setEndSessionOnShutdown(true);
        // Here the session key comes first and the HMAC authentication is prepared after it, the
        // reverse of the earlier order, and it is still expected to take effect.
        cs.getSessionKeyDH(0);
        cs.prepareAuthenticationHMAC("USR_0001", "usr1-secret".getBytes(CryptoServer.CHARSET));
        assertEquals(0x20, cs.getAuthState());

        shutdownThread(cs).run(); // as on JVM exit
        // Running the hook is expected to end the session, set the timeout to 1000 and clear the
        // shutdownThread field.
        assertEquals(0, cs.getAuthState());
        assertEquals(1000, cs.getTimeout());
        assertNull(shutdownThread(cs));
    }

    @Test
    void logoff() throws Exception
    {
        cs = new CryptoServer("localhost");
        cs.setEndSessionOnShutdown(true);
        cs.logonPassword("USR_0001", "usr1-secret".getBytes(CryptoServer.CHARSET));
        cs.logoff();
        assertEquals(0, cs.getAuthState());
        // logoff is expected to remove the hook as well, while the connection stays usable: an
        // empty exec echoes an empty array.
        assertNull(shutdownThread(cs));
        assertArrayEquals(new byte[0], cs.exec(0, 0, new byte[0]));
    }

    private static Thread shutdownThread(CryptoServer cs) throws ReflectiveOperationException
    {
        // The field is looked up by name, so renaming it in CryptoServer makes these tests fail
        // with NoSuchFieldException.
        Field field = CryptoServer.class.getDeclaredField("shutdownThread");
        field.setAccessible(true);
        return (Thread) field.get(cs);
    }
}
