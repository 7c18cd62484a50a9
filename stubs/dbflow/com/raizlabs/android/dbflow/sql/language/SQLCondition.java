// Stand-in for DBFlow 3.0, written from the app's calls: a piece of a WHERE, ON or SET clause.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public interface SQLCondition {
	void appendConditionToQuery(QueryBuilder queryBuilder);
}
