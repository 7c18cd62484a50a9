// Stand-in for DBFlow 3.0, written from the app's calls: conditions joined by AND/OR; clause()
// puts the group in parentheses. An empty group writes nothing.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup implements SQLCondition {
	private final List<SQLCondition> conditions = new ArrayList<SQLCondition>();
	private final List<String> separators = new ArrayList<String>();
	private final boolean useParenthesis;

	protected ConditionGroup(boolean useParenthesis) {
		this.useParenthesis = useParenthesis;
	}

	public static ConditionGroup clause() {
		return new ConditionGroup(true);
	}

	public static ConditionGroup nonGroupingClause() {
		return new ConditionGroup(false);
	}

	private ConditionGroup add(String separator, SQLCondition condition) {
		if (condition != null) {
			separators.add(separator);
			conditions.add(condition);
		}
		return this;
	}

	public ConditionGroup and(SQLCondition condition) {
		return add(" AND ", condition);
	}

	public ConditionGroup or(SQLCondition condition) {
		return add(" OR ", condition);
	}

	public ConditionGroup andAll(SQLCondition... conditions) {
		for (SQLCondition condition : conditions) {
			and(condition);
		}
		return this;
	}

	public boolean isEmpty() {
		for (SQLCondition condition : conditions) {
			if (!(condition instanceof ConditionGroup) || !((ConditionGroup) condition).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void appendConditionToQuery(QueryBuilder queryBuilder) {
		if (isEmpty()) {
			return;
		}
		if (useParenthesis) {
			queryBuilder.append("(");
		}
		boolean first = true;
		for (int i = 0; i < conditions.size(); i++) {
			SQLCondition condition = conditions.get(i);
			if (condition instanceof ConditionGroup && ((ConditionGroup) condition).isEmpty()) {
				continue;
			}
			if (!first) {
				queryBuilder.append(separators.get(i));
			}
			condition.appendConditionToQuery(queryBuilder);
			first = false;
		}
		if (useParenthesis) {
			queryBuilder.append(")");
		}
	}
}
