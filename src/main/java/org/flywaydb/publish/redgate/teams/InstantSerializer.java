/*
 * Jackson serializer that writes each Instant as one JSON string, the ISO-8601 text that
 * Instant.toString gives, so it can be parsed back with Instant.parse.
 */
package org.flywaydb.publish.redgate.teams;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;

public class InstantSerializer extends JsonSerializer<Instant> {
    @Override
    public void serialize(final Instant value, final JsonGenerator generator, final SerializerProvider provider) throws IOException {
        generator.writeString(value.toString());
    }
}
