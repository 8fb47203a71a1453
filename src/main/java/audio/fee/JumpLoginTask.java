/*
 * Runs the login step of an order for ClubFeeHelper. Depending on task type and on whether the
 * task is the helper's current order, it shows a login prompt, dequeues a stale order, leaves a
 * pending jump-login bundle on the helper, or starts the login screen. LoginFinishHandler receives
 * the login result and reads this task's helper and task fields.
 */
package audio.fee;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.tools.Util;

import zalverel.account.LoginHelper;

/**
 * 帮助点击后无缝跳转登录
 *
 */
class JumpLoginTask implements Runnable {
    final ClubFeeHelper helper;
    private final boolean withTransition;
    final DownloadTask2 task;

    JumpLoginTask(ClubFeeHelper helper, DownloadTask2 task, boolean withTransition) {
        this.helper = helper;
        this.task = task;
        this.withTransition = withTransition;
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }
        // Type 10 only shows the login prompt for its key and skips the queue checks.
        if (task.taskType == 10) {
            ClubFeeHelper.showLoginForKey(ClubFeeHelper.getInstance(), task.key);
            return;
        }

        if (!ClubFeeHelper.isOrderCurrent(helper, task)) {
            // 不是当前的，需要从队列尝试出队
            ClubFeeHelper.takeOrder(helper, task.key);

            // Type 4 also clears the helper's timed-out orders when it is not current.
            if (task.taskType == 4) {
                ClubFeeHelper.removeTimedOutOrdersOf(helper);
            }
            return;

        }

        // When this check is true, no login screen opens here. Outside the login and fee screens,
        // a bundle is left on the helper for a later jump, and the task then counts as not free.
        boolean withoutLogin = ClubFeeHelper.checkOrderRequired(helper, task);
        boolean isFreeBook = true;
        if (withoutLogin) {
            if (!(APP.getCurrActivity() instanceof LoginActivity) &&
                    !(APP.getCurrActivity() instanceof ActivityFee)) {
                helper.pendingBundle = new Bundle();
                helper.pendingBundle.putString("function", "jumpLogin");
                helper.pendingBundle.putString("key", task.key);
                helper.pendingBundle.putBoolean("needPlayerReusme", task.taskType == 8);
                helper.pendingBundle.putInt("chapterId", task.getFirstChapterId());
                isFreeBook = false;
            }

            if (task.taskType == 7) {
                ClubFeeHelper.getInstance().cancelOrder(task.key);
            }
        }
        // Type 7 callbacks always hear of the jump, with isFree true unless a bundle was stored.
        if (task.callback instanceof OrderCallback && task.taskType == 7) {
            task.isFree = isFreeBook;
            ((OrderCallback) task.callback).onJumpLogin(task);
        }
        if(withoutLogin){
            return;
        }
        Activity currActivity = APP.getCurrActivity();
        // With no foreground activity, login cannot start, so the order is cancelled.
        if (currActivity == null) {
            ClubFeeHelper.getInstance().cancelOrder(task.key);
            return;
        }

        LoginHelper.startLoginForResult(currActivity, 0, new LoginFinishHandler(this));
        if(withTransition){
            // Zero animation ids suppress the screen transition when one was asked for.
            Util.overridePendingTransition(currActivity, 0, 0);
        }
    }
}
