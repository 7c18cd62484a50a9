/*
 * Supplies the group section of a combined search list from local DGroupModel rows that match
 * searchValue. getData returns at most top matches and adds the moreData marker when that limit is
 * reached. The marker row opens ContactGroupSearchFragment with the same keyword, and a group row
 * opens a chat through the message-center API with the group's id and name. setSearchValue must be
 * called before getData, because the query reads the stored value.
 */
package com.quaviro.contact.search;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.DGroupViewHolder;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupSearchAdapter implements ISearchAdapter {

    protected String searchValue;
    /**
     * Marker row that is recognised by reference, so only this exact instance counts as the "more"
     * entry.
     */
    protected Object moreData = new Object();
    /**
     * Preview size. With exactly 3 matches the "more" row still appears, because the check cannot
     * tell whether more matches exist.
     */
    protected int top = 3;

    @Override
    public String getTitle() {
        return "群组";
    }

    @Override
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    @Override
    public List<Object> getData() {
        List<Object> resultData = new ArrayList<>();
        List<DGroupModel> userList = DGroupModel.getDefaultQuery(searchValue).limit(top).queryList();
        resultData.addAll(userList);
        // Example: 4 matching groups → limit 3 returns 3 → 3 >= 3 adds the marker, giving 4 items.
        // 1 match gives 1 item and no marker.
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
        // with DGroupModel.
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
            final DGroupViewHolder groupViewHolder = new DGroupViewHolder(parent.getContext());
            viewHolder = groupViewHolder;
            // The listener is attached once, when the holder is created, and reads the model at
            // click time, so a recycled holder opens the chat for the group currently bound to it.
            groupViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the parent's context to be an Activity.
                    Activity activity = (Activity) groupViewHolder.itemView.getContext();
                    DGroupModel groupModel = groupViewHolder.getModel();
                    ModuleApiManager.getMsgCenterApi().goToActivityChat(activity, null, groupModel.getGroupId(), groupModel.getName(), 2);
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
                    Intent intent = NormalFragmentActivity.makeIntent(holder.itemView.getContext(), ContactGroupSearchFragment.class);
                    intent.putExtra("searchValue", searchValue);
                    holder.itemView.getContext().startActivity(intent);
                }
            });
        } else if(holder instanceof DGroupViewHolder) {
            DGroupViewHolder groupViewHolder = (DGroupViewHolder) holder;
            groupViewHolder.setModel((DGroupModel)data);
        }
    }
}
