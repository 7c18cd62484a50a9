/*
 * Drives a loader view through paged loading, calling an OnLoadThreadListener's load methods on
 * background threads and applying the resulting status on the UI thread. loadFirst bumps the
 * noConcurrence generation so any load still in flight is ignored, while loadMore only runs from
 * NORMAL. A page shorter than pageSize means COMPLETE, a null page means RELOAD, and an empty
 * first page means EMPTY.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public class PageLoaderView extends LoaderView{
	public static final int DEFAULT_PAGE_SIZE = 25;
	protected int pageSize = DEFAULT_PAGE_SIZE;
	protected OnLoadThreadListener onLoadThreadListener;
	/**
	 * Generation counter: a thread checks it before loading and setState checks it again before
	 * applying, so results started before the latest loadFirst are dropped.
	 */
	protected int noConcurrence = 0;
	
	
	public PageLoaderView(Context context) {
		super(context);
	}
	
	public PageLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public void loadFirst(){
		//do noconcurrent first
		doNoConcurrence();
		final int curNoConcur = noConcurrence;
		setStatus(Status.LOADING);
		new Thread(){
			public void run() {
				super.run();
				if(curNoConcur != noConcurrence)
					return ;
				// With no listener nothing is loaded and the status stays LOADING.
				if(onLoadThreadListener != null){
					PageLoaderData data = onLoadThreadListener.loadFirstData();
					setStateAfterLoadFirst(curNoConcur, data);
				}
			};
		}.start();
	}
	
	public void loadMore(){
		if(getStatus() == Status.NORMAL){
			setStatus(Status.LOADING);
			final int curNoConcur = noConcurrence;
			new Thread(){
				public void run() {
					super.run();
					if(curNoConcur != noConcurrence)
						return ;
					if(onLoadThreadListener != null){
						PageLoaderData data = onLoadThreadListener.loadMoreData();
						setStateAfterLoadMore(curNoConcur, data);
					}
				};
			}.start();
		}
	}
	
	protected void doNoConcurrence(){
		noConcurrence++;
		if(onLoadThreadListener != null)
			onLoadThreadListener.loadVerChanged();
	}
	
	protected void setStateAfterLoadFirst(int curNoConcur, final PageLoaderData data){
		if(data != null && data.getSize() == 0)
			setState(curNoConcur, Status.EMPTY, data);
		else
			setStateAfterLoadMore(curNoConcur, data);
	}
	
	/**
	 * With pageSize 25, a 25-item page gives NORMAL so more can load, 10 items give COMPLETE, and
	 * 0 items give COMPLETE here but EMPTY from loadFirst.
	 */
	protected void setStateAfterLoadMore(int curNoConcur, final PageLoaderData data){
		Status newStatus = Status.NORMAL;
		if(data == null)
			newStatus = Status.RELOAD;
		else if(data.getSize() < pageSize)
			newStatus = Status.COMPLETE;
		setState(curNoConcur, newStatus, data);
	}
	
	protected void setState(final int curNoConcur, final Status newStatus, final PageLoaderData data){
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(curNoConcur != noConcurrence)
					return ;
				setStatus(newStatus);
				if(onLoadThreadListener != null){
					onLoadThreadListener.onLoaded(newStatus, data);
				}
			}
		});
	}
	
	public void setOnLoadThreadListener(OnLoadThreadListener onLoadThreadListener){
		this.onLoadThreadListener = onLoadThreadListener;
	}
	
	
	public static class OnLoadThreadListener<T>{
		protected void loadVerChanged(){}
		/**
		 * By default the first page comes from loadMoreData, whose default null result ends in
		 * RELOAD.
		 */
		protected PageLoaderData<T> loadFirstData(){
			return loadMoreData();
		}
		protected PageLoaderData<T> loadMoreData(){return null;}
		protected void onLoaded(Status state, PageLoaderData<T> data){}
	}
}
