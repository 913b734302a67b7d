/*
 * Parses the whole file once in the constructor into an insertion-ordered map from trimmed name to
 * its list of trimmed values, and answers every lookup from that map. Lines are read as
 * ISO-8859-1, and text from the first '#' onward is dropped. A line counts only if an '=' follows
 * at least one character, so lines with no '=' or with '=' first are ignored. The typed getters
 * read through getStringValues, so a repeated name keeps all its values, but getInt and getBoolean
 * see only the first.
 */
package BelraTo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration read from a file: one "Name = value" a line, '#' starts a comment.
 *
 * A name may be repeated; a cluster lists several Device lines.
 */
public class CryptoServerConfig
{
    /**
     * Keys are case-sensitive, and a list is created only when a value is added to it, so no
     * stored list is empty.
     */
    private Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param filename The configuration file
     * @throws IOException if the file cannot be read
     */
    public CryptoServerConfig(String filename) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(filename), StandardCharsets.ISO_8859_1)) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }

            int equals = line.indexOf('=');
            if (equals > 0) {
                // Example: "Timeout = 5000 # ms" is cut to "Timeout = 5000 " and stored as name
                // Timeout with value 5000.
                values.computeIfAbsent(line.substring(0, equals).trim(), name -> new ArrayList<>()).add(line.substring(equals + 1).trim());
            }
        }
    }

    /**
     * Get every value of a name, in the order of the file.
     *
     * @param name The name
     * @param defaultValues Returned when the name is not set
     * @return The values
     */
    public String[] getStringValues(String name, String[] defaultValues)
    {
        List<String> list = values.get(name);
        // Each call builds a new array, while a missing name returns the caller's defaultValues
        // array itself.
        return list != null ? list.toArray(new String[0]) : defaultValues;
    }

    /**
     * Get the (first) value of a name as a number.
     *
     * @param name The name
     * @param defaultValue Returned when the name is not set
     * @return The value
     * @throws NumberFormatException if the value is no number
     */
    public int getInt(String name, int defaultValue) throws NumberFormatException
    {
        String[] list = getStringValues(name, null);
        // list[0] always exists because stored lists are never empty; a value such as "soon"
        // throws NumberFormatException instead of falling back to the default.
        return list != null ? Integer.parseInt(list[0]) : defaultValue;
    }

    /**
     * Get the (first) value of a name as a flag ("true" or not).
     *
     * @param name The name
     * @param defaultValue Returned when the name is not set
     * @return The value
     */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        String[] list = getStringValues(name, null);
        // parseBoolean ignores case and yields false for anything but "true", so an unrecognised
        // value reads as false, not as the default.
        return list != null ? Boolean.parseBoolean(list[0]) : defaultValue;
    }
}
