// Stand-in for Flyway's plug-in marker: the register loads its implementations.
package org.flywaydb.core.extensibility;

public interface Plugin {
}
