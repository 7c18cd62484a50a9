/*
 * Base SQLiteOpenHelper that fixes the database file path under AppGlobal.dataDir and adds file
 * copy and query helpers. A subclass can seed its database with importRaw, which copies a raw
 * resource into that path only when no file is there yet, and exprotdb copies the file out to
 * another path. The static helpers take an already open SQLiteDatabase and build count, existence
 * and row-to-map queries, leaving opening and closing the database to the caller.
 */
package com.quaviro.sled.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.util.ConvertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseSQLiteOpenHelper extends SQLiteOpenHelper {
	
	public String dbFilePath;

	/**
	 * The schema version is fixed at 3.
	 */
	public BaseSQLiteOpenHelper(Context context, String name) {
		this(context, name, null, 3);
	}
	
	public BaseSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		// The parts are joined directly, so dataDir must end with a separator for the file to land
		// in its databases folder.
		dbFilePath = AppGlobal.dataDir + "databases/" + name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	protected void importRaw(Context context, int rawDB) {		
		// getDbFile runs first so the parent folder exists before saveToFile opens the output
		// stream.
		File dbFile = getDbFile();
		if(!dbFile.exists()) {
			Resources rs = context.getResources();
			saveToFile(rs.openRawResource(rawDB), dbFile.getPath());
		}
	}
	
	/**
	 * Copies in 1 KB chunks. On an IOException the partly written file is deleted, so importRaw
	 * will copy again next time; a FileNotFoundException only logs. The finally block closes both
	 * streams even after the explicit closes.
	 */
	protected void saveToFile(InputStream is, String dbFile) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(dbFile);
			byte[] buffer = new byte[1024];
			int count = 0;
			while((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			is.close();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			FileUtil.closeQuietly(os);
			new File(dbFile).delete();
		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.closeQuietly(os);
		}
	}
	
	public File getDbFile() {
		File dbFile = new File(dbFilePath);
		File parentFile = dbFile.getParentFile();
		// mkdir creates only the last folder level, so if a higher folder is missing the parent is
		// not made.
		if(!parentFile.exists()) {
			parentFile.mkdir();
		}
		return dbFile;
	}

	/**
	 * Replaces any existing file at toDB. Open and copy failures are thrown to the caller, unlike
	 * in saveToFile.
	 */
	public void exprotdb(String toDB) throws IOException {
		File toDBFile = new File(toDB);
		if(toDBFile.exists()) {
			toDBFile.delete();
		}
		InputStream is = new FileInputStream(dbFilePath);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(toDBFile.getPath());			
			byte[] buffer = new byte[1024];
			int count = 0;
			while((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			is.close();
			os.close();
		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.closeQuietly(os);
		}
	}
	
	public static boolean exists(SQLiteDatabase db, String tableName, String selection, String[] selectionArgs) {
		// True when count finds at least one row.
		return count(db, tableName, selection, selectionArgs) != 0;
	}
	
	public static int count(SQLiteDatabase db, String tableName, String selection, String[] selectionArgs) {
		// tableName and selection are pasted into the SQL text, while selectionArgs are bound to
		// its ? marks; a null or empty selection counts the whole table.
		String sqlString = String.format("select count(*) from %s", tableName);
		if(!TextUtils.isEmpty(selection)) {
			sqlString += " where " + selection;
		}
		Cursor cr = db.rawQuery(sqlString, selectionArgs);
		cr.moveToFirst();
		int count = cr.getInt(0);
		cr.close();		
		return count;
	}
	
	public static HashMap<String, Object> get(SQLiteDatabase db,
			String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// The cursor is handed straight to ConvertUtil, which builds the map; getList does the
		// same for a list of rows.
		Cursor cr = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		return ConvertUtil.mapFromCursor(cr);
	}
	
	public static ArrayList<HashMap<String, Object>> getList(SQLiteDatabase db,
			String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		Cursor cr = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		return ConvertUtil.mapArrayFromCursor(cr);
	}
}
