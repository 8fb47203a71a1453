/*
 * Maps a numeric type code to a fixed file name inside the app's private files directory, then
 * writes, reads, deletes or checks that file through the FILE helpers. Each operation resolves the
 * path through getPath first and returns false or null for an unknown type; writeFile and read
 * also give up when StorageUtil reports storage unavailable.
 */
package app.core;

import android.content.Context;
import android.support.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.util2.StorageUtil;
import app.util2.StringUtils;

import java.io.File;

public class DbFiles {

	public static final int TYPE_TOKEN = 1;

	public static final String TOKEN_DB_NAME = "token.db";

	public static final String GUIDE_DB_NAME = "guide.db";

	public static final int TYPE_GUIDE = 2;

	public DbFiles() {
		// Any instantiation fails here, so the class is used only through its static members even
		// though the constructor is public.
		throw new AssertionError();
	}

	@Nullable
	public static String getPath(int type) {
		String path = null;
		String dbFile = null;
		switch (type) {
			case TYPE_TOKEN:
				dbFile = TOKEN_DB_NAME;
				break;
			case TYPE_GUIDE:
				dbFile = GUIDE_DB_NAME;
				break;
			default:break;
		}
		// Any type other than TYPE_TOKEN or TYPE_GUIDE leaves dbFile null; for example getPath(3)
		// returns null, which every caller treats as failure.
		if(null == dbFile) {
			return null;
		}
		Context context = APP.getAppContext();
		path = context.getFilesDir() + File.separator + dbFile;
		return path;
	}

	/**
	 * write data to a db file
	 */
	public static boolean writeFile(int type, String data) {
		if(StringUtils.isNullString(data)) {
			return  false;
		}
		if (!StorageUtil.isAvailable()) {
			return false;
		}
		String path = getPath(type);
		if(null == path) {
			return false;
		}
		try {
			// The string is encoded as UTF-8 before writing; any exception thrown here is logged
			// and turned into false.
			return FILE.writeFile(data.getBytes("utf-8"), path);
		} catch (Exception e) {
			LOG.E("backUpToFile", "getBytes error");
			return  false;
		}
	}

	/**
	 * delete a db file
	 */
	public static boolean delete(int type) {
		String path = getPath(type);
		return null != path && FILE.delete(path);
	}

	/**
	 * check a db file if exist
	 */
	public static boolean exists(int type) {
		String path = getPath(type);
		return null != path && FILE.isExist(path);
	}

	/**
	 * read data from a file
	 */
	public static String read(int type){
		if (!StorageUtil.isAvailable()) {
			return null;
		}
		String path = getPath(type);
		if(null == path) {
			return null;
		}
		return FILE.read(path);
	}
}
