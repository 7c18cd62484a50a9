// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the fork is set up with init(holder) on the database that ActiveAndroid opened, and torn
// down with destroy() when that database closes.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

public final class FlowManager {
	private static Context context;
	private static DatabaseHolder holder;

	private FlowManager() {
	}

	public static void initContext(Context c) {
		Context app = c.getApplicationContext();
		context = app != null ? app : c;
	}

	public static Context getContext() {
		return context;
	}

	public static synchronized void init(DatabaseHolder databaseHolder) {
		holder = databaseHolder;
	}

	public static synchronized void destroy() {
		holder = null;
	}

	private static synchronized DatabaseHolder getHolder() {
		if (holder == null) {
			throw new IllegalStateException("DBFlow is not initialized: no database is open");
		}
		return holder;
	}

	public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
		getModelAdapter(table);
		return getHolder().getDatabase();
	}

	/** The adapter of the class, or of its nearest superclass that has one. */
	@SuppressWarnings("unchecked")
	public static <TModel> ModelAdapter<TModel> getModelAdapter(Class<TModel> table) {
		DatabaseHolder h = getHolder();
		for (Class<?> c = table; c != null; c = c.getSuperclass()) {
			ModelAdapter adapter = h.getModelAdapter(c);
			if (adapter != null) {
				return adapter;
			}
		}
		throw new IllegalArgumentException("No table registered for " + table.getName());
	}

	@SuppressWarnings("unchecked")
	public static <TModel> ModelContainerAdapter<TModel> getContainerAdapter(Class<TModel> table) {
		ModelContainerAdapter adapter = getHolder().getModelContainerAdapter(table);
		if (adapter == null) {
			throw new IllegalArgumentException("No container registered for " + table.getName());
		}
		return adapter;
	}

	public static String getTableName(Class<?> table) {
		return getModelAdapter(table).getTableName();
	}
}
