/*
 * Declares the one callback that takes a report and acts on it.
 */
package app.error.report;

import zalverel.report.ReportBase;

public interface ErrorReportHandler {
    void handle(ReportBase report);
}
