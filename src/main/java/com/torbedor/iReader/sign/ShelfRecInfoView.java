/*
 * Shows one recommended book on the shelf as a card with a cover image, a title, a subtitle and an
 * optional corner tag. Each constructor inflates the same layout and looks up the four child
 * views. bindData then fills them from the BookShelfRecInfo inside a DigestData and reports the
 * item. Covers load asynchronously, so a late result for an earlier bind is dropped by comparing
 * it with mPicUrl.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;

import app.util2.StringUtils;
import analytics.EventReporter;

public class ShelfRecInfoView extends FrameLayout
{
    public CoverView mCover;
    public TextView mName;
    public TextView mDesc;
    public TextView mTip;
    /**
     * Set on every bind, even when the URL is empty, and read only by the image callback.
     */
    private String mPicUrl;

    /**
     * All three constructors repeat the same inflate and lookups, so a change to the layout IDs
     * must be made in each one.
     */
    public ShelfRecInfoView(Context context)
    {
        super(context);
        View.inflate(getContext(), R.layout.shelf_digest_rec_info, this);
        mCover = (CoverView) findViewById(R.id.id_shelf_rec_info_img);
        mName = (TextView) findViewById(R.id.id_shelf_rec_info_name);
        mDesc = (TextView) findViewById(R.id.id_shelf_rec_info_desc);
        mTip = (TextView) findViewById(R.id.id_shelf_rec_info_tip);
    }

    public ShelfRecInfoView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        View.inflate(getContext(), R.layout.shelf_digest_rec_info, this);
        mCover = (CoverView) findViewById(R.id.id_shelf_rec_info_img);
        mName = (TextView) findViewById(R.id.id_shelf_rec_info_name);
        mDesc = (TextView) findViewById(R.id.id_shelf_rec_info_desc);
        mTip = (TextView) findViewById(R.id.id_shelf_rec_info_tip);
    }

    public ShelfRecInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.shelf_digest_rec_info, this);
        mCover = (CoverView) findViewById(R.id.id_shelf_rec_info_img);
        mName = (TextView) findViewById(R.id.id_shelf_rec_info_name);
        mDesc = (TextView) findViewById(R.id.id_shelf_rec_info_desc);
        mTip = (TextView) findViewById(R.id.id_shelf_rec_info_tip);
    }

    public void bindData(DigestData data)
    {
        // A null argument leaves the previous contents in place.
        if (data == null) return;
        final BookShelfRecInfo info = data.mBookShelfRecInfo;
        // The default cover is set before any load starts. A reused view therefore never keeps the
        // previous item's cover while the new one downloads, or when the new item has no picture.
        mPicUrl = info.pic;
        // 图片
        mCover.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_2), false);
        if (!StringUtils.isNullString(info.pic))
        {
            ZyImageLoader.getInstance().get(info.pic, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception error, String url, Drawable drawable) {
                    mCover.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_2), false);
                }

                @Override
                public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                    // The bitmap is applied only when it is usable and info.pic still matches
                    // mPicUrl. After a rebind to another item the URLs differ, and the stale
                    // result is dropped.
                    if (bitmap != null && !bitmap.isRecycled() && info.pic.equals(mPicUrl)) {
                        // The second argument is true only for a bitmap that did not come from the
                        // cache.
                        mCover.setImageBitmap(bitmap, (!isCache));
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888);
        }
        //标题
        mName.setText(info.title);
        //副标题
        mDesc.setText(info.subTitle);
        //角标
        if (StringUtils.isNullString(info.tag))
        {
            // INVISIBLE rather than GONE keeps the tag's space in the layout, so the card does not
            // shift between items with and without a tag.
            mTip.setVisibility(View.INVISIBLE);
        }else {
            mTip.setVisibility(VISIBLE);
            mTip.setText(info.tag);
        }

        // Runs on every non-null bind, so rebinding the same item reports it again.
        EventReporter.reportRecInfo(info.title, info.subTitle);
    }
}
