package com.torbedor.aac.player;

/**
 * Why an AacPlayer stopped with an error: the kind (mErrorType), the player's code (for
 * MediaPlayer errors its what/extra) and a message for the logs.
 */
public class AacError {

    public enum ErrorType {
        /** The file or URL does not exist. */
        FILE_NOT_FOUND,
        /** The data cannot be decoded. */
        DATA_BAD,
        /** The decryption key of an encrypted source is missing or wrong. */
        DRM_INVALID,
        /** Reading was cancelled (the source was closed while being read). */
        READ_AT_CANCEL,
        /** The connection broke while streaming. */
        NET_INTERRUPTION,
        /** No connection could be made. */
        NET_CONNECT_FAIL,
        /** The player could not be set up for the source. */
        PLAYER_INIT_FAIL,
        UNKNOWN
    }

    public ErrorType mErrorType;
    public int mCode;
    public int mExtra;
    public String mMessage;

    public AacError(ErrorType type, String message) {
        this(type, 0, 0, message);
    }

    public AacError(ErrorType type, int code, int extra, String message) {
        mErrorType = type == null ? ErrorType.UNKNOWN : type;
        mCode = code;
        mExtra = extra;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "AacError{" + mErrorType + ", code=" + mCode + ", extra=" + mExtra + ", " + mMessage + "}";
    }
}
