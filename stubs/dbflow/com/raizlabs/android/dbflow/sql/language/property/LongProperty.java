// Stand-in for DBFlow 3.0, written from the app's calls: a long column.
package com.raizlabs.android.dbflow.sql.language.property;

public class LongProperty extends Property<Long> {
	public LongProperty(Class<?> table, String columnName) {
		super(table, columnName);
	}
}
