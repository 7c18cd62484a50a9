/*
 * Callbacks the search presenter uses to report pages, errors and missing keywords.
 */
package com.quaviro.contact.search;

import com.hannesdorfmann.mosby.mvp.MvpView;

public interface ContactUserSearchView extends MvpView {
    void onDataLoaded(boolean isEnd);
    void onDataLoadError(Throwable e);
    void pleaseInputSearchKey();
}
