// Stand-in for DBFlow 3.0, written from the app's calls: something a query can select or compare.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
	/** As written in SQL, e.g. `A`.`msgId`. */
	String getQuery();

	/** The column name as a cursor or ContentValues key, e.g. msgId. */
	String getCursorKey();
}
