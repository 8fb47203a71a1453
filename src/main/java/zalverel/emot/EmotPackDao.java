/*
 * Maps emoticon pack records between EmotPackInfo objects and rows of the zyeditorpack table,
 * using the adapter from DBAdapter.getInstance, as EmotInfoDao does. getContentValue and getBean
 * convert between an object and a row column by column, getTableColumn gives the column
 * definitions, and update and delete find a row by its id. getAllPacks reads every pack in display
 * order; unlike the emoticon query it applies no validity filter. Errors are logged or dropped and
 * turned into 0, -1, null or an empty list, so callers must check results instead of catching
 * exceptions.
 */
package zalverel.emot;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.Field;
import com.torbedor.iReader.idea.db.AbsDAO;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;

/**
 * 表情包数据表的访问
 */
public class EmotPackDao extends AbsDAO<EmotPackInfo> {

	/**
	 * Column names used for the schema, the write mapping and the read mapping;
	 * COLUMN_SUPPORT_ENTRANCE holds "support_entrace", the spelling tables already created with
	 * this schema contain, so changing the string would no longer match them.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SUPPORT_ENTRANCE = "support_entrace";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PACK_URL = "pack_url";
	public static final String COLUMN_SHOW_WIDTH = "show_width";
	public static final String COLUMN_SHOW_HEIGHT = "show_height";
	public static final String COLUMN_EDIT_WIDTH= "edit_width";
	public static final String COLUMN_EDIT_HEIGHT = "edit_height";
	public static final String COLUMN_ROW = "row";
	public static final String COLUMN_COL = "col";
	public static final String COLUMN_SHOW_ORDER= "show_order";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_DESC1 = "desc1";
	public static final String COLUMN_DESC2 = "desc2";
	public static final String COLUMN_BASE_PRICE = "base_price";
	public static final String COLUMN_AMOUNT = "amount";
	public static final String COLUMN_IS_FREE = "is_free";
	public static final String COLUMN_OWN = "own";
	public static final String COLUMN_UPDATED_TIME = "updated_time";
	public static final String COLUMN_EXT1 = "ext1"; 
	public static final String COLUMN_EXT2 = "ext2";

	//single instance
	public static EmotPackDao INSTANCE = new EmotPackDao();
	
	/**
	 * Returns the instance created when the class loads.
	 */
	public static EmotPackDao getInstance(){
		return INSTANCE;
	}

	/**
	 * Writes twenty columns including id, so an update rewrites id with the same value it matches
	 * on; columns not put here keep their stored values when a row is updated.
	 */
	@Override
	public ContentValues getContentValue(EmotPackInfo obj) {
		ContentValues value = new ContentValues();
		value.put(COLUMN_ID, obj.id);
		value.put(COLUMN_NAME, obj.name);
		value.put(COLUMN_SUPPORT_ENTRANCE, obj.support_entrace);
		value.put(COLUMN_TYPE, obj.type);
		value.put(COLUMN_PACK_URL, obj.pack_url);
		value.put(COLUMN_SHOW_WIDTH, obj.show_width);
		value.put(COLUMN_SHOW_HEIGHT, obj.show_height);
		value.put(COLUMN_EDIT_WIDTH, obj.edit_width);
		value.put(COLUMN_EDIT_HEIGHT, obj.edit_height);
		value.put(COLUMN_ROW, obj.row);
		value.put(COLUMN_COL, obj.col);
		value.put(COLUMN_SHOW_ORDER, obj.order);
		value.put(COLUMN_ICON, obj.icon);
		value.put(COLUMN_DESC1, obj.desc1);
		value.put(COLUMN_DESC2, obj.desc2);
		value.put(COLUMN_BASE_PRICE, obj.base_price);
		value.put(COLUMN_AMOUNT, obj.amount);
		value.put(COLUMN_IS_FREE, obj.is_free);
		value.put(COLUMN_OWN, obj.own);
		value.put(COLUMN_UPDATED_TIME, obj.updated_time);
		return value;
	}

