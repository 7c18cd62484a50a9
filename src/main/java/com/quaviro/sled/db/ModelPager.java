/*
 * Pages through an ActiveAndroid From query, returning one slice of at most limit models per load
 * and moving the offset on by that limit. It follows the same rules as DModelPager: paging ends on
 * a short page or, with count checking on, once the rows seen reach a total that from.count()
 * fetches once, and a cancel discards the page being loaded. reset rewinds to the first page.
 */
package com.quaviro.sled.db;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.quaviro.sled.util.Method;

import java.util.List;

public class ModelPager {
    protected boolean isCheckCount = false;
    /**
     * Kept as an int, unlike DModelPager's long, since it holds from.count(); Integer.MAX_VALUE
     * means not yet counted.
     */
    protected int count = Integer.MAX_VALUE;
    protected int offset = 0;
    protected int pageSize = 25;
    protected From from;
    protected boolean isLoading;
    protected boolean isCompleted;
    protected boolean isCancel;
    protected Method.Action1<List<? extends Model>> onLoadedListener;
    protected Method.Action onCompleteListener;

    public ModelPager(From from){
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

    public synchronized List<? extends Model> load(){
        return load(pageSize);
    }

    public synchronized List<? extends Model> load(int limit){
        isLoading = true;
        if(isCheckCount && count == Integer.MAX_VALUE) {
            // The count runs only on the first load after construction or reset, so rows added
            // later are not reflected until reset.
            count = from.count();
        }
        List<? extends Model> data = getData(limit);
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
        // Example: a limit of 10 at offset 20 with a count of 28 returns 8 rows; 8 < 10 and 28 >=
        // 28, so paging is completed.
        if(oneSize < limit || size >= count){
            isCompleted = true;
            if(onCompleteListener != null)
            onCompleteListener.invoke();
        }
        // The offset advances by the requested limit, not by the rows returned, so a later load
        // after completion starts past the end.
        offset += limit;
        isLoading = false;
        return data;
    }

    protected List<? extends Model> getData(int limit){
        return from.limit(limit)
                   .offset(offset)
                   .execute();
    }

    public void reset(){
        offset = 0;
        count = Integer.MAX_VALUE;
        isCompleted = false;
    }

    public void setOnLoadedListener(Method.Action1<List<? extends Model>> l){
        this.onLoadedListener = l;
    }

    public void setOnCompleteListener(Method.Action l){
        this.onCompleteListener = l;
    }
}
