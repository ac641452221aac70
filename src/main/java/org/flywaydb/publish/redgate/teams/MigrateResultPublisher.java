/*
 * Turns one migrate result into a single migrate event and posts it to the service. It stops early
 * when no base URI is configured or the pipeline id is invalid. Otherwise it merges the
 * successful, failed and pending migrations into one list, each tagged with its status. It adds a
 * fresh event id and the current time.
 */
package org.flywaydb.publish.redgate.teams;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.MigrateOutput;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.internal.util.FileUtils;

@CustomLog

public class MigrateResultPublisher {

    public void publish(Configuration configuration, MigrateResult result){
        URI baseUri = configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class).getBaseUri();
        if (baseUri == null) {
            LOG.debug("Data publishing is enabled but flywayServicePublish.baseUri is not set");
            return;
        }
        final UUID projectId = RootConfigurator.getProjectId(configuration);
        final String pipelineId = RootConfigurator.getPipelineId(configuration);
        if (!ConfigurationValidator.pipelineIdIsValid(pipelineId)) {
            return;
        }

        // Entries are ordered successes, then failures, then pending. For example, two applied
        // scripts and one pending script give three entries with statuses success, success,
        // pending. Stream.toList returns an unmodifiable list.
        final Stream<FlywayServiceClient.MigrationScriptDto> successDtos = result.getSuccessfulMigrations().stream().map(x -> createMigrationScriptDto(x, "success"));
        final Stream<FlywayServiceClient.MigrationScriptDto> failedDtos = result.getFailedMigrations().stream().map(x -> createMigrationScriptDto(x, "failed"));
        final Stream<FlywayServiceClient.MigrationScriptDto> pendingDtos = result.getPendingMigrations().stream().map(x -> createMigrationScriptDto(x, "pending"));
        final List<FlywayServiceClient.MigrationScriptDto> migrationScriptDtos = Stream.of(successDtos, failedDtos, pendingDtos).flatMap(i -> i).toList();

        // A random id is drawn per call, so publishing the same result twice produces two distinct
        // events.
        final FlywayServiceClient.MigrateEventDto dto = new FlywayServiceClient.MigrateEventDto(
                UUID.randomUUID(),
                projectId,
                pipelineId,
                RootConfigurator.getProjectName(configuration),
                Instant.now(),
                configuration.getCurrentEnvironmentName(),
                result.databaseType,
                result.database,
                result.schemaName,
                result.success,
                migrationScriptDtos
        );

        FlywayServiceClient.postMigrateEvent(baseUri, dto, configuration);
    }

    private static FlywayServiceClient.MigrationScriptDto createMigrationScriptDto(MigrateOutput migrateOutput, String status) {
        // Only what FileUtils.getFilename returns for filepath is sent, and executionTime is
        // copied unchanged into executionTimeMs.
        return new FlywayServiceClient.MigrationScriptDto(migrateOutput.category, migrateOutput.version, migrateOutput.description, migrateOutput.type, FileUtils.getFilename(migrateOutput.filepath), status, migrateOutput.executionTime, migrateOutput.rolledBack);
    }
}
