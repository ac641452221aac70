/*
 * Stores and retrieves snapshot resources at track/snapshots/ followed by a caller-supplied path.
 * The base URI, environment and ids come from the configuration given at construction. Writing
 * streams the caller's InputStream as the POST body and turns every non-success outcome into a
 * FlywayException, so a failed upload reaches the caller. Fetching sends a GET through the
 * stream-response client and returns the body on success. Any failure instead returns null, with
 * the cause logged only at debug.
 */
package org.flywaydb.publish.redgate.teams;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpRequest.Builder;
import java.util.UUID;
import java.util.function.Function;

import lombok.CustomLog;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.publish.redgate.teams.httpclient.ClientFactory;
import org.flywaydb.publish.redgate.teams.httpclient.ExceptionThrown;
import org.flywaydb.publish.redgate.teams.httpclient.FailedResponse;
import org.flywaydb.publish.redgate.teams.httpclient.HandledFailure;
import org.flywaydb.publish.redgate.teams.httpclient.Result;
import org.flywaydb.publish.redgate.teams.httpclient.Successful;

@CustomLog
public class FlywayServiceSnapshotLocation {
    /**
     * Only the reference is kept, and every setting is read from it when a request is made.
     */
    private final Configuration configuration;

    public FlywayServiceSnapshotLocation(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The body supplier returns the same caller-provided stream every time it is asked, and the
     * request reads that stream as its content.
     */
    public void writeResource(String path, InputStream content) {
        final BodyPublisher filePublisher = BodyPublishers.ofInputStream(() -> content);
        final String environmentName = configuration.getCurrentEnvironmentName();
        final Function<Builder, Builder> configureBuilder =
                builder -> {
                    final HttpRequest.Builder newBuilder = builder
                            .header("Content-Type", "application/octet-stream")
                            .header("rg-environment-name", environmentName)
                            .POST(filePublisher);
                    // The ids are looked up when the client applies this function to its builder.
                    // An absent id simply leaves its header out.
                    final String pipelineId = RootConfigurator.getPipelineId(configuration);
                    if (pipelineId != null) {
                        newBuilder.header("rg-pipeline-id", pipelineId);
                    }
                    final UUID projectId = RootConfigurator.getProjectId(configuration);
                    if (projectId != null) {
                        builder.header("rg-project-id", projectId.toString());
                    }
                    return newBuilder;
                };
        URI baseUri = configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class).getBaseUri();
        Result<String> result = ClientFactory.stringResponseClient().sendRequest(baseUri, "track/snapshots/" + path, configuration, configureBuilder);

        // Even an already handled failure throws here, so the caller can never carry on as if the
        // snapshot had been stored.
        if (result instanceof HandledFailure<String> ) {
            throw new FlywayException("Failed to publish snapshot");
        }
        else if (result instanceof FailedResponse<String> failed) {
            String responseBody = failed.response().body();
            // A response body, when present, is appended as the reason. For example, status 500
            // with body "error" ends the message with "Received HTTP status code: 500" and then
            // "Reason: error".
            String exceptionString = "Failed to publish snapshot to " + failed.response().uri() + "\nReceived HTTP status code: " + failed.response().statusCode();
            if (responseBody != null) {
                exceptionString += "\nReason: " + responseBody;
            }
            throw new FlywayException(exceptionString);
        }
        else if (result instanceof ExceptionThrown<String> e) {
            throw new FlywayException("Failed to publish snapshot", e.exception().getCause());
        }
        else if (result instanceof Successful<String>) {
            LOG.info("Successfully published snapshot");
        }
    }

    /**
     * Returns the response body stream on success. Every other outcome falls through to null after
     * at most a debug message, so callers must check for null.
     */
    public InputStream fetchResource(String path) {
        final String environmentName = configuration.getCurrentEnvironmentName();
        final Function<Builder, Builder> configureBuilder =
                builder -> {
                    final HttpRequest.Builder newBuilder = builder
                            .header("rg-environment-name", environmentName)
                            .GET();
                    final String pipelineId = RootConfigurator.getPipelineId(configuration);
                    if (pipelineId != null) {
                        newBuilder.header("rg-pipeline-id", pipelineId);
                    }
                    final UUID projectId = RootConfigurator.getProjectId(configuration);
                    if (projectId != null) {
                        builder.header("rg-project-id", projectId.toString());
                    }
                    return newBuilder;
                };
        URI baseUri = configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class).getBaseUri();
        Result<InputStream> result = ClientFactory.streamResponseClient().sendRequest(baseUri, "track/snapshots/" + path, configuration, configureBuilder);

        if (result instanceof HandledFailure<InputStream> ) {
            // already handled
        } else if (result instanceof FailedResponse<InputStream> failed) {
            LOG.debug("Failed to retrieve snapshot from " + failed.response().uri() + "\nReceived HTTP status code: " + failed.response().statusCode());
        } else if (result instanceof ExceptionThrown<InputStream> e) {
            LOG.debug("Failed to retrieve snapshot: " + e.exception().getMessage());
        } else if (result instanceof Successful<InputStream> successfulInputStream) {
            return successfulInputStream.response().body();
        }
        return null;
    }
}
