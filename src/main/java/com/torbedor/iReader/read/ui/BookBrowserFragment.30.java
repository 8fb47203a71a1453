package com.torbedor.iReader.read.ui;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.magazine.PageAdListener;
import zalverel.wonderfulnotes.ChapterMenuController;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public BookBrowserAudioLayout audioLayout;	// 听书控制层
    public Paint mPaint;
    public boolean audioShown;
    public ChapterMenuController chapterController;
    public int chapterIndex4 = -1;
    public int chapterIndex = -1;

    /**
     * Reflective access to WindowManager.LayoutParams.buttonBrightness.
     */
    public static class ButtonBrightnessHelper
    {
        public static Field buttonBrightnessField;

        /**
         * Caches the field after the first successful lookup. A failed lookup leaves the cache
         * null, so every later call retries the reflection and returns false again while it keeps
         * failing.
         */
        public static boolean ensureButtonBrightnessField()
        {
            if (buttonBrightnessField != null)
            {
                return true;
            }
            try
            {
                final Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            }
            catch (final ClassNotFoundException e)
            {
                LOG.e(e);
            }
            catch (final NoSuchFieldException e)
            {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until ensureButtonBrightnessField has succeeded, because it never looks the
         * field up itself. Reflection errors are logged and the params are left unchanged.
         */
        public static void setButtonBrightness(final WindowManager.LayoutParams params, float brightness)
        {
            Field field = buttonBrightnessField;
            if (field == null)
            {
                return;
            }
            try
            {
                field.setFloat(params, brightness);
            }
            catch (final IllegalArgumentException e)
            {
                LOG.e(e);
            }
            catch (final IllegalAccessException e)
            {
                LOG.e(e);
            }
        }
    }

    // Static accessors for use from nested and anonymous classes.
    public static int setLastIndex(BookBrowserFragment frag, int lastIndex) {
        frag.chapterIndex = lastIndex;
        return lastIndex;
    }

    public static int getChapterIndex4(BookBrowserFragment frag) {
        return frag.chapterIndex4;
    }

    public static void cStateUpdate(BookBrowserFragment frag) {
        frag.showReadFlipMenu();
    }

    public static void cReadStateUpdate(BookBrowserFragment frag) {
        frag.updateReadState();
    }

    public static void cRelayout(BookBrowserFragment frag){
        frag.showReadProgress();
    }

    private void initAudioLayout() {

        audioLayout = new BookBrowserAudioLayout(getContext());
        FrameLayout.LayoutParams pm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pm.leftMargin = pm.rightMargin = Util.dipToPixel2(20);
        pm.gravity = Gravity.BOTTOM;
        // The bottom margin is a share of the display height, with a larger share on taller
        // screens. For example, 800 px gives 176 and 1920 px gives 480.
        if(PluginRely.getDisplayHeight() < 900){
            pm.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.22f);
        }else{
            pm.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.25f);
        }

        audioLayout.setLayoutParams(pm);
        // The view starts hidden. This method only builds and sizes it and does not attach it to
        // any parent.
        audioLayout.setVisibility(View.INVISIBLE);

    }

    public static void cAudioVisibility(BookBrowserFragment frag, boolean visibility) {
        frag.setKeyTouchEnabled(visibility);
    }

}
