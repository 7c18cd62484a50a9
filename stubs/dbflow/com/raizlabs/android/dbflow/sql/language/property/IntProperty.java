// Stand-in for DBFlow 3.0, written from the app's calls: an int column.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

public class IntProperty extends Property<Integer> {
	public IntProperty(Class<?> table, String columnName) {
		super(table, columnName);
	}

	public Condition eq(int value) {
		return condition().eq(value);
	}
}
