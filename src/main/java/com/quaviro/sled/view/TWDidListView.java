/*
 * Shows the user's completed team-work items as a paged, refreshable list. Each page holds ten
 * items from TeamWorkBusiness.getTeamWorkDoneList. The start time of the last item on a page is
 * the cursor for the next fetch. Rows of view type 0 are drawn with TWDidItemView.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWShortProcInstModel;
import com.quaviro.sled.listitem.TWDidItemView;
import com.quaviro.sled.util.OObject;

import java.util.List;

/**
 * 已办协作列表
 */
public class TWDidListView extends PageRefreshListView {
    /**
     * Paging cursor in epoch milliseconds, passed to every fetch. It is null until a non-empty
     * page arrives, and loadData sets it back to null.
     */
    protected Long lastCreatedTime;

    public TWDidListView(Context context) {
        super(context);
    }

    public TWDidListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWDidListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Kept equal to the count of 10 requested in loadDataing, so the base list's page size and
        // the fetch size match.
        setPageSize(10);

        setAdapter(new PageRefreshListView.BaseAdapter() {
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // Only type 0 rows are read as TWShortProcInstModel; other row types go to the
                // base adapter.
                if (getItemViewType(position) == 0) {
                    TWShortProcInstModel model = (TWShortProcInstModel) dataList.get(position);
                    return TWDidItemView.getView(getContext(), convertView, model);
                } else {
                    return super.getView2(position, convertView, parent);
                }
            }

            @Override
            protected int getPaddingLeftDip() {
                return 8;
            }
        });
    }

    @Override
    public void loadData() {
        // Clearing the cursor before the base reload means the next fetch passes null instead of
        // continuing after the last page.
        this.lastCreatedTime = null;
        super.loadData();
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> data = TeamWorkBusiness.getTeamWorkDoneList(10, lastCreatedTime);
        // An empty page leaves the cursor unchanged, and avoids indexing an empty list.
        if (!data.isEmpty()) {
            // The cursor is the last item's start time, so the next request is keyed to where this
            // page ended.
            lastCreatedTime = ((TWShortProcInstModel) data.get(data.size() - 1)).getStartTime().getTime();
        }
        return data;
    }
}
