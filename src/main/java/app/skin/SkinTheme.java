/*
 * Skin theme built on AbsTheme. initVersion records the active theme name, tells VolleyLoader to
 * switch skins and passes the name to ThemeAttrs, making sure ThemeAttrs and a TypedValue exist
 * first. initThemeVersion passes a version string to ThemeAttrs.onColor. theme(id) then resolves
 * drawables for that name through a lazily created ThemeDrawableParser. Colors always come from
 * the application resources. Several other lookups return null or false outright.
 */
package app.skin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import zalverel.ninepatch.ThemeAttrs;

public final class SkinTheme extends AbsTheme {

	public ThemeAttrs themeManager;

	/**
	 * Stores the default theme name and context in AbsTheme's fields and creates the ThemeAttrs
	 * instance that initVersion and initThemeVersion feed.
	 */
	public SkinTheme(String name, Context ctx) {
		mDefualtThemeName = name;
		mAppContext = ctx;
		themeManager = new ThemeAttrs();
		isSkinDirValid();
	}

	@Override
	public void doSkin(String id) {
	}

	/**
	 * 是否是内置的皮肤
	 */
	@Override
	public boolean isCurrDefaultSkin(String themeName) {

		// A null default name makes every theme count as built-in.
		return mDefualtThemeName == null || mDefualtThemeName.equals(themeName);
	}

	@Override
	public Bitmap getBitmapByNoState(int resId) {
		return null;
	}

	@Override
	public Bitmap getBitmapByNoState160(int resId) {
		return null;
	}

	@Override
	public boolean isNinePath(int resId) {
		return is9PathDrawble(resId);
	}


	@Override
	public boolean isXMLDrawable(final int id) {
		return isXmlDrawble(id);
	}

	@Override
	public Drawable loadDrawable(final int id) {
		return null;

	}

	@Override
	public int loadColor(final int id) {
		Resources resource = APP.getResources();
		return resource.getColor(id);
	}

	/**
	 * Returns null when the skin directory has no folder for the current theme name. XML ids go to
	 * loadXmlDrawable. Other ids are built as a nine-patch or a plain BitmapDrawable, depending on
	 * is9PathDrawble. Any exception yields null.
	 */
	@Override
	public Drawable theme(final int id) {
		// The parser is created only on first use and reused afterwards.
		if (mParser == null) {
			mParser = new ThemeDrawableParser(mAppContext, this);
		}
		boolean result = FILE.isDirExist(PATH.getSkinDir() + mThemeName);
		if (!result) {
			return null;
		}
		Drawable drawable = null;
		try {
			final boolean isXml = isXmlDrawble(id);
			if (isXml) {

				return loadXmlDrawable(mThemeName, id);
			}
			boolean is9Path = is9PathDrawble(id);
			if (is9Path) {
				Bitmap btInfo = getBitmapByNoState160(id);
				if (btInfo != null) {
					drawable = mParser.toNinePatchDrawable(btInfo);
				}
			} else {
				Bitmap btInfo = getBitmapByNoState160(id);
				if (btInfo != null) {
					drawable = new BitmapDrawable(btInfo);
				}

			}
		} catch (Exception e) {
		}
		return drawable;
	}

	private Drawable loadXmlDrawable(final String filename, final int resId) {
		return null;
	}

	@Override
	public boolean loadThemeCheckXML(final int id) {
		return false;
	}

	@Override
	public void initVersion(String themeName) {
		VolleyLoader.getInstance().switchSkinName(themeName);
		mThemeName = themeName;
		if (themeManager == null) {
			themeManager = new ThemeAttrs();	
		}
		if (mTypedValue == null) {
			mTypedValue = new TypedValue();
		}
		themeManager.onName(mThemeName);
	}

	/**
	 * Recreates ThemeAttrs and TypedValue if they are missing, so this can run before initVersion.
	 * The result depends only on the static mCurrThemeVersion, not on the argument.
	 */
	@Override
	public boolean initThemeVersion(String version) {
		if (themeManager == null) {
			themeManager = new ThemeAttrs();
		}
		if (themeManager == null) {
			themeManager = new ThemeAttrs();
		}
		if (mTypedValue == null) {
			mTypedValue = new TypedValue();
		}
		themeManager.onColor(version);
		return "3".equals(AbsTheme.mCurrThemeVersion);
	}

	/**
	 * True only for a non-empty skin path that exists on disk.
	 */
	private boolean isSkinDirValid() {
		String path = PATH.getSkinDir();
		if (path == null || path.equals("")) {
			return false;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			return false;
		}
		return true;
	}

}
