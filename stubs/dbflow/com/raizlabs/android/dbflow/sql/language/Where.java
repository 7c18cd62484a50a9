// Stand-in for DBFlow 3.0, written from the app's calls: WHERE, ORDER BY, LIMIT and OFFSET after a
// From (SELECT/DELETE) or a Set (UPDATE). The conditions passed to where() are joined with AND.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;
import java.util.List;

public class Where<TModel> extends BaseModelQueriable<TModel> {
	private final BaseQueriable<TModel> base;
	private final ConditionGroup conditionGroup = ConditionGroup.nonGroupingClause();
	private final List<OrderBy> orderBys = new ArrayList<OrderBy>();
	private int limit = -1;
	private int offset = -1;

	Where(BaseQueriable<TModel> base, SQLCondition... conditions) {
		super(base.getTable());
		this.base = base;
		conditionGroup.andAll(conditions);
	}

	public Where<TModel> and(SQLCondition condition) {
		conditionGroup.and(condition);
		return this;
	}

	public Where<TModel> or(SQLCondition condition) {
		conditionGroup.or(condition);
		return this;
	}

	public Where<TModel> orderBy(OrderBy orderBy) {
		orderBys.add(orderBy);
		return this;
	}

	public Where<TModel> orderBy(IProperty property, boolean ascending) {
		return orderBy(new OrderBy(property, ascending));
	}

	public Where<TModel> limit(int count) {
		this.limit = count;
		return this;
	}

	public Where<TModel> offset(int offset) {
		this.offset = offset;
		return this;
	}

	@Override
	boolean isSelectAll() {
		return base.isSelectAll();
	}

	@Override
	boolean isSelect() {
		return base.isSelect();
	}

	@Override
	public TModel querySingle() {
		limit(1);
		return super.querySingle();
	}

	@Override
	void appendQuery(QueryBuilder queryBuilder) {
		base.appendQuery(queryBuilder);
		if (!conditionGroup.isEmpty()) {
			queryBuilder.append("WHERE ");
			conditionGroup.appendConditionToQuery(queryBuilder);
			queryBuilder.append(" ");
		}
		for (int i = 0; i < orderBys.size(); i++) {
			queryBuilder.append(i == 0 ? "ORDER BY " : ",").append(orderBys.get(i).getQuery());
		}
		if (!orderBys.isEmpty()) {
			queryBuilder.append(" ");
		}
		if (limit >= 0) {
			queryBuilder.append("LIMIT ").append(limit).append(" ");
		}
		if (offset >= 0) {
			queryBuilder.append("OFFSET ").append(offset).append(" ");
		}
	}
}
