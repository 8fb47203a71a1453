/*
 * Handles a tap on the continue-reading popup body: it passes the owner's history info to the
 * manager's addHistoryBookFor, then reports a proceed click with the page type. Unlike
 * CloseClickListener, it does not dismiss the tip here.
 */
package zalverel.maintab;

import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

public class ProceedClickListener implements View.OnClickListener {
    public final ReadHistoryPopupTask owner;

    public ProceedClickListener(ReadHistoryPopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // 这直接读吧
        MainTabTipManager.addHistoryBookFor(owner.manager, owner.info);

        EventMapData data = new EventMapData();
        data.page_type = owner.pageType;
        data.cli_res_type = "proceed";
        data.cli_res_name = "继续阅读底部浮窗";

        HashMap<String, Object> ext = new HashMap<>();
        ext.put("name", "继续阅读");
        data.ext = ext;
        Util.clickEvent(data);
    }
}
