package view;

/**
 * 下拉刷新/上拉加载列表的状态，与 PullToRefreshLayout 的 STATE_* 一一对应（同序）。
 */
public enum RefreshingState {
	/** 初始（未拉动） */
	INIT,
	/** 释放刷新 */
	RELEASE_TO_REFRESH,
	/** 正在刷新 */
	REFRESHING,
	/** 释放加载 */
	RELEASE_TO_LOAD,
	/** 正在加载 */
	LOADING
}
