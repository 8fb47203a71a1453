package com.torbedor.iReader.Plug.Tts;

/**
 * Errors a speech player reports.
 */
public enum ErrorCode {
    INIT_FAILED,
    NETWORK_ERROR,
    VOICE_NOT_FOUND,
    PLAY_FAILED
}
