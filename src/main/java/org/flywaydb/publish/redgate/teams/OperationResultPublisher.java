/*
 * Implements Flyway's result publishing hook. It collects every migrate result nested at any depth
 * inside an operation result and publishes each as a separate event. The HTML report is published
 * only when report publishing is enabled.
 */
package org.flywaydb.publish.redgate.teams;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.internal.reports.ReportDetails;

public class OperationResultPublisher implements org.flywaydb.core.internal.publishing.OperationResultPublisher {
    public void publish(Configuration configuration, OperationResult operationResult) {
        ArrayList<MigrateResult> migrateResults = getAllNestedMigrateResults(operationResult);

        MigrateResultPublisher publisher = new MigrateResultPublisher();
        migrateResults.forEach(result -> publisher.publish(configuration, result));
    }

    /**
     * Walks the result tree with an explicit stack rather than recursion. A result that is both a
     * migrate result and a composite is collected and also expanded. Children are pushed in order
     * and popped in reverse, so a composite of A, B, C yields C, B, A.
     */
    private ArrayList<MigrateResult> getAllNestedMigrateResults(OperationResult root) {
        ArrayList<MigrateResult> migrateResults = new ArrayList<>();

        ArrayDeque<OperationResult> toProcess = new ArrayDeque<>();
        toProcess.push(root);

        while (!toProcess.isEmpty()) {
            OperationResult currentResult = toProcess.pop();

            if (currentResult instanceof MigrateResult migrateResult) {
                migrateResults.add(migrateResult);
            }
            if (currentResult instanceof CompositeResult compositeResult) {
                compositeResult.individualResults.forEach(toProcess::push);
            }
        }

        return migrateResults;
    }

    @Override
    public void publishReport(Configuration configuration, ReportDetails reportDetails) {
        // When report publishing is disabled, nothing is sent and no ReportPublisher is created.
        if (RootConfigurator.getPublishReport(configuration)) {
            ReportPublisher reportPublisher = new ReportPublisher();
            reportPublisher.publish(configuration, reportDetails);
        }
    }
}
