/*
 * Keeps per-account reading durations and daily feature bit sets in a SQLite database, using the
 * query, insert and execSQL helpers inherited from AbsDBAdapter over a connection that init opens
 * through TaskDbHelper. Each duration is stored in the bookpath column as a string that
 * ReadTaskUploader.xorString decodes into a decimal integer. Reads decode that string to sum it,
 * return it or export it as JSON. Writes either overwrite it or add the task's read time to it.
 * Feature rows hold four values that are merged by bitwise OR, both when a date is saved again and
 * when all rows are read back. Schema helpers build the create statements, upgradeIfNeeded copies
 * old tables into new ones before dropping them, and server responses drive deletion of uploaded
 * rows inside one transaction.
 */
package app.localstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalverel.readtask.FeatureBits;
import zalverel.readtask.ReadTask;
import zalverel.readtask.ReadTaskUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务表数据库操作类
 */

public class TaskDbAdapter  extends AbsDBAdapter {

    /**
     * Shared adapter, created lazily by getInstance; close sets it back to null so the next
     * getInstance call builds a fresh adapter.
     */
    public static TaskDbAdapter instance;

    /**
     * Checks for null before taking the class lock and again inside it, so only the first callers
     * pay for the lock and only one of them constructs the adapter.
     */
    public static TaskDbAdapter getInstance(){
        if(instance==null) {
            synchronized (TaskDbAdapter.class) {
                if (instance == null) {
                    instance = new TaskDbAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Calls init right away, so a new adapter has already tried to open the writable database
     * before any query runs.
     */
    public TaskDbAdapter(){
        init();
    }

//    日志输出标记
    public static final String TAG = "TaskMgr";
//    数据库
    public static final String DB_NAME = "task.db";
//    特征任务表名
    public static final String TABLE_FEATURE_TASK = "featuretask";
//    今日时长表
    public static final String TABLE_TODAY = "todayDuration";
//    历史时长表
    @Deprecated
    public static final String TABLE_HISTORY = "histroyDuration";
//    累计阅读时长表
    public static final String TABLE_TODAY_ACCUMULATE = "todayAccumalateDuration";
//    旧表
//    今日时长
    @Deprecated
    public static final String OLD_TODAY_READ_TASK_TABLE = "todayReadTask";
    @Deprecated
    public static final String OLD_HISTORY_READ_TABLE = "histroyReadTime";
    @Deprecated
    public static final String OLD_TODAY_ACCUMULATE_TABLE = "todayAccumalateReadTime";
    @Deprecated
    public static final String OLD_READTASK_TABLE = "readtask";

//    特证表字段
    public static final String COL_FEATURE1 = "feature1";
    public static final String COL_FEATURE2 = "feature2";
    public static final String COL_FEATURE3 = "feature3";
    public static final String COL_FEATURE4 = "feature4";
    /**
     * Array position i is the column for feature index i; saveFeatures and getFeatureFlags both
     * index by this order.
     */
    public static final String [] FEATURE_COLUMNS
            = new String[]{COL_FEATURE1, COL_FEATURE2, COL_FEATURE3, COL_FEATURE4};

    /**
     * Matches the four entries of FEATURE_COLUMNS.
     */
    public static final int FEATURE_COUNT = 4;

//    时长表字段
    public static final String COL_ID = "id";
    public static final String COL_ACCOUNT = "account";//账号
    public static final String COL_DATE = "date";//日期
    public static final String COL_BID = "bid";//书籍ID
    public static final String COL_FORMAT = "format";//书籍类型
    /**
     * Every write in this class puts 0 here and keeps the duration in bookpath; only migrateTable
     * reads this column, from the old tables.
     */
    public static final String COL_TIME = "time";//阅读时长
    public static final String COL_RES_TYPE = "resType";//资源类型
    public static final String COL_BOOKPATH = "bookpath";//存放编码后的阅读时长
    public static final String COL_BOOKNAME = "bookname";//用户阅读的书籍的名称
    public static final String COL_PARAMS1 = "params1";
    public static final String COL_PARAMS2 = "params2";
    public static final String COL_PARAMS3 = "params3";
    public static final String COL_PARAMS4 = "params4";
    public static final String COL_ACCUMULATE_TIME = "accumulatetime";

    /**
     * 更新表：已有记录时累加时长，否则插入新记录
     */
    private synchronized void updateReadTime(String table,ReadTask task,
                                String whereClause, String [] selectionArgs, String[] updateArgs){
        // A null task returns before any query, so nothing is inserted or updated.
        if (task == null) return;
        Cursor cursor = null;
        try {
            // The whereClause and selectionArgs find existing rows; updateArgs must carry the same
            // key values after a free slot 0, because updateRecord binds the new bookpath value to
            // its first placeholder.
            cursor = query(table, null, whereClause, selectionArgs,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(COL_BOOKPATH));
                    int time = 0;
                    try {
                        // An unreadable or non-numeric stored value is logged and counted as 0, so
                        // the row is then overwritten with only the task's own read time.
                        String duration = ReadTaskUploader.xorString(path);
                        if (!TextUtils.isEmpty(duration)) {
                            time = Integer.parseInt(duration);
                        }
                    } catch (Throwable e) {
                        LOG.e(TAG, e);
                    }
                    // Adds the task's read time to the stored total and stores the encoded sum on
                    // the task itself; for example, a stored value that decodes to 120 plus a read
                    // time of 30 gives an encoded 150.
                    task.setEncryDuration(ReadTaskUploader.xorInt(time + task.getReadTime()));
                    // Slot 0 feeds the bookpath placeholder; the remaining slots must already hold
                    // the where-clause values in order.
                    updateArgs[0] = task.getDuration();
                    // The update reuses the same where clause, so every row matching it gets the
                    // new value and has time reset to 0.
                    updateRecord(table,whereClause,updateArgs);
                }
            } else {
                // With no matching row, the task is inserted with its own encoded duration,
                // unchanged.
                insertReadTime(table,task);
            }
        } catch (Throwable e) {
            // Errors are logged together with the task and are not rethrown, so callers cannot
            // tell a failed write from a successful one.
            LOG.E(TAG, table+" updateReadTime error\n" + task.toString(), e);
        }finally {
            Util.close(cursor);
        }
    }

    /**
     * 获取特征值
     */
    public synchronized long [] getFeatureFlags(){
        Cursor cursor = null;
        boolean canQuery = false;
        // Both arrays start at zero, so an empty table, a missing column or a failed query returns
        // four zeros.
        int [] colIndex = new int[FEATURE_COLUMNS.length];
        long [] values = new long[FEATURE_COLUMNS.length];
        try {
            cursor = query(TABLE_FEATURE_TASK, null, null, null,
                    null, null, null);
            if(cursor!=null && cursor.getCount()>0) {
                canQuery = true;
                for (int i = 0; i < FEATURE_COLUMNS.length; i++) {
                    colIndex[i] = cursor.getColumnIndex(FEATURE_COLUMNS[i]);
                    // canQuery stays true only if all four feature columns exist in the cursor.
                    canQuery &= colIndex[i] != -1;
                }
            }

            // When canQuery is false the loop never runs, so a null cursor is never advanced.
            for (; canQuery && cursor.moveToNext(); ) {
                for (int i = 0; i < values.length; i++) {
                    // ORs each row into the result; for example, rows holding 5 and 3 in a column
                    // give 7.
                    values[i] |= cursor.getLong(colIndex[i]);
                }
            }
        } catch (Throwable e) {
            // On failure the values ORed so far are still returned.
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
        return values;
    }

    /**
     * 清除特征记录及非当日的累计时长记录
     */
    public synchronized void clearFeatures(String today){
        // Removes every feature row whatever its date, then drops accumulate rows for any date
        // other than the one given.
        delete(TABLE_FEATURE_TASK,null,null);
        clearAccumulate(today);
    }

    private void clearAccumulate(String date){
        // Keeps only rows whose date equals the argument; pass today's date string in the same
        // format the rows were written with.
        delete(TABLE_TODAY_ACCUMULATE,COL_DATE+" !=?",new String []{date});
    }

    /**
     * 保存特征值，当日已有记录时按位或合并
     */
    public synchronized void saveFeatures(FeatureBits features) throws IndexOutOfBoundsException{
        // A null argument writes nothing.
        if(features == null)return;
        // Only the first four features are stored; any extra ones are ignored, and when there are
        // fewer, the remaining columns are left alone.
        int length = Math.min(features.getFeatureCount(), FEATURE_COLUMNS.length);
        Cursor cursor = null;
        try {
            // Only the id column is fetched, because the query just has to tell whether a row for
            // this date exists.
            cursor = query(TABLE_FEATURE_TASK, new String[]{COL_ID}
                    , COL_DATE + "=?", new String[]{features.getDateString()}
                    , null, null, null);
            // No row for the date means a fresh insert; feature columns beyond length stay null.
            if(cursor==null || cursor.getCount() <= 0) {
                ContentValues values = new ContentValues();
                String d = features.getDateString();
                values.put(COL_DATE, d);
                for (int i = 0; i < length; i++) {
                    values.put(FEATURE_COLUMNS[i], features.getFeature(i));
                }
                insert(TABLE_FEATURE_TASK, null, values);
            }else{
                // Holds the feature values in column order, followed by the date that binds the
                // final placeholder.
                Object [] args = new Object[length+1];
                StringBuilder builder = new StringBuilder();
                builder.append("update ").append(TABLE_FEATURE_TASK).append(" set ");
                for (int i  =0 ; i < length; i++) {
                    // Each column is ORed with its new value in SQL; for length 2 the statement
                    // reads "update featuretask set feature1=(feature1|?) , feature2=(feature2|?)
                    // where date=? ".
                    builder.append(FEATURE_COLUMNS[i]).append("=(").append(FEATURE_COLUMNS[i])
                            .append("|?)");
                    if(i!=length-1) {
                        builder.append(" , ");
                    }
                }
                builder.append(" ").append("where").append(" ").append(COL_DATE).append("=? ");
                String sql = builder.toString();
                LOG.I("LOG", "UPDATE FEATURE SQL:"+sql);
                for (int i =0;i < length; i++) {
                    args[i] = features.getFeature(i);
                }

                // The date goes last because the where placeholder comes after all the set
                // placeholders.
                args[length] = features.getDateString();
                execSQL(sql,args);
            }
        } catch (Throwable e) {
            // Failures are logged here, so the declared IndexOutOfBoundsException is not thrown
            // out of the try block.
            LOG.E(TAG, e.getMessage(), e);
        }finally {
            Util.close(cursor);
        }
    }

    /**
     * Maps a task to a duration-table row: time is fixed at 0, bookpath gets the task's encoded
     * duration, and bookname and the params columns are left unset.
     */
    private ContentValues buildContentValues(ReadTask task){
        ContentValues values = new ContentValues();
        values.put(COL_ACCOUNT, task.getAccount());
        values.put(COL_DATE, task.getDateString());
        values.put(COL_BID,task.getBookId());
        values.put(COL_FORMAT,task.getFormat());
        values.put(COL_TIME, 0);
        values.put(COL_RES_TYPE, task.getResType());
        values.put(COL_BOOKPATH, task.getDuration());
        return values;
    }

    /**
     * Decodes bookpath for each matching row and adds the results; rows that fail to decode count
     * as 0, and no rows give 0. For example, rows decoding to 60 and 45 return 105.
     */
    private synchronized int sumDurations(String tableName,String whereClause, String [] selectionArgs) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = query(tableName, null, whereClause, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(COL_BOOKPATH));
                    int time = 0;
                    try {
                        String duration = ReadTaskUploader.xorString(path);
                        if (!TextUtils.isEmpty(duration)) {
                            time = Integer.parseInt(duration);
                        }
                    } catch (Throwable e) {
                        LOG.e(TAG, e);
                    }
                    result += time;
                }
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        } finally {
            Util.close(cursor);
        }
        return result;
    }

