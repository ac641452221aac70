// Stand-in for Flyway's result of a command.
package org.flywaydb.core.api.output;

public interface OperationResult {
}
