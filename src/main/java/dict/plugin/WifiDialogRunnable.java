/*
 * Posted by InstallTask on a non-Wi-Fi connection; shows the play_tip and no_wifi_tts_tip prompt
 * with a WifiDialogListener that holds this task.
 */
package dict.plugin;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

/** Wifi Dialog contrl
 * WifiDialogRunnable
 */
public class WifiDialogRunnable implements Runnable {
	public final InstallTask task;
	public WifiDialogRunnable(InstallTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tts_tip), new WifiDialogListener(this), null);
	}
}