    /**
     * Same decoding used inline elsewhere: a null, empty or unparsable value yields 0 and is
     * logged rather than thrown.
     */
    private int parseDuration(String path){
        int time = 0;
        try {
            String duration = ReadTaskUploader.xorString(path);
            if (!TextUtils.isEmpty(duration)) {
                time = Integer.parseInt(duration);
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        }
        return time;
    }

    /**
     * A row id of -1 is treated as a failed insert and only logged; the insert info line is
     * written either way.
     */
    private synchronized void insertReadTime(String table,ReadTask task){
        long rowId = insert(table, null,
                buildContentValues(task));
        if (rowId == -1) {
            LOG.E(TAG, "insertReadTime error");
        }
        LOG.I(TAG, table + " insert \n" + task.toString());
    }

    /**
     * Removes every row of the account from the given table; errors are logged, not thrown.
     */
    private synchronized void deleteByAccount(String tableName, String account) {
        try {
            delete(tableName, COL_ACCOUNT + " = ? ", new String[]{account});
            LOG.I(TAG, tableName + " delete ");
        } catch (Throwable e) {
            LOG.E(TAG, tableName + " delete error", e);
        }
    }

    /**
     * 查询时长记录并转为JSON
     */
    private synchronized JSONArray queryRecordsJson(String tableName,String whereClause, String[] names) {
        // Turns each matching row into an object with bid, format, time and resType, where time is
        // the decoded duration; no rows or a failed query give an empty array.
        Cursor cursor = null;
        JSONArray array = new JSONArray();
        try {
            cursor = query(tableName, null, whereClause, names,
                    null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // bid is read as an int here, while the schema declares the column as
                        // text.
                        jsonObject.put("bid", cursor.getInt(cursor.getColumnIndex(COL_BID)));
                        jsonObject.put("format", cursor.getString(cursor.getColumnIndex(COL_FORMAT)));
                        String path = cursor.getString(cursor.getColumnIndex(COL_BOOKPATH));
                        int duration = 0;
                        try {
                            String durationStr = ReadTaskUploader.xorString(path);
                            if (!TextUtils.isEmpty(durationStr)) {
                                duration = Integer.parseInt(durationStr);
                            }
                        } catch (Throwable e) {
                            LOG.e(TAG, e);
                        }
                        jsonObject.put("time", duration);
                        String resType = cursor.getString(cursor.getColumnIndex(COL_RES_TYPE));
                        // A null or empty resType is exported as an empty string, so the key is
                        // always present.
                        resType = TextUtils.isEmpty(resType) ? "" : resType;
                        jsonObject.put("resType", resType);
                        array.put(jsonObject);
                    } catch (Throwable e) {
                        LOG.E(TAG, tableName + " query error json", e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, tableName + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);
        }
        return array;
    }

    /**
     * Sets time to 0 and bookpath to args[0]; the rest of args must match the placeholders in
     * selection, in order.
     */
    private synchronized void updateRecord(String tableName,String selection, Object [] args){
        execSQL("update " + tableName + " set " + COL_TIME + " = 0, "
                + COL_BOOKPATH + " =?  where " + selection, args);
        LOG.I(TAG, tableName + " update " + "\n" + selection + args.toString());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                          数据库创建
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private List<Column> featureColumns(){
        // Feature table layout: an autoincrement id, the date, four feature columns stored as
        // text, and four spare params columns.
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column(COL_ID,"integer primary key autoincrement"));
        columns.add(new Column(COL_DATE,"text"));
        columns.add(new Column(COL_FEATURE1,"text"));
        columns.add(new Column(COL_FEATURE2,"text"));
        columns.add(new Column(COL_FEATURE3,"text"));
        columns.add(new Column(COL_FEATURE4,"text"));
        columns.add(new Column(COL_PARAMS1,"text"));
        columns.add(new Column(COL_PARAMS2,"text"));
        columns.add(new Column(COL_PARAMS3,"text"));
        columns.add(new Column(COL_PARAMS4,"text"));
        return  columns;
    }

    /**
     * Shared by the today, history and accumulate tables, so migrateTable and every duration query
     * can rely on the same column names.
     */
    private List<Column> durationColumns(){
        List<Column> columns = new ArrayList<Column>();
        columns.add(new Column(COL_ID,"integer primary key autoincrement"));
        columns.add(new Column(COL_ACCOUNT,"text"));
        columns.add(new Column(COL_DATE,"text"));
        columns.add(new Column(COL_BID,"text"));
        columns.add(new Column(COL_FORMAT,"text"));
        // New rows default time to 0, matching buildContentValues, which also writes 0.
        columns.add(new Column(COL_TIME,"text default 0"));
        columns.add(new Column(COL_RES_TYPE,"text"));
        columns.add(new Column(COL_BOOKPATH,"text"));
        columns.add(new Column(COL_BOOKNAME,"text"));
        columns.add(new Column(COL_PARAMS1,"text"));
        columns.add(new Column(COL_PARAMS2,"text"));
        columns.add(new Column(COL_PARAMS3,"text"));
        columns.add(new Column(COL_PARAMS4,"text"));
        return  columns;
    }

    /**
     * Builds the statement with the inherited generateCreateTableSql, using the feature column
     * list.
     */
    public synchronized String createFeatureSql(){
        return generateCreateTableSql(TABLE_FEATURE_TASK,featureColumns());
    }

    public String createTodayDurationSql(){
        return generateCreateTableSql(TABLE_TODAY,durationColumns());
    }

    public String createHistorySql(){
        return generateCreateTableSql(TABLE_HISTORY,durationColumns());
    }

    public String createTodayAccumulateSql(){
        return generateCreateTableSql(TABLE_TODAY_ACCUMULATE,durationColumns());
    }

    /**
     * Runs one create statement for each of the four tables.
     */
    public void createTables(){
        execSQL(createFeatureSql());
        execSQL(createTodayDurationSql());
        execSQL(createHistorySql());
        execSQL(createTodayAccumulateSql());
    }

    public void upgradeIfNeeded(){
        // Runs only when TaskDbHelper reports an upgrade. Each old table is copied into its
        // replacement before any table is dropped, so no rows are lost before they are read.
        if(TaskDbHelper.getInstance().upgraded){
            LOG.E(TAG, "upgradeReadTime " + "\n");
            migrateTable(OLD_TODAY_READ_TASK_TABLE,TABLE_TODAY);
            migrateTable(OLD_HISTORY_READ_TABLE,TABLE_HISTORY);
            migrateTable(OLD_TODAY_ACCUMULATE_TABLE,TABLE_TODAY_ACCUMULATE);
            // "if exists" lets the drops run even when an old table was never present.
            execSQL("drop table if exists " + OLD_TODAY_READ_TASK_TABLE);
            execSQL("drop table if exists " + OLD_HISTORY_READ_TABLE);
            execSQL("drop table if exists " + OLD_TODAY_ACCUMULATE_TABLE);
        }
    }

    /**
     * Reads every row of the source table, rebuilds each one as a ReadTask that keeps the encoded
     * bookpath and the old time, then inserts them all into the target in one transaction; a
     * missing source table is logged and nothing is copied.
     */
    public void migrateTable(String from,String to) {
        List<ReadTask> list = new ArrayList<ReadTask>();
        Cursor cursor = null;
        try {
            String sql = "select * from " + from;
            cursor = execRawQuery(sql);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String scheme = cursor.getString(cursor.getColumnIndex(COL_BOOKPATH));
                    int time = cursor.getInt(cursor.getColumnIndex(COL_TIME));
                    String bid = cursor.getString(cursor.getColumnIndex(COL_BID));
                    String format = cursor.getString(cursor.getColumnIndex(COL_FORMAT));
                    String account = cursor.getString(cursor.getColumnIndex(COL_ACCOUNT));
                    String date = cursor.getString(cursor.getColumnIndex(COL_DATE));
                    // The task gets a date from DATE.getFixedTimeStamp and an empty name; the next
                    // line replaces its date text with the stored row's date.
                    final ReadTask readTask = new ReadTask(new Date(DATE.getFixedTimeStamp()), account, bid, "", format, time, scheme);
                    readTask.setDateText(date);
                    list.add(readTask);
                }
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        } finally {
            Util.close(cursor);
        }
        // An empty source opens no transaction.
        if(list.size()==0)return;

        // All inserts share one transaction; insertReadTime logs failed inserts instead of
        // throwing, so the transaction is still marked successful.
        beginTransaction();
        for (ReadTask readTask : list) {
            insertReadTime(to,readTask);
        }
        setTransactionSuccessful();
        endTransaction();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                          数据库操作
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 更新今日时长阅读记录
     */
    public void updateTodayReadTime(ReadTask task){
        // Unlike updateReadTime, this overwrites: an existing row gets task.getDuration() as it
        // is, without adding the stored total. The row key is account, date, book id and resType.
        if (task == null) return;
        Cursor cursor = null;
        try {
            String [] names = new String[]{task.getAccount(),task.getDateString(),
                    task.getBookId(),task.getResType()};
            cursor = query(TABLE_TODAY, null, COL_ACCOUNT + " =? and " + COL_DATE
                            + " =? and " + COL_BID + " =? and " + COL_RES_TYPE + " =? ",
                    names,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The argument order puts the new duration first, then the four key values in
                    // the order of the where placeholders.
                    updateRecord(TABLE_TODAY,COL_ACCOUNT + " =? and "+COL_DATE+" =? and "
                            +COL_BID+" =? and "+COL_RES_TYPE+" =? "
                        ,new Object[]{task.getDuration(),task.getAccount()
                                    ,task.getDateString(),task.getBookId(),task.getResType()});
                }
            } else {
                insertReadTime(TABLE_TODAY,task);
            }
        } catch (Throwable e) {
            LOG.E(TAG, TABLE_TODAY + " updateReadTime error\n" + task.toString(), e);
        }finally {
            Util.close(cursor);
        }
    }
    /**
     * 获取今日时长阅读信息
     */
    public int getTodayDuration(String account) {
        // Sums the account's rows across every date in the today table, leaving out 'club' and
        // 'listen'; in SQL a null resType fails the != test, so such rows are also left out.
        return sumDurations(TABLE_TODAY,COL_ACCOUNT + " =? and " + COL_RES_TYPE + " != 'club' and "
                + COL_RES_TYPE + " != 'listen'",new String[]{account});
    }

    /**
     * 今日俱乐部听书时长总和
     */
    public int getClubListenDuration(String account) {
        // Covers the complementary 'club' and 'listen' rows; the parentheses keep the or inside
        // the account filter, and rows with a null resType appear in neither sum.
        return sumDurations(TABLE_TODAY,COL_ACCOUNT + " =? and (" + COL_RES_TYPE + " = 'club' or "
                + COL_RES_TYPE + " = 'listen')",new String[]{account});
    }

    /**
     * 更新历史时长
     */
    @Deprecated
    public synchronized void updateHistoryReadTime(ReadTask task) {
        if (task == null) return;
        // Date text is set to "0" before storing, and the key leaves out the date, so history adds
        // up per account, book and resType over all days.
        task.setDateText("0");
        updateReadTime(TABLE_HISTORY,task,COL_ACCOUNT + " =? and " + COL_BID
                        + " =? and " + COL_RES_TYPE + " =? ",
                new String []{task.getAccount(),task.getBookId()
                        ,task.getResType()},
                new String[]{task.getDuration(),task.getAccount()
                        , task.getBookId(),task.getResType()});
    }

    /**
     * 获取历史时长
     */
    @Deprecated
    public int getHistoryDuration(String account) {
        // Same resType filter as getTodayDuration, applied to the history table.
        return sumDurations(TABLE_HISTORY,COL_ACCOUNT + " =? and " + COL_RES_TYPE + " != 'club' and "
                + COL_RES_TYPE + " != 'listen'",new String[]{account});
    }

    /**
     * 从历史表中获取数据
     */
    @Deprecated
    public JSONArray getHistoryJson(String account) throws JSONException {
        // The declared JSONException is not raised, because queryRecordsJson catches errors and
        // returns what it built.
        return queryRecordsJson(TABLE_HISTORY,COL_ACCOUNT + " =? ",new String[]{account});
    }

    public void updateAccumulateReadTime(ReadTask task) {
        // Adds the task's read time to the stored total for account, date text, book id and
        // resType; the key uses getDateText, while the today table uses getDateString.
        updateReadTime(TABLE_TODAY_ACCUMULATE,task,COL_ACCOUNT + " =? and " + COL_DATE
                        + " =? and " + COL_BID + " =? and " + COL_RES_TYPE + " =? ",
                new String []{task.getAccount()
                        ,task.getDateText(),task.getBookId()
                        ,task.getResType()},
                new String[]{task.getDuration(),task.getAccount()
                        ,task.getDateText(), task.getBookId(),task.getResType()});
    }

    /**
     * 获取指定日期的累计阅读时长
     */
    public int getAccumulateDuration(String account, String date) {
        // The date is matched exactly, so the argument must use the same text that
        // updateAccumulateReadTime stored.
        return sumDurations(TABLE_TODAY_ACCUMULATE,COL_ACCOUNT + " =? and " + COL_DATE
                + " =? and " + COL_RES_TYPE + " != 'club' and "
                + COL_RES_TYPE + " != 'listen'",new String[]{account, date});
    }

    /*
    * 查询特定ReadTask的数据库中已阅读时长
    * */
    public int queryRecordDuration(ReadTask task) {
        // Returns the decoded duration of the first row matching the task's key in the today
        // table; no row or an undecodable value gives 0.
        int time = 0;
        String [] names = new String[]{task.getAccount(),task.getDateString(),task.getBookId(),task.getResType()};
        Cursor cursor = null;
        try {
            cursor = query(TABLE_TODAY, null, COL_ACCOUNT + " =? and " + COL_DATE + " =? and " + COL_BID
                            + " =? and " + COL_RES_TYPE + " =? ", names,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(COL_BOOKPATH));
                try {
                    String duration = ReadTaskUploader.xorString(path);
                    if (!TextUtils.isEmpty(duration)) {
                        time = Integer.parseInt(duration);
                    }
                } catch (Throwable e) {
                    LOG.e(TAG, e);
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
        return time;
    }

    /**
     * 依据账号查询用户在各天的时长记录
     */
    public synchronized Map<String,List<ReadTask>> getRecordsByAccount(String account) {
        // Groups the account's today-table rows by date. Because rows are read newest id first and
        // LinkedHashMap keeps first-insertion order, the date seen first comes first, and each
        // list runs from newest to oldest.
        Cursor cursor = null;
        Map<String,List<ReadTask>> map = new LinkedHashMap<String, List<ReadTask>>();
        try {
            cursor = query(TABLE_TODAY, null, COL_ACCOUNT + " =? ",
                    new String[]{account},
                    null, null, COL_ID+" DESC");
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    try {
                        String date = cursor.getString(cursor.getColumnIndex(COL_DATE));
                        List<ReadTask> list = null;
                        // An existing date reuses its list; putting that same key again later does
                        // not change its place in the map.
                        if(map.containsKey(date)){
                            list = map.get(date);
                        }else{
                            list = new ArrayList<ReadTask>();
                        }
                        ReadTask task = new ReadTask();
                        String path = cursor.getString(cursor.getColumnIndex(COL_BOOKPATH));
                        task.dateText = date;
                        task.account = account;
                        // encryDuration keeps the raw stored string, while readTime holds its
                        // decoded value, 0 if it cannot be decoded.
                        task.encryDuration = path;
                        task.readTime = parseDuration(path);
                        task.bookId = cursor.getString(cursor.getColumnIndex(COL_BID));
                        task.format = cursor.getString(cursor.getColumnIndex(COL_FORMAT));
                        task.resType = cursor.getString(cursor.getColumnIndex(COL_RES_TYPE));
                        list.add(task);
                        map.put(date,list);
                    } catch (Throwable e) {
                        LOG.E(TAG, TABLE_TODAY + " query error json", e);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, TABLE_TODAY + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /**
     * 依据日期和账号查询用户当天的阅读时长
     */
    public JSONArray getTodayRecordsJson(String account,String today) throws JSONException {
        // Exports only the rows for the given account and date string, in the JSON shape built by
        // queryRecordsJson.
        return queryRecordsJson(TABLE_TODAY,COL_ACCOUNT + " =? and " + COL_DATE + " =? ",new String[]{account, today});
    }

    /**
     * 删除返回数据中列出的记录
     */
    public synchronized void deleteStaleRecords(String jsonStr, String account) {
        // The transaction starts before parsing; even an early return runs the finally block,
        // which marks it successful and ends it.
        beginTransaction();
        try {
            final JSONObject data = ReadTaskUploader.parseResponseData(jsonStr);
            if (data == null) {
                return;
            }
            JSONObject hObject = null;
            Iterator dates = data.keys();
            // Each top-level key other than "history" is a date whose "d1" array lists the books
            // to delete for this account on that date.
            while (dates.hasNext()) {
                String date = (String) dates.next();
                // History is kept aside and handled after all dates, with a single IN delete on
                // the history table.
                if ("history".equals(date)) {
                    hObject = data.optJSONObject("history");
                    continue;
                }
                JSONObject dayBids = data.optJSONObject(date);
                JSONArray array = dayBids.optJSONArray("d1");
                if (array == null || array.length() == 0) {
                    continue;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String bid = item.optString("bid");
                    String sql = "delete from " + TABLE_TODAY + " where "
                            + COL_ACCOUNT + " = ? and " + COL_BID + " = ?"
                            + " and " + COL_DATE + " = ?";
                    // Deletes rows matching account, book id and the date key exactly as it
                    // appears in the response.
                    execSQL(sql, new Object[]{account, bid, date});
                    LOG.I(TAG, TABLE_TODAY + " delete " + "\n" + sql);
                }
            }
            if (hObject == null) {
                return;
            }
            JSONArray array = hObject.optJSONArray("d1");
            if (array == null || array.length() == 0) {
                return;
            }
            // An empty list stops here, because an IN clause with no placeholders would not be
            // valid SQL.
            List<String> bids = parseBids(array);
            if (bids.size() <= 0) {
                return;
            }
            deleteHistoryBids(account, bids);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            // Runs in finally, so rows deleted before an exception are still committed.
            setTransactionSuccessful();
            endTransaction();
        }
    }

    /**
     * Collects the "bid" of each item in order; optString returns an empty string when an item has
     * no bid.
     */
    private List<String> parseBids(JSONArray array){
        List<String> bids = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String bid = item.optString("bid");
            bids.add(bid);
        }
        return bids;
    }

    /**
     * Builds one delete with an IN list, binding the account first and then each book id; for
     * three ids the statement ends in "bid in (?,?,?)" and args has four entries.
     */
    private synchronized void deleteHistoryBids(String account,List<String> bids){
        try {
            Object[] args = new Object[bids.size() + 1];
            args[0] = account;
            StringBuilder builder = new StringBuilder();
            builder.append("delete from ").append(TABLE_HISTORY).append(" where ")
                    .append(COL_ACCOUNT).append(" = ? and ")
                    .append(COL_BID).append(" in (");
            for (int i = 0; i < bids.size(); i++) {
                String bid = bids.get(i);
                if (i != 0) {
                    builder.append(",");
                }
                builder.append("?");
                args[i + 1] = bid;
            }
            String sql = builder.append(")").toString();

            execSQL(sql, args);
            LOG.I(TAG, TABLE_HISTORY + " delete " + "\n" + sql);
        } catch (Throwable e) {
            LOG.E(TAG, TABLE_HISTORY + " delete error", e);
        }
    }




    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                   数据库 初始化及资源管理
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public TaskDbHelper dbHelper;

    /**
     * Reuses the helper and opens a writable database only while mDB is null, so repeated calls
     * keep the same connection; if opening fails, the error is logged and mDB stays null.
     */
    @Override
    public synchronized void init() {
        if (dbHelper == null) {
            dbHelper = TaskDbHelper.getInstance();
        }
        try {
            if (mDB == null) {
                mDB = dbHelper.getWritableDatabase();
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // After the base close, the shared instance is cleared, so the next getInstance call
        // builds an adapter whose init opens the database again.
        super.close();
        instance = null;
    }
}
