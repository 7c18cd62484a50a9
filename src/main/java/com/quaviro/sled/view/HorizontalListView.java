/*
 * Lays out every item of a ListAdapter side by side in one horizontal LinearLayout inside a scroll
 * view, without recycling. setAdapter moves the data observer from the old adapter to the new one
 * and then rebuilds. Each later change or invalidation of the adapter's data rebuilds again
 * through refresh, which drops all child views and asks the adapter for new ones.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row of the adapter's views (the picked photos strip). Rows are rebuilt
 * when the adapter's data changes; a tap on one goes to the item click listener.
 */
public class HorizontalListView extends HorizontalScrollView {

	protected LinearLayout container;
	protected ListAdapter adapter;
	protected AdapterView.OnItemClickListener onItemClickListener;
	/**
	 * One instance serves every adapter, so it can be unregistered from the old adapter before it
	 * is registered with the new one.
	 */
	protected final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		initialize();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		refresh();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		onItemClickListener = l;
	}

	protected void refresh() {
		container.removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// No convertView is passed, so the adapter builds a fresh view for each item on every
			// refresh.
			final View view = adapter.getView(i, null, container);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
				}
			});
			container.addView(view);
		}
	}
}
