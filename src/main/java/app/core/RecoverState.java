/*
 * Records an app recovery state as an int in preferences, cached in a static field, and finds a
 * book that may be reopened. setRecoverState writes only on change, and getRecoverState falls back
 * to preferences while the cache holds STATE_NONE. getRecoverBook looks up the stored book id and
 * returns the book only when the current activity allows recovery; startRecoverActivity sets
 * STATE_1 for intents carrying a data URI.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;

import app.reader.model.BookHolder;

/**
 * 记录当前app的状态及恢复相关信息
 */
public class RecoverState {

    public static final int STATE_NONE = 0;

    public static final int STATE_1 = 1;

    public static final int STATE_2 = 2;

    public static final int STATE_3 = 3;

    public static final int STATE_4 = 4;

    public static final int STATE_5 = 5;

    public static final int STATE_6 = 6;

    public static final int STATE_7 = 7;

    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;

    public static final String KEY_RECOVER_STATE = "state_recover";
    public static final String KEY_RECOVER_TIME = "state_recover_time";
    public static final String KEY_RECOVER_BOOK_ID = "state_recover_key_id";

    public static final String KEY_DAY_OF_MONTH = "key_to_store_day_of_month";

    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    public static final long RECOVER_WINDOW_MS = 60 * 1000;

    /**
     * Zero (STATE_NONE) means not cached yet, so the stored value is read instead.
     */
    public static int currentState;

    /**
     * 设置当前app的状态，并保存
     */
    public static void setRecoverState(int state) {
        // Compares against the effective state, so setting the value already stored skips the
        // preference write.
        if (getRecoverState() == state) {
            return;
        }
        currentState = state;
        SPHelperTemp.getInstance().setInt(KEY_RECOVER_STATE, currentState);
    }

    public static int getRecoverState() {
        return currentState == STATE_NONE ? SPHelperTemp.getInstance().getInt(KEY_RECOVER_STATE,
                STATE_NONE) : currentState;
    }

    /**
     * 在当前页面（阅读页和PDF2界面不能恢复）是否可以进行恢复
     */
    public static boolean canRecoverOnPage(ActivityBase activity) {
        if (activity == null) {
            return false;
        }
        // pdf2 不能恢复
        boolean pdfType = activity.getClass().getName().equals("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
        // 在阅读页不能恢复
        return !pdfType && !activity.isReadingPage();
    }


    /**
     * 获取可以恢复的书籍，当前页面不能恢复时返回null
     */
    public static BookHolder getRecoverBook(ActivityBase activity) {
        long bookId = SPHelperTemp.getInstance().getLong(RecoverState.KEY_RECOVER_BOOK_ID, -1);
        // -1 is the default returned when no book id was saved.
        if (bookId == -1) {
            return null;
        }
        BookHolder book = DBAdapter.getInstance().queryBookWithHolder(bookId);
        // The book is queried even when the page cannot recover, but it is returned only if both
        // checks pass.
        return canRecoverOnPage(activity) && book != null ? book : null;
    }

    /**
     * 启动Activity，intent带有data时设置recover状态
     * 
     * @param activity 启动的源Activity
     * @param intent 启动Activity的intent
     */
    public static void startRecoverActivity(Activity activity, Intent intent) {
        if (intent == null || activity == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            setRecoverState(STATE_1);
        }
        activity.startActivity(intent);
    }

}
