/*
 * Builds Flyway Service clients that differ only in body handling: a whole String, or an
 * InputStream that the caller reads and closes.
 */
package org.flywaydb.publish.redgate.teams.httpclient;

import java.io.InputStream;
import java.net.http.HttpResponse.BodyHandlers;

public class ClientFactory {

    public static FlywayServiceHttpClient<String> stringResponseClient() {
        return new FlywayServiceHttpClient<>(BodyHandlers.ofString());
    }

    public static FlywayServiceHttpClient<InputStream> streamResponseClient() {
        return new FlywayServiceHttpClient<>(BodyHandlers.ofInputStream());
    }
}
