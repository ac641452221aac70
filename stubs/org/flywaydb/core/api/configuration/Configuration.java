// Stand-in for Flyway's configuration: only what the plug-in and the example call.
package org.flywaydb.core.api.configuration;

import org.flywaydb.core.internal.plugin.PluginRegister;

/**
 * Flyway's Configuration is an interface, not a class.
 */
public class Configuration {
    private final String currentEnvironmentName;
    private final PluginRegister pluginRegister = new PluginRegister();

    public Configuration(final String currentEnvironmentName) {
        this.currentEnvironmentName = currentEnvironmentName;
    }

    public PluginRegister getPluginRegister() {
        return pluginRegister;
    }

    public String getCurrentEnvironmentName() {
        return currentEnvironmentName;
    }
}
