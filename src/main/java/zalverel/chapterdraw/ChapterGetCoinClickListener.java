/*
 * Handles a tap on the last-page get-coin button. It ignores rapid repeat taps, logs the click,
 * then builds a DrawAfterLoginTask. The task runs at once when the user is logged in, or is handed
 * to the login flow to run afterwards. Before login, the current user name is stored in the
 * controller so the task can compare accounts later.
 */
package zalverel.chapterdraw;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import analytics.AnalyticsTracker;

public class ChapterGetCoinClickListener implements View.OnClickListener {
    public final DrawActivityData drawActivityData;
    public final ChapterRecController controller;
    public final Activity activity;
    public final String bookId;

    public ChapterGetCoinClickListener(ChapterRecController controller,
                                       DrawActivityData drawActivityData,
                                       String bookId, Activity activity) {
        this.controller = controller;
        this.drawActivityData = drawActivityData;
        this.bookId = bookId;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (Util.inQuickClick()) {
            return;
        }
        AnalyticsTracker.trackButtonClick(null
                , "chapterLastPageClickGetCoin",
                "");
        Runnable runnable = new DrawAfterLoginTask(this);
        if (!PluginRely.isLoginSuccess()) {
            //记录登录前的用户名
            ChapterRecController.setBookId(controller, Account.getInstance().getUserName());
            PluginRely.login(activity, runnable);
        } else {
            runnable.run();
        }
    }
}
