/*
 * Lombok plug-in holding the service base URI and the flag that turns HTML report publishing on.
 */
package org.flywaydb.publish.redgate.teams;

import java.net.URI;

import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.extensibility.Plugin;

@Getter
@Setter
public class PublishDataConfigurationExtension implements Plugin {
    private URI baseUri;
    private boolean publishReport;
}
