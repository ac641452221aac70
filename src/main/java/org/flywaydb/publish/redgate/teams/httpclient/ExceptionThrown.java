/*
 * Result of a request whose sending threw, holding that exception.
 */
package org.flywaydb.publish.redgate.teams.httpclient;

public record ExceptionThrown<T>(Exception exception) implements Result<T> {}
