/*
 * Pages through a DBFlow Where query one slice at a time, each load adding limit and offset,
 * querying, and then moving the offset on by the limit. Paging ends when a page is shorter than
 * its limit or, with checkCount(true), when the rows seen reach a total that queryCount fetches
 * once. Listeners run inside the synchronized load. reset rewinds to the first page.
 */
package com.quaviro.sled.db;

import com.quaviro.sled.util.Method;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.SqlUtils;
import com.raizlabs.android.dbflow.sql.language.BaseQueriable;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.List;

public class DModelPager<T> {
    protected boolean isCheckCount = false;
    /**
     * Integer.MAX_VALUE means the total has not been queried yet, so without count checking only a
     * short page can end paging.
     */
    protected long count = Integer.MAX_VALUE;
    protected int offset = 0;
    protected int pageSize = 25;
    protected Where from;
    protected boolean isLoading;
    protected boolean isCompleted;
    protected boolean isCancel;
    protected Method.Action1<List<T>> onLoadedListener;
    protected Method.Action onCompleteListener;

    public DModelPager(Where from){
        this.from = from;
    }

    public void setPageSize(int pageSize){
        this.pageSize = pageSize;
    }

    public void checkCount(boolean value){
        this.isCheckCount = value;
    }

    public boolean isLoading(){
        return isLoading;
    }

    public boolean isCompleted(){
        return isCompleted;
    }

    public void cancel(){
        isCancel = true;
    }

    public synchronized List<T> load(){
        return load(pageSize);
    }

    public synchronized List<T> load(int limit){
        isLoading = true;
        if(isCheckCount && count == Integer.MAX_VALUE) {
            count = queryCount(from);
        }
        List<T> data = getData(limit);
        // The flag is checked after the query, so a cancel set before this point discards the
        // fetched page: null is returned, offset and listeners are untouched, and the flag is
        // cleared for the next load.
        if(isCancel) {
            isCancel = false;
            isLoading = false;
            return null;
        }
        if(onLoadedListener != null){
            onLoadedListener.invoke(data);
        }
        int oneSize = data.size();
        int size = oneSize + offset;
        // With 25 per page and 60 rows, loads return 25, 25 and 10; the third ends paging because
        // 10 < 25. With exactly 50 rows and no count, a third load returning 0 rows ends it.
        if(oneSize < limit || size >= count){
            isCompleted = true;
            if(onCompleteListener != null)
                onCompleteListener.invoke();
        }
        offset += limit;
        isLoading = false;
        return data;
    }

    protected List<T> getData(int limit){
        return from.limit(limit)
                .offset(offset)
                .queryList();
    }

    public void reset(){
        offset = 0;
        count = Integer.MAX_VALUE;
        isCompleted = false;
    }

    public void setOnLoadedListener(Method.Action1<List<T>> l){
        this.onLoadedListener = l;
    }

    public void setOnCompleteListener(Method.Action l){
        this.onCompleteListener = l;
    }

    /**
     * SqliteWarpper turns the query's SQL into a count statement, which is run on the table's
     * database and read as one long.
     */
    public static long queryCount(BaseQueriable<? extends Model> query) {
        String sqlStr = new SqliteWarpper(query.getQuery()).getCountSql();
        return SqlUtils.longForQuery(
                FlowManager.getDatabaseForTable(query.getTable()).getWritableDatabase(),
                sqlStr);
    }
}
