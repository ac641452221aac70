// Stand-in for Flyway's publisher plug-in type, which Flyway calls after a run.
package org.flywaydb.core.internal.publishing;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.reports.ReportDetails;

public interface OperationResultPublisher extends Plugin {
    void publish(Configuration configuration, OperationResult operationResult);

    void publishReport(Configuration configuration, ReportDetails reportDetails);
}
