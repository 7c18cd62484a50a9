/*
 * Runs a search overlay tied to a search bar. Focusing or clicking the bar's textbox shows
 * searchLayout, and losing focus or tapping the overlay hides it. Each text change calls setTexts,
 * which reopens the overlay and echoes the query into the name and user rows, or hides those rows
 * when the query is empty. A static helper makes a header view track a list's scroll position.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.discovery.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SimpleTextWatcher;

public class DcDiskSearchView extends FrameLayout {
	public SearchBarView searchBarView;
	public View searchLayout;
	public View textsLayout;
	public View searchNameLayout;
	public View searchUserLayout;
	protected TextView searchNameView;
	protected TextView searchUserView;
	
	protected LayoutInflater inflater;
	
	public DcDiskSearchView(Context context) {
		super(context);
		initialize();
	}

	public DcDiskSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DcDiskSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		// The context must be an Activity, or this cast throws.
		inflater = ((Activity)getContext()).getLayoutInflater();
		inflater.inflate(R.layout.dc_disk_search_view, this);
		
		searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
		searchLayout = findViewById(R.id.search_layout);
		textsLayout = findViewById(R.id.texts_layout);
		searchNameLayout = findViewById(R.id.search_name_layout);
		searchUserLayout = findViewById(R.id.search_user_layout);
		searchNameView = (TextView) findViewById(R.id.search_name_view);
		searchUserView = (TextView) findViewById(R.id.search_user_view);
		
		searchBarView.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void realChanged(String s) {
				setTexts();
			}
		});
		searchBarView.getTextboxView().setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					searchLayout.setVisibility(View.VISIBLE);
				else
					stopSearch();
			}
		});
		searchBarView.getTextboxView().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		searchLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopSearch();
			}
		});
		
		
		// Because setTexts calls startSearch, the overlay is visible right after construction;
		// with empty text only the suggestion rows stay hidden.
		setTexts();
	}
	
	public void startSearch(){
		searchLayout.setVisibility(View.VISIBLE);
		searchLayout.requestFocus();
	}
	
	public void stopSearch(){
		// INVISIBLE rather than GONE keeps the overlay's layout space.
		searchLayout.setVisibility(View.INVISIBLE);
		searchLayout.clearFocus();
	}
	
	protected void setTexts(){
		// Any text change reopens the overlay, even after it was dismissed.
		startSearch();
		String searchValue = searchBarView.getText().toString();
		if(TextUtils.isEmpty(searchValue)){
			textsLayout.setVisibility(View.INVISIBLE);
		} else{
			textsLayout.setVisibility(View.VISIBLE);
			searchNameView.setText(searchValue);
			searchUserView.setText(searchValue);
		}
	}
	
	
	// Scrolls targetView along with the list while its first row is visible, otherwise keeps it fully scrolled away
	public static void scrollWithListview(RefreshListView refreshListView, final View targetView){
		final ListView listview = refreshListView.getListView();
		final Method.Action scrollAction = new Method.Action() {
			@Override
			public void invoke() {
				// While row 0 is on screen, the target is offset by the list's top plus the first
				// row's top. With list top 0 and the first row scrolled to -30, scrollTo(0, 30)
				// moves the target up 30px. A list pulled down to top 100 with its row at 0 gives
				// scrollTo(0, -100), moving it down.
				if(listview.getFirstVisiblePosition() == 0){
					if(listview.getChildCount() > 0)
						targetView.scrollTo(0, -(listview.getTop() + listview.getChildAt(0).getTop()));
				} else{
					// Once the first row is off screen, scrolling by the target's full height
					// moves all of its content out of view.
					targetView.scrollTo(0, targetView.getHeight());
				}
			}
		};
		refreshListView.setOnMoveListioner(new RefreshListView.OnMoveListioner() {
			@Override
			public void onMoved(float moveX, boolean downOrUp) {
				scrollAction.invoke();
			}
		});
		// Both pull moves and ordinary scrolls run the same action. setOnScrollListener replaces
		// any scroll listener already set on this ListView.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				scrollAction.invoke();
			}
		});
	}
}
