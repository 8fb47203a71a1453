/*
 * Stores one channel configuration per account in the "channel" table through the shared
 * DBAdapter. The user name from Account at call time keys the rows. update, delete and
 * findByUserId all filter on USER_ID equal to the current account, so the account must be set
 * before calling them. getContentValue and getBean map bean fields to columns whose names differ
 * from the fields, and the two mappings must stay in step. Exceptions are caught and turned into
 * 0, null or partial results instead of propagating.
 */
package zalverel.channel2;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.channel.ChannelConfig;

import java.util.ArrayList;

public class ChannelDao extends AbsDAO<ChannelConfig> {
    public static final String userIdColumn = "USER_ID";
    public static final String myChannelColumn = "myChannel";
    public static final String moreChannelColumn = "moreChannel";
    public static final String activityColumn = "activity";
    public static final String ext1Column = "ext1";
    public static final String preferenceKeyColumn = "preferenceKey";
    public static final String timestampColumn = "timestamp";
    public static final String ext2Column = "ext2";
    public static final String ext3Column = "ext3";
    public static final String ext4Column = "ext4";

    /**
     * A single shared instance, created when the class loads.
     */
    public static ChannelDao instance = new ChannelDao();

    public static ChannelDao getInstance() {
        return instance;
    }


    @Override
    public ContentValues getContentValue(ChannelConfig bean) {
        ContentValues cv = new ContentValues();
        // The user column comes from the current account, not from the bean. The ext3 and ext4
        // columns are never written.
        cv.put(userIdColumn, Account.getInstance().getUserName());
        cv.put(myChannelColumn, bean.url);
        // The bean's id goes into the moreChannel column; it is not the _id primary key.
        cv.put(moreChannelColumn, bean.id);
        cv.put(activityColumn, bean.name);
        cv.put(ext1Column, bean.title);
        cv.put(preferenceKeyColumn, bean.extra);
        cv.put(timestampColumn, bean.time);
        cv.put(ext2Column, bean.type);
        return cv;
    }

    @Override
    public long update(ChannelConfig bean) {
        long id = 0;
        if (bean == null) {
            return id;
        }

        try {
            id = getDataBase().update(getTableName(), getContentValue(bean), userIdColumn + "=?",
                    new String[]{Account.getInstance().getUserName()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return id;
    }

    @Override
    public long delete(ChannelConfig bean) {
        long id = 0;
        try {
            id = getDataBase().delete(getTableName(), userIdColumn + "=?",
                    new String[]{Account.getInstance().getUserName()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return id;
    }

    @Override
    public String getTableName() {
        return "channel";
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Field> getTableColumn() {
        // Declares the columns used when the table is created, with an autoincrementing _id key.
        // Every other column is declared as text.
        ArrayList<DBAdapter.Field> fields = new ArrayList<>();
        fields.add(new DBAdapter.Field("_id", "integer primary key autoincrement"));
        fields.add(new DBAdapter.Field(userIdColumn, "text"));
        fields.add(new DBAdapter.Field(myChannelColumn, "text"));
        fields.add(new DBAdapter.Field(moreChannelColumn, "text"));
        fields.add(new DBAdapter.Field(activityColumn, "text"));
        fields.add(new DBAdapter.Field(preferenceKeyColumn, "text"));
        fields.add(new DBAdapter.Field(timestampColumn, "text"));
        fields.add(new DBAdapter.Field(ext1Column, "text"));
        fields.add(new DBAdapter.Field(ext2Column, "text"));
        fields.add(new DBAdapter.Field(ext3Column, "text"));
        fields.add(new DBAdapter.Field(ext4Column, "text"));
        return fields;
    }

    @Override
    public ChannelConfig getBean(Cursor cursor) {
        ChannelConfig bean = null;
        try {
            // The bean is created before any column is read. A failing read therefore returns a
            // partly filled bean rather than null.
            bean = new ChannelConfig();
            bean.url = cursor.getString(cursor.getColumnIndex(myChannelColumn));
            bean.id = cursor.getString(cursor.getColumnIndex(moreChannelColumn));
            bean.name = cursor.getString(cursor.getColumnIndex(activityColumn));
            bean.title = cursor.getString(cursor.getColumnIndex(ext1Column));
            bean.extra = cursor.getString(cursor.getColumnIndex(preferenceKeyColumn));
            // The timestamp is read back as a long, matching the long written in getContentValue.
            bean.time = cursor.getLong(cursor.getColumnIndex(timestampColumn));
            bean.type = cursor.getString(cursor.getColumnIndex(ext2Column));
        } catch (Exception e) {
            LOG.e(e);
        }
        return bean;
    }


    public ChannelConfig findByUserId() {
        Cursor cursor = null;
        ChannelConfig bean = null;
        try {
            cursor = getDataBase().query(getTableName(), null,
                    userIdColumn + "=?", new String[]{Account.getInstance().getUserName()},
                    null, null, null);
            // When several rows match, only the first is used.
            if (cursor != null && cursor.moveToFirst()) {
                bean = getBean(cursor);
            }
        } catch (Exception e) {

        } finally {
            // The cursor is closed in finally, whether or not the query or getBean throws.
            Util.close(cursor);
        }
        return bean;
    }
}
