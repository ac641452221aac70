/*
 * Sends the HTML report of a run to Flyway Service. The base URI, environment name, pipeline id
 * and project id all come from the configuration and its plug-ins. It returns without sending when
 * the base URI is unset or the pipeline id fails ConfigurationValidator; otherwise
 * FlywayServiceClient does the upload.
 */
package org.flywaydb.publish.redgate.teams;

import java.net.URI;
import java.util.UUID;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.reports.ReportDetails;

@CustomLog
public class ReportPublisher {

    public void publish(final Configuration configuration, final ReportDetails reportDetails) {
        URI baseUri = configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class).getBaseUri();
        if (baseUri == null) {
            LOG.debug("Data publishing is enabled but flywayServicePublish.baseUri is not set");
            return;
        }
        final String environmentName = configuration.getCurrentEnvironmentName();
        final String pipelineId = RootConfigurator.getPipelineId(configuration);
        final UUID projectId = RootConfigurator.getProjectId(configuration);

        if (!ConfigurationValidator.pipelineIdIsValid(pipelineId)) {
            return;
        }

        FlywayServiceClient.postHtmlReport(baseUri, reportDetails, pipelineId, environmentName, projectId, configuration);
    }
}
