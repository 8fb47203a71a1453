/*
 * Feeds a list or grid of share targets, turning each ShareItem into a cell with a 50dp icon above
 * a one-line caption. getView builds a cell the first time and reuses it later through a
 * ViewHolder kept as the view's tag, then bindView fills it. bindView shows a bundled icon picked
 * by the item's type at once. When the item has a URL, it asks VolleyLoader for a remote image to
 * replace that icon. A cache key stored in the icon's tag stops a late response from landing in a
 * cell that has since been bound to another item.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.util.List;

import zalverel.share.ShareItem;

import app.util.StringUtils;
import util.BitmapUtil;

public class UIShareAdapter extends BaseAdapter {

    /**
     * A null list is treated as empty: getCount returns 0 and getItem returns null.
     */
    public List<ShareItem> shareItems;
    public Context mContext;

    public class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    public UIShareAdapter(List<ShareItem> _lst,
                          Context context) {
        shareItems = _lst;
        // The application context is kept instead of the one passed in, so the adapter holds no
        // activity; every view and resource below is created from it.
        mContext = context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return shareItems == null ? 0 : shareItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shareItems == null ? null : shareItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Picks the icon in two steps: the type string selects an index from 0 to 5, and the index
     * selects the drawable. A type other than the six listed leaves the index at -1, which matches
     * no case, so null is returned and bindView clears the icon.
     */
    private Drawable getIconDrawable(ShareItem item) {
        Drawable drawable = null;
        if (item != null && mContext != null) {
            String type = item.type;
            int drawableId = -1;
            switch (type) {
                case "weixin":
                    drawableId = 1;
                    break;
                case "weixin_friend":
                    drawableId = 2;
                    break;
                case "sina":
                    drawableId = 0;
                    break;
                case "qq":
                    drawableId = 3;
                    break;
                case "qq_zone":
                    drawableId = 4;
                    break;
                case "other":
                    drawableId = 5;
                    break;
            }
            switch (drawableId) {
                case 0:
                    drawable = mContext.getResources().getDrawable(R.drawable.share_icon_sina);
                    break;
                case 1:
                    drawable = mContext.getResources().getDrawable(R.drawable.share_icon_wx);
                    break;
                case 2:
                    drawable = mContext.getResources().getDrawable(R.drawable.share_icon_wxf);
                    break;
                case 3:
                    drawable = mContext.getResources().getDrawable(R.drawable.share_icon_qq);
                    break;
                case 4:
                    drawable = mContext.getResources().getDrawable(R.drawable.share_icon_qqzone);
                    break;
                case 5:
                    drawable = mContext.getResources().getDrawable(R.drawable.share_icon_other);
                    break;
            }
        }
        return drawable;
    }

    private void bindView(ViewHolder holder, ShareItem item) {
        if (item == null) {
            return;
        }
        // The local icon is set first so the cell never keeps the previous item's image while the
        // remote one loads; if the load fails it stays.
        holder.icon.setImageDrawable(getIconDrawable(item));
        if (StringUtils.isEmpty(item.url) == false) {
            // The key is the cache directory path followed by the MD5 of the URL, so one URL
            // always maps to one key; it is stored on the icon to compare with the key that comes
            // back in the response.
            final String key = PATH.getCacheDir() + MD5.getMD5(item.url);
            holder.icon.setTag(R.id.bitmap_str_key, key);
            VolleyLoader.getInstance().get(item.url, key, new ImageListener() {

                // Failures are ignored; the type icon set before the request stays visible.
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response,
                                       boolean isImmediate) {
                    // A bitmap that is already recycled is skipped rather than shown.
                    if (!BitmapUtil.isRecycle(response.mBitmap)) {
                        // only apply if the recycled view still expects this image
                        if (response.mCacheKey.equals(holder.icon
                                .getTag(R.id.bitmap_str_key))) {
                            holder.icon.setImageBitmap(response.mBitmap);
                        }
                    }
                }
            });
        }
        holder.label.setText(item.title);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareItem item = (ShareItem) getItem(position);
        View view;
        ViewHolder holder;
        // First use of this slot: build the cell in code. Later calls reuse convertView and read
        // back the holder stored on it.
        if (convertView == null) {
            holder = new ViewHolder();
            int iconWidth = Util.dipToPixel(mContext, 50);
            LinearLayout linearLayout = new LinearLayout(mContext);
            view = linearLayout;
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Tints the icon with the pressed colour while the cell is pressed and removes the
            // tint on release; SRC_ATOP leaves the icon's transparent pixels untouched.
            ImageView imageView = new ImageView(mContext){
                @Override
                public void setPressed(boolean pressed) {
                    super.setPressed(pressed);
                    if(pressed){
                        setColorFilter(getResources().getColor(R.color.item_share_pressed), PorterDuff.Mode.SRC_ATOP);
                    }else{
                        setColorFilter(null);
                    }
                }
            };
            linearLayout.addView(imageView, new LinearLayout.LayoutParams(iconWidth, iconWidth));
            // The margin is set after addView because addView stored these params on the image
            // view, so changing them changes how it is laid out.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.bottomMargin = Util.dipToPixel(mContext, 10);

            TextView textView = new TextView(mContext);
            textView.setAlpha(0.65f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textView.setTextColor(mContext.getResources().getColor(R.color.item_h1_text_color));
            textView.setIncludeFontPadding(false);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();
            // The label is exactly as wide as the icon, centred and single-line, so a long title
            // is cut off instead of widening the cell.
            linearLayout.addView(textView, new LinearLayout.LayoutParams(iconWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The 15 unit right margin, converted with dipToPixel2, spaces neighbouring cells.
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).rightMargin = Util.dipToPixel2(mContext, 15);

            holder.icon = imageView;
            holder.label = textView;
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        bindView(holder, item);
        // The holder is set as the tag on every call, for new and reused views alike, so the next
        // reuse of this view finds its icon and label.
        view.setTag(holder);
        return view;
    }
}
