/*
 * Result when no request was sent because the error was already logged.
 */
package org.flywaydb.publish.redgate.teams.httpclient;

public record HandledFailure<T>() implements Result<T> {}
