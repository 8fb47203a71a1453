/*
 * Shows a fading banner that asks the user to turn on notifications. Each constructor inflates the
 * same layout, starts the view fully transparent, and wires an action button and a close button.
 * show() fades the banner in, calls NotificationTipHelper.recordTipClosed and reports an exposure
 * event; hide() fades it out and sets it GONE. The action button calls
 * NotificationTipHelper.openNotificationSettings and hides the banner one second later, while the
 * close button hides it at once; both report a click event. Events carry the "page" string from
 * the Bundle given to setBundle, so call setBundle before show or any click if that value should
 * be sent.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

import zalverel.bookshelf.NotificationTipHelper;
import app.util2.StringUtils;

public class ShelfNotificationSwitchView extends FrameLayout {
    public TextView titleView;
    public TextView descriptionView;
    /**
     * Kept in one field so scheduleHide can remove the pending instance before posting it again; a
     * new Runnable on each call could not be cancelled that way.
     */
    public Runnable hideRunnable;
    /**
     * Null until setBundle is called; while null, every event goes out with an empty ext map and
     * no "page" key.
     */
    @Nullable public Bundle extras;

    public ShelfNotificationSwitchView(Context context) {
        super(context);
        // Starting at alpha 0 is what lets the first show() run, because show only animates when
        // getAlpha() is exactly 0.
        setAlpha(0);
        LayoutInflater.from(getContext()).inflate(R.layout.shelf_notification_switch, this);
        titleView = findViewById(R.id.tv_title);
        descriptionView = findViewById(R.id.tv_description);
        TextView actionView = findViewById(R.id.tv_action);
        ImageView closeView = findViewById(R.id.iv_close);
        actionView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // When Util.inQuickClick returns true the tap is dropped entirely, so neither the
                // settings call nor the click event happens.
                if (Util.inQuickClick()) return;
                NotificationTipHelper.openNotificationSettings(v.getContext());
                // The banner stays on screen after the settings call and fades out only when the
                // posted hideRunnable runs one second later.
                scheduleHide();
                sendClickEvent("open", "立即开启");
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (Util.inQuickClick()) return;
                hide();
                sendClickEvent("close", "关闭");
            }
        });
        hideRunnable = new Runnable() {
            @Override public void run() {
                hide();
            }
        };
    }

    /**
     * Builds an EventMapData for the "window" page and fills cli_res_type and cli_res_name with
     * the button that was tapped: ("open", …) from the action button or ("close", …) from the
     * close button. It then passes the data to Util.clickEvent. Any exception while building or
     * sending is printed and swallowed, so a failed report never breaks the click handler.
     */
    private void sendClickEvent(String cli_res_type, String cli_res_name) {
        try {
            EventMapData data = new EventMapData();
            data.page_type = "window";
            data.page_name = "打开推送消息";
            data.cli_res_type = cli_res_type;
            data.cli_res_name = cli_res_name;
            SimpleArrayMap<String, String> ext = new ArrayMap<>();
            if (extras != null)
                ext.put("page", StringUtils.trimNullToEmpty(extras.getString("page")));
            data.ext = ext;
            Util.clickEvent(data, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same payload as a click event, but with cli_res_type "expose" and no cli_res_name,
     * through Util.showEvent. It is called only from show's start action, so it fires once per
     * real fade-in.
     */
    private void sendExposeEvent() {
        try {
            EventMapData data = new EventMapData();
            data.page_type = "window";
            data.page_name = "打开推送消息";
            data.cli_res_type = "expose";
            SimpleArrayMap<String, String> ext = new ArrayMap<>();
            if (extras != null)
                ext.put("page", StringUtils.trimNullToEmpty(extras.getString("page")));
            data.ext = ext;
            Util.showEvent(data, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        // After a completed show, alpha stays at 1, so repeated calls do nothing and send no
        // second exposure. During a hide fade, alpha sits between 0 and 1, for example 0.5, so
        // show is ignored until hide has reached 0.
        if (getAlpha() == 0) {
            animate()
                    .alpha(1)
                    .setDuration(150)
                    .withStartAction(new Runnable() {
                        @Override public void run() {
                            // The view is made VISIBLE as the animation starts, so the rise from 0
                            // to 1 is seen. The tip record and the exposure event happen here
                            // rather than before start(), so they only occur when a fade-in really
                            // begins.
                            setVisibility(VISIBLE);
                            NotificationTipHelper.recordTipClosed();
                            sendExposeEvent();
                        }
                    })
                    .start();
        }
    }

    public void hide() {
        // A banner already GONE is left alone, so the delayed hideRunnable after a close tap does
        // not animate again. Visibility turns GONE only in the end action, so a second call during
        // the fade starts a new fade toward 0.
        if (getVisibility() == View.VISIBLE) {
            animate()
                    .alpha(0)
                    .setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override public void run() {
                            // GONE removes the banner from layout and touch handling, and alpha is
                            // left at 0, ready for the next show().
                            setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Only the "page" string of this bundle is read, at the moment each later event is built.
     */
    public void setBundle(@NonNull Bundle bundle) {
        this.extras = bundle;
    }

    public void setContent(@Nullable String content) {
        descriptionView.setText(content);
    }

    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    public void scheduleHide() {
        // Removing the pending runnable first means repeated calls push the hide back instead of
        // queueing several. For example, calls at 0 ms and 600 ms give a single hide at 1600 ms.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 1000);
    }

    /**
     * Same setup as the one-argument constructor, with the XML attributes handed to FrameLayout.
     */
    public ShelfNotificationSwitchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0);
        LayoutInflater.from(getContext()).inflate(R.layout.shelf_notification_switch, this);
        titleView = findViewById(R.id.tv_title);
        descriptionView = findViewById(R.id.tv_description);
        TextView actionView = findViewById(R.id.tv_action);
        ImageView closeView = findViewById(R.id.iv_close);
        actionView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (Util.inQuickClick()) return;
                NotificationTipHelper.openNotificationSettings(v.getContext());
                scheduleHide();
                sendClickEvent("open", "立即开启");
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (Util.inQuickClick()) return;
                hide();
                sendClickEvent("close", "关闭");
            }
        });
        hideRunnable = new Runnable() {
            @Override public void run() {
                hide();
            }
        };
    }

    /**
     * Same setup again, also passing the default style attribute to FrameLayout.
     */
    public ShelfNotificationSwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAlpha(0);
        LayoutInflater.from(getContext()).inflate(R.layout.shelf_notification_switch, this);
        titleView = findViewById(R.id.tv_title);
        descriptionView = findViewById(R.id.tv_description);
        TextView actionView = findViewById(R.id.tv_action);
        ImageView closeView = findViewById(R.id.iv_close);
        actionView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (Util.inQuickClick()) return;
                NotificationTipHelper.openNotificationSettings(v.getContext());
                scheduleHide();
                sendClickEvent("open", "立即开启");
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (Util.inQuickClick()) return;
                hide();
                sendClickEvent("close", "关闭");
            }
        });
        hideRunnable = new Runnable() {
            @Override public void run() {
                hide();
            }
        };
    }
}
