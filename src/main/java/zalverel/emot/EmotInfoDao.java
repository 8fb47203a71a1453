/*
 * Maps emoticon records between EmotInfo objects and rows of the zyeditoremot table, using the
 * adapter that getDataBase supplies to the AbsDAO base. getContentValue turns an object into
 * column values for writing, getBean turns the current cursor row back into an object, and
 * getTableColumn gives the column definitions for the table. The ext1 column carries the valid
 * flag: getContentValue stores it there, getBean converts it back, and getAllEmots filters on it
 * so rows marked "0" are left out. Failures are logged or dropped rather than thrown, so callers
 * see 0, -1, null or an empty list instead.
 */
package zalverel.emot;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import app.util2.StringUtils;

import java.util.ArrayList;

/**
 * 表情数据表的访问
 */
public class EmotInfoDao extends AbsDAO<EmotInfo> {

	/**
	 * Column names shared by getContentValue, getTableColumn, getBean and the raw query in
	 * getAllEmots, so renaming one changes the schema and every read and write together.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PACK_ID = "pack_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SHOW_ORDER = "show_order";
	public static final String COLUMN_STICKER_URL = "sticker_url";
	public static final String COLUMN_STYLE = "style";
	public static final String COLUMN_ROW = "row";
	public static final String COLUMN_STICKER_STR = "sticker_str";
	public static final String COLUMN_UPDATED_TIME = "updated_time";
	public static final String COLUMN_EXT1 = "ext1"; 
	public static final String COLUMN_EXT2 = "ext2";

	//single instance
	public static EmotInfoDao INSTANCE = new EmotInfoDao();
	
	/**
	 * Returns the instance created when the class loads.
	 */
	public static EmotInfoDao getInstance(){
		return INSTANCE;
	}

	/**
	 * id is included, so an update also rewrites id with the value it is matched on; valid goes
	 * into the text column ext1, where SQLite stores a numeric 0 as the text "0" that getBean and
	 * getAllEmots test for.
	 */
	@Override
	public ContentValues getContentValue(EmotInfo obj) {
		ContentValues value = new ContentValues();
		value.put(COLUMN_ID, obj.id);
		value.put(COLUMN_PACK_ID, obj.pack_id);
		value.put(COLUMN_NAME, obj.name);
		value.put(COLUMN_SHOW_ORDER, obj.order);
		value.put(COLUMN_STICKER_URL, obj.sticker_url);
		value.put(COLUMN_STYLE, obj.style);
		value.put(COLUMN_ROW, obj.row);
		value.put(COLUMN_STICKER_STR, obj.sticker_str);
		value.put(COLUMN_UPDATED_TIME, obj.updated_time);
		value.put(COLUMN_EXT1, obj.valid);
		return value;
	}

	/**
	 * Matches the row by id and returns the adapter's result; a null obj gives 0 at once, and a
	 * thrown exception is logged and also gives 0.
	 */
	@Override
	public long update(EmotInfo obj) {
		if(obj == null){
			return 0;
		}
		long ret = 0;
		try{
			ret = getDataBase().update(getTableName(), getContentValue(obj), COLUMN_ID + "=?", 
					new String[] { String.valueOf(obj.id) });
		}catch(Exception e){
			LOG.E("log", e.getMessage());
		}
		return ret;
	}

	/**
	 * A null obj throws inside the try; like any other exception here it is dropped without
	 * logging and the method returns -1.
	 */
	@Override
	public long delete(EmotInfo obj) {
		long ret = -1;
		try {
			ret = getDataBase().delete(getTableName(), COLUMN_ID +"=?", new String[]{String.valueOf(obj.id)});
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public AbsDBAdapter getDataBase() {
		return DBAdapter.getInstance();
	}

	@Override
	public ArrayList<Field> getTableColumn() {
		ArrayList<Field> fields = new ArrayList<DBAdapter.Field>();
		fields.add(new Field(COLUMN_ID, "integer primary key autoincrement"));
		fields.add(new Field(COLUMN_PACK_ID, "integer"));
		fields.add(new Field(COLUMN_NAME, "text"));
		fields.add(new Field(COLUMN_SHOW_ORDER, "integer"));
		fields.add(new Field(COLUMN_STICKER_URL, "text"));
		fields.add(new Field(COLUMN_STYLE, "integer"));
		fields.add(new Field(COLUMN_ROW, "integer"));
		fields.add(new Field(COLUMN_STICKER_STR, "text"));
		fields.add(new Field(COLUMN_UPDATED_TIME, "integer"));
		fields.add(new Field(COLUMN_EXT1, "text"));
		fields.add(new Field(COLUMN_EXT2, "text"));
		return fields;
	}

	@Override
	public String getTableName() {
		return "zyeditoremot";
	}

	/**
	 * Any failure while reading, such as an absent column, is logged and yields null, which
	 * getAllEmots skips.
	 */
	@Override
	public EmotInfo getBean(Cursor cursor) {
		try{
			EmotInfo info = new EmotInfo();
			info.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			info.pack_id = cursor.getInt(cursor.getColumnIndex(COLUMN_PACK_ID));
			info.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
			info.order = cursor.getInt(cursor.getColumnIndex(COLUMN_SHOW_ORDER));
			info.sticker_url = cursor.getString(cursor.getColumnIndex(COLUMN_STICKER_URL));
			info.style = cursor.getInt(cursor.getColumnIndex(COLUMN_STYLE));
			info.row = cursor.getInt(cursor.getColumnIndex(COLUMN_ROW));
			info.sticker_str = cursor.getString(cursor.getColumnIndex(COLUMN_STICKER_STR));
			info.updated_time = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_TIME));
			// Text that StringUtils.isNullString accepts gives valid 1, exactly "0" gives 0, and
			// anything else gives 1; e.g. "0" becomes 0, while "1" or "abc" become 1.
			String s = cursor.getString(cursor.getColumnIndex(COLUMN_EXT1));
			info.valid = StringUtils.isNullString(s) ? 1 : "0".equals(s) ? 0 : 1;
			return info;
		}catch(Exception e){
			LOG.E("log", e.getMessage());
		}
		return null;
	}

	/**
	 * 获取所有有效的表情,按表情包、显示顺序、id排序
	 */
	public ArrayList<EmotInfo> getAllEmots() {
		// The where clause excludes only rows whose ext1 is '0', the one value getBean turns into
		// 0; the order groups by pack_id, then show_order, with id breaking ties, e.g. (pack 1,
		// order 2, id 9) precedes (pack 1, order 2, id 12) and both precede any pack 2 row.
		ArrayList<EmotInfo> list = new ArrayList<EmotInfo>();
		StringBuilder builder = new StringBuilder();
		builder.append("select ").append("*").append(" from ").append("zyeditoremot")
			.append(" where ").append(COLUMN_EXT1).append(" is null or ").append(COLUMN_EXT1).append("!='0' ")
			.append(" order by ").append(COLUMN_PACK_ID).append(", ").append(COLUMN_SHOW_ORDER)
			.append(", ").append(COLUMN_ID);
		Cursor cursor = null;
		try {
			cursor = getDataBase().execRawQuery(builder.toString());
			EmotInfo info = null;
			// A null cursor or one with no rows leaves the list empty rather than null.
			if(cursor != null && cursor.getCount() > 0){
				while(cursor.moveToNext()){
					info = getBean(cursor);
					if(info != null){
						list.add(info);
					}
				}
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}
}
