/*
 * Supplies the cells for a list of share channels in an AdapterView. getView builds each cell in
 * code as a vertical column of a square icon over a one-line caption, or reuses a recycled cell
 * through the ViewHolder kept in its tag. It then hands the cell to bindView. bindView first shows
 * a bundled drawable chosen by the channel type and, when the item has an icon URL, asks
 * VolleyLoader for a remote image that replaces the drawable once loaded.
 */
package zalverel.share;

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

import app.util2.BitmapUtils;
import app.util2.StringUtils;

import java.util.List;

/**
 *
 * 分享渠道适配器
 */
public class ShareAdapter extends BaseAdapter {
	
	public List<ShareItem> items;
	public Context context;
	
	
	public ShareAdapter(List<ShareItem> items, Context context) {
		this.items = items;
		// The application context is kept instead of the one passed in, and every cell view is
		// built from it.
		this.context = context.getApplicationContext();

	}
	
	/**
	 * Returns null for a null item, or for any type outside the six cases, leaving the icon empty
	 * unless a remote image arrives.
	 */
	private Drawable getShareIcon(final ShareItem shareItem) {
		
		Drawable icon = null;

		if (shareItem == null || context == null) {
			return icon;
		}

		switch (shareItem.type) {
		case "weixin":
			icon = context.getResources().getDrawable(
					R.drawable.share_icon_wx);
			break;
		case "weixin_friend":
			icon = context.getResources().getDrawable(
					R.drawable.share_icon_wxf);
			break;
		case "qq_zone":
			icon = context.getResources().getDrawable(
					R.drawable.share_icon_qqzone);
			break;
		case "qq":
			icon = context.getResources().getDrawable(
					R.drawable.share_icon_qq);
			break;
		case "sina":
			icon = context.getResources().getDrawable(
					R.drawable.share_icon_sina);
			break;
		case "other": {
			icon = context.getResources().getDrawable(
					R.drawable.share_icon_other);
			break;
		}
		default:
			break;
		}

		return icon;
	}
	
	public class ViewHolder{
		public ImageView icon;
		public TextView label;
	}
	
	private void bindView(final ViewHolder viewHolder, final ShareItem shareItem) {

		if (shareItem == null) {
			return;
		}

		// The bundled icon is set first, so it stays visible if the remote image fails, is
		// invalid, or arrives after the view has been rebound to another item.
		viewHolder.icon.setImageDrawable(getShareIcon(shareItem));
         
       if (!StringUtils.isNullString(shareItem.url)) {

			// The cache file is named by the MD5 of the URL inside the cache directory, and the
			// same path is stored as the view's tag so the callback can tell whether this view
			// still wants this image.
			String cachePath = PATH.getCacheDir()
					+ MD5.getMD5(shareItem.url);
			viewHolder.icon.setTag(R.id.bitmap_str_key, cachePath);

			VolleyLoader.getInstance().get(shareItem.url, cachePath,
					new ImageListener() {

						@Override
						public void onResponse(ImageContainer response,
								boolean isImmediate) {

							// An invalid bitmap is ignored, keeping the bundled icon.
							if (BitmapUtils
									.isBitmapInvalid(response.mBitmap)) {
								return;
							}

							// 只在视图仍对应该图片时才设置，避免复用视图显示错图
							if (response.mCacheKey
									.equals(viewHolder.icon
											.getTag(R.id.bitmap_str_key))) {
								viewHolder.icon
										.setImageBitmap(response.mBitmap);
							}
						}

						// Failures are ignored; the bundled icon set earlier remains.
						@Override
						public void onErrorResponse(ErrorVolley error) {

						}
					});
		}

		viewHolder.label.setText(shareItem.title);
	}

	@Override
	public int getCount() {
		
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {

		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ShareItem item = (ShareItem) getItem(position);
		
		ViewHolder viewHolder = null;
		
		View root = null;
		
		if (convertView == null) {

			viewHolder = new ViewHolder();

			// 50dp is used as the icon's width and height and as the caption's width, so a long
			// title is cut to one line at that width.
			int iconSize = Util.dipToPixel(context, 50);

			LinearLayout rootView = new LinearLayout(context);
			root = rootView;
			rootView.setOrientation(LinearLayout.VERTICAL);

			ImageView iconView = new ImageView(context) {

				@Override
				public void setPressed(boolean pressed) {
					super.setPressed(pressed);

					if (pressed) {
						// While pressed, the icon is tinted with item_share_pressed over its own
						// pixels only (SRC_ATOP); releasing clears the filter.
						setColorFilter(getResources().getColor(
								R.color.item_share_pressed),
								PorterDuff.Mode.SRC_ATOP);
					} else {
						setColorFilter(null);
					}
				}
			};
			rootView.addView(iconView, new LinearLayout.LayoutParams(iconSize,
					iconSize));
			((LinearLayout.LayoutParams) iconView.getLayoutParams()).bottomMargin = Util
					.dipToPixel(context, 10);

			TextView label = new TextView(context);
			label.setAlpha(0.65f);

			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			label.setTextColor(context.getResources().getColor(
					R.color.item_h1_text_color));
			label.setIncludeFontPadding(false);
			label.setGravity(Gravity.CENTER);
			label.setSingleLine();
			rootView.addView(label, new LinearLayout.LayoutParams(iconSize,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			rootView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) rootView.getLayoutParams()).rightMargin = Util
					.dipToPixel2(context, 15);

			viewHolder.icon = iconView;
			viewHolder.label = label;

		} else {
			// The holder comes from the tag set at the end of an earlier getView call on this same
			// view.
			viewHolder = (ViewHolder) convertView.getTag();
			root = convertView;
		}

		bindView(viewHolder, item);

		// Set after every bind, so a recycled root always carries its holder.
		root.setTag(viewHolder);
		
		return root;
	}

	
	
}
