// Stand-in for Flyway's log factory.
package org.flywaydb.core.api.logging;

public class LogFactory {
    public static Log getLog(final Class<?> type) {
        return new Log();
    }
}
