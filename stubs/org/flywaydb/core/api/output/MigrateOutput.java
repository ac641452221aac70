// Stand-in for Flyway's output of one migration script.
package org.flywaydb.core.api.output;

public class MigrateOutput {
    public String category;
    public String version;
    public String description;
    public String type;
    public String filepath;
    public int executionTime;
    public boolean rolledBack;
}
