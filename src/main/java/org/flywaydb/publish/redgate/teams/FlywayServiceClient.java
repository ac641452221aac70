/*
 * Serializes migrate events and drift results to JSON, or streams an HTML report file, and POSTs
 * each to a path under the base URI through the string-response client. Each method passes a
 * function that adds headers and the body to the builder the client supplies. It then sorts the
 * returned Result into four outcomes: already handled, HTTP failure, thrown exception or success.
 * These methods log failures as warnings, with details at debug, and return nothing, so callers
 * never receive an error from them.
 */
package org.flywaydb.publish.redgate.teams;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpRequest.Builder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.reports.ReportDetails;
import org.flywaydb.publish.redgate.teams.httpclient.ClientFactory;
import org.flywaydb.publish.redgate.teams.httpclient.ExceptionThrown;
import org.flywaydb.publish.redgate.teams.httpclient.FailedResponse;
import org.flywaydb.publish.redgate.teams.httpclient.HandledFailure;
import org.flywaydb.publish.redgate.teams.httpclient.Result;
import org.flywaydb.publish.redgate.teams.httpclient.Successful;

@CustomLog
class FlywayServiceClient {
    /**
     * Body of a migrate event. creationTimeUtc is written by InstantSerializer, and
     * migrationScripts keeps the order in which the caller built it.
     */
    record MigrateEventDto(
            UUID id,
            UUID projectId,
            String pipelineId,
            String projectName,
            @JsonSerialize(using = InstantSerializer.class) Instant creationTimeUtc,
            String environment,
            String databaseType,
            String database,
            String schemaName,
            boolean success,
            List<MigrationScriptDto> migrationScripts
    ){}
    /**
     * One script entry in an event. status is a free string chosen by the caller, and
     * executionTimeMs is held as an int.
     */
    record MigrationScriptDto(
            String category,
            String version,
            String description,
            String type,
            String filename,
            String status,
            int executionTimeMs,
            boolean rolledBack) {}

    static void postMigrateEvent(URI baseUri, final MigrateEventDto migrateEventDto, final Configuration config) {
        LOG.info("Publishing migrate event...");
        final ObjectMapper objectMapper = new ObjectMapper();
        final String json;
        // If serialization fails, an error is logged and the method returns before any request is
        // made.
        try {
            json = objectMapper.writeValueAsString(migrateEventDto);
        } catch (JsonProcessingException e){
            LOG.error("Failed to serialize event: " +  e.getMessage());
            return;
        }
        // The JSON body is fixed here, while the base URI and relative path are passed to
        // sendRequest separately.
        final Function<HttpRequest.Builder, HttpRequest.Builder> configureBuilder = builder ->
                builder.header("Content-Type", "application/json; charset=UTF-8")
                        .POST(HttpRequest.BodyPublishers.ofString(json));

        Result<String> result = ClientFactory.stringResponseClient().sendRequest(baseUri, "track/migrate", config, configureBuilder);

        if (result instanceof HandledFailure<String> ) {
            // already handled
        }
        else if (result instanceof FailedResponse<String> failed) {
            // Only the URI and status code go to warn. The response body, which may explain the
            // rejection, is logged at debug and only when present.
            LOG.warn("Failed to publish result to " + failed.response().uri() + "\nReceived HTTP status code: " + failed.response().statusCode());
            if (failed.response().body() != null) {
                LOG.debug(failed.response().body());
            }
        }
        else if (result instanceof ExceptionThrown<String> e) {
            logException("publish result", e.exception());
        }
        else if (result instanceof Successful<String>) {
            LOG.info("Successfully published result");
        }
    }

