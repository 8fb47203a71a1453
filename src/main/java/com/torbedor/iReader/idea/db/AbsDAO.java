/*
 * Base for table-backed data access: a subclass supplies the table name, its columns, the mapping
 * between an entity and a row, and its own update and delete. createTable builds a "create table
 * if not exists" statement from the columns, then runs the optional index SQL. insert tries update
 * first and adds a row only when nothing was updated. The list versions wrap the single-entity
 * calls in one transaction. Errors are logged instead of thrown, so callers only see -1 or 0
 * results.
 */
package com.torbedor.iReader.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsDAO<T> {


    public static final String KEY_PRIMARY = "integer primary key autoincrement";

    public static final String KEY_ID = "_id";


    public static final int TRUE = 0;

    public static final int FALSE = 1;


    public abstract AbsDBAdapter getDataBase();

    // create
    public abstract String getTableName();

    // create
    public abstract ArrayList<DBAdapter.Field> getTableColumn();

    // insert
    public abstract ContentValues getContentValue(T entity);

    public abstract T getBean(Cursor cursor);

    // delete
    public abstract long delete(T entity);

    /**
     * insert treats a return of 0 as "no matching row" and then inserts, so an implementation must
     * return the number of rows it changed.
     */
    public abstract long update(T entity);

    // create
    public void createTable() {
        try {
            AbsDBAdapter database = getDataBase();
            database.execSQL(getTableSql());
            String indexSql = getIndexSql();
            if (!StringUtils.isEmpty(indexSql)) {
                database.execSQL(indexSql);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Null or empty means no index; subclasses override this to add one.
     */
    public String getIndexSql() {
        return null;
    }

    //insert
    public long insert(T entity) {
        // Stays -1 when update already changed a row, so -1 does not only signal failure.
        long ret = -1;
        try {
            // only insert when no existing row was updated
            if (update(entity) == 0) {
                ContentValues values = getContentValue(entity);
                ret = getDataBase().insert(getTableName(), null, values);
            }
        } catch (Throwable e) {
            LOG.e(e);
            ret = -1;
        }

        return ret;
    }

    // 更新
    public long update(List<T> arrayList) {
        AbsDBAdapter database = getDataBase();
        // Returns -1 without starting a transaction when there is nothing to update or no
        // database.
        if (arrayList == null || arrayList.size() == 0 || database == null) {
            return -1;
        }
        try {
            database.beginTransaction();
            for (int i = 0; i < arrayList.size(); i++) {
                T t = arrayList.get(i);
                update(t);
            }
            // Reached only when every update in the loop returned without throwing. The result is
            // -1 on every path.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            database.endTransaction();
        }

        return -1;
    }

    public long delete(String whereClause, String[] whereArgs) {
        AbsDBAdapter dataBase = getDataBase();
        // With no database, or when the delete throws, the result is 0, the same as deleting no
        // rows.
        if (dataBase == null) {
            return 0;
        }
        long ret = 0;
        try {
            ret = dataBase.delete(getTableName(), whereClause, whereArgs);
        } catch (Exception e) {
            LOG.e(e);
            ret = 0;
        }

        return ret;
    }

    public long insert(ArrayList<T> arrayList) {
        AbsDBAdapter database = getDataBase();
        if (arrayList == null || arrayList.size() == 0 || database == null) {
            return -1;
        }
        long ret = -1;
        try {
            database.beginTransaction();

            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                // Each insert catches its own Throwable, so one failing entity is logged and the
                // loop goes on to the rest.
                insert(arrayList.get(i));
            }
            database.setTransactionSuccessful();
            ret = -1;
        } catch (Throwable e) {
            LOG.e(e);
            ret = -1;
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Example: with table "t" and columns (_id, integer primary key autoincrement) and (name,
     * text), this gives "create table if not exists t (_id integer primary key autoincrement,name
     * text);". A null column list gives null.
     */
    public String getTableSql() {

        ArrayList<DBAdapter.Field> tableColumn = getTableColumn();

        if (tableColumn == null) {
            return null;
        }

        StringBuilder sqlBuider = new StringBuilder();
        sqlBuider.append("create table if not exists ");

        sqlBuider.append(getTableName());
        sqlBuider.append(" (");
        int size = tableColumn.size();
        for (int i = 0; i < size; i++) {
            DBAdapter.Field field = tableColumn.get(i);
            if (field == null) {
                continue;
            }
            sqlBuider.append(field.FieldName).append(" ").append(field.FieldType);
            if (i == size - 1) {
                // do nothing..
            } else {
                sqlBuider.append(",");
            }
        }
        // Null fields are skipped after the previous field already added its comma. When the last
        // field is null, that comma ends the string and is cut here.
        if (sqlBuider.charAt(sqlBuider.length() - 1) == ',') {
            sqlBuider.setLength(sqlBuider.length() - 1);
        }
        sqlBuider.append(");");
        return sqlBuider.toString();

    }


}
