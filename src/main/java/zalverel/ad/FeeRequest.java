/*
 * Wraps the ad position manager for the unlock-video position, created through the proxy factory
 * with the book id. Each query or action becomes a Bundle carrying a "transact_command" string and
 * is sent through transact; answers come back under "param_result". When the manager is null or
 * returns nothing, every method falls back to a fixed value (0, 1, false or a built-in tip) or
 * does nothing. Create one per book, call the queries and unlockChapter while reading, then call
 * destroy to release the manager.
 */
package zalverel.ad;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

/**
 * 类描述：视频解锁章节广告位的相关请求
 */
public class FeeRequest {

    /**
     * Stays null when the proxy factory yields no AdProxy, so every method checks it before use.
     */
    public IAdPosManager adPosManager;

    public FeeRequest(String bookId) {
        AdProxy adEngine = ProxyFactory.createProxy(AdProxy.class);
        if (adEngine != null) {
            Bundle bundle = new Bundle();
            bundle.putString("book_id", bookId);
            // The book id travels in the bundle; the first and last arguments are passed as null.
            adPosManager = adEngine.getAdPosManager(null, "UNLOCK_VIDEO", bundle, null);
        }
    }

    public void reportChapterLockShown(int chapterIndex) {
        if (adPosManager == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "command_lock_chap_upload_show");
        bundle.putInt("chapter_index", chapterIndex);
        // Fire-and-forget: no callback is passed and the returned Bundle is ignored.
        adPosManager.transact(bundle, null);
    }


    public void destroy() {
        if (adPosManager != null) {
            adPosManager.onDestroy();
        }
    }

    public int getRemainNum() {
        if (adPosManager != null) {
            Bundle params = new Bundle();
            params.putString("transact_command", "command_get_remaind_num");
            Bundle result = adPosManager.transact(params, null);
            if (result != null) {
                // Falls back to 0 both when the key is absent and when there is no result at all.
                return result.getInt("param_result", 0);
            }
        }
        return 0;
    }

    public void unlockChapter(String bookId,String bookName, int chapterIndex, Callback callback) {
        if (adPosManager == null) return;
        Bundle params = new Bundle();
        params.putString("transact_command", "command_unlock_chap");
        params.putString("book_id",bookId);
        params.putString("book_name",bookName);
        params.putInt("chapter_index", chapterIndex);
        // The outcome goes to the callback rather than a return value; with a null manager the
        // callback is never invoked.
        adPosManager.transact(params, callback);
    }

    public int getUnlockChaptersNum() {
        if (adPosManager != null) {
            Bundle params = new Bundle();
            params.putString("transact_command", "command_get_unlock_chapters_num");
            Bundle result = adPosManager.transact(params, null);
            if (result != null) {
                // Unlike getRemainNum, this falls back to 1, both here and below.
                return result.getInt("param_result", 1);
            }
        }
        return 1;
    }

    public boolean needLockChapter(String bookId, int chapterIndex, int bookChapterNum) {
        if (adPosManager == null) return false;
        Bundle params = new Bundle();
        params.putString("transact_command", "command_need_lock_chap");
        params.putString("book_id",bookId);
        params.putInt("chapter_index", chapterIndex);
        params.putInt("book_chapter_num", bookChapterNum);
        Bundle result = adPosManager.transact(params, null);
        if (result != null) {
            // Any missing answer counts as "no lock needed", so chapters stay readable without a
            // manager.
            return result.getBoolean("param_result", false);
        }
        return false;
    }

    public String getUnlockTip() {
        if (adPosManager != null) {
            Bundle params = new Bundle();
            params.putString("transact_command", "command_get_unlock_tip");
            Bundle result = adPosManager.transact(params, null);
            if (result != null) {
                String tip = result.getString("param_result", "");
               // An empty or absent tip is treated the same as no result and falls through to the
               // built-in text.
               if (!TextUtils.isEmpty(tip)) {
                   return tip;
               }

            }
        }
        // Built-in tip, returned when the manager is missing, returns null, or returns an empty
        // tip.
        return "\u2014\u2014 \u89c2\u770b\u5e7f\u544a\u5373\u53ef\u89e3\u9501\u540e\u7eed\u7ae0\u8282 \u2014\u2014";
    }

    public boolean needShowAd() {
        if (adPosManager == null) {
            return false;
        }
        // Uses the manager's own needShowAd call with a null argument instead of a transact
        // command.
        Bundle result=  adPosManager.needShowAd(null);
        if (result != null) {
            return result.getBoolean("param_result", false);
        }
        return false;
    }

}
