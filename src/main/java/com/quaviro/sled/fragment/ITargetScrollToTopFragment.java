package com.quaviro.sled.fragment;

/**
 * A fragment hosted by TargetScrollToTopActivity, told when the activity's slide-in (the search
 * head moving to the top) has ended.
 */
public interface ITargetScrollToTopFragment {
	void onScrollEnd();
}
