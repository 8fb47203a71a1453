package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import zalverel.share.ShareItem;

/**
 * The share panel: a bottom dialog with a row of platforms and a cancel button, under a preview
 * of what is shared when a view is given. Picking a platform closes the panel and sends the
 * request there through Share.
 */
public class UIShare extends Dialog {

    public interface OnShareListener {
        void onCancel();

        /**
         * platformId is the ShareEnum ordinal of the platform picked.
         */
        void onShare(int platformId);
    }

    public Activity mActivity;
    public View mPreview;
    public MessageReq mReq;
    public OnShareSuccessListener mSuccessListener;
    public IShareStatus mShareStatus;
    public OnShareListener mListener;

    public UIShare(Activity activity) {
        super(activity, R.style.DialogYesDimEnabled);
        mActivity = activity;
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
    }

    public void setShareData(MessageReq req) {
        setShareData(null, req, null);
    }

    public void setShareData(View preview, MessageReq req) {
        setShareData(preview, req, null);
    }

    public void setShareData(View preview, MessageReq req, OnShareSuccessListener listener) {
        mPreview = preview;
        mReq = req;
        mSuccessListener = listener;
    }

    /**
     * The status that the share reports to; without one, a ShareStatus telling the success
     * listener is used.
     */
    public void setShareStatus(IShareStatus status) {
        mShareStatus = status;
    }

    public void setOnShareListener(OnShareListener listener) {
        mListener = listener;
    }

    /**
     * The platforms offered, in order.
     */
    public static List<ShareItem> getShareItems() {
        String[][] items = {{"weixin", "微信"}, {"weixin_friend", "朋友圈"}, {"qq", "QQ"},
                {"qq_zone", "QQ空间"}, {"sina", "微博"}, {"other", "更多"}};
        List<ShareItem> list = new ArrayList<ShareItem>();
        for (int i = 0; i < items.length; i++) {
            ShareItem item = new ShareItem();
            item.type = items[i][0];
            item.title = items[i][1];
            item.order = i;
            list.add(item);
        }
        return list;
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.BOTTOM);

        if (mPreview != null) {
            if (mPreview.getParent() instanceof ViewGroup) {
                ((ViewGroup) mPreview.getParent()).removeView(mPreview);
            }
            ScrollView scrollView = new ScrollView(mActivity);
            int padding = Util.dipToPixel(mActivity, 20);
            scrollView.setPadding(padding, padding, padding, padding);
            scrollView.addView(mPreview, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        LinearLayout panel = new LinearLayout(mActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(mActivity.getResources().getColor(R.color.fcfcfc));
        int padding = Util.dipToPixel(mActivity, 20);
        panel.setPadding(padding, padding, 0, 0);

        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final List<ShareItem> items = getShareItems();
        UIShareAdapter adapter = new UIShareAdapter(items, mActivity);
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, row);
            final ShareEnum shareEnum = items.get(i).getShareEnum();
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlatformClick(shareEnum);
                }
            });
            row.addView(cell);
        }
        HorizontalScrollView rowScroll = new HorizontalScrollView(mActivity);
        rowScroll.setHorizontalScrollBarEnabled(false);
        rowScroll.addView(row);
        panel.addView(rowScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancelView = new TextView(mActivity);
        cancelView.setText("取消");
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        cancelView.setTextColor(mActivity.getResources().getColor(R.color.item_h1_text_color));
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel(mActivity, 48));
        cancelParams.topMargin = Util.dipToPixel(mActivity, 10);
        cancelParams.rightMargin = padding;
        panel.addView(cancelView, cancelParams);

        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void onPlatformClick(ShareEnum shareEnum) {
        if (mListener != null) {
            mListener.onShare(shareEnum.ordinal());
        }
        dismiss();
        IShareStatus status = mShareStatus != null ? mShareStatus : new ShareStatus(mSuccessListener);
        Share.getInstance().onShare(mActivity, shareEnum, mReq, status);
    }

    /**
     * The content is built on each show, so data set before it is what the panel shows.
     */
    @Override
    public void show() {
        setContentView(buildContent());
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = mPreview != null ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.Animation_menuAnim);
        super.show();
    }
}
