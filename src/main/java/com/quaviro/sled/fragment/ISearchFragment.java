package com.quaviro.sled.fragment;

import com.quaviro.sled.view.SearchBarView;

/**
 * A fragment hosted by SearchActivity: it gets the activity's search bar and searches as its text
 * changes.
 */
public interface ISearchFragment {
	void setSearchBar(SearchBarView searchBarView);
}
