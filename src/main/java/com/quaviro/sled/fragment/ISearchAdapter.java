/*
 * One section of search results: its title, the view type and holder for each result model,
 * binding, the current search text, and two result lists. One list is from getData and the other
 * is from getDataAtLast.
 */
package com.quaviro.sled.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public interface ISearchAdapter {
    String getTitle();
    int getItemViewType(Object model);
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
    void onBindViewHolder(RecyclerView.ViewHolder holder, Object model);
    void setSearchValue(String value);
    List<Object> getData();
    List<Object> getDataAtLast();
}
