/*
 * Wraps CloudAlbumDao behind a lazily created shared instance to list, page, count, search and
 * save cloud albums, and to prepare the album database. Most reads take a DAO cursor, map each row
 * with CloudAlbumDao.cursorToAlbum and close the cursor before returning. initDatabase restores
 * the database from a per-user backup when the file or table is missing. It also rewrites
 * searchSql to sort newest first, so searches made before it have no ORDER BY. release closes the
 * DAO and clears the instance, so getInstance then builds a fresh one.
 */
package zalverel.cloud;

import android.database.Cursor;

import app.cloud.dao.CloudAlbumDao;
import app.file.FileUtils;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudAlbumManager {

	public static CloudAlbumManager instance;
	
	/**
	 * Five %s slots; each %% yields a literal %, making each term a contains-match, and rows with
	 * flagDel 1 are excluded.
	 */
	public String searchSql = "select * from " + CloudAlbumDao.tableName() + " where flagDel <> 1" +
			" and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or" +
			" (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))";
	
	public static CloudAlbumManager getInstance() {
		if (instance == null) {
			synchronized (CloudAlbumManager.class) {
				if (instance == null) {
					instance = new CloudAlbumManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns null, not an empty list, when the cursor is null or has no rows.
	 */
	public List<CloudAlbum> queryAlbums(boolean includeAsset) {
		Cursor cursor = CloudAlbumDao.getInstance().queryByAsset(includeAsset);
		List<CloudAlbum> books = null;
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
		}
		if (count > 0) {
			books = new ArrayList<CloudAlbum>(count);
			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				CloudAlbum b = CloudAlbumDao.cursorToAlbum(cursor);
				books.add(b);
			}
		}
		Util.close(cursor);

		return books;
	}

	public List<CloudAlbum> getAllAlbums() {
		return CloudAlbumDao.getInstance().queryAllAlbums();
	}
	
	public Cursor getCursor() {
		return CloudAlbumDao.getInstance().queryVisible();
	}

	/**
	 * Returns CloudAlbumDao.markDeleted's result for this id.
	 */
	public boolean hasAlbum(String bookId) {
		return CloudAlbumDao.getInstance().markDeleted(bookId);
	}

	public List<CloudAlbum> getAlbumPage(int offset, int limit) {
		return CloudAlbumDao.getInstance().queryPage(offset, limit);
	}

    /**
     * Returns visible albums in cursor order, or null when there are none.
     */
    public List<CloudAlbum> getRecentAlbums() {
    	List<CloudAlbum> result = null;
    	
    	Cursor cursor = CloudAlbumDao.getInstance().queryVisible();
    	if (cursor != null && cursor.getCount() > 0) {
    		new SimpleDateFormat("yyyy/MM");
    		Date date = new Date();
    		result = new ArrayList<CloudAlbum>(cursor.getCount());
    		while (cursor.moveToNext()) {
    			CloudAlbum b = CloudAlbumDao.cursorToAlbum(cursor);
    			date.setTime(b.downloadTime);
    			result.add(b);
    		}
    	}
    	Util.close(cursor);
    	return result;
    }

	/**
	 * Drops from the getRecentAlbums list every entry that CloudAlbum.equals matches to an id-only
	 * placeholder built from booklist. On any exception the list is returned as it stood, possibly
	 * null.
	 */
	public List<CloudAlbum> getAlbumsNotInBooklist() {
		List<CloudAlbum> onlineBooks = null;
		Cursor cursor = null;
		try {
			onlineBooks = getInstance().getRecentAlbums();

			cursor = DBAdapter.getInstance()
					.execRawQuery("select bookid from booklist");
			if (cursor != null && cursor.getCount() > 0) {
				List<CloudAlbum> albums = new ArrayList<CloudAlbum>();
				while (cursor.moveToNext()) {
					CloudAlbum album = new CloudAlbum();
					album.id = cursor.getInt(cursor.getColumnIndex("bookid"));
					albums.add(album);
				}
				if (onlineBooks != null) {
					onlineBooks.removeAll(albums);
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return onlineBooks;
	}

	/**
	 * Null on an empty key, on no match or on any exception. The fifth slot gets only the first
	 * character: key "ab" yields pinyinall like '%ab%' and pinyin like '%a%'.
	 */
	public List<CloudAlbum> searchAlbums(String key) {
		Cursor cursor = null;
		
		try {
			if (key != null && !"".equals(key)) {
				// 转义单引号，避免破坏 SQL 语句
				String escaped = key.replace("'", "''");
				String sql = String.format(searchSql, escaped, escaped, escaped, escaped,
						String.valueOf(key.charAt(0)).replace("'", "''"));
				cursor = CloudAlbumDao.getInstance().execRawQuery(sql);
				List<CloudAlbum> albums = CloudAlbumDao.cursorToAlbumList(cursor);
				if (albums != null && albums.size() > 0) {
					return albums;
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return null;
	}
	
	public void saveAlbums(List<CloudAlbum> books) {
		CloudAlbumDao.getInstance().saveAll(books);
	}

	/**
	 * Returns 0 if the query fails or yields no row.
	 */
	public int getCount() {
		Cursor cursor = null;
		try {
			String sql = "select count(*) from " + CloudAlbumDao.tableName()
					+ " where flagDel <> 1";
			cursor = CloudAlbumDao.getInstance().execRawQuery(sql);

			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return 0;
	}
	
	public void release() {
		CloudAlbumDao.getInstance().close();
		instance = null;
	}
	
	/**
	 * An existing file without the album table is backed up and deleted before a restore is tried;
	 * a missing file goes straight to the restore.
	 */
	public void initDatabase() {
		File dbFile = new File(PATH.getDataBaseDir()
				+ "cloudalbum.db");
		if (dbFile.exists()) {
			if (!CloudAlbumDao.getInstance().tableExists(CloudAlbumDao.tableName())) {
				// 保存数据库文件作为备份
				backupDatabase(dbFile);
				// 从备份目录尝试恢复数据库
				restoreBackup(dbFile);
			}
		} else {
			// 从备份目录尝试恢复数据库
			restoreBackup(dbFile);
		}

		CloudAlbumDao.getInstance().purgeOldDeleted();
		searchSql = "select * from " + CloudAlbumDao.tableName()
				+ " where flagDel <> 1"
				+ " and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or"
				+ " (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))"
				+ " order by downloadTime desc";
	}
	
	/**
	 * The DAO is closed before the file is copied and deleted. The backup name uses the DAO's user
	 * suffix, while restoreBackup uses the account user name.
	 */
	private void backupDatabase(File dbFile) {
		String suffix = CloudAlbumDao.appendDbFileName(CloudAlbumDao.getInstance()
				.getUserSuffix());
		File bakFile = new File(PATH.getBackupDir() + suffix);
		CloudAlbumDao.getInstance().close();
		new FileUtils().copyTree(dbFile, bakFile);
		APP.getAppContext().deleteDatabase("cloudalbum.db");
	}
	
	/**
	 * If the table is still missing after the backup is copied in, both the database and the
	 * backup are removed.
	 */
	private void restoreBackup(File dbFile) {
		String suffix = CloudAlbumDao.appendDbFileName(Account.getInstance()
				.getUserName());
		File bakFile = new File(PATH.getBackupDir() + suffix);
		if (bakFile.exists()) {
			FileUtils fileUtils = new FileUtils();
			if (fileUtils.copyTree(bakFile, dbFile)) {
				// 恢复后表仍不存在，则删除数据库和备份
				if (!CloudAlbumDao.getInstance().tableExists(CloudAlbumDao.tableName())) {
					CloudAlbumDao.getInstance().close();
					APP.getAppContext().deleteDatabase("cloudalbum.db");
					bakFile.delete(); // 删除备份的文件
				}
			}
		}
	}
}
