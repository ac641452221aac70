/*
 * Checks the optional pipeline id setting before anything is published, logging only the first
 * rule it breaks.
 */
package org.flywaydb.publish.redgate.teams;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.CustomLog;

@CustomLog
class ConfigurationValidator {

    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\p{XDigit}+");
    private static final int PIPELINE_ID_LENGTH = 32;

    /**
     * A null id is valid because the id is optional. Otherwise the checks run in a fixed order:
     * hex digits, then exactly 32 characters, then uppercase. So a 32-character id containing 'g'
     * reports the hex error, and an empty string fails the hex check because the pattern needs at
     * least one digit.
     */
    static boolean pipelineIdIsValid(String pipelineId) {
        if(pipelineId == null) {
            return true;
        }
        Matcher matcher = HEXADECIMAL_PATTERN.matcher(pipelineId);
        if(!matcher.matches()) {
            LOG.error("Configuration parameter pipelineId should be hexadecimal");
            return false;
        }
        if(pipelineId.length() != PIPELINE_ID_LENGTH) {
            LOG.error("Configuration parameter pipelineId should be " + PIPELINE_ID_LENGTH + " characters long");
            return false;
        }
        // Digits have no case, so only lowercase a-f fail here, e.g. 32 valid hex characters
        // ending in 'f'.
        if(!pipelineId.toUpperCase(Locale.ENGLISH).equals(pipelineId)) {
            LOG.error("Configuration parameter pipelineId should be uppercase");
            return false;
        }
        return true;
    }
}
