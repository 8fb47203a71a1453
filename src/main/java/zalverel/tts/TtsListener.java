/*
 * Listener for speech playback events, covering progress, segment index, start, status changes,
 * exit with a TWSManager exit code, pause and resume.
 */
package zalverel.tts;

import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.read.Tws.TWSManager;

public interface TtsListener {

    public void onSpeakProgress(int progress);

    public void onSegmentIndex(int segmentIndex);

    public void onStart();

    public void onStatusChanged(TTSStatus status);

    public void onExit(TWSManager.ExitCode exitCode);

    public void onPause();

    public void onResume();

}