    static void postHtmlReport(URI baseUri, final ReportDetails reportDetails, final String pipelineId, final String environmentName, final UUID projectId, final Configuration configuration) {
        final Path htmlReportPath;
        try {
            // A filename that Paths.get rejects, including null, which raises
            // NullPointerException, is treated as no report having been generated, and nothing is
            // sent.
            htmlReportPath = Paths.get(reportDetails.getHtmlReportFilename());
        } catch(Exception e) {
            LOG.warn("Cannot publish html report as no report was generated");
            return;
        }

        try {
            // BodyPublishers.ofFile throws FileNotFoundException when the file is absent; the
            // outer catch turns that into a warning with the absolute path.
            final BodyPublisher filePublisher = BodyPublishers.ofFile(htmlReportPath);
            final Function<Builder, Builder> configureBuilder = builder -> {
                final HttpRequest.Builder newBuilder = builder
                        .header("Content-Type", "application/octet-stream")
                        .header("rg-environment-name", environmentName)
                        .POST(filePublisher);
                // Pipeline and project headers are added only when set, so a run without them
                // still sends the report with just the environment header.
                if (pipelineId != null) {
                    newBuilder.header("rg-pipeline-id", pipelineId);
                }
                if (projectId != null) {
                    builder.header("rg-project-id", projectId.toString());
                }
                return newBuilder;
            };

            Result<String> result = ClientFactory.stringResponseClient().sendRequest(baseUri, "track/htmlReports", configuration, configureBuilder);

            if (result instanceof HandledFailure<String> ) {
                // already handled
            }
            else if (result instanceof FailedResponse<String> failed) {
                LOG.warn("Failed to publish html report to " + failed.response().uri() + "\nReceived HTTP status code: " + failed.response().statusCode());
                if (failed.response().body() != null) {
                    LOG.debug(failed.response().body());
                }
            }
            else if (result instanceof ExceptionThrown<String> e) {
                logException("publish html report", e.exception());
            }
            else if (result instanceof Successful<String>) {
                LOG.info("Successfully published html report");
            }
        } catch (FileNotFoundException e) {
            LOG.warn("Unable to find html report at: " + htmlReportPath.toAbsolutePath());
        }
    }

    static void postDriftResult(final URI baseUri, final DriftResultDto driftResultDto, final String pipelineId, final String environmentName, final UUID projectId, final Configuration configuration) {
        LOG.info("Publishing drift result...");
        final ObjectMapper objectMapper = new ObjectMapper();
        final String json;
        try {
            json = objectMapper.writeValueAsString(driftResultDto);
        } catch (JsonProcessingException e) {
            LOG.error("Failed to serialize drift result: " + e.getMessage());
            return;
        }

        // Uses the same optional-header rules as the HTML report, with a JSON body in place of the
        // file.
        final Function<Builder, Builder> configureBuilder = builder -> {
            final HttpRequest.Builder newBuilder = builder
                    .header("rg-environment-name", environmentName);
            if (pipelineId != null) {
                newBuilder.header("rg-pipeline-id", pipelineId);
            }
            if (projectId != null) {
                builder.header("rg-project-id", projectId.toString());
            }
            builder.header("Content-Type", "application/json; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json));
            return newBuilder;
        };

        Result<String> result = ClientFactory.stringResponseClient().sendRequest(baseUri, "track/drift", configuration, configureBuilder);

        if (result instanceof HandledFailure<String> ) {
            // already handled
        }
        else if (result instanceof FailedResponse<String> failed) {
            LOG.warn("Failed to publish drift result to " + failed.response().uri() + "\nReceived HTTP status code: " + failed.response().statusCode());
            if (failed.response().body() != null) {
                LOG.debug(failed.response().body());
            }
        }
        else if (result instanceof ExceptionThrown<String> e) {
            logException("publish drift result", e.exception());
        }
        else if (result instanceof Successful<String> successfulResult) {
            // The response body matters only when drift was found, and it must be JSON with a url
            // field. If that field is missing, get returns null and asText throws. The catch below
            // then turns it into the generic upload warning, with the message at debug.
            if (driftResultDto.driftDetected()) {
                try {
                    String responseBody = successfulResult.response().body();
                    JsonNode jsonNode = objectMapper.readTree(responseBody);
                    String url = jsonNode.get("url").asText();
                    LOG.warn("View drift details on Flyway Service: " + url);
                } catch (Exception e) {
                    LOG.warn("Failed to upload drift details to Flyway Service. Contact Redgate support for assistance.");
                    LOG.debug(e.getMessage());
                }
            } else {
                LOG.info("Successfully published drift result");
            }
        }
    }

    /**
     * Warns with the exception class and message on one line. The full stack trace is rendered
     * into a string and logged only at debug.
     */
    private static void logException(String operation, Exception e) {
        LOG.warn("Failed to " + operation + ":" + e.getClass() + " | " + e.getMessage());
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        LOG.debug(sw.toString());
    }
}
