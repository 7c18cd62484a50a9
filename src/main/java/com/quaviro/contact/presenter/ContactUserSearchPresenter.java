package com.quaviro.contact.presenter;

import com.quaviro.contact.search.ContactUserSearchView;
import com.quaviro.sled.model.DUserModel;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;

import java.util.List;

/**
 * 用户搜索Presenter（搜索某个关键词的用户）
 */
public interface ContactUserSearchPresenter extends MvpPresenter<ContactUserSearchView> {
    //初始化
    void initSearch(String search);
    //数据加载
    void loadData();
    //获取数据
    List<DUserModel> getData();
}
