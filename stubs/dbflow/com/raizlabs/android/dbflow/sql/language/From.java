// Stand-in for DBFlow 3.0, written from the app's calls: the FROM part (with alias and joins) of a
// SELECT or DELETE.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class From<TModel> extends BaseModelQueriable<TModel> {
	private final Object queryBase;
	private String alias;
	private final List<Join<?, TModel>> joins = new ArrayList<Join<?, TModel>>();

	From(Object queryBase, Class<TModel> table) {
		super(table);
		this.queryBase = queryBase;
	}

	public From<TModel> as(String alias) {
		this.alias = alias;
		return this;
	}

	public <TJoin> Join<TJoin, TModel> innerJoin(Class<TJoin> table) {
		Join<TJoin, TModel> join = new Join<TJoin, TModel>(this, table, "INNER");
		joins.add(join);
		return join;
	}

	public Where<TModel> where(SQLCondition... conditions) {
		return new Where<TModel>(this, conditions);
	}

	@Override
	boolean isSelectAll() {
		return queryBase instanceof Select && ((Select) queryBase).isSelectAll();
	}

	@Override
	boolean isSelect() {
		return queryBase instanceof Select;
	}

	@Override
	void appendQuery(QueryBuilder queryBuilder) {
		if (queryBase instanceof Select) {
			((Select) queryBase).appendQuery(queryBuilder);
		} else {
			queryBuilder.append("DELETE ");
		}
		queryBuilder.append("FROM ").append(FlowManager.getTableName(getTable())).append(" ");
		if (alias != null) {
			queryBuilder.append("AS ").appendQuoted(alias).append(" ");
		}
		for (Join<?, TModel> join : joins) {
			join.appendQuery(queryBuilder);
		}
	}
}
