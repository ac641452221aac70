/*
 * Holds one drift check result for a database. It serializes to JSON with the timestamp written by
 * InstantSerializer and the differences split into three lists.
 */
package org.flywaydb.publish.redgate.teams;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

public record DriftResultDto(
    @JsonSerialize(using = InstantSerializer.class) Instant creationTimeUtc,
    boolean driftDetected,
    String databaseName,
    List<ComparisonDifferenceDto> onlyInSource,
    List<ComparisonDifferenceDto> onlyInTarget,
    List<ComparisonDifferenceDto> differences
){}
