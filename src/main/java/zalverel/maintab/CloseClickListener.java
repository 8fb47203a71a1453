/*
 * Handles the close button on the continue-reading popup: it dismisses the tip, then reports a
 * close click tagged with the owner's page type.
 */
package zalverel.maintab;

import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

public class CloseClickListener implements View.OnClickListener {
    public final ReadHistoryPopupTask owner;

    public CloseClickListener(ReadHistoryPopupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Dismissal happens before the event is built, so the popup is already closed if reporting
        // fails.
        owner.manager.dismissTip();

        EventMapData data = new EventMapData();
        data.page_type = owner.pageType;
        data.cli_res_type = "close";
        data.cli_res_name = "继续阅读底部浮窗";

        HashMap<String, Object> ext = new HashMap<>();
        ext.put("name", "关闭");
        data.ext = ext;
        Util.clickEvent(data);
    }
}
