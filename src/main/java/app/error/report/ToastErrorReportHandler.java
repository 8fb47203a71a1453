/*
 * Handles a report by showing its reason in a toast.
 */
package app.error.report;

import com.torbedor.iReader.app.APP;

import zalverel.report.ReportBase;

public class ToastErrorReportHandler implements ErrorReportHandler {
    @Override
    public void handle(ReportBase report) {
        APP.showToast(report.getReason());
    }
}
