/*
 * Shows a paged list of drafts on top of PageRefreshListView, ten per page. lastCreatedTime serves
 * as the paging cursor. loadData clears it for a fresh load. Each loadDataing call passes it to
 * TeamWorkBusiness.getWaitDraftList, then moves it to the created time of the last draft returned.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWSelfDraftModel;
import com.quaviro.sled.listitem.TWSelfDraftItemView;
import com.quaviro.sled.util.OObject;

import java.util.List;

public class TWSelfDraftListView extends PageRefreshListView {
    /**
     * Null means the next fetch starts from the first page.
     */
    protected Long lastCreatedTime;

    public TWSelfDraftListView(Context context) {
        super(context);
    }

    public TWSelfDraftListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWSelfDraftListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPageSize(10);
        setAdapter(new BaseAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                return 15;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view;
                // Rows of view type 0 are drafts; any other type falls back to the base adapter's
                // view.
                switch (getItemViewType(position)) {
                    case 0:
                        TWSelfDraftModel draftModel = (TWSelfDraftModel) dataList.get(position);
                        view = TWSelfDraftItemView.getView(getContext(), convertView, draftModel);
                        break;
                    default:
                        view = super.getView2(position, convertView, parent);
                        break;
                }
                return view;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void loadData() {
        // Resetting the cursor before super.loadData makes a refresh start from the first page
        // again.
        lastCreatedTime = null;
        super.loadData();
    }

    @Override
    protected LogoLoaderView generateLoader() {
        LogoLoaderView loader = super.generateLoader();
        loader.emptyView.setText("还没有草稿");
        return loader;
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        // Asks for 10 items, matching the page size set in initialize.
        List<Object> data = TeamWorkBusiness.getWaitDraftList(10, lastCreatedTime);
        // An empty page leaves the cursor as it was. Otherwise the cursor becomes the last draft's
        // created time in milliseconds, which requires that item to be a TWSelfDraftModel with a
        // created date.
        if (!data.isEmpty()) {
            lastCreatedTime = ((TWSelfDraftModel) data.get(data.size() - 1)).getCreatedDate().getTime();
        }
        return data;
    }
}
