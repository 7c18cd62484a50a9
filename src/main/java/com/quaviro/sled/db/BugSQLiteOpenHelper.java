/*
 * Keeps a local log of bug reports in the table bug of l_bug.db, reached through one lazily made
 * helper bound to the application instance. Each public operation is a static method synchronized
 * on the class that opens the database, runs one statement and closes it in finally, so one call
 * is done with the database before the next begins. onCreate creates the table only if it is
 * absent.
 */
package com.quaviro.sled.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.util.ConvertUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BugSQLiteOpenHelper extends BaseSQLiteOpenHelper {
	
	protected static BugSQLiteOpenHelper instance;	
	
	public static BugSQLiteOpenHelper getInstance() {
		// Not synchronized itself; the methods below call it while holding the class lock.
		if(instance == null)
			instance = new BugSQLiteOpenHelper(BaseApplication.Instance, "l_bug.db");
		return instance;
	}

	private BugSQLiteOpenHelper(Context context, String name) {
		super(context, name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// createDate holds epoch milliseconds as written by insert, and SQLite assigns id.
		String sql = "create table if not exists bug(id integer primary key autoincrement,content text,fromProject text,tagVersion text,createDate integer,createBy text)"; 
		db.execSQL(sql);
	}
	
	public static synchronized HashMap<String, Object> getFirst() {
		SQLiteDatabase db = getInstance().getReadableDatabase();
		HashMap<String, Object> ret = null;
		try {
			// With no ORDER BY, the row returned is whichever SQLite yields first; null is
			// returned if the query throws.
			Cursor cr = db.rawQuery("select * from bug limit 0,1", null);			
			ret = ConvertUtil.mapFromCursor(cr);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return ret;
	}
	
	public static synchronized ArrayList<HashMap<String, Object>> getData() {
		SQLiteDatabase db = getInstance().getReadableDatabase();
		ArrayList<HashMap<String, Object>> ret = null;
		try {
			// Returns at most 30 reports, newest createDate first.
			Cursor cr = db.rawQuery("select * from bug order by createDate desc limit 0,30", null);			
			ret = ConvertUtil.mapArrayFromCursor(cr);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return ret;
	}
	
	public static synchronized void insert(String content, String fromProject, String tagVersion, Date createDate, String createBy) {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("content", content);
		cv.put("fromProject", fromProject);
		cv.put("tagVersion", tagVersion);
		// createDate must not be null: getTime runs before the try, so a null throws out of the
		// method.
		cv.put("createDate", createDate.getTime());
		if(createBy == null)
			cv.putNull("createBy");
		else
			cv.put("createBy", createBy);
		
		try {
			db.insert("bug", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	public static synchronized void clear() {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		try {
			// A null where clause deletes every row; AUTOINCREMENT keeps its counter, so later ids
			// carry on upward.
			db.delete("bug", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	public static synchronized void delete(String id) {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		try {
			// The id is bound as text; the id column has integer affinity, so "5" still matches
			// row 5.
			db.delete("bug", "id=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
