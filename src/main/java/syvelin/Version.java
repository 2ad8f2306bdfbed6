/*
 * Returns the first line of the version resource read as UTF-8, null if the resource is empty, or
 * "unknown" when reading throws an IOException.
 */
package syvelin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// The plug-in's version, the one in the pom, which the build writes into the resource syvelin/version.
public class Version {
    public static String getVersion() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Version.class.getResourceAsStream("version"), "UTF-8"))) {
            return reader.readLine();
        } catch (IOException e) {
            return "unknown";
        }
    }
}
