/*
 * Runs the query as a subquery with LIMIT and OFFSET and advances offset by pageSize after each
 * load, so successive calls return consecutive pages. There is no reset; starting over needs a new
 * pager.
 */
package com.quaviro.sled.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaviro.sled.util.ConvertUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Pages through a plain SQL query, one page of rows (as column maps) per load call.
 */
public class SqlitePager {
	protected final SQLiteDatabase db;
	protected final String sql;
	protected int pageSize = 25;
	protected int offset = 0;

	public SqlitePager(SQLiteDatabase db, String sql) {
		this.db = db;
		this.sql = sql;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public synchronized List<HashMap<String, Object>> load() {
		// With pageSize 25, the first call reads rows 0–24 and the second reads rows 25–49.
		Cursor cr = db.rawQuery("SELECT * FROM (" + sql + ") LIMIT " + pageSize + " OFFSET " + offset, null);
		// The offset advances even when the page came back short, so later calls query past the
		// end.
		offset += pageSize;
		return ConvertUtil.mapArrayFromCursor(cr);
	}
}
