/*
 * Sealed outcome of one request; the four permitted records cover every case.
 */
package org.flywaydb.publish.redgate.teams.httpclient;

public sealed interface Result<T> permits Successful, FailedResponse, ExceptionThrown, HandledFailure {
}
