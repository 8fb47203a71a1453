/*
 * Picks a report handler by severity: a toast for INFO, an upload prompt for WARNING and a direct
 * log upload for ERROR.
 */
package app.error.report;

import com.torbedor.report.Severity;

public class ErrorReportHandlerFactory {

    /**
     * Each call returns a new handler, and a null severity or any other value gives null.
     */
    public static ErrorReportHandler forSeverity(Severity severity) {
        if (severity == null) {
            return null;
        }
        ErrorReportHandler handler = null;
        if (severity == Severity.INFO) {
            handler = new ToastErrorReportHandler();
        } else if (severity == Severity.WARNING) {
            handler = new ErrorReportUploader();
        } else if (severity == Severity.ERROR) {
            handler = new LogUploader();
        }
        return handler;
    }
}
