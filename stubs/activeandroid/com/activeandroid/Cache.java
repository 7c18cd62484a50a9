// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: the open database, the
// tables known so far and the type serializers (built-in Date, plus those named by the
// application's AA_SERIALIZERS meta-data).
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.serializer.UtilDateSerializer;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteDatabaseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the state the other classes share: the context, the database helper, table descriptions
 * built on demand and serializers by field type. initialize must run before openDatabase.
 */
public final class Cache {
	private static Context sContext;
	private static volatile DatabaseHelper sDatabaseHelper;
	private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<Class<?>, TableInfo>();
	/** Tables already created in the open database. */
	private static final Set<String> sCreatedTables = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private static final Map<Class<?>, TypeSerializer> sParsers = new ConcurrentHashMap<Class<?>, TypeSerializer>();

	static {
		// Only the java.util.Date serializer is built in here, while ActiveAndroid also registers
		// Calendar, java.sql.Date and File serializers by default.
		register(new UtilDateSerializer());
	}

	private Cache() {
	}

	/**
	 * This stub builds a new helper on every call, unlike ActiveAndroid, which ignores a second
	 * initialize.
	 */
	static synchronized void initialize(Context context, SQLiteDatabaseType type, String dbName,
			ActiveAndroid.OnActiveAndroidListener listener) {
		Context appContext = context.getApplicationContext();
		sContext = appContext != null ? appContext : context;
		for (String name : metaDataList(sContext, "AA_SERIALIZERS")) {
			try {
				register((TypeSerializer) Class.forName(name).newInstance());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot load serializer " + name, e);
			}
		}
		sDatabaseHelper = new DatabaseHelper(sContext, type, dbName, listener);
		openDatabase();
	}

	static synchronized void dispose() {
		if (sDatabaseHelper != null) {
			sDatabaseHelper.close();
		}
		sDatabaseHelper = null;
		sCreatedTables.clear();
	}

	static synchronized boolean isInitialized() {
		return sDatabaseHelper != null;
	}

	private static void register(TypeSerializer serializer) {
		sParsers.put(serializer.getDeserializedType(), serializer);
	}

	public static Context getContext() {
		return sContext;
	}

	/** No lock is held while the database is opened or written: another thread's transaction may be waiting here. */
	public static SQLiteDatabaseCompat openDatabase() {
		DatabaseHelper helper = sDatabaseHelper;
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid is not initialized");
		}
		return helper.getWritableDatabase();
	}

	public static TypeSerializer getParserForType(Class<?> type) {
		return sParsers.get(type);
	}

	/** The table of a model class, created in the open database on first use. */
	static TableInfo getTableInfo(Class<?> type) {
		TableInfo info = tableInfoOf(type);
		// This stub creates tables lazily on first lookup, whereas ActiveAndroid creates every
		// model's table in its helper's onCreate.
		if (sDatabaseHelper != null && !sCreatedTables.contains(info.getTableName())) {
			createTable(openDatabase(), info);
		}
		return info;
	}

	public static String getTableName(Class<?> type) {
		return getTableInfo(type).getTableName();
	}

	static synchronized TableInfo tableInfoOf(Class<?> type) {
		TableInfo info = sTableInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sTableInfos.put(type, info);
		}
		return info;
	}

	private static void createTable(SQLiteDatabaseCompat db, TableInfo info) {
		db.execSQL(info.getCreateSql());
		sCreatedTables.add(info.getTableName());
	}

	static Bundle metaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static List<String> metaDataList(Context context, String key) {
		List<String> list = new ArrayList<String>();
		Bundle metaData = metaData(context);
		String value = metaData != null ? metaData.getString(key) : null;
		if (value != null) {
			for (String item : value.split(",")) {
				if (item.trim().length() > 0) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}
}
