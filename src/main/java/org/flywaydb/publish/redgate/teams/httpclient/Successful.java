/*
 * Result holding a response whose status code was 200 to 299.
 */
package org.flywaydb.publish.redgate.teams.httpclient;

import java.net.http.HttpResponse;

public record Successful<T>(HttpResponse<T> response) implements Result<T> {}
