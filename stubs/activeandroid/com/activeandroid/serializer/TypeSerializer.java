// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: converts a field type to
// what is stored (serialize) and back (deserialize).
package com.activeandroid.serializer;

public abstract class TypeSerializer {
	/** The field type this serializer handles. */
	public abstract Class<?> getDeserializedType();

	/** The type the stored value is read as (from a cursor or JSON) before deserialize. */
	public abstract Class<?> getSerializedType();

	/** The type of the column; by default the serialized type. */
	public Class<?> getDbType() {
		return getSerializedType();
	}

	public abstract Object serialize(Object data);

	public abstract Object deserialize(Object data);
}
