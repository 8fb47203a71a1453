/*
 * Builds drawables from skin files. parseStateList walks a selector XML, loads a bitmap for each
 * item and assembles a StateListDrawable, wrapping nine-patch ids via toNinePatchDrawable.
 * stateMap turns attribute names into platform state ids. The AbsTheme supplies resource paths and
 * the nine-patch check. loadCachedBitmap decodes through a VolleyLoader-backed cache.
 */
package app.skin;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;

import zalverel.ninepatch.NinePatchChunk;
import app.util2.BitmapUtils;

/**
 * 解析drawble资源文件
 */
public class ThemeDrawableParser {
	public static final String DRAWABLE_TYPE = "drawable";
	public LinkedHashMap<String, Integer> stateMap;
	public Context context;
	public AbsTheme theme;

	public ThemeDrawableParser(final Context context, final AbsTheme t) {
		this.context = context;
		this.theme = t;
		initStateMap();
	}

	/**
	 * Strips a leading "@"; otherwise keeps the part after the first "/", so "drawable/123"
	 * becomes "123". The result is parsed as an int, so a non-numeric value throws, which
	 * parseStateList catches.
	 */
	private String stripResourcePrefix(String value) {
		if (value.startsWith("@")) {
			value = value.substring(1, value.length());
		} else {
			if (value != null && !value.equals("")) {
				String[] values = value.split("/");
				if (values.length >= 2) {
					value = values[1];
				}
			}
		}
		return value;
	}

	/**
	 * Only these six attribute names are treated as states; anything else on an item is ignored.
	 */
	private void initStateMap() {
		stateMap = new LinkedHashMap<String, Integer>();
		stateMap.put("state_pressed", android.R.attr.state_pressed);
		stateMap.put("state_enabled", android.R.attr.state_enabled);
		stateMap.put("state_focused", android.R.attr.state_focused);
		stateMap.put("state_selected", android.R.attr.state_selected);
		stateMap.put("state_window_focused", android.R.attr.state_window_focused);
		stateMap.put("state_checked", android.R.attr.state_checked);		
	}
	
	/**
	 * Reads from the parser's current event up to END_DOCUMENT. Any exception discards everything
	 * and returns null. null is also returned when no item produced a bitmap.
	 */
	public StateListDrawable parseStateList(XmlResourceParser parser, String dir) {
		StateListDrawable stateDrawable = null;
		Bitmap bitmap = null;
		final String resBasePath = "http://schemas.android.com/apk/res/android";
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		try {
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG 
						&& parser.getName().equalsIgnoreCase("item")) {
					Drawable drawable = null;	
					int numAttrs = parser.getAttributeCount();
					// Sized one less than the attribute count, leaving out the drawable attribute.
					// For example, state_pressed="true" plus drawable gives two attributes and
					// {state_pressed}. Unused slots stay 0.
					int[] statArr = new int[numAttrs - 1];					
					int stateIdx = 0;
					for (int i = 0; numAttrs > i; i++) {
						String attrName = parser.getAttributeName(i);
						if (stateMap.containsKey(attrName)) {							
							int stateId = stateMap.get(attrName);
							// A false state is stored as the negated id, which StateListDrawable
							// reads as "must not be in this state".
							statArr[stateIdx++] = parser.getAttributeBooleanValue(i, true) ? stateId : -stateId;
						}
						if (attrName.equalsIgnoreCase(DRAWABLE_TYPE)) {
							// The value is read by namespace and name, not by index i.
							String resId = parser.getAttributeValue(resBasePath, DRAWABLE_TYPE);
							resId = stripResourcePrefix(resId);
							String basePath = dir + theme.resPath(Integer.parseInt(resId));
							drawable = null;
							// attention 9patch
							bitmap = loadBitmapFromSkin(basePath);
							if (bitmap != null) {
								drawable = theme.is9PathDrawble(Integer.parseInt(resId)) ? 
										toNinePatchDrawable(bitmap) : new BitmapDrawable(bitmap);
								if (stateDrawable == null) {
									stateDrawable = new StateListDrawable();
								}
								stateDrawable.addState(statArr, drawable);
							}
							
						}
					}
				}
				parser.next();
			}
		} catch (Exception e) {
			LOG.e(e);
			LOG.I("LOG", "===========State List Drawable===========");
			return null;
		}
		return stateDrawable;
	}
	
	/**
	 * Decodes as if the source were high density (240 dpi) and scales to the screen. At density
	 * 3.0 the target is 480, so the bitmap is doubled. On a cache miss, the decoded result is
	 * added to the cache under the same path.
	 */
	public Bitmap loadCachedBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = DisplayMetrics.DENSITY_HIGH;
		options.inTargetDensity = (int) (context.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
		options.inScaled = true;
		Bitmap result = null;
		if (VolleyLoader.getInstance().isCached(path)) {
			result = VolleyLoader.getInstance().get(path, 0, 0);
		} else {
			result = BitmapUtils.loadBitmap(path, options);
			VolleyLoader.getInstance().addCache(path, result);
		}
		
		return result;
	}

	public Bitmap loadBitmapFromSkin(String path) {
		return null;
	}
	
	
	/**
	 * Returns null for a null bitmap, a bitmap whose chunk is not a valid nine-patch chunk, or any
	 * exception. Otherwise padding is taken from the parsed chunk.
	 */
	public Drawable toNinePatchDrawable(Bitmap bitmap) {
		Drawable drawable = null;
		if (null == bitmap) {
			return null;
		}
		try {
			final byte[] chunk = bitmap.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(chunk)) {
				NinePatchChunk patchChunk = NinePatchChunk.fromBytes(chunk);
				
				Rect p = patchChunk.mPaddings;
				
				drawable = new NinePatchDrawable(bitmap, chunk, p, "XML 9-patch");
			} else {
				return null;
			}
		} catch (Exception e) {
			LOG.I("LOG", "====getNineDrawable error====");
		}
		return drawable;
	}
	
	public void release() {
		
	}
}
