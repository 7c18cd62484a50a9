// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: the fork keeps one database per holder; the app's holder registers the type converters and
// the model and container adapters of its tables.
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DatabaseHolder {
	protected final Map<Class<?>, TypeConverter> typeConverters = new LinkedHashMap<Class<?>, TypeConverter>();
	protected final Map<Class<?>, ModelAdapter> modelAdapters = new LinkedHashMap<Class<?>, ModelAdapter>();
	protected final Map<Class<?>, ModelContainerAdapter> containerAdapters = new LinkedHashMap<Class<?>, ModelContainerAdapter>();
	protected final DatabaseDefinition database;

	protected DatabaseHolder(DatabaseWrapper database) {
		this.database = new DatabaseDefinition(database);
	}

	public TypeConverter getTypeConverterForClass(Class<?> clazz) {
		return typeConverters.get(clazz);
	}

	protected void putTypeConverter(Class<?> clazz, TypeConverter converter) {
		typeConverters.put(clazz, converter);
	}

	protected void putModelAdapter(ModelAdapter adapter) {
		modelAdapters.put(adapter.getModelClass(), adapter);
	}

	protected void putContainerAdapter(ModelContainerAdapter adapter) {
		containerAdapters.put(adapter.getModelClass(), adapter);
	}

	public ModelAdapter getModelAdapter(Class<?> table) {
		return modelAdapters.get(table);
	}

	public Collection<ModelAdapter> getModelAdapters() {
		return modelAdapters.values();
	}

	public ModelContainerAdapter getModelContainerAdapter(Class<?> table) {
		return containerAdapters.get(table);
	}

	public DatabaseDefinition getDatabase() {
		return database;
	}
}