	/**
	 * Updates the row whose id equals obj.id and returns the adapter's result; null input returns
	 * 0 without touching the database, and an exception is logged and also gives 0.
	 */
	@Override
	public long update(EmotPackInfo obj) {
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
	 * Returns -1 when the call throws, including for a null obj; the exception is dropped without
	 * a log entry.
	 */
	@Override
	public long delete(EmotPackInfo obj) {
		long ret = -1;
		try {
			ret = getDataBase().delete(getTableName(), COLUMN_ID +"=?", new String[]{String.valueOf(obj.id)});
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * The same adapter source EmotInfoDao uses, so pack and emoticon access go through one adapter
	 * call.
	 */
	@Override
	public AbsDBAdapter getDataBase() {
		return DBAdapter.getInstance();
	}

	/**
	 * id is an autoincrement primary key; prices and amounts are declared text, while sizes, grid
	 * counts, flags and times are declared integer.
	 */
	@Override
	public ArrayList<Field> getTableColumn() {
		ArrayList<Field> fields = new ArrayList<DBAdapter.Field>();
		fields.add(new Field(COLUMN_ID, "integer primary key autoincrement"));
		fields.add(new Field(COLUMN_NAME, "text"));
		fields.add(new Field(COLUMN_SUPPORT_ENTRANCE, "text"));
		fields.add(new Field(COLUMN_TYPE, "text"));
		fields.add(new Field(COLUMN_PACK_URL, "text"));
		fields.add(new Field(COLUMN_SHOW_WIDTH, "integer"));
		fields.add(new Field(COLUMN_SHOW_HEIGHT, "integer"));
		fields.add(new Field(COLUMN_EDIT_WIDTH, "integer"));
		fields.add(new Field(COLUMN_EDIT_HEIGHT, "integer"));
		fields.add(new Field(COLUMN_ROW, "integer"));
		fields.add(new Field(COLUMN_COL, "integer"));
		fields.add(new Field(COLUMN_SHOW_ORDER, "integer"));
		fields.add(new Field(COLUMN_ICON, "text"));
		fields.add(new Field(COLUMN_DESC1, "text"));
		fields.add(new Field(COLUMN_DESC2, "text"));
		fields.add(new Field(COLUMN_BASE_PRICE, "text"));
		fields.add(new Field(COLUMN_AMOUNT, "text"));
		fields.add(new Field(COLUMN_IS_FREE, "integer"));
		fields.add(new Field(COLUMN_OWN, "integer"));
		fields.add(new Field(COLUMN_UPDATED_TIME, "integer"));
		fields.add(new Field(COLUMN_EXT1, "text"));
		fields.add(new Field(COLUMN_EXT2, "text"));
		return fields;
	}

	/**
	 * The same name is written out literally in getAllPacks, so both must change together.
	 */
	@Override
	public String getTableName() {
		return "zyeditorpack";
	}

	/**
	 * Each column is looked up by name, so the order of columns in the cursor does not matter; if
	 * any read throws, e.g. for an absent column, the error is logged and null is returned, which
	 * getAllPacks skips.
	 */
	@Override
	public EmotPackInfo getBean(Cursor cursor) {
		try{
			EmotPackInfo info = new EmotPackInfo();
			info.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			info.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
			info.support_entrace = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_ENTRANCE));
			info.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
			info.pack_url = cursor.getString(cursor.getColumnIndex(COLUMN_PACK_URL));
			info.show_width = cursor.getInt(cursor.getColumnIndex(COLUMN_SHOW_WIDTH));
			info.show_height = cursor.getInt(cursor.getColumnIndex(COLUMN_SHOW_HEIGHT));
			info.edit_width = cursor.getInt(cursor.getColumnIndex(COLUMN_EDIT_WIDTH));
			info.edit_height = cursor.getInt(cursor.getColumnIndex(COLUMN_EDIT_HEIGHT));
			info.row = cursor.getInt(cursor.getColumnIndex(COLUMN_ROW));
			info.col = cursor.getInt(cursor.getColumnIndex(COLUMN_COL));
			info.order = cursor.getInt(cursor.getColumnIndex(COLUMN_SHOW_ORDER));
			info.icon = cursor.getString(cursor.getColumnIndex(COLUMN_ICON));
			info.desc1 = cursor.getString(cursor.getColumnIndex(COLUMN_DESC1));
			info.desc2 = cursor.getString(cursor.getColumnIndex(COLUMN_DESC2));
			info.base_price = cursor.getString(cursor.getColumnIndex(COLUMN_BASE_PRICE));
			info.amount = cursor.getString(cursor.getColumnIndex(COLUMN_AMOUNT));
			info.is_free = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FREE));
			info.own = cursor.getInt(cursor.getColumnIndex(COLUMN_OWN));
			// getLong keeps timestamps beyond the int range intact on the way back from the row.
			info.updated_time = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_TIME));
			return info;
		}catch(Exception e){
			LOG.E("log", e.getMessage());
		}
		return null;
	}

	/**
	 * 获取所有表情包,按显示顺序、id排序
	 */
	public ArrayList<EmotPackInfo> getAllPacks() {
		// Selects every pack with no filter, ordered by show_order and then id; e.g. packs (order
		// 1, id 7), (order 0, id 9) and (order 1, id 3) come back as id 9, id 3, id 7.
		ArrayList<EmotPackInfo> list = new ArrayList<EmotPackInfo>();
		StringBuilder builder = new StringBuilder();
		builder.append("select ").append("*").append(" from ").append("zyeditorpack")
			.append(" order by ").append(COLUMN_SHOW_ORDER).append(" , ").append(COLUMN_ID);
		Cursor cursor = null;
		try {
			cursor = getDataBase().execRawQuery(builder.toString());
			EmotPackInfo info = null;
			// A null or empty cursor leaves the returned list empty, never null.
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
			// Closing in finally frees the cursor whether the loop finishes or an exception was
			// logged.
			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}
}
