/*
 * Carries one database object that differs between two compared states, with its definition before
 * and after.
 */
package org.flywaydb.publish.redgate.teams;

public record ComparisonDifferenceDto(String objectType,
                                      String name,
                                      String schema,
                                      String definitionBefore,
                                      String definitionAfter){}
