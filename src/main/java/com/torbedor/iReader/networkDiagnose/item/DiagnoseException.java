package com.torbedor.iReader.networkDiagnose.item;

/**
 * A diagnose step that failed, with the time it took before failing (ms).
 */
public class DiagnoseException extends Exception {

    private final long time;

    public DiagnoseException(String message, long time) {
        super(message);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
