/*
 * Runs one password session end to end against the device named by the first argument, printing
 * the echoed text and the auth state.
 */
import BelraTo.CryptoServer;

/**
 * Opens a device, logs on, executes the echo command (0, 0) and logs off, with tracing on.
 *
 * Usage: java -Djava.library.path=target -cp target/classes example/Example.java DEVICE USER PASSWORD
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        CryptoServer cs = new CryptoServer(args[0]);
        try {
            cs.setTrace(true);
            cs.logonPassword(args[1], args[2]);
            byte[] answer = cs.exec(0, 0, "Hello, CryptoServer".getBytes("ISO-8859-15"));
            System.out.println("answer: " + new String(answer, "ISO-8859-15"));
            System.out.printf("auth state: 0x%08X%n", cs.getAuthState());
            cs.logoff();
        } finally {
            // The finally block closes the connection even when logon or exec throws.
            cs.close();
        }
    }
}
