// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: a row of the table its
// class names. save() inserts a new row, or updates the row it was read from, or the stored row
// with the same @Key values.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Model {
	private Long mId = null;

	public Model() {
	}

	/** Sets the row id; null makes the next save() insert a new row (or find it by @Key). */
	public void setMId(Long mId) {
		this.mId = mId;
	}

	public void save() {
		save(true);
	}

	/** Saves without telling observers when isNotify is false (callers notify once for a batch). */
	public void save(boolean isNotify) {
		TableInfo info = Cache.getTableInfo(getClass());
		SQLiteDatabaseCompat db = Cache.openDatabase();
		if (mId == null) {
			List<String> args = new ArrayList<String>();
			String keyWhere = info.keyWhere(this, args);
			if (keyWhere != null) {
				Cursor cursor = db.rawQuery("SELECT rowid FROM " + info.getTableName()
						+ " WHERE " + keyWhere + " LIMIT 1", args.toArray(new String[args.size()]));
				try {
					if (cursor.moveToFirst()) {
						mId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (mId == null || db.update(info.getTableName(), info.toContentValues(this),
				"rowid=?", new String[] { mId.toString() }) == 0) {
			mId = db.insert(info.getTableName(), null, info.toContentValues(this));
		}
		if (isNotify) {
			ContentProvider.notifyChange(getClass(), mId.toString());
		}
	}

	public void delete() {
		if (mId == null) {
			return;
		}
		TableInfo info = Cache.getTableInfo(getClass());
		Cache.openDatabase().delete(info.getTableName(), "rowid=?", new String[] { mId.toString() });
		ContentProvider.notifyChange(getClass(), mId.toString());
		mId = null;
	}

	/** Reads the columns present in the cursor's current row, the row id included. */
	public void loadFromCursor(Cursor cursor) {
		int idIndex = cursor.getColumnIndex(TableInfo.ID_NAME);
		if (idIndex >= 0 && !cursor.isNull(idIndex)) {
			mId = cursor.getLong(idIndex);
		}
		Cache.tableInfoOf(getClass()).loadFromCursor(this, cursor);
	}

	/** Sets the columns whose names are keys of json; other keys are ignored. */
	public void loadFromJSONObject(JSONObject json) throws JSONException {
		Cache.tableInfoOf(getClass()).loadFromJSONObject(this, json);
	}

	/** The non-null columns by column name, in stored form (dates as milliseconds). */
	public JSONObject toJsonObject() {
		return Cache.tableInfoOf(getClass()).toJsonObject(this);
	}

	public static void notifyChange(Class<?> type) {
		ContentProvider.notifyChange(type, null);
	}

	/** Tells observers of a DBFlow model's table (see ContentProvider.createDUri) that it changed. */
	public static void notifyDChange(Class<?> type) {
		notifyDChange(type, null);
	}

	public static void notifyDChange(Class<?> type, String id) {
		ContentProvider.notifyDChange(type, id);
	}
}
