/*
 * Shows the user's own started processes ten per page, topped by an entry that opens the draft
 * list and shows a draft-count badge. loadData resets the paging state and builds a new draft
 * entry. Each page load then fetches processes after lastCreatedTime, fetches the draft count once
 * per load, and prepends the draft entry when dataList lacks it.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWShortProcInstModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.TWDraftListFragment;
import com.quaviro.sled.listitem.TWSelfSendedItemView;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.OObject;

import java.util.List;

public class TWSelfListView extends PageRefreshListView {

    protected View gotoDraftView;
    /**
     * Start time in milliseconds of the last process on the previous page, used as the cursor for
     * the next request; null asks for the first page.
     */
    protected Long lastCreatedTime;
    /**
     * Null means the draft count has not been requested in this load yet.
     */
    protected Integer draftCount;

    public TWSelfListView(Context context) {
        super(context);
    }

    public TWSelfListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWSelfListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPageSize(10);
        setAdapter(new BaseAdapter(){

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                View view;
                switch (getItemViewType(position)){
                    // Type 3 is the draft entry, which always returns the single gotoDraftView and
                    // ignores convertView.
                    case 3:
                        view = gotoDraftView;
                        break;
                    case 0:
                        TWShortProcInstModel sendedTaskModel = (TWShortProcInstModel)dataList.get(position);
                        view = TWSelfSendedItemView.getView(getContext(), convertView, sendedTaskModel);
                        break;
                    default:
                        view = super.getView2(position, convertView, parent);
                        break;
                }

                return view;
            }

            @Override
            public int getViewTypeCount() {
                // Adds one type on top of the base adapter's types, for the draft entry.
                return super.getViewTypeCount() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                int itemType;
                Object obj = dataList.get(position);
                // This is an identity check: the draft entry is stored in dataList as the view
                // object itself.
                if(obj == gotoDraftView)
                    itemType = 3;
                else
                    itemType = super.getItemViewType(position);

                return itemType;
            }

            @Override
            protected int getPaddingLeftDip() {
                return 8;
            }
        });
    }

    @Override
    public void loadData() {
        lastCreatedTime = null;
        draftCount = null;
        // A new entry view is built for each load, so the contains check in loadDataing does not
        // match the view from an earlier load.
        gotoDraftView = inflate(getContext(), R.layout.tw_goto_draft_list_item_view, null);
        gotoDraftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), TWDraftListFragment.class);
                getContext().startActivity(intent);
            }
        });
        super.loadData();
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        if(draftCount == null){
            // Set to 0 before fetching, so later pages of the same load skip the fetch.
            draftCount = 0;
            loadDraftCount();
        }
        List<Object> data = TeamWorkBusiness.getMyProjectList(10, lastCreatedTime);
        // The last item's start time becomes the cursor; for example, if it started at 1000 ms,
        // the next page is requested with 1000.
        if(!data.isEmpty())
            lastCreatedTime = ((TWShortProcInstModel)data.get(data.size() - 1)).getStartTime().getTime();
        // Prepended only while dataList lacks it, which keeps it a single top row across later
        // pages.
        if(!dataList.contains(gotoDraftView))
            data.add(0, gotoDraftView);
        return data;
    }

    protected void loadDraftCount() throws Exception {
        draftCount = TeamWorkBusiness.getDraftCount();
        // post runs the badge update through the view's message queue on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                TextView draftCountView = (TextView)gotoDraftView.findViewById(R.id.draft_count_view);
                if(draftCount == 0)
                    draftCountView.setVisibility(View.INVISIBLE);
                else {
                    draftCountView.setVisibility(View.VISIBLE);
                    // A count of 0 hides the badge but keeps its space. Counts up to 99 show the
                    // number, so 42 shows "42". A count of 150 shows the three-dot placeholder.
                    draftCountView.setText(draftCount > 99 ? "···" : String.valueOf(draftCount));
                }
            }
        });
    }
}
