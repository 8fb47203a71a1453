/*
 * Sends commands to the reading module as Bundles. Each method asks ProxyFactory for a
 * BookBrowserProxy. When none comes back, it gives up with a default: it does nothing, or returns
 * null or false. Otherwise it fills a Bundle whose TRANSACT_COMMAND entry names the command and
 * whose ProxyKeys PARAM_ entries hold the arguments. The boolean queries read PARAM_BOOLEAN from
 * the reply and return false when the reply is null. Nothing is kept between calls; the proxy is
 * looked up again each time.
 */
package dratera;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.ad.IPluginView;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

/**
 * 暴露方法供阅读调用
 */
public class ProxyCommands {

    /**
     * 设置单章阅读时间
     *
     * @param timeString 格式化日期
     * @param chapterOffset 章节号
     * @param bookId 书籍号
     */
    public static void setChapterRead(String timeString, int chapterOffset, int bookId) {
        // The reply to this command is ignored.
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_CHAPTER_REWARD_SET_CHAPTER_READ);
        bundle.putInt(ProxyKeys.PARAM_BOOK_ID, bookId);
        // The chapter offset goes under the chapter id key. The date string is passed on as given,
        // without parsing.
        bundle.putInt(ProxyKeys.PARAM_CHAPTER_ID, chapterOffset);
        bundle.putString(ProxyKeys.PARAM_FORMAT_DATE, timeString);
        bookBrowserProxy.transact(bundle, null);
    }

    /**
     * Returns the proxy's reply bundle as it comes, or null when there is no proxy, so callers
     * must check for null.
     */
    public static Bundle getReadTaskInfo() {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_READ_TASK_INFO);
        return bookBrowserProxy.transact(bundle, null);
    }

    public static void requestEntranceInfo(boolean isRequestReportData) {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_READ_AWARD_REQUEST_ENTRANCE_INFO);
        // The flag is passed through unchanged. No reply is read.
        bundle.putBoolean(ProxyKeys.PARAM_IS_REQUEST_REPORT_DATA, isRequestReportData);
        bookBrowserProxy.transact(bundle, null);
    }

    public static boolean isStartRecord() {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_READ_AWARD_IS_START_RECORD);
        Bundle result = bookBrowserProxy.transact(bundle, null);
        if (result != null) {
            // Bundle.getBoolean gives false when the key is missing, so a missing key and a false
            // answer look the same to callers.
            return result.getBoolean(ProxyKeys.PARAM_BOOLEAN);
        }
        return false;
    }

    public static void clearChapterReward() {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_CHAPTER_REWARD_CLEAR);
        bookBrowserProxy.transact(bundle, null);
    }

    /**
     * The proxy lookup only decides whether to go on. The bundle is sent through pluginView's own
     * transact, not through the proxy, and the reply is dropped.
     */
    public static void onReadAwardAction(IPluginView pluginView, int action) {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_READ_AWARD_ON_READ_AWARD_ACTION);
        bundle.putInt(ProxyKeys.PARAM_ON_READ_AWARD_ACTION, action);
        pluginView.transact(bundle, null);
    }

    public static boolean isInRewardTime() {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_CHAPTER_REWARD_IS_IN_REWARD_TIME);
        Bundle result = bookBrowserProxy.transact(bundle, null);
        if (result != null) {
            // Same reply handling as isStartRecord: a null reply or a missing key both mean false.
            return result.getBoolean(ProxyKeys.PARAM_BOOLEAN);
        }
        return false;
    }

    public static boolean isChapterRewardShowing() {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_CHAPTER_REWARD_IS_SHOWING);
        Bundle result = bookBrowserProxy.transact(bundle, null);
        // Same pattern again, for whether the chapter reward is on screen.
        if (result != null) {
            return result.getBoolean(ProxyKeys.PARAM_BOOLEAN);
        }
        return false;
    }

    /**
     * This clears the read award. The chapter reward has its own separate command,
     * clearChapterReward, and neither method sends the other's command.
     */
    public static void clearReadAward() {
        BookBrowserProxy bookBrowserProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (bookBrowserProxy == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ProxyKeys.TRANSACT_COMMAND, ProxyKeys.COMMAND_READ_AWARD_CLEAR);
        bookBrowserProxy.transact(bundle, null);
    }
}
