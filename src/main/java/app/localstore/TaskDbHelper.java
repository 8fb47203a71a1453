/*
 * Opens task.db at version 4 as a SQLiteOpenHelper, either as a lazily created shared instance
 * with the default name or with a directory prefix. Creating and upgrading both run the four
 * create statements taken from TaskDbAdapter. An upgrade also sets upgraded. A downgrade first
 * drops a fixed list of seven table names and then recreates the tables.
 */
package app.localstore;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;

public class TaskDbHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "task.db";
	static final int DATABASE_VERSION = 4;
	public static TaskDbHelper sInstance;

	/**
	 * Starts false and turns true only when onUpgrade runs on this helper instance.
	 */
	public boolean upgraded = false;

	public static TaskDbHelper getInstance() {

		if (sInstance == null) {
			synchronized (TaskDbHelper.class) {
				if (sInstance == null) {
					sInstance = new TaskDbHelper();
				}
			}
		}

		return sInstance;
	}

	public TaskDbHelper() {
		super(IreaderApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	public TaskDbHelper(String path) {
		// A blank path keeps the default name. Otherwise the path is prefixed as given, so
		// "/data/x/" gives "/data/x/task.db", and the path must end with a separator.
		super(IreaderApplication.getInstance(), !StringUtils.isBlank(path) ? path + DATABASE_NAME : DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.E("TaskMgr", "onUpgrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
		// Upgrading runs the create statements again instead of dropping, so existing rows are
		// kept.
		createTables(db);
		upgraded = true;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.E("TaskMgr", "onDowngrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
		// Dropping first means a downgrade leaves every table recreated and empty.
		dropTables(db);
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(TaskDbAdapter.getInstance().createFeatureSql());
		db.execSQL(TaskDbAdapter.getInstance().createTodayDurationSql());
		db.execSQL(TaskDbAdapter.getInstance().createHistorySql());
		db.execSQL(TaskDbAdapter.getInstance().createTodayAccumulateSql());
	}

	/**
	 * These are fixed names, not taken from TaskDbAdapter, so a table created there under another
	 * name is not dropped.
	 */
	private void dropTables(SQLiteDatabase db) {
		db.execSQL("drop table if exists featuretask");
		db.execSQL("drop table if exists todayReadTask");
		db.execSQL("drop table if exists histroyReadTime");
		db.execSQL("drop table if exists todayAccumalateReadTime");
		db.execSQL("drop table if exists todayDuration");
		db.execSQL("drop table if exists histroyDuration");
		db.execSQL("drop table if exists todayAccumalateDuration");
	}

}
