/*
 * Web screen built on ActivityOnline that keeps a static weak reference to its live instance, so
 * closeInstance can finish it from elsewhere. When launched with the "needStartBookShelf" extra it
 * turns gestures off and opens ActivityBookShelf on finishing; otherwise it finishes with result
 * 24576. With the "haveDownloadManager" extra it adds a download menu to the toolbar of the top
 * WebFragment.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.lang.ref.WeakReference;

import zalverel.history.WebViewCache;

public class ActivityWeb extends ActivityOnline
{
    /**
     * Set in onCreate and cleared in finish and onDestroy; the weak reference does not keep a
     * finished activity alive.
     */
    public static WeakReference<ActivityWeb> instance;
    public static void closeInstance()
    {
        if(instance!=null)
        {
            if(instance!=null)
            {
                instance.get().finish();
            }
        }
    }
    /**
     * Read from the "needStartBookShelf" extra; when true, gestures stay off and finishing returns
     * to the bookshelf.
     */
    public boolean fromBookShelf;
    /**
     * Makes the web page resource cache directory and fetches its config, which downloads the
     * missing .css/.js files.
     */
    public static void initWebCache()
    {
        new WebViewCache().checkForUpdate();
    }
    @Override
    public void setGuestureEnabled(boolean val)
    {
        // Ignores enabling requests when the screen was opened from the bookshelf, so gestures
        // stay off.
        if(!fromBookShelf)
        {
            super.setGuestureEnabled(val);
        }
    }

    @Override
    public void initContentView()
    {
        setContentView(R.layout.online);
        ((NightShadowRelativeLayout) findViewById(R.id.online_title)).setSwitch(false);
        ((NightShadowFrameLayout) findViewById(R.id.online_layout)).setSwitch(false);
        // contentView is the frame the base class works with; the night shadow is switched off on
        // both the title and content layouts.
        contentView = (ViewGroup) findViewById(R.id.online_layout);

    }

    @Override
    public void finish()
    {
        // Detaches the download listener from the shared DownloadReceiver before closing.
        DownloadReceiver.getInstance().setDownloadListener(null);
        if(fromBookShelf)
        {
            Intent intent = new Intent(this,ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb",true);
            startActivity(intent);
        }
        else
        {
            // ActivityReFee reacts to this result code by calling the page's clientWindowClose
            // function.
            setResult(24576);
        }
        super.finish();
        Util.overridePendingTransition(this,R.anim.push_right_in,R.anim.push_right_out);
        instance = null;
    }

    @Override
    public boolean isEnableGuesture()
    {
        return fromBookShelf ? false : super.isEnableGuesture();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        Intent intent = getIntent();
        Bundle nBundle = intent.getExtras();
        if (nBundle != null)
        {
            fromBookShelf = nBundle.getBoolean("needStartBookShelf",false);
            if (fromBookShelf)
            {
                if(!ActivityBookShelf.isShelfVisible)
                {
                    // The conversion happens only when the bookshelf is not visible.
                    Util.convertActivityFromTranslucent(this);
                }
                setGuestureEnable(false);
            }
        }
        if (intent != null && intent.getBooleanExtra("haveDownloadManager", false))
            addDownloadMenu();
    }



    @Override
    public void onDestroy()
    {
        super.onDestroy();
        instance = null;
    }

    private void addDownloadMenu()
    {

        // Only a WebFragment on top has the toolbar used here; any other top fragment gets no
        // menu.
        if(getCoverFragmentManager().getTopFragment() instanceof WebFragment)
        {
            Toolbar toolbar = ((WebFragment)getCoverFragmentManager().getTopFragment()).getToolbar();
            toolbar.inflateMenu(R.menu.menu_web);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    // Logs the click and starts the download plugin; returning false reports the
                    // item as not consumed.
                    BEvent.event("manage_games");
                    Plugin.startDownload(ActivityWeb.this, null);
                    return false;
                }
            });
        }
    }


}
