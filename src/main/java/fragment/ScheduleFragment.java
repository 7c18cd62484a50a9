/*
 * Hosts a list view and a calendar view of the schedule in two frame layouts and shows one at a
 * time. Both child fragments are created and attached in initViews. A switch button toggles which
 * layout is visible and tells each child through switchStatusChange. Search submissions and text
 * edits from the search bar go to both children. The static refresh flag, checked on resume, makes
 * the currently visible child refresh once.
 */
package fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.schedule.R;
import com.quaviro.sled.view.SearchBarView;

public class ScheduleFragment extends ScheduleBaseFragment implements View.OnClickListener {


	private FrameLayout mListLayout;
	private FrameLayout mCalendarLayout;
	
	/**
	 * Both children stay attached while hidden; the visibility of their layouts decides which one
	 * is current.
	 */
	protected ScheduleBaseFragment mListFragment;
	protected ScheduleBaseFragment mCalendarFragment;
	
	private SearchBarView mSearchView;
	private View mScheduleModelSwitchView;
	
	//更新标志
	public static boolean mNeedRefresh = false;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.schedule_fragment_layout, null);
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		mSearchView = (SearchBarView) findViewById(R.id.search_bar_view_schedule_list);
		mSearchView.setSearchBtnViewable(true);
		mScheduleModelSwitchView = findViewById(R.id.iv_schedule_model_switch_root);
		mScheduleModelSwitchView.setOnClickListener(this);
		
		mListLayout = (FrameLayout) findViewById(R.id.fl_schedule_list_model);
		mCalendarLayout = (FrameLayout) findViewById(R.id.fl_schedule_calendar_model);
		
		// List mode starts visible, so the first tap on the switch shows the calendar.
		mListLayout.setVisibility(View.VISIBLE);
		mCalendarLayout.setVisibility(View.GONE);
		
		mListFragment = new ScheduleListFragment();
		mCalendarFragment = new ScheduleCalendarFragment();
		
		// Both fragments are attached up front, so switching modes only changes visibility and
		// never re-creates them.
		replaceFrameLayout(R.id.fl_schedule_list_model, mListFragment);
		replaceFrameLayout(R.id.fl_schedule_calendar_model, mCalendarFragment);
		
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.iv_schedule_model_switch_root) {
			// The current mode is read from the calendar layout's visibility; the icon that is set
			// shows the mode the next tap will switch to.
			if(mCalendarLayout.getVisibility() == View.VISIBLE)
			{
				//列表
				((ImageView) findViewById(R.id.iv_switch_model)).setImageResource(R.drawable.schedule_calendar);
				mCalendarLayout.setVisibility(View.GONE);
				// The hidden child is told first with false, then the shown child with true.
				mCalendarFragment.switchStatusChange(false);
				
				mListLayout.setVisibility(View.VISIBLE);
				mListFragment.switchStatusChange(true);
			}else{
				//日历
				((ImageView) findViewById(R.id.iv_switch_model)).setImageResource(R.drawable.schedule_list);
				mCalendarLayout.setVisibility(View.VISIBLE);
				mCalendarFragment.switchStatusChange(true);
				
				mListLayout.setVisibility(View.GONE);
				mListFragment.switchStatusChange(false);
			}
		}
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		if(mNeedRefresh)
		{
			// The flag is cleared before refreshing, so each request to refresh runs once; because
			// the flag is static, any code can set it for the next resume.
			mNeedRefresh = false;
			switchStatusChange(true);
		}
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		mSearchView.setOnSearchListener(new SearchBarView.OnSearchListener() {
			
			@Override
			public boolean onSearch(String searhWord) {
				// Every search goes to both children whichever mode is shown, and the listener
				// always reports it as handled.
				if(mCalendarFragment != null)
				{
					mCalendarFragment.onInputSearch(searhWord);
				}
				if(mListFragment != null)
				{
					mListFragment.onInputSearch(searhWord);
				}
				return true;
			}
		});
		
		mSearchView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each completed text edit is forwarded to both children, visible or not.
				if(mCalendarFragment != null)
				{
					mCalendarFragment.onInputChanged(s);
				}
				if(mListFragment != null)
				{
					mListFragment.onInputChanged(s);
				}
			}
		});
	}
	
	@Override
	public void switchStatusChange(boolean switchToShow) {
		// Only the visible child is notified, and nothing happens before the layouts exist.
		BaseFragment curFragment = getCurFragment();
		
		if(curFragment != null)
		{
			curFragment.switchStatusChange(switchToShow);
		}
	}
	
	/**
	 * 获取当前正在显示的模块
	 */
	private BaseFragment getCurFragment()
	{
		BaseFragment curFragment = null;
		if(mCalendarLayout == null || mCalendarLayout == null)
		{
			return null;
		}
		// The calendar counts as current only when its layout is VISIBLE; any other state,
		// including GONE, selects the list.
		if(mCalendarLayout.getVisibility() == View.VISIBLE)
		{
			curFragment = mCalendarFragment;
		}else{
			curFragment = mListFragment;
		}
		
		return curFragment;
	}
	
}
