// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: the table of a Model
// class, read from its @Table/@Column/@Key annotations (superclass columns first).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TableInfo {
	/**
	 * The row id column of the tables ActiveAndroid creates (an alias of SQLite's rowid). Rows are
	 * addressed by rowid, so tables created by DBFlow for the same name work too.
	 */
	public static final String ID_NAME = "mId";

	private final String tableName;
	private final Map<Field, String> columns = new LinkedHashMap<Field, String>();
	private final List<Field> keys = new ArrayList<Field>();

	public TableInfo(Class<?> type) {
		Class<?> tableClass = type;
		// The @Table search climbs to superclasses, unlike ActiveAndroid, which reads the
		// annotation on the class alone and otherwise uses the simple name.
		while (tableClass != null && tableClass.getAnnotation(Table.class) == null) {
			tableClass = tableClass.getSuperclass();
		}
		tableName = tableClass != null ? tableClass.getAnnotation(Table.class).name() : type.getSimpleName();

		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		for (Class<?> c : chain) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				field.setAccessible(true);
				String name = column.name().length() > 0 ? column.name() : field.getName();
				columns.put(field, name);
				if (field.getAnnotation(Key.class) != null) {
					keys.add(field);
				}
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	public String getCreateSql() {
		// The id column here is always mId, while ActiveAndroid names it from @Table's id(), which
		// is "Id" by default.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
				.append(" (").append(ID_NAME).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<Field, String> entry : columns.entrySet()) {
			sql.append(", ").append(entry.getValue()).append(' ').append(sqlType(entry.getKey().getType()));
			String def = entry.getKey().getAnnotation(Column.class).defalut();
			if (def.length() > 0) {
				sql.append(" DEFAULT ").append(def);
			}
		}
		return sql.append(')').toString();
	}

	static String sqlType(Class<?> fieldType) {
		TypeSerializer serializer = Cache.getParserForType(fieldType);
		Class<?> t = serializer != null ? serializer.getDbType() : fieldType;
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == byte[].class || t == Byte[].class) {
			return "BLOB";
		}
		return "TEXT";
	}

	/** The stored form of a field value: serialized, enums by name, chars as text. */
	static Object toDbValue(Class<?> type, Object value) {
		if (value == null) {
			return null;
		}
		TypeSerializer serializer = Cache.getParserForType(type);
		if (serializer != null) {
			value = serializer.serialize(value);
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Character) {
			return value.toString();
		}
		return value;
	}

	ContentValues toContentValues(Object model) {
		ContentValues values = new ContentValues();
		for (Map.Entry<Field, String> entry : columns.entrySet()) {
			put(values, entry.getValue(), toDbValue(entry.getKey().getType(), get(entry.getKey(), model)));
		}
		return values;
	}

	static void put(ContentValues values, String key, Object value) {
		if (value == null) {
			values.putNull(key);
		} else if (value instanceof Boolean) {
			values.put(key, (Boolean) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			values.put(key, ((Number) value).intValue());
		} else if (value instanceof Long) {
			values.put(key, (Long) value);
		} else if (value instanceof Float || value instanceof Double) {
			values.put(key, ((Number) value).doubleValue());
		} else if (value instanceof byte[]) {
			values.put(key, (byte[]) value);
		} else {
			// A field whose type is a Model reaches this branch and is stored by toString, whereas
			// ActiveAndroid stores the referenced model's id.
			values.put(key, value.toString());
		}
	}

	/** The where clause and arguments that find the stored row with the model's key values. */
	String keyWhere(Object model, List<String> args) {
		if (keys.isEmpty()) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		for (Field key : keys) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			Object value = toDbValue(key.getType(), get(key, model));
			if (value == null) {
				where.append(columns.get(key)).append(" IS NULL");
			} else {
				where.append(columns.get(key)).append("=?");
				args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
			}
		}
		return where.toString();
	}

	void loadFromCursor(Object model, Cursor cursor) {
		for (Map.Entry<Field, String> entry : columns.entrySet()) {
			int index = cursor.getColumnIndex(entry.getValue());
			if (index < 0) {
				continue;
			}
			Field field = entry.getKey();
			if (cursor.isNull(index)) {
				if (!field.getType().isPrimitive()) {
					set(field, model, null);
				}
				continue;
			}
			TypeSerializer serializer = Cache.getParserForType(field.getType());
			Class<?> t = serializer != null ? serializer.getSerializedType() : field.getType();
			Object value;
			if (t == int.class || t == Integer.class) {
				value = cursor.getInt(index);
			} else if (t == long.class || t == Long.class) {
				value = cursor.getLong(index);
			} else if (t == short.class || t == Short.class) {
				value = cursor.getShort(index);
			} else if (t == byte.class || t == Byte.class) {
				value = (byte) cursor.getInt(index);
			} else if (t == boolean.class || t == Boolean.class) {
				value = cursor.getInt(index) != 0;
			} else if (t == float.class || t == Float.class) {
				value = cursor.getFloat(index);
			} else if (t == double.class || t == Double.class) {
				value = cursor.getDouble(index);
			} else if (t == byte[].class || t == Byte[].class) {
				value = cursor.getBlob(index);
			} else {
				value = cursor.getString(index);
			}
			set(field, model, convert(field, serializer, value));
		}
	}

	void loadFromJSONObject(Object model, JSONObject json) throws JSONException {
		for (Map.Entry<Field, String> entry : columns.entrySet()) {
			String key = entry.getValue();
			if (!json.has(key)) {
				continue;
			}
			Field field = entry.getKey();
			if (json.isNull(key)) {
				if (!field.getType().isPrimitive()) {
					set(field, model, null);
				}
				continue;
			}
			TypeSerializer serializer = Cache.getParserForType(field.getType());
			Class<?> t = serializer != null ? serializer.getSerializedType() : field.getType();
			Object value;
			if (t == int.class || t == Integer.class || t == short.class || t == Short.class
					|| t == byte.class || t == Byte.class) {
				value = json.getInt(key);
				if (t == short.class || t == Short.class) {
					value = ((Integer) value).shortValue();
				} else if (t == byte.class || t == Byte.class) {
					value = ((Integer) value).byteValue();
				}
			} else if (t == long.class || t == Long.class) {
				value = json.getLong(key);
			} else if (t == boolean.class || t == Boolean.class) {
				Object raw = json.get(key);
				value = raw instanceof Boolean ? (Boolean) raw : json.getInt(key) == 1;
			} else if (t == float.class || t == Float.class) {
				value = (float) json.getDouble(key);
			} else if (t == double.class || t == Double.class) {
				value = json.getDouble(key);
			} else if (t == byte[].class || t == Byte[].class) {
				value = json.getString(key).getBytes();
			} else {
				value = json.getString(key);
			}
			set(field, model, convert(field, serializer, value));
		}
	}

	JSONObject toJsonObject(Object model) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<Field, String> entry : columns.entrySet()) {
				Object value = toDbValue(entry.getKey().getType(), get(entry.getKey(), model));
				if (value != null) {
					json.put(entry.getValue(), value instanceof byte[] ? new String((byte[]) value) : value);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Field field, TypeSerializer serializer, Object value) {
		if (serializer != null) {
			return serializer.deserialize(value);
		}
		Class<?> t = field.getType();
		if (t.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) t, value.toString());
		}
		if (t == char.class || t == Character.class) {
			String s = value.toString();
			return s.length() > 0 ? s.charAt(0) : null;
		}
		return value;
	}

	private static Object get(Field field, Object model) {
		try {
			return field.get(model);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object model, Object value) {
		try {
			if (value == null && field.getType().isPrimitive()) {
				return;
			}
			field.set(model, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
