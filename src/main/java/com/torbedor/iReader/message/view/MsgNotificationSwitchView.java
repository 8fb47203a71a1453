/*
 * Shows a rounded, tinted banner asking the user to turn on push notifications. It has an action
 * button, a one-line title filling the space to the button's left, and a close icon in the
 * top-right corner. The action opens the notification settings through NotificationTipHelper. The
 * close icon records that the tip was closed and, when a presenter with a view has been set
 * through setPresenter, calls updateNotificationSwitch(true) on that view. Both clicks return
 * early while Util.inQuickClick is true, and otherwise each sends a click event tagged with the
 * message page.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

import zalverel.bookshelf.NotificationTipHelper;
import app.maintab.recommend.MessageBasePresenter;

public class MsgNotificationSwitchView extends FrameLayout {

    @Nullable
    public MessageBasePresenter presenter;

    public MsgNotificationSwitchView(Context context) {
        super(context);
        Context ctx = getContext();
        // The outer frame is painted in the primary color so the margins around the rounded card
        // show that color.
        setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        RelativeLayout root = new RelativeLayout(ctx);
        root.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(4), 0x1AE8554D));

        // The card is 50dp tall, with 8dp top, 4dp bottom and 10dp side margins inside the frame.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(50));
        params.topMargin = Util.dipToPixel2(8);
        params.bottomMargin = Util.dipToPixel2(4);
        params.leftMargin = Util.dipToPixel2(10);
        params.rightMargin = Util.dipToPixel2(10);
        addView(root, params);

        ImageView closeView = new ImageView(ctx);
        // The action button needs an id because the title's LEFT_OF rule refers to it; without
        // one, the rule would point to no view.
        closeView.setId(R.id.iv_close);

        TextView actionView = new TextView(ctx);
        actionView.setId(R.id.tv_action);

        TextView titleView = new TextView(ctx);
        titleView.setId(R.id.title_tv);

        closeView.setImageResource(R.drawable.icon_notification_switch_close);
        RelativeLayout.LayoutParams closeViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The close icon sits at the top-right corner of the card regardless of the button's
        // position.
        closeViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(closeView, closeViewParams);


        actionView.setText("立即开启");
        actionView.setTextColor(0xFFFFFFFF);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        actionView.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(13), 0xFFE8554D));
        actionView.setPadding(Util.dipToPixel2(8), 0, Util.dipToPixel2(8), 0);
        actionView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams actionViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Util.dipToPixel2(25));
        actionViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The button sits 32dp in from the right edge, leaving the corner to the close icon.
        actionViewParams.rightMargin = Util.dipToPixel2(32);
        actionViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(actionView, actionViewParams);

        titleView.setTextColor(0xA6222222);
        titleView.setText("开启推送，重要消息不容错过～");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();
        // MATCH_PARENT combined with LEFT_OF bounds the title by the button's left edge, so long
        // text ellipsizes on one line before reaching the button.
        RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleViewParams.leftMargin = Util.dipToPixel2(17);
        titleViewParams.rightMargin = Util.dipToPixel2(10);
        titleViewParams.addRule(RelativeLayout.LEFT_OF, actionView.getId());
        titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(titleView, titleViewParams);


        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Util.inQuickClick is true the tap returns before opening settings or
                // sending any event.
                if (Util.inQuickClick()) {
                    return;
                }
                NotificationTipHelper.openNotificationSettings(v.getContext());
                sendClickEvent("open", "立即开启");
            }
        });

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                // The closed state is recorded before the presenter check, so it is kept even when
                // no presenter is set.
                NotificationTipHelper.recordTipClosed();
                // Both the presenter and its view may be null, so both are checked before calling
                // updateNotificationSwitch.
                if (null != presenter && null != presenter.getView()) {
                    presenter.getView().updateNotificationSwitch(true);
                }
                sendClickEvent("close", "关闭");
            }
        });
    }

    /**
     * Reporting is wrapped in a try/catch so that an exception while building or sending the event
     * is only printed and never escapes the click handler.
     */
    private void sendClickEvent(String cli_res_type, String cli_res_name) {
        try {
            EventMapData data = new EventMapData();
            data.page_type = "message";
            data.page_name = "消息中心";
            data.cli_res_type = cli_res_type;
            data.cli_res_name = cli_res_name;

            Util.clickEvent(data, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null detaches the presenter; after that, close clicks only record the closed state
     * and report the event.
     */
    public void setPresenter(@Nullable MessageBasePresenter presenter) {
        this.presenter = presenter;
    }
}
