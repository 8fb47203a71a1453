package com.torbedor.iReader.Plug.Tts;

/**
 * What a speech player tells the reader.
 */
public interface ITtsPlayListener {

    /**
     * The player is ready (result) or failed. playerCapability holds the settings it takes: 1
     * volume, 2 voice, 4 speed, 8 mode, 16 supplier; then the ids and names of its local and
     * online voices.
     */
    void onInitComplete(boolean result, int playerCapability, String[] localVoiceId, String[] localVoiceName,
                        String[] onlineVoiceId, String[] onlineVoiceName);

    void onStatusChange(TTSStatus status);

    /**
     * The player started speaking content.
     */
    void onContentChange(TTSContent content);

    void onContentComplete(TTSContent content);

    /**
     * The queue runs short: more text is wanted in direction from current.
     */
    void onNeedMoreContent(LoadDirction direction, TTSContent current);

    void onError(ErrorCode errno);
}
