// Stand-in for Flyway's result of a migrate command.
package org.flywaydb.core.api.output;

import java.util.List;

public class MigrateResult implements OperationResult {
    public String databaseType;
    public String database;
    public String schemaName;
    public boolean success;
    public List<MigrateOutput> successfulMigrations = List.of();
    public List<MigrateOutput> failedMigrations = List.of();
    public List<MigrateOutput> pendingMigrations = List.of();

    public List<MigrateOutput> getSuccessfulMigrations() {
        return successfulMigrations;
    }

    public List<MigrateOutput> getFailedMigrations() {
        return failedMigrations;
    }

    public List<MigrateOutput> getPendingMigrations() {
        return pendingMigrations;
    }
}
