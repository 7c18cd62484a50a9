/*
 * Shows a calendar as the header of a pull-to-refresh list of pending schedule items and reloads
 * that list for whichever date is picked. It also provides static helpers that build the schedule
 * list URLs, the status-update URL and small title or empty-state views. One adapter,
 * mCommonAdapter0, loads the pages and reports back through the OnModuleRequestListener callbacks.
 * getCurAdapter writes the fragment's keyword, search type and request type into that adapter each
 * time it is fetched. The callbacks ignore any result whose request type, search type or
 * is_all_list flag differs from the fragment's current values. initListeners uses views and the
 * calendar fragment that initViews creates, so initViews has to run first.
 */
package fragment;

import adapter.ScheduleWaittingTodoAdapter2;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.schedule.R;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.PullToRefreshLayout;
import com.quaviro.sled.view.SearchBarView;
import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidGridAdapter;
import com.caldroid.CaldroidListener;

import entity.ModuleRequestType;

import interfaces.OnListTypeSwitchListener;
import interfaces.OnModuleRequestListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import utils.ScheduleDateUtil;

import view.CRMListPageListView;

/**
 * 日程日历
 */
public class ScheduleCalendarFragment extends ScheduleBaseFragment implements View.OnClickListener, 
											PullToRefreshLayout.OnRefreshingListener, OnModuleRequestListener{
	
	private static final String TAG = "ScheduleCalendarFragment";
	/**
	 * Sent as pageSize by every paged URL builder below, so each page request asks for 10 items.
	 */
	public static final int PAGE_SIZE = 10; 
	
	/**
	 * Shared list endpoint for all the list URL builders. They differ only in the query parameters
	 * they add.
	 */
	public final static String GET_SCHEDULE_URL = ATCompileUtil.UAM_URL + "/webCommon/getList"; 
	
	public static final String UPDATE_ENTITYURL = ATCompileUtil.UAM_URL + "/webCommon/updateEntity"; //更新状态http接口,需要传的currentStatus = 1, currentStatus默认是0，完成是1
	
	/**
	 * Written into the adapter by getCurAdapter and compared with the callbacks' searchType. In
	 * this class it is only ever set to 0.
	 */
	private int mSearchType = 0;
	/**
	 * Last submitted keyword. It is set to null when the search box is emptied and is shown in the
	 * empty-result message.
	 */
	private String mKeyWord;
	
	protected LayoutInflater mLayoutInflater;
	
	protected View 						mScheduleListLayout;			//与title等组成日程主页
	
	private SearchBarView 				mSearchView;
	
	protected View						mScheduleModelSwitchView;				//切换列表折叠与日历的视图  
	
	private CRMListPageListView 		mPullToRefreshView;
	private ListView 					mRealListView;
	private ScheduleWaittingTodoAdapter2 	mCommonAdapter0;					//待办列表
	private LogoLoaderView 				mLoadView;
	
	private FrameLayout					mCaldroidRootView;					//日历根view
	private CaldroidFragment			mCaldroidFragment;
	
	/**
	 * Set through mListTypeSwitchListener and compared with the is_all_list flag of each response.
	 */
	private boolean mIsAllList = true; 				//是否为所有人
	
	/**
	 * Changes from COMMON to KEY_WORD on the first non-empty search. It returns to COMMON only
	 * when onInputChanged sees an empty box.
	 */
	private ModuleRequestType mCurRequestType = ModuleRequestType.COMMON;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is kept in a field so the fragment can reuse it after view creation.
		mLayoutInflater = inflater;
		
		LogPrint.debug(TAG, "onCreateView2");
		
		// Inflated with a null root, so the view is not attached here; the base fragment receives
		// it as the return value.
		return inflater.inflate(R.layout.schedule_list_fragmen_layout_new, null);
	}

	@Override
	protected void initViews() {	
		super.initViews();
		
		LogPrint.debug(TAG, "initViews");
		
		mScheduleListLayout = findViewById(R.id.ll_schedule_list_model);
		
		mScheduleModelSwitchView = findViewById(R.id.tv_schedule_model_switch);
		mScheduleModelSwitchView.setOnClickListener(this);
		
		mSearchView = (SearchBarView) findViewById(R.id.search_bar_view_schedule_list);
		mSearchView.setSearchBtnViewable(true);
		
		mPullToRefreshView = (CRMListPageListView) findViewById(R.id.lv_schedule_list_page);
		mPullToRefreshView.setLabel(getClass().getSimpleName());
		mPullToRefreshView.setRefreshingListener(this);
		
		mRealListView = (ListView) mPullToRefreshView.getContentView();
		
		mLoadView = (LogoLoaderView) findViewById(R.id.eel_schedule_list_page);
		// The loader stays in LOADING until showListView or showErrorOrEmptyView changes its
		// visibility or status.
		mLoadView.setStatus(LoaderView.Status.LOADING);
		
		initAdapter();
		
		// The calendar header is added before setAdapter below; older ListView versions refuse a
		// header that is added after an adapter is set.
		initCaldroidView();
		
		mRealListView.setAdapter(getCurAdapter());
		
		// The search bar container is hidden, so the search listeners below stay attached but get
		// no input from it.
		findViewById(R.id.schedule_search_bar_root_view).setVisibility(View.GONE); 
	}
	
	/** The calendar with MyCaldroidGridAdapter grids (a named class: the fragment manager refuses anonymous ones). */
	public static class MonthFragment extends CaldroidFragment {
		@Override
		public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
			// Each month page gets a MyCaldroidGridAdapter built from the fragment's caldroid data
			// and extraData, so the cells use that adapter's layout.
			return new MyCaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
		}
	}

	private void initCaldroidView() {
		//因为是头放进listview，所以就只能new，但是新new的View必须要加id，否则fragment中找不到日历的GridView
		mCaldroidRootView = new FrameLayout(getBaseActivity());
		// This id is the target passed to replaceFrameLayout below. Without it the calendar
		// fragment has no container to go into.
		mCaldroidRootView.setId(R.id.calendar_fragment_id);
		
		mCaldroidFragment = new MonthFragment();
		
		mCaldroidFragment.setWeekLength(1);
		
		// Setup arguments
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, while the "month" argument is one-based. For example,
		// index 2 becomes month 3. onChangeMonth undoes this with month - 1.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", false); //关闭左右滑动
		args.putBoolean("squareTextViewCell", false);
		args.putBoolean("sixWeeksInCalendar", false);
		mCaldroidFragment.setArguments(args);
		
	    // Today is both the start and the end of the range, so exactly one day is highlighted at
	    // start-up.
	    mCaldroidFragment.setSelectedDates(new Date(), new Date());
		
		replaceFrameLayout(R.id.calendar_fragment_id, mCaldroidFragment);
		
		mRealListView.addHeaderView(mCaldroidRootView);
		
		mCaldroidFragment.refreshView();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		// Search-button presses are consumed here without starting a query.
		mSearchView.setOnSearchListener(new SearchBarView.OnSearchListener() {
			
			@Override
			public boolean onSearch(String searhWord) {
				return true;
			}
		});
		
		mSearchView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is forwarded, but onInputChanged acts only when the text becomes
				// empty.
				onInputChanged(s);
			}
		});
		
		mCaldroidRootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogPrint.debug(TAG, "mCaldroidRootView onClick");
			}
		});
		
		mCaldroidFragment.setCaldroidListener(new CaldroidListener() {
			
			// While this flag is true, the first selection only redraws the calendar. This leaves
			// in place the adapter's initial request for today, which initAdapter set up.
			private boolean isFirst = true;
			
			@Override
			public void onSelectDate(Date date, View view) {
				LogPrint.debug(TAG, "onSelectDate->" + DateUtil.dateToString(date));
				LogPrint.debug(TAG, "isFirst->" + isFirst);
				
				if (isFirst) {//第一次，刚进来，不要清空之前请求
					isFirst = false;
					mCaldroidFragment.refreshView();
				} else {
					
					mCaldroidFragment.getSelectedDates();
					
					ScheduleWaittingTodoAdapter2 adapter = getCurAdapter();
					
					LogPrint.debug(TAG, "onSelectDate->" + DateUtil.dateToString(date));
					
					// The tapped day becomes a one-day range so the highlight moves to it before
					// the redraw.
					mCaldroidFragment.setSelectedDates(date, date);
			        
			        mCaldroidFragment.refreshView();
			        
			        if (adapter != null) {
			        	// The order matters. The date is set first, then the loaded data and any
			        	// pending request are dropped, then the calendar list is reset and the
			        	// change is announced so the list empties at once. Only after that is the
			        	// first page for the new date requested.
			        	adapter.setScheduleDate(date);
			        	
						adapter.clearDataAndRequest();
						
						adapter.resetCalendarList();
						adapter.notifyDataSetChanged();
						
						adapter.getFirstPage(); 
			        }
				}
			}
			
			@Override
			public void onChangeMonth(int month, int year) {
				String text = "month: " + month + " year: " + year;
				mCaldroidFragment.refreshView();
				
				Calendar calendar = Calendar.getInstance();
		        calendar.set(Calendar.YEAR, year);
		        calendar.set(Calendar.MONTH, month - 1);
		        calendar.set(Calendar.DATE, 1);
		        Date date =  calendar.getTime();
				onSelectDate(date, null);
				
				LogPrint.debug(TAG, "onChangeMonth->" + text);
			}
			
		});
	}
	
	@Override
	public boolean onInputSearch(String searhWord) {
		// Only a non-empty keyword typed while in COMMON mode switches to KEY_WORD. An empty
		// keyword leaves the request type unchanged.
		if (!TextUtils.isEmpty(searhWord) && mCurRequestType == ModuleRequestType.COMMON) {
			mCurRequestType = ModuleRequestType.KEY_WORD;
		}
		
		// Loaded data is discarded only for a new non-empty keyword. Repeating the same keyword
		// keeps the rows but still requests the first page again below.
		if (!TextUtils.isEmpty(searhWord) && !searhWord.equals(mKeyWord)) {
			mCommonAdapter0.clearDataAndRequest();
		}
		mKeyWord = searhWord; 
		
		mCommonAdapter0.setKeyWord(searhWord);
		
		// getCurAdapter also writes mKeyWord, mSearchType and mCurRequestType into the adapter, so
		// the request below uses the updated state.
		ScheduleWaittingTodoAdapter2 adapter = getCurAdapter(); 

		if (adapter.getCount() > 0) {
		}
		
		getCurAdapter().resetCalendarList();
		
		// Any pending request is cleared before the first page is requested, so only the new
		// query's result arrives.
		adapter.clearRequest();
		adapter.getFirstPage(); 
		
		showListView();
				
		return true;
	}
	
	@Override
	public void onInputChanged(Editable s) {
		// Only an emptied box has any effect. It restores every search field to its default, then
		// scrolls to the top and reloads the first page without a keyword.
		if (TextUtils.isEmpty(s) ) {
			mCommonAdapter0.clearDataAndRequest();
			mCommonAdapter0.setKeyWord(null);
			
			mKeyWord = null;
			mSearchType = 0;
			
			mCurRequestType = ModuleRequestType.COMMON;
			
			ScheduleWaittingTodoAdapter2 adapter = getCurAdapter();
			
			mRealListView.smoothScrollToPosition(0);
			adapter.clearRequest();
			
			adapter.resetCalendarList();
			
			adapter.getFirstPage(); 
			
			showListView(); 
		}
	}
	
	private void initAdapter() {
		// The single adapter starts in calendar mode on today's date, with no keyword, request
		// type COMMON and this fragment as its request listener.
		mCommonAdapter0 = new ScheduleWaittingTodoAdapter2(getBaseActivity());
		mCommonAdapter0.setSearchType(0);
		mCommonAdapter0.setKeyWord(null);
		mCommonAdapter0.setModuleRequestType(ModuleRequestType.COMMON);
		mCommonAdapter0.setOnRequestListener(this);
		mCommonAdapter0.setOnListTypeSwitchListener(mListTypeSwitchListener);
		
		mCommonAdapter0.setIsAllList(true, true);
		
		mCommonAdapter0.setIsCalendarModel(true);
		
		mCommonAdapter0.setScheduleDate(new Date());
		
	}
	
	
	/**
	 * Type 0 means all users and 1 means not. Any other value leaves mIsAllList unchanged, so
	 * later responses are still matched against the old value.
	 */
	private OnListTypeSwitchListener mListTypeSwitchListener = new OnListTypeSwitchListener() {
		
		@Override
		public void onListTypeSwitch(int type) {
			switch (type) {
			case 0:
				mIsAllList = true;
				break;
			case 1:
				mIsAllList = false;
				break;
			}
		}
	};

	@Override
	public void switchStatusChange(boolean switchToShow) {
		// When hidden, the list goes back to the top and the refresh indicator stops. When shown,
		// the first page is requested every time, and the refresh animation plays only if rows are
		// already present.
		LogPrint.debug("ScheduleCalendarFragment", "switchStatusChange:" + switchToShow);
		
		if (mPullToRefreshView != null) {
			if (!switchToShow) {
				
				mRealListView.setSelection(0);
				mPullToRefreshView.refreshComplete();
			} else {

				ScheduleWaittingTodoAdapter2 adapter = getCurAdapter();
				if (adapter.getCount() > 0) {
					mRealListView.setSelection(0);
					mPullToRefreshView.refreshComplete();
					mPullToRefreshView.autoRefreshing();
					
				} 
				
				adapter.getFirstPage(); 
				
				showListView(); 
				
			}
			
		}
	}
	
	public void showListView(){
		// The adapter's item count decides what is visible. With rows, the list is shown and the
		// loader hidden. With none, the loader is shown in LOADING and the list is hidden.
		// INVISIBLE is used rather than GONE.
		ScheduleWaittingTodoAdapter2 adapter = getCurAdapter();
		if(adapter.getCount() > 0) {
			if(mLoadView.getVisibility() != View.INVISIBLE)
				mLoadView.setVisibility(View.INVISIBLE);
			
			if(mPullToRefreshView.getVisibility() != View.VISIBLE)
				mPullToRefreshView.setVisibility(View.VISIBLE);
		} else {
			if(mLoadView.getVisibility() != View.VISIBLE)
				mLoadView.setVisibility(View.VISIBLE);
			
			if(mPullToRefreshView.getVisibility() != View.INVISIBLE)
				mPullToRefreshView.setVisibility(View.INVISIBLE);
		}
		
		// This applies whether the loader was just made visible or already was.
		if(mLoadView.getVisibility() == View.VISIBLE) {
			mLoadView.setStatus(LoaderView.Status.LOADING);
		}
	}
	
	/**
	 * @param type = 0为内容为空，1为网络请求失败
	 */
	public void showErrorOrEmptyView(int type){
		// showListView sets only VISIBLE or INVISIBLE, so this check fails only if the loader was
		// made GONE elsewhere. The message and retry listener are therefore also set on a loader
		// hidden behind a non-empty list.
		showListView();
		if(mLoadView.getVisibility() != View.GONE) {
			// Type 0 shows an empty message, which includes the keyword when one is set. Any other
			// type shows the network-error text.
			if(type == 0) {
				if(mKeyWord != null && !"".equals(mKeyWord)) {
					mLoadView.setStatus(LoaderView.Status.EMPTY, "没有搜索到“" + mKeyWord + "”的数据");
				} else {
					mLoadView.setStatus(LoaderView.Status.EMPTY, "没有数据");
				}
			} else {
				mLoadView.setStatus(LoaderView.Status.EMPTY, "网络异常，请点击重试");
			}
			mLoadView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps while LOADING are ignored, so repeated taps start only one reload
					// through onRefresh.
					if (mLoadView.getStatus() != LoaderView.Status.LOADING) {
						LogPrint.debug(TAG, "mLogoLoadView.setOnClickListener");
						mLoadView.setStatus(LoaderView.Status.LOADING);
						onRefresh(mPullToRefreshView);
					}
				}
			});
		}
	}
	
	/**
	 * 获取当前适配器
	 * @return mCommonAdapter0
	 */
	private ScheduleWaittingTodoAdapter2 getCurAdapter() { 
		// Always returns mCommonAdapter0. Each call first syncs the fragment's search state into
		// it, so callers get an adapter that is ready for the current query.
		LogPrint.debug(TAG, "getCurAdapter:" + "mSearchType->" + mSearchType);
		LogPrint.debug(TAG, "getCurAdapter:" + "mCurRequestType->" + mCurRequestType);

		ScheduleWaittingTodoAdapter2 baseAdapter = null;
		baseAdapter = mCommonAdapter0;
		
		mCommonAdapter0.setKeyWord(mKeyWord);
		mCommonAdapter0.setSearchType(mSearchType);
		mCommonAdapter0.setModuleRequestType(mCurRequestType);
		
		return baseAdapter;
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onRequestStart(ModuleRequestType requestType, int searchType, JSONObject reqData) {
		LogPrint.debug(TAG, "onRequestStart:" + "type->" + requestType + "\tsearchType->" + searchType);
		
		// With null reqData, is_all_list counts as false. Such a response therefore matches only
		// while mIsAllList is false.
		boolean isAllList = false;
		if(reqData != null) {
			isAllList = JsonUtil.getBoolean(reqData, "is_all_list");
		}
		if(isAllList != mIsAllList || mCurRequestType != requestType || mSearchType != searchType) return;
	}

	@Override
	public void onRequestFinish(ModuleRequestType requestType, int searchType, JSONObject reqData) {
		LogPrint.debug(TAG, "onRequestStart:" + "type->" + requestType + "\tsearchType->" + searchType);
		
		boolean isAllList = false;
		if(reqData != null) {
			isAllList = JsonUtil.getBoolean(reqData, "is_all_list");
		}
		// Drops results from an older query. For example, a request sent with is_all_list true is
		// ignored once the user has switched so that mIsAllList is false.
		if(isAllList != mIsAllList || mCurRequestType != requestType || mSearchType != searchType) return;
		
		// Type 0 is used, so a finished request with no rows shows the empty message rather than
		// the network error.
		showErrorOrEmptyView(0);
		
		if (mPullToRefreshView != null) {
			mPullToRefreshView.refreshComplete();
		}
	}

	@Override
	public void onRequestTost(ModuleRequestType requestType, int searchType, String tostStr, JSONObject reqData) {
		LogPrint.debug(TAG, "onRequestTost:" + "type->" + requestType + "\tsearchType->" + searchType);
		
		boolean isAllList = false;
		if(reqData != null) {
			isAllList = JsonUtil.getBoolean(reqData, "is_all_list");
		}
		// A toast is posted only for a response that matches the current query.
		if(isAllList != mIsAllList || mCurRequestType != requestType || mSearchType != searchType) return;
		
		BaseApplication.Instance.postToast(tostStr, 0);
	}

	@Override
	public void onRequestFail(ModuleRequestType requestType, int searchType, JSONObject reqData) {
		LogPrint.debug(TAG, "onRequestFail:" + "type->" + requestType + "\tsearchType->" + searchType);
		
		boolean isAllList = false;
		if(reqData != null) {
			isAllList = JsonUtil.getBoolean(reqData, "is_all_list");
		}
		if(isAllList != mIsAllList || mCurRequestType != requestType || mSearchType != searchType) return;
		
		// Type 1 shows the network-error text and a tap-to-retry loader.
		showErrorOrEmptyView(1);
	}

	@Override
	public void onRequestSuccess(ModuleRequestType requestType, int searchType, JSONObject reqData) {
		LogPrint.debug(TAG, "onRequestSuccess:" + "type->" + requestType + "\tsearchType->" + searchType);
		
		boolean isAllList = false;
		if(reqData != null) {
			isAllList = JsonUtil.getBoolean(reqData, "is_all_list");
		}
		// The view is updated only for a matching response, but the refresh time below is updated
		// for every successful response.
		if(isAllList == mIsAllList && mCurRequestType == requestType && mSearchType == searchType) {
			showErrorOrEmptyView(0);
		}
		
		if (mPullToRefreshView != null) {
			mPullToRefreshView.updateRefreshTime();
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout view) {
		LogPrint.debug(TAG, "onRefresh");
		ScheduleWaittingTodoAdapter2 adapter = getCurAdapter();
		
		// Called by pull-down and by the loader's retry tap. Both restart from the first page
		// using the current search state.
		adapter.getFirstPage(); 
	}

	@Override
	public void onLoad(PullToRefreshLayout view) {
		LogPrint.debug(TAG, "onLoad");
		
		ScheduleWaittingTodoAdapter2 adapter = getCurAdapter();
		// Loading more asks the adapter for the page after the ones it already holds.
		adapter.getNextPage();
	}
	
	/**
	 * 创建今天title
	 * @param context
	 * @param todayCountStr
	 * @param switchStr
	 */
	public static View createTodayTitleView(Context context, String todayCountStr, String switchStr) {
		// Texts are replaced only when non-empty, so otherwise the layout's own text stays. The
		// date line is always filled.
		View view = LayoutInflater.from(context).inflate(R.layout.schedule_title_layout, null);
		
		if (!TextUtils.isEmpty(todayCountStr)) {
			TextView todayCountView = (TextView)view.findViewById(R.id.tv_today_count_schedule_list);
			todayCountView.setText(todayCountStr);
		}
		if (!TextUtils.isEmpty(switchStr)) {
			TextView switchView = (TextView)view.findViewById(R.id.tv_today_switch_schedule_list);
			switchView.setText(switchStr);
		}
		
		TextView timeView = (TextView)view.findViewById(R.id.tv_today_week_schedule_list);
		timeView.setText(ScheduleCalendarFragment.getDateStr());
		
		return view;
	}
	
	private static String getDateStr() {
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();
		calendar.setTime(date);

		// Month and day are zero-padded to two digits. For example, MONTH index 8 gives "9" and
		// then "09", while day 12 stays "12". The weekday text from ScheduleDateUtil follows after
		// a space.
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if (month.length() == 1) {
			month = "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}
		return month + "-" + day + " " + ScheduleDateUtil.getWeek(date);
	}
	
	/**
	 * 创建今天没数据的view
	 * 
	 * @param context
	 * @param text
	 */
	public static View createTodayNoDataOnSearchView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.schedule_item_for_today_no_data, null);
		
		// Unlike createTodayNoDataView, this variant hides the end text and shows only the start
		// text.
		view.findViewById(R.id.tv_end_text).setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(text)) {
			TextView todayCountView = (TextView)view.findViewById(R.id.tv_start_text);
			todayCountView.setText(text);
		}
		
		return view;
	}
	
	/**
	 * 创建今天没数据的view
	 * 
	 * @param context
	 * @param startText
	 */
	public static View createTodayNoDataView(Context context, String startText) {
		View view = LayoutInflater.from(context).inflate(R.layout.schedule_item_for_today_no_data, null);

		if (!TextUtils.isEmpty(startText)) {
			TextView todayCountView = (TextView)view.findViewById(R.id.tv_start_text);
			todayCountView.setText(startText);
		}
		
		return view;
	}
	
	/**
	 * 创建title的view
	 * @param context
	 * @param text
	 */
	public static View createTitleCountView (Context context, String text) {
		
		View titleView = LayoutInflater.from(context).inflate(R.layout.schedule_title_item_layout, null);
		TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_today_count_schedule_title_item);
		
		// Unlike the other builders, this sets the text even when it is null or empty.
		tvTitle.setText(text);
		
		return titleView;
	}
	
	/**
	 * 更改items状态接口
	 */
	public static String getUpdateEntityUrl(String id) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		// Marks one entity as done (currentStatus 1). The id is passed through unchanged as a GET
		// parameter.
		params.put("currentStatus", "1");
		params.put("entityName", "ExtendSchedule");
		params.put("id", id);
		
		String url = AsyncHttpRequestClient.packGetUrl(UPDATE_ENTITYURL, params);
		LogPrint.debug(TAG, "getUpdateEntityUrl url:" + url);
		LogPrint.debug(TAG, "getUpdateEntityUrl params:" + params);

		return url;
	}	
	
	/**
	 * 获取到今天的日程接口
	 *
	 * @param keyWord
	 * @param searchType
	 * @param needCurrentStatus
	 */
	public static String getTodayScheduleUrl(String keyWord, int searchType, boolean needCurrentStatus) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("entityName", "ExtendSchedule");
		params.put("orderBy", "startTime asc");
		
		if(needCurrentStatus) {
			params.put("currentStatus", "0"); //0为待办，1为完成
		}
		
		
		if (!TextUtils.isEmpty(keyWord)) {
			params.put("keyWord", keyWord.trim());
		}
		params.put("searchType", String.valueOf(searchType));
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date()); //当前时间

		// The end of today is computed first and the same Calendar is then reused for the start.
		// Because of the division by 1000, the leftover milliseconds of the current time do not
		// change either value. On a day without a clock change, the end minus the start is
		// 23*3600+59*60+59 = 86399 seconds.
		c.set(Calendar.HOUR_OF_DAY, 23); //设置今天的结束时间
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		long timeOfEnd = (c.getTimeInMillis()) / 1000; //后台是以秒为标准
		
		c.set(Calendar.HOUR_OF_DAY, 0); //设置今天的开始时间
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long timeOfStart = (c.getTimeInMillis()) / 1000;
		
		LogPrint.debug(TAG, "getTodayScheduleUrl timeOfEnd:" + timeOfEnd);
		LogPrint.debug(TAG, "getTodayScheduleUrl timeOfStart" + timeOfStart);
		
		// Selects items that overlap today. That includes items that begin earlier or end later,
		// as long as they start before the end of today and end at or after its start.
		String whereFilter = "UNIX_TIMESTAMP(startTime) < " + timeOfEnd + " AND UNIX_TIMESTAMP(endTime) >= " + timeOfStart;
		
		params.put("whereFilter", whereFilter);
		
	    String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
		LogPrint.debug(TAG, "getTodayScheduleUrl url:" + url);
		LogPrint.debug(TAG, "getTodayScheduleUrl params:" + params);

		return url;
	}
	
	/**
	 * 获取到今天之后的日程接口
	 * @param page
	 * @param keyWord
	 * @param searchType
	 * @param needCurrentStatus
	 */
	public static String getFollowUpScheduleUrl(int page, String keyWord, int searchType, boolean needCurrentStatus) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("entityName", "ExtendSchedule");
		params.put("orderBy", "startTime asc");
		
		if(needCurrentStatus) {
			params.put("currentStatus", "0"); //0为待办，1为完成
		}
		
		if (!TextUtils.isEmpty(keyWord)) {
			// This builder sends the keyword untrimmed, whereas the today, postpone, complete and
			// waiting builders trim it.
			params.put("keyWord", keyWord);
		}
		params.put("searchType", String.valueOf(searchType));
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		
		long timeOfEnd = (c.getTimeInMillis()) / 1000; //后台是以秒为标准
		
		LogPrint.debug(TAG, "getFollowUpScheduleUrl timeOfEnd:" + timeOfEnd);
		
		// Only items that start after 23:59:59 today qualify, in ascending start order, one page
		// at a time.
		params.put("whereFilter", "UNIX_TIMESTAMP(startTime) > " + timeOfEnd);//之后的
		
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(page));
		
		String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
		LogPrint.debug(TAG, "getFollowUpScheduleUrl url:" + url);
		LogPrint.debug(TAG, "getFollowUpScheduleUrl params:" + params);

		return url;
	}
	
	/**
	 * 获取到延期日程的接口
	 * @param page
	 * @param keyWord
	 * @param searchType
	 * @param needCurrentStatus 是否需要currentStatus= 0
	 */
	public static String getPostponeScheduleUrl(int page, String keyWord, int searchType, boolean needCurrentStatus) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("entityName", "ExtendSchedule");
		
		if(needCurrentStatus) {
			params.put("currentStatus", "0"); //0为待办，1为完成
		}
		
		params.put("orderBy", "startTime desc");
		
		if (!TextUtils.isEmpty(keyWord)) {
			params.put("keyWord", keyWord.trim());
		}
		params.put("searchType", String.valueOf(searchType));
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// Midnight today is the cut-off, so an item ending at 00:00:00 today is not included.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long timeOfEnd = (c.getTimeInMillis()) / 1000; //后台是以秒为标准
		LogPrint.debug(TAG, "getPostponeScheduleUrl timeOfEnd:" + timeOfEnd);
		
		// Lists newest first, by the descending startTime order set above.
		String whereFilter = "UNIX_TIMESTAMP(endTime) < " + timeOfEnd; //今天开始之前结束的
		
		params.put("whereFilter", whereFilter);
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(page));
		
		String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
		LogPrint.debug(TAG, "getPostponeScheduleUrl url:" + url);
		LogPrint.debug(TAG, "getPostponeScheduleUrl params:" + params);

		return url;
	}
	
	/**
	 * 获取所有日程的接口
	 * @param page
	 * @param searchWord
	 */
	public static String getAllScheduleUrl(int page, String searchWord) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("entityName", "ExtendSchedule");
		// Search type is fixed at 0, and keyWord is always sent, as an empty string when null.
		// There is no status or date filter.
		params.put("searchType", "0");
		params.put("orderBy", "startTime desc");
		params.put("keyWord", searchWord == null ? "" : searchWord);
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(page));
		
		String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
		LogPrint.debug(TAG, "getAllScheduleUrl url:" + url);
		LogPrint.debug(TAG, "getAllScheduleUrl params:" + params);

		return url;
	}
	
	/**
	 * 获取到完成日程的接口
	 * @param page
	 * @param keyWord
	 * @param searchType
	 */
	public static String getCompleteScheduleUrl(int page, String keyWord, int searchType) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("entityName", "ExtendSchedule");
		// Only completed items are listed, with no date filter, newest first.
		params.put("currentStatus", "1"); //0为待办，1为完成
		params.put("orderBy", "startTime desc");
		if (!TextUtils.isEmpty(keyWord)) {
			params.put("keyWord", keyWord.trim());
		}
		params.put("searchType", String.valueOf(searchType));
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(page));
		
		String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
		LogPrint.debug(TAG, "getCompleteScheduleUrl url:" + url);
		LogPrint.debug(TAG, "getCompleteScheduleUrl params:" + params);

		return url;
	}
	
	/**
	 * 获取到所有待办的接口
	 * 
	 * @param page
	 * @param keyWord
	 * @param searchType
	 */
	public static String getAllWaittingScheduleUrl(int page, String keyWord, int searchType) {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("entityName", "ExtendSchedule");
		// Lists only pending items (status 0), with the keyword, search type and paging
		// parameters.
		params.put("currentStatus", "0"); //0为待办，1为完成
		if (!TextUtils.isEmpty(keyWord)) {
			params.put("keyWord", keyWord.trim());
		}
		params.put("searchType", String.valueOf(searchType));
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("page", String.valueOf(page));
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		long timeOfEnd = (c.getTimeInMillis()) / 1000; //后台是以秒为标准
		
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long timeOfStart = (c.getTimeInMillis()) / 1000;
		
		String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
		LogPrint.debug(TAG, "getAllWaittingScheduleUrl url:" + url);
		LogPrint.debug(TAG, "getAllWaittingScheduleUrl params:" + params);
		
		return url;
	}

}
