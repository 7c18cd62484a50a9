/*
 * Supplies the department section of search results as an ISearchAdapter. getData queries up to
 * top organizations matching searchValue and appends the moreData sentinel when the limit is
 * reached. getItemViewType maps that sentinel to type 0 and every other entry to type 1, and the
 * holder methods build and bind rows for those two types. Tapping an organization opens
 * ContactOrganizationMainFragment with its model. Tapping the more row opens
 * ContactOrganSearchFragment, passing the search text as the "searchValue" extra.
 */
package com.quaviro.contact.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.DOrganViewHolder;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactOrganizationMainFragment;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.model.DOrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class ContactOrganSearchAdapter implements ISearchAdapter {

    protected String searchValue;
    /**
     * Sentinel row object, matched only by reference in getItemViewType and onBindViewHolder.
     */
    protected Object moreData = new Object();
    /**
     * Row cap for this section; it is also the count at which the more row appears.
     */
    protected int top = 3;

    public String getTitle() {
        return "部门";
    }

    /**
     * Must be set before getData, which passes it straight to the query.
     */
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public List<Object> getData() {
        List<Object> resultData = new ArrayList<>();
        List<DOrganizationModel> userList = DOrganizationModel.getDefaultQuery(searchValue).limit(top).queryList();
        resultData.addAll(userList);

        // The query is limited to top, so the size never exceeds it. With top 3, three matches
        // give three rows plus the more row, and two matches give just two rows. Exactly three
        // matches still show the more row even if no fourth exists.
        if(userList.size() >= top){
            resultData.add(moreData);
        }

        return resultData;
    }

    @Override
    public List<Object> getDataAtLast() {
        // Returns null rather than a list.
        return null;
    }

    public int getItemViewType(Object obj) {
        return obj == moreData ? 0 : 1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View moreLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.unity_search_category_more, null);
            TextView view = (TextView) moreLayout.findViewById(R.id.text_view);
            viewHolder = new RecyclerView.ViewHolder(moreLayout) {
            };
        } else {
            DOrganViewHolder organViewHolder = new DOrganViewHolder(parent.getContext());
            viewHolder = organViewHolder;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is read at click time, so a recycled holder sends the organization
                    // it currently shows.
                    Intent intent = NormalFragmentActivity.makeIntent(organViewHolder.itemView.getContext(), ContactOrganizationMainFragment.class);
                    intent.putExtra("model", organViewHolder.getModel());
                    organViewHolder.itemView.getContext().startActivity(intent);
                }
            });
        }
        return viewHolder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object obj) {
        if (obj == moreData) {
            // The listener reads the searchValue field when clicked, so it passes the latest value
            // set through setSearchValue.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NormalFragmentActivity.makeIntent(holder.itemView.getContext(), ContactOrganSearchFragment.class);
                    intent.putExtra("searchValue", searchValue);
                    holder.itemView.getContext().startActivity(intent);
                }
            });
        } else if (holder instanceof DOrganViewHolder) {
            DOrganViewHolder organViewHolder = (DOrganViewHolder) holder;
            organViewHolder.setModel((DOrganizationModel) obj);
        }
    }
}
