/*
 * Reads version.properties beside this class on every call and keeps only the first two
 * dot-separated parts, so 1.2.3 becomes the double 1.2.
 */
package BelraTo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version of this library, taken from the project version that the build writes into
 * version.properties.
 */
public class Version
{
    /**
     * Get the version as major.minor.
     *
     * @return The version, e.g. 1.0 for 1.0.0
     */
    public static double getVersionDouble()
    {
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            String[] parts = properties.getProperty("version").split("\\.");
            return Double.parseDouble(parts[0] + "." + parts[1]);
        } catch (IOException except) {
            // Wrapped as unchecked, so callers need no throws clause.
            throw new UncheckedIOException(except);
        }
    }
}
