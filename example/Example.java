// Does Flyway's part for this plug-in: takes Flyway-style settings, creates the configuration, puts each
// setting on the plug-in that holds it, and calls the plug-in for one command.
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.internal.plugin.PluginRegister;
import org.flywaydb.core.internal.publishing.OperationResultPublisher;
import org.flywaydb.core.internal.reports.ReportDetails;
import org.flywaydb.publish.redgate.teams.DriftResultDto;
import org.flywaydb.publish.redgate.teams.DriftResultPublisher;
import org.flywaydb.publish.redgate.teams.FlywayServiceSnapshotLocation;
import org.flywaydb.publish.redgate.teams.PublishDataConfigurationExtension;
import org.flywaydb.publish.redgate.teams.RootConfigurator;

public class Example {
    public static void main(final String[] args) throws IOException {
        final Map<String, String> settings = new HashMap<>();
        final List<String> command = new ArrayList<>();
        // Each argument of the form -name=value becomes a setting keyed by the text between the
        // dash and the first '=', so -a=b=c gives a with value b=c; any other argument, including
        // -x with no '=', goes to the command list in order.
        for (final String arg : args) {
            final int equals = arg.indexOf('=');
            if (arg.startsWith("-") && equals > 0) {
                settings.put(arg.substring(1, equals), arg.substring(equals + 1));
            } else {
                command.add(arg);
            }
        }
        // Without an -environment setting the environment name is default.
        final Configuration configuration = new Configuration(settings.getOrDefault("environment", "default"));
        final PluginRegister register = configuration.getPluginRegister();
        // Settings are written onto the plug-in instances held by this configuration's register;
        // the publishers read them back through the same configuration.
        final RootConfigurator root = register.getPlugin(RootConfigurator.class);
        root.setPipelineId(settings.get("pipelineId"));
        // An id that is not UUID text makes UUID.fromString throw IllegalArgumentException; an
        // absent id leaves the project id null.
        root.setId(settings.containsKey("id") ? UUID.fromString(settings.get("id")) : null);
        root.setName(settings.get("name"));
        final PublishDataConfigurationExtension publish = register.getPlugin(PublishDataConfigurationExtension.class);
        // An absent base URI stays null, which both the report publisher and the HTTP client check
        // before sending anything.
        publish.setBaseUri(settings.containsKey("flywayServicePublish.baseUri") ? URI.create(settings.get("flywayServicePublish.baseUri")) : null);
        // parseBoolean gives true only for the text true in any letter case, so an absent setting
        // turns report publishing off.
        publish.setPublishReport(Boolean.parseBoolean(settings.get("flywayServicePublish.publishReport")));

        final ObjectMapper objectMapper = new ObjectMapper();
        // The first non-setting argument names the command and the rest are file paths; with no
        // such argument subList throws before the switch is reached.
        final List<String> files = command.subList(1, command.size());
        switch (command.get(0)) {
            case "migrate" -> {
                final CompositeResult composite = new CompositeResult();
                for (final String file : files) {
                    composite.individualResults.add(objectMapper.readValue(new File(file), MigrateResult.class));
                }
                final OperationResultPublisher publisher = register.getPlugin(OperationResultPublisher.class);
                // One file is published as its own MigrateResult; zero or several go as the
                // CompositeResult.
                publisher.publish(configuration, files.size() == 1 ? composite.individualResults.get(0) : composite);
                publisher.publishReport(configuration, new ReportDetails(settings.get("reportFilename")));
            }
            case "drift" -> {
                // The DTO is rebuilt with Instant.now(), so the timestamp sent is the publishing
                // time, not the one in the file; the other fields are copied.
                final DriftResultDto drift = objectMapper.readValue(new File(files.get(0)), DriftResultDto.class);
                new DriftResultPublisher().publish(configuration, new DriftResultDto(Instant.now(), drift.driftDetected(),
                        drift.databaseName(), drift.onlyInSource(), drift.onlyInTarget(), drift.differences()));
            }
            // The first file argument is the path on the service, the second a local file whose
            // bytes are uploaded.
            case "snapshot" -> new FlywayServiceSnapshotLocation(configuration).writeResource(files.get(0), Files.newInputStream(Path.of(files.get(1))));
            case "fetch-snapshot" -> {
                final InputStream snapshot = new FlywayServiceSnapshotLocation(configuration).fetchResource(files.get(0));
                // A null stream means nothing came back; otherwise the bytes are printed as UTF-8
                // text.
                System.out.println(snapshot == null ? "No snapshot came back from " + files.get(0) : new String(snapshot.readAllBytes(), StandardCharsets.UTF_8));
            }
            default -> System.out.println("Unknown command: " + command.get(0));
        }
    }
}
