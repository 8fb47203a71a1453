/*
 * Rounds selected corners of a bitmap and starts image and cover loads through PluginRely.
 * Rounding builds an opaque mask on a fresh ARGB_8888 bitmap and squares off the corners not
 * requested with the four draw*Corner helpers. It then paints the source through the mask with
 * SRC_IN. The corner constants are bit flags, one bit per corner, combined with |. Both loaders
 * handle an empty URL themselves, showing a default and clearing the view's tag. A non-empty URL
 * is passed on to PluginRely.
 */
package app.util2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import app.cover.CoverViewTarget;

import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.plugin.PluginRely;

public class ImageUtils {

	/**
	 * don't round
	 */
	public static final int CORNER_NONE = 0;
	/**
	 * round top left corner
	 */
	public static final int CORNER_TOP_LEFT = 1;
	/**
	 * round top right corner
	 */
	public static final int CORNER_TOP_RIGHT = 2;
	/**
	 * round top corner
	 */
	public static final int CORNER_TOP = CORNER_TOP_LEFT | CORNER_TOP_RIGHT;
	/**
	 * round bottom left corner
	 */
	public static final int CORNER_BOTTOM_LEFT = 4;
	/**
	 * round left corner
	 */
	public static final int CORNER_LEFT = CORNER_TOP_LEFT | CORNER_BOTTOM_LEFT;
	/**
	 * round bottom right corner
	 */
	public static final int CORNER_BOTTOM_RIGHT = 8;
	/**
	 * round bottom corner
	 */
	public static final int CORNER_BOTTOM = CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;
	/**
	 * round right corner
	 */
	public static final int CORNER_RIGHT = CORNER_TOP_RIGHT | CORNER_BOTTOM_RIGHT;
	/**
	 * round all corners
	 */
	public static final int CORNER_ALL = CORNER_TOP | CORNER_BOTTOM;

	/**
	 * rounded corner bitmap
	 * 将bitmap四个角变为圆角
	 * @param bitmap          raw bitmap
	 * @param roundPixels     corner radius value
	 * @param cornerFlag      , 1: top left, 2: top right, 4: bottom left, 8: bottom right, 15: all corner
	 * @return rounded corner bitmap
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int roundPixels, int cornerFlag) {
		// Any exception, such as a null bitmap or a failed allocation, ends in returning the
		// original bitmap unchanged.
		try{
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();

			// ARGB_8888 is needed because the pixels outside the mask must stay transparent.
			Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			canvas.drawARGB(0, 0, 0, 0);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);

			RectF rectFBg = new RectF(0f, 0f, (float) width, (float) height);
			// The mask starts with all four corners rounded. Only its alpha matters, since SRC_IN
			// keeps the source's colour wherever the mask is opaque.
			canvas.drawRoundRect(rectFBg, roundPixels, roundPixels, paint);

			// XOR with 15 gives the corners to square off. Example: CORNER_TOP (3) gives 15 ^ 3 =
			// 12, so both bottom corners are filled back in and only the top ones stay round. Bits
			// above 8 in cornerFlag are never tested.
			int notRoundedCorners = CORNER_ALL ^ cornerFlag;

			if ((notRoundedCorners & CORNER_TOP_LEFT) != 0) {
				drawTopLeftCorner(canvas, paint, roundPixels, width, height);
			}
			if ((notRoundedCorners & CORNER_TOP_RIGHT) != 0) {
				drawTopRightCorner(canvas, paint, roundPixels, width, height);
			}
			if ((notRoundedCorners & CORNER_BOTTOM_LEFT) != 0) {
				drawBottomLeftCorner(canvas, paint, roundPixels, width, height);
			}
			if ((notRoundedCorners & CORNER_BOTTOM_RIGHT) != 0) {
				drawBottomRightCorner(canvas, paint, roundPixels, width, height);
			}


			// SRC_IN keeps each source pixel only where the mask is already drawn, so this step
			// must come after all mask drawing.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			Rect rect = new Rect(0, 0, width, height);
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		}catch(Exception e){

		}
		return bitmap;
	}

	public static void drawTopLeftCorner(Canvas canvas, Paint paint,
			int radius, int width, int height) {

		// A radius-by-radius square covers the rounded arc, making that corner of the mask square
		// again.
		Rect rect = new Rect(0,0,radius,radius);
		canvas.drawRect(rect, paint);
	}

	public static void drawTopRightCorner(Canvas canvas, Paint paint,
			int radius, int width, int height) {

		// Right-side squares start at width - radius; with width 100 and radius 12, this one spans
		// x 88 to 100.
		Rect rect = new Rect(width-radius,0,width,radius);
		canvas.drawRect(rect, paint);
	}

	public static void drawBottomLeftCorner(Canvas canvas, Paint paint,
			int radius, int width, int height) {

		Rect rect = new Rect(0,height-radius,radius,height);
		canvas.drawRect(rect, paint);
	}

	public static void drawBottomRightCorner(Canvas canvas, Paint paint,
			int radius, int width, int height) {

		// This square uses both width - radius and height - radius, so it fills the last radius
		// pixels in each direction.
		Rect rect = new Rect(width-radius,height-radius,width,height);
		canvas.drawRect(rect, paint);
	}

	/**
	 * 加载图像
	 * @param imageView   需要加载图像的ImageView
	 * @param url         图片的地址
	 * @param resId       resource id of loading bitmap
	 * @param drawable    default drawable
	 */
	public static void loadImage(ImageView imageView, String url, int resId, Drawable drawable, @Nullable Bitmap.Config preferredConfig) {
		// A null view makes the call a no-op.
		if (imageView == null) {
			return;
		}
		if (!TextUtils.isEmpty(url)) {
			// When no config is given, RGB_565 is used, which has no alpha channel.
			if(preferredConfig == null){
				preferredConfig = Bitmap.Config.RGB_565;
			}
    		PluginRely.loadImage(imageView, url, 0, 0,resId, drawable, preferredConfig);
		} else {
			// With no URL, the default drawable is shown directly and the tag is set to an empty
			// string.
			imageView.setTag("");
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * 加载书籍封面
	 */
	public static void loadCover(CoverView coverView, String url, @Nullable Bitmap.Config preferredConfig) {
		if (coverView == null) {
			return;
		}
		// resetCover runs before both branches, whether or not a load is started.
		coverView.resetCover();

		if (!TextUtils.isEmpty(url)) {
			// Unlike loadImage, a null preferredConfig is passed through unchanged here. The load
			// also targets a CoverViewTarget wrapper rather than the view itself.
			PluginRely.loadImage(new CoverViewTarget(coverView), url, 0, 0, preferredConfig);
		} else {
			coverView.setTag("");
			coverView.setCoverDefault();
		}
	}
}
