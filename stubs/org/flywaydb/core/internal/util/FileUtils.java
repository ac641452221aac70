// Stand-in for Flyway's file helpers.
package org.flywaydb.core.internal.util;

import java.nio.file.Paths;

public class FileUtils {
    public static String getFilename(final String path) {
        return Paths.get(path).getFileName().toString();
    }
}
