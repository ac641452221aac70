/*
 * Sends one request to Flyway Service and turns its outcome into a Result instead of throwing. The
 * caller's function completes the builder with method, headers and body; this class sets the URI
 * and reads the body with the handler ClientFactory chose. Every instance shares one static JDK
 * HttpClient.
 */
package org.flywaydb.publish.redgate.teams.httpclient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.util.function.Function;

import lombok.CustomLog;

import org.flywaydb.core.api.configuration.Configuration;

@CustomLog
public class FlywayServiceHttpClient<T> {
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private final BodyHandler<T> bodyHandler;

    FlywayServiceHttpClient(final BodyHandler<T> bodyHandler) {
        this.bodyHandler = bodyHandler;
    }

    public Result<T> sendRequest(final URI baseUri, final String path, final Configuration configuration, final Function<HttpRequest.Builder, HttpRequest.Builder> configureBuilder) {
        if (baseUri == null) {
            LOG.error("Unable to send request to Flyway Service as flywayServicePublish.baseUri is not set");
            return new HandledFailure<>();
        }
        try {
            final HttpRequest request = configureBuilder.apply(HttpRequest.newBuilder(URI.create(baseUri + path))).build();
            final HttpResponse<T> response = HTTP_CLIENT.send(request, bodyHandler);
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return new Successful<>(response);
            }
            return new FailedResponse<>(response);
        } catch (final Exception e) {
            return new ExceptionThrown<>(e);
        }
    }
}
