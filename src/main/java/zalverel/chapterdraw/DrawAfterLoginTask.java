/*
 * Runs after a get-coin tap, either directly or once login finishes, and asks the controller for
 * the chapter gift. It does so only when an activity id exists and the account has not changed
 * across login.
 */
package zalverel.chapterdraw;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

public class DrawAfterLoginTask implements Runnable {

    public final ChapterGetCoinClickListener clickListener;

    public DrawAfterLoginTask(ChapterGetCoinClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void run() {
        if (clickListener.drawActivityData != null) {
            DrawActivityData.ChapterActInfo chapterActInfo = clickListener.drawActivityData.getChapterActInfo();
            if (chapterActInfo != null) {
                String actId = chapterActInfo.getActId();
                if (TextUtils.isEmpty(actId)) {
                    return;
                }
                //登录前后账号一致时才领取
                if (ChapterRecController.getBookId(clickListener.controller) == null
                        || ChapterRecController.getBookId(clickListener.controller).equals(Account.getInstance().getUserName())) {
                    clickListener.controller.requestChapterGift(clickListener.bookId, actId);
                }
            }
        }
        // Clears the saved name so a later tap starts fresh; the empty-actId return above skips
        // this step.
        ChapterRecController.setBookId(clickListener.controller, null);
    }
}
