// Stand-in for DBFlow 3.0, written from the app's calls: a JOIN of another model's table to a From.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class Join<TModel, TFromModel> {
	private final From<TFromModel> from;
	private final Class<TModel> table;
	private final String type;
	private String alias;
	private final ConditionGroup on = ConditionGroup.nonGroupingClause();

	Join(From<TFromModel> from, Class<TModel> table, String type) {
		this.from = from;
		this.table = table;
		this.type = type;
	}

	public Join<TModel, TFromModel> as(String alias) {
		this.alias = alias;
		return this;
	}

	public From<TFromModel> on(SQLCondition... conditions) {
		on.andAll(conditions);
		return from;
	}

	void appendQuery(QueryBuilder queryBuilder) {
		queryBuilder.append(type).append(" JOIN ").append(FlowManager.getTableName(table)).append(" ");
		if (alias != null) {
			queryBuilder.append("AS ").appendQuoted(alias).append(" ");
		}
		if (!on.isEmpty()) {
			queryBuilder.append("ON ");
			on.appendConditionToQuery(queryBuilder);
			queryBuilder.append(" ");
		}
	}
}
