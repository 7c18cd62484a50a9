/*
 * Searches users by keyword through ContactService one page at a time and appends each page to a
 * list that the view reads through getData. initSearch must run before loadData: it cancels any
 * request in flight, stores the keyword, resets the page to 1 and empties the list. Each later
 * loadData call asks for the next page and reports to the view whether more pages may remain.
 */
package com.quaviro.contact.presenter;

import android.text.TextUtils;

import com.quaviro.contact.search.ContactUserSearchView;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 默认的用户搜索Presenter，按关键字分页搜索联系人
 */
public class ContactUserSearchPresenterDefault extends MvpBasePresenter<ContactUserSearchView> implements ContactUserSearchPresenter {

    /**
     * Also the end-of-results test: a page shorter than this is treated as the last one.
     */
    protected static final int PAGE_SIZE = 10;

    /**
     * Kept so that a new page request or a new search can cancel the pending one before it appends
     * stale results.
     */
    protected Subscription subscription;
    /**
     * Next page to request. It only advances in onNext, so after a failed load the next loadData
     * call asks for the same page again.
     */
    protected int page;
    protected List<DUserModel> data = new ArrayList<>();
    protected String keyword;

    @Override
    public void initSearch(String search) {
        // Cancelling before the list is cleared keeps a late page from the old keyword out of the
        // new result list.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        keyword = search;
        page = 1;
        data.clear();
    }

    @Override
    public void loadData() {
        if(!validParams())
            return;
        loadDataCore();
    }

    protected void loadDataCore() {
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();

        // The request runs on the io scheduler and the result is delivered on the main thread, so
        // data and the view are only touched there. The flatMap turns the service result into the
        // List<DUserModel> the subscriber receives.
        subscription = ContactService.Instance.searchUsers(keyword, page, PAGE_SIZE, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new DataResultFlatMapJust())
                .subscribe(new Subscriber<List<DUserModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(getView() != null)
                            getView().onDataLoadError(e);
                    }

                    @Override
                    public void onNext(List<DUserModel> listDataResult) {
                        data.addAll(listDataResult);
                        page++;
                        if(getView() != null)
                            getView().onDataLoaded(listDataResult.size() < PAGE_SIZE);
                    }
                });
    }

    @Override
    public List<DUserModel> getData() {
        // Returns the live list itself, which keeps growing as pages arrive and is emptied by
        // initSearch.
        return data;
    }

    protected boolean validParams() {
        boolean valid = true;
        // A null or empty keyword asks the view for input and stops the request before it is sent.
        if(TextUtils.isEmpty(keyword)) {
            getView().pleaseInputSearchKey();
            valid = false;
        }
        return valid;
    }
}
