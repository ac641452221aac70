// Stand-in for Flyway's details of the report it wrote after a run.
package org.flywaydb.core.internal.reports;

public class ReportDetails {
    private final String htmlReportFilename;

    public ReportDetails(final String htmlReportFilename) {
        this.htmlReportFilename = htmlReportFilename;
    }

    public String getHtmlReportFilename() {
        return htmlReportFilename;
    }
}
