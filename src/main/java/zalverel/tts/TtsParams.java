/*
 * Mutable holder for speech settings. The constructor sets only voice and language, so paused and
 * enabled start false and speed and pitch start at 0.0f until assigned.
 */
package zalverel.tts;

public class TtsParams {
    public String voice;
    public String language;
    public boolean paused;
    public boolean enabled;
    public float speed;
    public float pitch;

    public TtsParams(String voice, String language) {
        this.voice = voice;
        this.language = language;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


}
