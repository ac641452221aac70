// Stand-in for Flyway's log: writes each message to the console with its level.
package org.flywaydb.core.api.logging;

public class Log {
    /**
     * Debug always prints here, whereas Flyway shows it only at debug level.
     */
    public void debug(final String message) {
        write("DEBUG", message);
    }

    public void info(final String message) {
        write("INFO", message);
    }

    public void warn(final String message) {
        write("WARNING", message);
    }

    public void error(final String message) {
        write("ERROR", message);
    }

    private static void write(final String level, final String message) {
        System.out.println(level + ": " + message);
    }
}
