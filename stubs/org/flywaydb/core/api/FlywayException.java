// Stand-in for Flyway's exception.
package org.flywaydb.core.api;

public class FlywayException extends RuntimeException {
    public FlywayException(final String message) {
        super(message);
    }

    public FlywayException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
