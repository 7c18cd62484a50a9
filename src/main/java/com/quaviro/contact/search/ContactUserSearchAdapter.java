/*
 * Supplies the contact section of search results as an ISearchAdapter. getData queries up to top
 * users matching searchValue, stores them in userList and appends the moreData row whenever any
 * user matched. getDataAtLast adds an onlineData row only when none matched. Both sentinel rows
 * share searchOnlineListener, which opens ContactUserSearchFragment with the current searchValue,
 * while a user row opens a chat with that user. getDataAtLast and onBindViewHolder read userList,
 * so getData must run first.
 */
package com.quaviro.contact.search;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.DUserViewHolder;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

public class ContactUserSearchAdapter implements ISearchAdapter {

    protected String searchValue;
    /**
     * Null until getData runs; the last query result is kept for getDataAtLast and for the more
     * row's label.
     */
    protected List<DUserModel> userList;
    protected Object moreData = new Object();
    protected Object onlineData = new Object();
    /**
     * Query limit; the more row's label also compares the result size against it.
     */
    protected int top = 5;

    public String getTitle() {
        return "联系人";
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public List<Object> getData() {
        List<Object> resultData = new ArrayList<>();
        userList = DUserModel.getDefaultQuery(searchValue).limit(top).queryList();
        resultData.addAll(userList);

        // With 0 matches, no more row is added here and getDataAtLast supplies the online row
        // instead. With 1 to 5 matches, the more row follows the users.
        if(userList.size() > 0){
            resultData.add(moreData);
        }

        return resultData;
    }

    @Override
    public List<Object> getDataAtLast() {
        List<Object> data = new ArrayList<>();
        if(userList.size()  == 0){
            data.add(onlineData);
        }
        return data;
    }

    public int getItemViewType(Object obj) {

        // moreData gives type 0, onlineData gives type 1, and any user model gives type 2.
        return obj == moreData ? 0 : (obj == onlineData ? 1 : 2);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View moreLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.unity_search_category_more, null);
            viewHolder = new RecyclerView.ViewHolder(moreLayout) {
            };
        }else if(viewType == 1){
            View onlineLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_user_search_adpter_last_item, null);
            viewHolder = new RecyclerView.ViewHolder(onlineLayout) {
            };
        } else {
            DUserViewHolder userViewHolder = new DUserViewHolder(parent.getContext());
            viewHolder = userViewHolder;
            userViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the row to be inflated with an Activity context, since the
                    // holder is built from the parent's context.
                    Activity activity = (Activity) userViewHolder.itemView.getContext();
                    DUserModel userModel = userViewHolder.getModel();
                    ModuleApiManager.getMsgCenterApi().goToActivityChat(activity,
                            null, userModel.getUserId(), userModel.getName(), 1);
                }
            });
        }
        return viewHolder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object obj) {
        if (obj == moreData) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.text_view);
            // With top 5, three matches label the row with the online-search text, and five
            // matches label it with the show-more text. In both cases a click goes to the same
            // search screen.
            textView.setText(userList.size() < top ? "在线搜索联系人" : "点击显示更多");
            holder.itemView.setOnClickListener(searchOnlineListener);
        }else if(obj == onlineData){
            TextView textView = (TextView) holder.itemView.findViewById(R.id.text_view);
            // The online row shows the raw search text the user typed.
            textView.setText(searchValue);
            holder.itemView.setOnClickListener(searchOnlineListener);
        } else {
            DUserViewHolder userViewHolder = (DUserViewHolder) holder;
            userViewHolder.setModel((DUserModel) obj);
        }
    }

    /**
     * One listener instance is shared by both sentinel rows. It reads searchValue when clicked, so
     * it always passes the latest value.
     */
    View.OnClickListener searchOnlineListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = NormalFragmentActivity.makeIntent(v.getContext(), ContactUserSearchFragment.class);
            intent.putExtra("searchValue", searchValue);
            v.getContext().startActivity(intent);
        }
    };
}
