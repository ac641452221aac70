/*
 * Plug-in holding the pipeline id, project id and project name, with setters from Lombok. The
 * static getters find the register's instance through the configuration, so values must be set on
 * that same instance before publishers read them. getPublishReport instead reads the flag held by
 * PublishDataConfigurationExtension.
 */
package org.flywaydb.publish.redgate.teams;

import java.util.UUID;

import lombok.Setter;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.Plugin;

@Setter
public class RootConfigurator implements Plugin {
    private String pipelineId;
    private UUID id;
    private String name;

    public static String getPipelineId(final Configuration configuration) {
        return get(configuration).pipelineId;
    }

    public static UUID getProjectId(final Configuration configuration) {
        return get(configuration).id;
    }

    public static String getProjectName(final Configuration configuration) {
        return get(configuration).name;
    }

    public static boolean getPublishReport(final Configuration configuration) {
        return configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class).isPublishReport();
    }

    private static RootConfigurator get(final Configuration configuration) {
        return configuration.getPluginRegister().getPlugin(RootConfigurator.class);
    }
}
