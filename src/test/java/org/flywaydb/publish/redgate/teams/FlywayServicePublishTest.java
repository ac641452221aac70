/*
 * Runs the plug-in's publishers against a FlywayService that each test starts on a loopback port
 * and stops afterwards, then checks what reached each track endpoint. Every test builds its
 * Configuration through configuration(), which puts the service's base URI, a pipeline id, the
 * run's random project id and the report flag on the plug-ins; publishers fetched from the same
 * register read those instances back. The tests cover migrate events, HTML reports, drift results,
 * snapshot round trips and failures, and the pipeline id rules.
 */
package org.flywaydb.publish.redgate.teams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import flywayservice.FlywayService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.reports.ReportDetails;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlywayServicePublishTest {
    /**
     * Thirty-two uppercase hex characters; pipelineIdRules shows that this form passes while
     * lowercase, sixteen characters or a non-hex character fail.
     */
    private static final String PIPELINE_ID = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * Random per run, so the assertions compare against this field rather than fixed text.
     */
    private static final UUID PROJECT_ID = UUID.randomUUID();

    @TempDir
    Path folder;
    private FlywayService service;

    @BeforeEach
    void startService() throws IOException {
        // Port 0 lets the system choose a free port, which getBaseUri then reports; a fresh
        // service per test also means its lists and maps start empty.
        service = new FlywayService(0);
    }

    @AfterEach
    void stopService() {
        service.stop();
    }

    @Test
    void migrateResultsOfSeveralCommandsReachTrackMigrate() throws IOException {
        final Configuration configuration = configuration(PIPELINE_ID, false);
        final CompositeResult composite = new CompositeResult();
        // The anonymous OperationResult is neither a MigrateResult nor a composite; the assertion
        // of two events expects the publisher to skip it.
        composite.individualResults.addAll(List.of(migrateResult("sales"), migrateResult("stock"), new OperationResult() {}));

        publisher(configuration).publish(configuration, composite);

        assertEquals(2, service.migrateEvents.size());
        for (final JsonNode event : service.migrateEvents) {
            assertEquals(PIPELINE_ID, event.get("pipelineId").asText());
            assertEquals(PROJECT_ID.toString(), event.get("projectId").asText());
            // Instant.parse throws if creationTimeUtc is not ISO-8601 text, so this line is the
            // check on the timestamp format.
            Instant.parse(event.get("creationTimeUtc").asText());
            // Expects status success for successfulMigrations and failed for failedMigrations, in
            // that order, with each filepath cut to its file name: sql/V1__orders.sql becomes
            // V1__orders.sql.
            assertEquals("success V1__orders.sql failed V2__totals.sql",
                    event.at("/migrationScripts/0/status").asText() + " " + event.at("/migrationScripts/0/filename").asText() + " "
                            + event.at("/migrationScripts/1/status").asText() + " " + event.at("/migrationScripts/1/filename").asText());
        }
        // Sorting makes the check independent of the order in which the two events arrived.
        assertEquals(List.of("sales", "stock"), service.migrateEvents.stream().map(event -> event.get("database").asText()).sorted().toList());
    }

    @Test
    void htmlReportReachesTrackHtmlReportsWhenPublishReportIsOn() throws IOException {
        final Configuration configuration = configuration(PIPELINE_ID, true);

        publisher(configuration).publishReport(configuration, report());

        assertEquals(1, service.htmlReports.size());
        // The service keeps only rg- headers, lowercased; the environment name test comes from
        // configuration().
        assertEquals(Map.of("rg-environment-name", "test", "rg-pipeline-id", PIPELINE_ID, "rg-project-id", PROJECT_ID.toString()),
                service.htmlReports.get(0).headers());
        // The body must be the bytes of the file that ReportDetails names.
        assertEquals("<html>report</html>", new String(service.htmlReports.get(0).content(), StandardCharsets.UTF_8));
    }

    @Test
    void htmlReportIsNotSentWhenPublishReportIsOff() throws IOException {
        final Configuration configuration = configuration(PIPELINE_ID, false);

        publisher(configuration).publishReport(configuration, report());

        // Nothing reaches the service when the flag is off, even though the base URI and pipeline
        // id are valid.
        assertTrue(service.htmlReports.isEmpty());
    }

    @Test
    void driftResultReachesTrackDriftAndTheAnsweredLinkIsShown() {
        // System.out is swapped to capture the link the drift publisher prints, and restored in
        // finally so a failing publish cannot leave later output going into the buffer.
        final PrintStream console = System.out;
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            new DriftResultPublisher().publish(configuration(PIPELINE_ID, false), driftResult());
        } finally {
            System.setOut(console);
        }

        assertEquals(1, service.driftResults.size());
        // The key is the random id the service created when it stored the drift result.
        final String id = service.driftResults.keySet().iterator().next();
        assertEquals("orders", service.driftResults.get(id).at("/differences/0/name").asText());
        // The printed link must be the url from the service's JSON answer: base URI, then
        // track/drift/, then that id.
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("View drift details on Flyway Service: " + service.getBaseUri() + "track/drift/" + id));
    }

    @Test
    void snapshotWrittenAtAPathIsFetchedBack() throws IOException {
        final FlywayServiceSnapshotLocation location = new FlywayServiceSnapshotLocation(configuration(PIPELINE_ID, false));
        final byte[] snapshot = {1, 2, 3, 0, 42};

        location.writeResource("prod.snapshot", new ByteArrayInputStream(snapshot));

        // Writing and fetching the same path hits one entry in the service's snapshot map, and the
        // content must come back byte for byte.
        assertArrayEquals(snapshot, location.fetchResource("prod.snapshot").readAllBytes());
    }

    @Test
    void snapshotFailures() {
        final Configuration configuration = configuration(PIPELINE_ID, false);
        // A path never written gets a 404, which fetchResource is expected to turn into null
        // rather than an exception.
        assertNull(new FlywayServiceSnapshotLocation(configuration).fetchResource("never-written.snapshot"));

        configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class).setBaseUri(service.getBaseUri().resolve("elsewhere/"));
        final FlywayException exception = assertThrows(FlywayException.class,
                () -> new FlywayServiceSnapshotLocation(configuration).writeResource("prod.snapshot", new ByteArrayInputStream(new byte[] {1})));
        // writeResource is expected to throw FlywayException whose message carries both the status
        // and the service's 404 body; the path shows track/snapshots/prod.snapshot appended after
        // elsewhere/.
        assertTrue(exception.getMessage().contains("Received HTTP status code: 404\nReason: Nothing at POST /elsewhere/track/snapshots/prod.snapshot"));
    }

    @Test
    void pipelineIdRules() {
        // A null pipeline id counts as valid, so publishing is not blocked when none is set.
        assertTrue(ConfigurationValidator.pipelineIdIsValid(null));
        assertTrue(ConfigurationValidator.pipelineIdIsValid(PIPELINE_ID));
        assertFalse(ConfigurationValidator.pipelineIdIsValid("0123456789ABCDEF0123456789ABCDEX"));
        assertFalse(ConfigurationValidator.pipelineIdIsValid("0123456789ABCDEF"));
        // Lowercase hex is refused, so the check is case-sensitive.
        assertFalse(ConfigurationValidator.pipelineIdIsValid(PIPELINE_ID.toLowerCase(Locale.ENGLISH)));
    }

    @Test
    void refusedPipelineIdSendsNothing() throws IOException {
        // An invalid pipeline id with the report flag on, so only the id check can stop the
        // report.
        final Configuration configuration = configuration("not-a-pipeline-id", true);

        publisher(configuration).publish(configuration, migrateResult("sales"));
        publisher(configuration).publishReport(configuration, report());
        new DriftResultPublisher().publish(configuration, driftResult());

        // All three publishers are expected to check the pipeline id before sending, leaving every
        // store empty.
        assertTrue(service.migrateEvents.isEmpty());
        assertTrue(service.htmlReports.isEmpty());
        assertTrue(service.driftResults.isEmpty());
    }

    /**
     * Writes each value on the plug-in instances of this configuration's register; the environment
     * name test is what the report test expects as rg-environment-name.
     */
    private Configuration configuration(final String pipelineId, final boolean publishReport) {
        final Configuration configuration = new Configuration("test");
        final RootConfigurator root = configuration.getPluginRegister().getPlugin(RootConfigurator.class);
        root.setPipelineId(pipelineId);
        root.setId(PROJECT_ID);
        root.setName("Sales");
        final PublishDataConfigurationExtension publish = configuration.getPluginRegister().getPlugin(PublishDataConfigurationExtension.class);
        publish.setBaseUri(service.getBaseUri());
        publish.setPublishReport(publishReport);
        return configuration;
    }

    /**
     * The register hands back the plug-in that implements the publisher interface, so the test
     * reaches the publisher the same way Flyway would.
     */
    private static org.flywaydb.core.internal.publishing.OperationResultPublisher publisher(final Configuration configuration) {
        return configuration.getPluginRegister().getPlugin(org.flywaydb.core.internal.publishing.OperationResultPublisher.class);
    }

    private static MigrateResult migrateResult(final String database) throws IOException {
        // Built from JSON so only the fields under test are set; Jackson fills the public fields
        // and the pending list keeps its empty default.
        return new ObjectMapper().readValue("""
                {"database": "%s", "successfulMigrations": [{"filepath": "sql/V1__orders.sql"}],
                 "failedMigrations": [{"filepath": "sql/V2__totals.sql"}]}""".formatted(database), MigrateResult.class);
    }

    private ReportDetails report() throws IOException {
        // Writes the HTML into the temporary folder and gives ReportDetails the path that
        // Files.writeString returns, which the publisher reads.
        return new ReportDetails(Files.writeString(folder.resolve("report.html"), "<html>report</html>").toString());
    }

    private static DriftResultDto driftResult() {
        // One difference named orders, which the drift test reads back at /differences/0/name.
        return new DriftResultDto(Instant.now(), true, "sales", List.of(), List.of(),
                List.of(new ComparisonDifferenceDto("Table", "orders", "public", "id int", "id bigint")));
    }
}
