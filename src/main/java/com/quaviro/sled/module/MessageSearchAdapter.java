/*
 * Supplies the "消息" section of a search list. It queries up to eight DMessageModel rows whose
 * keyword contains the search text and appends a sentinel "more" row. It then creates and binds
 * view holders by telling the sentinel apart from messages. setSearchValue must be called before
 * getData.
 */
package com.quaviro.sled.module;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.message.view.viewholder.DMessageViewHolder;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.ArrayList;
import java.util.List;

public class MessageSearchAdapter implements ISearchAdapter {
    protected String searchValue;
    /**
     * The sentinel is recognised by reference in getItemViewType, and getData appends this same
     * instance every time.
     */
    protected Object moreData = new Object();

    @Override
    public String getTitle() {
        return "消息";
    }

    @Override
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    @Override
    public List<Object> getData() {
        List<Object> resultData = new ArrayList<>();
        // The search text is wrapped as "%text%", so "abc" matches any keyword containing abc. A
        // null value becomes "%null%", and % or _ typed by the user act as wildcards.
        List<DMessageModel> msgList = new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.keyword.like("%"+searchValue+"%"))
                .limit(8)
                .queryList();

        resultData.addAll(msgList);
        // The "more" row is appended even when nothing matches, so the list always has at least
        // one entry.
        resultData.add(moreData);

        return resultData;
    }

    @Override
    public List<Object> getDataAtLast() {
        return null;
    }

    @Override
    public int getItemViewType(Object obj) {
        // View type 0 is only the sentinel; every other object is type 1.
        return obj == moreData ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if(viewType == 0){
            View moreLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.unity_search_category_more, null);
            TextView textView = (TextView) moreLayout.findViewById(R.id.text_view);
            textView.setText("搜索更多消息");
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                }
            });
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            viewHolder = new RecyclerView.ViewHolder(moreLayout) {};
        }
        else{
            viewHolder = new DMessageViewHolder(parent.getContext());
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object obj) {
        // Only message rows need binding, because the "more" row gets its text when it is created.
        if(holder instanceof DMessageViewHolder){
            DMessageViewHolder userViewHolder = (DMessageViewHolder)holder;
            userViewHolder.setModel((DMessageModel)obj);
        }
    }
}
