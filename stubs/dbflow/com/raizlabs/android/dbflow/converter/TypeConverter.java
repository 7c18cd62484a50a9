// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: converts a field type to its stored type and back.
package com.raizlabs.android.dbflow.converter;

public abstract class TypeConverter<DataClass, ModelClass> {
	public abstract DataClass getDBValue(ModelClass model);

	public abstract ModelClass getModelValue(DataClass data);
}
