/*
 * Supplies the account section of a combined search list from local DAccountModel rows that match
 * searchValue. getData returns at most top matches and adds the moreData marker when that limit is
 * reached. Rows of the marker type open ContactAccountSearchFragment with the same keyword, and
 * account rows are passed to ContactHelper.AccountClickHandle. setSearchValue must be called
 * before getData, because the query reads the stored value.
 */
package com.quaviro.contact.search;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.DAccountViewHolder;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.model.DAccountModel;

import java.util.ArrayList;
import java.util.List;

public class ContactAccountSearchAdapter implements ISearchAdapter {

    protected String searchValue;
    /**
     * Marker row that is recognised by reference, so only this exact instance counts as the "more"
     * entry.
     */
    protected Object moreData = new Object();
    /**
     * Preview size. With exactly 3 matches the "more" row still appears, because the check cannot
     * tell whether a fourth match exists.
     */
    protected int top = 3;

    @Override
    public String getTitle() {
        return "服务号";
    }

    @Override
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    @Override
    public List<Object> getData() {
        List<Object> resultData = new ArrayList<>();
        List<DAccountModel> userList = DAccountModel.getDefaultQuery(searchValue).limit(top).queryList();
        resultData.addAll(userList);
        // Example: 5 matching accounts → limit 3 returns 3 → 3 >= 3 adds the marker, giving 4
        // items. 2 matches give 2 items and no marker.
        if(userList.size() >= top) {
            resultData.add(moreData);
        }
        return resultData;
    }

    @Override
    public List<Object> getDataAtLast() {
        return null;
    }

    @Override
    public int getItemViewType(Object data) {
        // Type 0 is the marker row and type 1 covers every other object, which getData only fills
        // with DAccountModel.
        return data == moreData ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unity_search_category_more, null);
            TextView textView = (TextView) view.findViewById(R.id.text_view);

            viewHolder = new RecyclerView.ViewHolder(view) {
            };
        } else {
            final DAccountViewHolder accountViewHolder = new DAccountViewHolder(parent.getContext());
            viewHolder = accountViewHolder;
            // The listener is attached once, when the holder is created, and reads the model at
            // click time, so a recycled holder acts on whichever account is currently bound to it.
            accountViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the parent's context to be an Activity.
                    Activity activity = (Activity) accountViewHolder.itemView.getContext();
                    DAccountModel accountModel = accountViewHolder.getModel();
                    ContactHelper.AccountClickHandle(activity, accountModel);
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object data) {
        if(data == moreData) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // searchValue is read when the row is clicked, so the full search opens with
                    // the keyword that is current at that moment.
                    Intent intent = NormalFragmentActivity.makeIntent(holder.itemView.getContext(), ContactAccountSearchFragment.class);
                    intent.putExtra("searchValue", searchValue);
                    holder.itemView.getContext().startActivity(intent);
                }
            });
        } else if(holder instanceof DAccountViewHolder) {
            DAccountViewHolder accountViewHolder = (DAccountViewHolder) holder;
            accountViewHolder.setModel((DAccountModel)data);
        }
    }
}
