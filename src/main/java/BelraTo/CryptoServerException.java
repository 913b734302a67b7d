/*
 * Puts the code into the message as eight uppercase hex digits, with an optional description after
 * a colon; no field keeps the code, so the tests find it by searching the message.
 */
package BelraTo;

/**
 * Exception thrown by the CryptoServer classes and the native library, carrying an error code.
 *
 * The message always holds the code in hex.
 */
public class CryptoServerException extends Exception
{
    /**
     * Constructor.
     *
     * @param code The error code
     */
    public CryptoServerException(int code)
    {
        super(String.format("CryptoServer error 0x%08X", code));
    }

    /**
     * Constructor.
     *
     * @param code The error code
     * @param message The error description
     */
    public CryptoServerException(int code, String message)
    {
        super(String.format("CryptoServer error 0x%08X: %s", code, message));
    }
}
