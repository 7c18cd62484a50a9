// Stand-in for ActiveAndroid, written from the app's calls: a part of a SQL statement.
package com.activeandroid.query;

public interface Sqlable {
	String toSql();
}
