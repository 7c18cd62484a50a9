// Stand-in for DBFlow 3.0, written from the app's calls: the SET part of an UPDATE, each condition
// (column=value) separated by a comma.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class Set<TModel> extends BaseQueriable<TModel> {
	private final SQLCondition[] conditions;

	Set(Class<TModel> table, SQLCondition... conditions) {
		super(table);
		this.conditions = conditions;
	}

	public Where<TModel> where(SQLCondition... conditions) {
		return new Where<TModel>(this, conditions);
	}

	@Override
	void appendQuery(QueryBuilder queryBuilder) {
		queryBuilder.append("UPDATE ").append(FlowManager.getTableName(getTable())).append(" SET ");
		for (int i = 0; i < conditions.length; i++) {
			if (i > 0) {
				queryBuilder.append(",");
			}
			conditions[i].appendConditionToQuery(queryBuilder);
		}
		queryBuilder.append(" ");
	}
}
