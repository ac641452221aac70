// Stand-in for Flyway's plug-in register: one instance of each plug-in that ServiceLoader finds.
package org.flywaydb.core.internal.plugin;

import java.util.List;
import java.util.ServiceLoader;

import org.flywaydb.core.extensibility.Plugin;

public class PluginRegister {
    private final List<Plugin> plugins = ServiceLoader.load(Plugin.class).stream().map(ServiceLoader.Provider::get).toList();

    public <T extends Plugin> T getPlugin(final Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
