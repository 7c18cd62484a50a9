package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

/**
 * Description: A separate Condition that defines the SQL you want.
 */
public class StringCondition extends Condition  {

    protected String string;

    public StringCondition(String string) {
        // No column is set; the given SQL text is appended verbatim as the whole condition.
        super(null);
        this.string = string;
    }

    @Override
    public void appendConditionToQuery(QueryBuilder query) {
        query.append(string);
    }
}
