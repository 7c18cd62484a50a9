// Stand-in for DBFlow 3.0 (maker's fork), written from the app's calls: only the column-name lookup the generated tables declare.
package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public abstract class BaseContentProvider {
	/** Turns a column name into the table's property. */
	public interface PropertyConverter {
		IProperty fromName(String columnName);
	}
}
