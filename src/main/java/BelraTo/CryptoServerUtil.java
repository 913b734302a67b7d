/*
 * Prints a trace dump: a header with the label and byte count, then lines of up to 16 bytes, each
 * prefixed with a four-digit hex offset.
 */
package BelraTo;

import java.io.PrintStream;

/**
 * Helpers for the CryptoServer classes.
 */
public class CryptoServerUtil
{
    /**
     * Write a label and a hex dump of data, 16 bytes a line.
     *
     * @param out The stream the trace is written to
     * @param label The label
     * @param data The data, or null
     */
    public static void xtrace(PrintStream out, String label, byte[] data)
    {
        if (data == null) {
            out.println(label + ": null");
            return;
        }

        out.println(label + ": " + data.length + " bytes");
        for (int offset = 0; offset < data.length; offset += 16) {
            StringBuilder line = new StringBuilder(String.format("  %04X:", offset));
            for (int i = offset; i < Math.min(offset + 16, data.length); i++) {
                // For a negative byte, %02X prints the unsigned value, so -1 prints as FF.
                line.append(String.format(" %02X", data[i]));
            }
            out.println(line);
        }
    }
}
