/*
 * Runs on the handler after a successful gift response. It acts only when four conditions hold:
 * the controller has a reward layout, the parsed response exists, the response grants a positive
 * coin amount, and the controller's stored reward data lists at least one chapter gift. It then
 * broadcasts the amount and records the page for the chapter index; otherwise it does nothing.
 */
package zalverel.chapterdraw;

import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.app.APP;

public class ShowDrawResultTask implements Runnable {
    public final DrawHttpListener chapterDrawHttpListener;
    public final DrawActivityData.ChapterActInfo actInfo;

    public ShowDrawResultTask(DrawHttpListener chapterDrawHttpListener, DrawActivityData.ChapterActInfo actInfo) {
        this.chapterDrawHttpListener = chapterDrawHttpListener;
        this.actInfo = actInfo;
    }

    @Override
    public void run() {
        // The coin amount comes from the response, while the gift list comes from the controller's
        // earlier reward data, not from this response.
        if (ChapterRecController.getRewardLayout(chapterDrawHttpListener.controller) != null &&
                actInfo != null &&
                actInfo.getDrawAmount() > 0 &&                                             //能领取到金币
                ChapterRecController.getRewardData(chapterDrawHttpListener.controller).getChapterActInfo().getChapterGifts() != null &&   //培养金币礼物列表不为空
                ChapterRecController.getRewardData(chapterDrawHttpListener.controller).getChapterActInfo().getChapterGifts().size() > 0   //培养金币礼物列表至少有一项
        ) {
            // The amount is sent as a decimal string, for example 30 becomes "30".
            PushBroadcastReceiver.notifyDrawAmount(APP.getAppContext(), actInfo.getDrawAmount() + "");
            chapterDrawHttpListener.controller.insertPageRecord(chapterDrawHttpListener.chapterIndex, "0");
        }
    }
}
