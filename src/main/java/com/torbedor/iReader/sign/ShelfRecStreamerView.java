/*
 * Shows one recommended streamer on the shelf as a card with an avatar, a name, a subtitle and a
 * live badge. The one- and two-argument constructors chain to the three-argument one, which
 * inflates the layout once and keeps the host Activity when the context is one. bindData reads the
 * BookShelfRecInfo from the DigestData and takes the avatar shape and badge state from the data
 * type and status. It then loads the avatar asynchronously and reports the streamer.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.ui.view.widget.LivingStreamerView;

import app.util2.StringUtils;
import analytics.EventReporter;

public class ShelfRecStreamerView extends FrameLayout
{
    public AvatarWithBorderView mAvatar;
    public TextView mName;
    public TextView mDesc;
    public LivingStreamerView livingView;
    /**
     * Null when the view is created with a context that is not an Activity.
     */
    public Activity mActivity;
    /**
     * Last avatar URL passed to bindData; both image callbacks check it.
     */
    private String mAvatarUrl;

    public ShelfRecStreamerView(@NonNull Context context)
    {
        this(context, null);
    }

    public ShelfRecStreamerView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ShelfRecStreamerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.shelf_digest_rec_streamer, this);
        mAvatar = (AvatarWithBorderView) findViewById(R.id.id_shelf_rec_streamer_avatar);
        mName = (TextView) findViewById(R.id.id_shelf_rec_streamer_name);
        mDesc = (TextView) findViewById(R.id.id_shelf_rec_streamer_desc);
        livingView = (LivingStreamerView) findViewById(R.id.living_view);
        if (getContext() instanceof Activity) {
            mActivity = (Activity) getContext();
        }
    }

    public void bindData(DigestData data)
    {
        if (data == null) return;

        int dataType = data.mDataType;
        // Only dataType 6 counts as live and gets shape 2; every other type gets shape 1.
        mAvatar.setShape(isLiveType(dataType) ? 2 : 1);
        BookShelfRecInfo info = data.mBookShelfRecStreamer;
        // Captured as a final local so each callback can compare its own request with mAvatarUrl,
        // which a later bind may overwrite.
        final String pic = info.pic;
        mAvatarUrl = pic;
        mAvatar.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.subscribe_photo_cover), false);
        if (!StringUtils.isNullString(info.pic))
        {
            ZyImageLoader.getInstance().get(info.pic, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception error, String url, Drawable drawable) {
                    // An error for an older request must not replace a newer avatar, so the
                    // callback returns when the URLs differ.
                    if (!pic.equals(mAvatarUrl)) return;
                    mAvatar.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.subscribe_photo_cover), false);
                }

                @Override
                public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                    if (pic.equals(mAvatarUrl) && bitmap != null && !bitmap.isRecycled()) {
                        mAvatar.setImageBitmap(bitmap, (!isCache));
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888);
        }

        mName.setText(info.title);

        mDesc.setText(info.subTitle);

        if (isLiveType(dataType)) {

            // The constant comes first, so a null status falls through to the ended state instead
            // of throwing.
            if ("living".equals(info.status)) {
                showLiving();
            }else {
                showEnded();
            }

        }else {
            // Non-live cards hide and stop the badge, so a view reused from a live card does not
            // keep playing.
            hideLiving();
        }

        EventReporter.reportStreamer(info.streamerId, info.roomId, info.series);

    }
    /**
     * Keeps the badge visible but stopped, with the ended label.
     */
    private void showEnded(){
        livingView.setVisibility(VISIBLE);
        livingView.stopPlay();
        livingView.setLivingStr("直播结束");

    }

    private void hideLiving(){
        livingView.setVisibility(View.INVISIBLE);
        livingView.stopPlay();
    }


    /**
     * Starts the badge with the live label; hideLiving and showEnded both stop it again.
     */
    private void showLiving(){
        livingView.setVisibility(View.VISIBLE);
        livingView.startPlay();
        livingView.setLivingStr("直播中");

    }

    private boolean isLiveType(int dataType)
    {
        return dataType == 6;
    }
}
