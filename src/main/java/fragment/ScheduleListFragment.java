/*
 * Shows a paged schedule list with pull-to-refresh, a keyword search bar and three status tabs,
 * and also offers static helpers that build list header views and the GET URLs for the schedule
 * endpoints. Six adapters are built up front: three for normal listing and three for keyword
 * search, one per search type 0, 1 and 2. getCurAdapter picks one from the shared state
 * mCurRequestType, mIsAllList and mSearchType, and most actions attach it to the list and ask it
 * for its first page. Adapters report back through the OnModuleRequestListener callbacks, which
 * drop any report whose request type, search type or is_all_list flag differs from the current
 * state, so only the shown list drives the loading, empty and error views. The URL helpers fill a
 * map with entity name, ordering, paging and a whereFilter built from local day bounds in seconds,
 * then pass it to AsyncHttpRequestClient.packGetUrl.
 */
package fragment;

import adapter.AllScheduleOrderMarkedAdapter;
import adapter.BaseModuleAdapter;
import adapter.ScheduleWaittingTodoAdapter2;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.schedule.R;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.PullToRefreshLayout;
import com.quaviro.sled.view.SearchBarView;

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
 * 日程列表
 * type:
 * 0:'全部'
 * 1:'未完成'
 * 2:'完成'
 */
public class ScheduleListFragment extends ScheduleBaseFragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshingListener, OnModuleRequestListener {
    /**
     * Sent as the pageSize parameter by every builder below that also adds a page parameter, so
     * page numbers sent to the server count in steps of ten rows.
     */
    public static final int PAGE_SIZE = 10;
    public static final int FOLLOW_UP_PAGE_SIZE = 1000;
    /**
     * Pull-to-refresh wrapper around the real list; its refresh and load-more gestures come back
     * through onRefresh and onLoad, and it must be set before switchStatusChange does anything.
     */
    private CRMListPageListView mPullToRefreshView;
    private ListView mRealListView;
    private LogoLoaderView mLoadView;
    /**
     * Placeholder shown when the current adapter has no rows and no keyword is active;
     * showErrorOrEmptyView wires its end text to open the create-schedule page.
     */
    private View mTodayNoDataView;
    private static final String TAG = "_Schedule_List_Fragment_New_";

    /**
     * List endpoint used by most URL builders here; getMarkedScheduleUrl and getNewAllScheduleUrl
     * use GET_UNDER_OF_USER_SCHEDULE_URL instead.
     */
    public static final String GET_SCHEDULE_URL = ATCompileUtil.UAM_URL + "/webCommon/getList";
    /**
     * Update endpoint shared by getUpdateEntityUrl and getUpdateEntityMarkedUrl; both send their
     * changes as query parameters of a GET URL.
     */
    public static final String UPDATE_ENTITYURL = ATCompileUtil.UAM_URL + "/webCommon/updateEntity";
    public static final String GET_UNDER_OF_USER_SCHEDULE_URL = ATCompileUtil.UAM_URL + "/webCommon/getListUnderOfUser";


    protected View mScheduleModelSwitchView;
    private SearchBarView mSearchView;

    /**
     * Search adapters, one per search type; the digit in the name equals the search type each is
     * given in initAdapter, and getCurAdapter relies on that match.
     */
    private ScheduleWaittingTodoAdapter2 mSearchAllAdapter0;
    private ScheduleWaittingTodoAdapter2 mSearchAllAdapter1;
    private ScheduleWaittingTodoAdapter2 mSearchAllAdapter2;

    /**
     * Normal-mode adapters, one per search type, each set to ModuleRequestType.COMMON so their
     * callbacks only count while no keyword search is active.
     */
    private AllScheduleOrderMarkedAdapter mCommonAdapter0;
    private AllScheduleOrderMarkedAdapter mCommonAdapter1;
    private AllScheduleOrderMarkedAdapter mCommonAdapter2;

    /**
     * Picks which adapter inside the current group is shown; only 0, 1 and 2 map to an adapter in
     * getCurAdapter. It is reset to 0 when the search text is cleared.
     */
    private int mSearchType = 0; //0：全部 1：未完成 2：完成
    /**
     * Set by the list-type switch callback and compared with each callback's is_all_list flag, so
     * reports from the other mode are ignored. getCurAdapter returns the same adapters for both
     * values, so here it also decides which group onInputChanged clears.
     */
    private boolean mIsAllList;
    /**
     * COMMON for the normal list and KEY_WORD once a non-empty search is submitted; it is set back
     * to COMMON when the search text is emptied.
     */
    private ModuleRequestType mCurRequestType = ModuleRequestType.COMMON; //当前请求的类型
    /**
     * Last submitted keyword; onInputSearch compares against it to spot a new search, and
     * showErrorOrEmptyView puts it into the no-results message.
     */
    private String mKeyWord;

    /**
     * Supplies the fragment's content view to the base class; the layout is inflated with no
     * parent, so it is not attached to container here.
     */
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogPrint.debug(TAG,"onCreateView2");
        return inflater.inflate(R.layout.schedule_list_fragmen_layout_new, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        LogPrint.debug(TAG,"initViews");

        mTodayNoDataView = findViewById(R.id.fl_today_no_data);
        mScheduleModelSwitchView = findViewById(R.id.tv_schedule_model_switch);
        mScheduleModelSwitchView.setOnClickListener(this);

        mSearchView = (SearchBarView) findViewById(R.id.search_bar_view_schedule_list);
        mSearchView.setSearchBtnViewable(true);

        // The wrapper is labelled with the class simple name and reports refresh events to this
        // fragment.
        mPullToRefreshView = (CRMListPageListView) findViewById(R.id.lv_schedule_list_page);
        mPullToRefreshView.setLabel(getClass().getSimpleName());
        mPullToRefreshView.setRefreshingListener(this);
        // The inner ListView is what actually holds the adapters; every adapter swap goes through
        // mRealListView, not through the wrapper.
        mRealListView = (ListView) mPullToRefreshView.getContentView();

        mLoadView = (LogoLoaderView) findViewById(R.id.eel_schedule_list_page);
        // The loader starts in LOADING so the screen shows progress until the first request
        // reports back.
        mLoadView.setStatus(LoaderView.Status.LOADING);

        // Adapters must exist before getCurAdapter is used; with the default state (COMMON,
        // mIsAllList false, mSearchType 0) it returns mCommonAdapter0.
        initAdapter();

        mRealListView.setAdapter(getCurAdapter());

        // The search bar's root view starts hidden.
        findViewById(R.id.schedule_search_bar_root_view).setVisibility(View.GONE);
    }

    /**
     * Submitting a search goes to onInputSearch; every text edit goes to onInputChanged, which
     * only acts once the text becomes empty.
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        mSearchView.setOnSearchListener(new SearchBarView.OnSearchListener() {
            @Override
            public boolean onSearch(String searhWord) {
                return onInputSearch(searhWord);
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
                onInputChanged(s);
            }
        });
    }

    /**
     * Switches to keyword mode, resets the search adapters when the keyword changes, and reloads
     * the current adapter. Example: from COMMON with type 0 and the word "abc", mCurRequestType
     * becomes KEY_WORD, all three search adapters are cleared because "abc" differs from null, and
     * mSearchAllAdapter0 is attached and asked for its first page. An empty word leaves the mode
     * unchanged and skips the clearing, yet still stores the word and reloads whatever adapter is
     * current. It always returns true.
     */
    @Override
    public boolean onInputSearch(String searhWord) {
        // Only the COMMON to KEY_WORD switch happens here; an empty word never changes the mode.
        if(!TextUtils.isEmpty(searhWord) && mCurRequestType == ModuleRequestType.COMMON){
            //切换到 搜索状态
            mCurRequestType = ModuleRequestType.KEY_WORD;
        }

        // All three search adapters are cleared, not just the current one, so a later tab change
        // cannot show rows fetched for an older keyword.
        if(!TextUtils.isEmpty(searhWord) && !searhWord.equals(mKeyWord)){
            //如果关键字发生改变 需要清空数据 重新获取
            mSearchAllAdapter0.clearDataAndRequest();
            mSearchAllAdapter1.clearDataAndRequest();
            mSearchAllAdapter2.clearDataAndRequest();
        }
        mKeyWord = searhWord;
        // Every search adapter gets the keyword so whichever tab becomes current later fetches
        // with it.
        mSearchAllAdapter0.setKeyWord(searhWord);
        mSearchAllAdapter1.setKeyWord(searhWord);
        mSearchAllAdapter2.setKeyWord(searhWord);

        BaseModuleAdapter adapter = getCurAdapter();
        mRealListView.setAdapter(adapter);
        // If old rows are still listed, the list scrolls to the top and shows the refresh
        // indicator; an empty adapter instead shows the loading view through showListView.
        if(adapter.getCount() > 0){
            mRealListView.smoothScrollToPosition(0);
            mPullToRefreshView.autoRefreshing();
        }

        adapter.clearRequest();
        adapter.getFirstPage();
        // With no rows yet, the no-argument showListView shows the loader in LOADING rather than
        // the no-data placeholder.
        showListView();
        return true;
    }

    /**
     * Only an emptied field has an effect: the group matching mIsAllList is cleared and its
     * keyword dropped, the state returns to COMMON with type 0, and the chosen adapter reloads.
     * Example: in KEY_WORD mode with mIsAllList false, deleting all text clears the three common
     * adapters (the search ones keep their data) and reloads mCommonAdapter0.
     */
    @Override
    public void onInputChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            if(mIsAllList){
                mSearchAllAdapter0.clearDataAndRequest();
                mSearchAllAdapter1.clearDataAndRequest();
                mSearchAllAdapter2.clearDataAndRequest();

                mSearchAllAdapter0.setKeyWord(null);
                mSearchAllAdapter1.setKeyWord(null);
                mSearchAllAdapter2.setKeyWord(null);
            }else{
                mCommonAdapter0.clearDataAndRequest();
                mCommonAdapter1.clearDataAndRequest();
                mCommonAdapter2.clearDataAndRequest();

                mCommonAdapter0.setKeyWord(null);
                mCommonAdapter1.setKeyWord(null);
                mCommonAdapter2.setKeyWord(null);
            }
            mKeyWord = null;
            mSearchType = 0;
            mCurRequestType = ModuleRequestType.COMMON;
            BaseModuleAdapter adapter = getCurAdapter();
            mRealListView.setAdapter(adapter);
            adapter.clearRequest();
            adapter.getFirstPage();
            // Here getFirstPage runs before the row count is checked, the reverse of
            // onInputSearch, so the count reflects the adapter right after the first-page call.
            if(adapter.getCount() > 0){
                mPullToRefreshView.autoRefreshing();
            }
            showListView();
        }
    }

    /**
     * Adapters call this to change list type: 0 sets all-list mode, 1 clears it, and any other
     * value is ignored. Both cases go through setCurAdapter; since getCurAdapter returns the same
     * adapter for either mode, the visible effect is a reload plus a change in which callbacks are
     * accepted.
     */
    private OnListTypeSwitchListener mListTypeSwitchListener = new OnListTypeSwitchListener(){
        @Override
        public void onListTypeSwitch(int type) {
            switch (type){
                case 0:
                    //跳转到'全部'
                    mIsAllList = true;
                    setCurAdapter();
                    break;
                case 1:
                    //跳转到'未完成'
                    mIsAllList = false;
                    setCurAdapter();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Builds the six adapters with this fragment as their request listener; each adapter's search
     * type and request type are what the callbacks later send back for filtering. The search
     * adapters take mKeyWord, which is still null when this runs from initViews.
     */
    private void initAdapter() {
        mCommonAdapter0 = new AllScheduleOrderMarkedAdapter(getBaseActivity());
        mCommonAdapter0.setSearchType(0);
        mCommonAdapter0.setKeyWord(null);
        mCommonAdapter0.setIsAllList(true,false);
        mCommonAdapter0.setModuleRequestType(ModuleRequestType.COMMON);
        mCommonAdapter0.setOnRequestListener(this);
        mCommonAdapter0.setOnListTypeSwitchListener(mListTypeSwitchListener);

        mCommonAdapter1 = new AllScheduleOrderMarkedAdapter(getBaseActivity());
        mCommonAdapter1.setSearchType(1);
        mCommonAdapter1.setKeyWord(null);
        mCommonAdapter1.setIsAllList(true,false);
        mCommonAdapter1.setModuleRequestType(ModuleRequestType.COMMON);
        mCommonAdapter1.setOnRequestListener(this);
        mCommonAdapter1.setOnListTypeSwitchListener(mListTypeSwitchListener);

        mCommonAdapter2 = new AllScheduleOrderMarkedAdapter(getBaseActivity());
        mCommonAdapter2.setSearchType(2);
        mCommonAdapter2.setKeyWord(null);
        mCommonAdapter2.setIsAllList(true,false);
        mCommonAdapter2.setModuleRequestType(ModuleRequestType.COMMON);
        mCommonAdapter2.setOnRequestListener(this);
        mCommonAdapter2.setOnListTypeSwitchListener(mListTypeSwitchListener);

        // Search adapters are set to KEY_WORD, so their callbacks only match the current state
        // after onInputSearch switches modes.
        mSearchAllAdapter0 = new ScheduleWaittingTodoAdapter2(getBaseActivity());
        mSearchAllAdapter0.setIsAllList(true,false);
        mSearchAllAdapter0.setOnRequestListener(this);
        mSearchAllAdapter0.setOnListTypeSwitchListener(mListTypeSwitchListener);
        mSearchAllAdapter0.setSearchType(0);
        mSearchAllAdapter0.setKeyWord(mKeyWord);
        mSearchAllAdapter0.setModuleRequestType(ModuleRequestType.KEY_WORD);

        mSearchAllAdapter1 = new ScheduleWaittingTodoAdapter2(getBaseActivity());
        mSearchAllAdapter1.setIsAllList(true,false);
        mSearchAllAdapter1.setOnRequestListener(this);
        mSearchAllAdapter1.setOnListTypeSwitchListener(mListTypeSwitchListener);
        mSearchAllAdapter1.setSearchType(1);
        mSearchAllAdapter1.setKeyWord(mKeyWord);
        mSearchAllAdapter1.setModuleRequestType(ModuleRequestType.KEY_WORD);

        mSearchAllAdapter2 = new ScheduleWaittingTodoAdapter2(getBaseActivity());
        mSearchAllAdapter2.setIsAllList(true,false);
        mSearchAllAdapter2.setOnRequestListener(this);
        mSearchAllAdapter2.setSearchType(2);
        mSearchAllAdapter2.setKeyWord(mKeyWord);
        mSearchAllAdapter2.setModuleRequestType(ModuleRequestType.KEY_WORD);
    }

    /**
     * When hidden, the list jumps to the top and any refresh indicator stops; when shown, the
     * current adapter reloads its first page, with the refresh indicator if it already has rows
     * and the loading view if it has none. Calls made before initViews has set the wrapper are
     * ignored.
     */
    @Override
    public void switchStatusChange(boolean switchToShow) {
        LogPrint.debug(TAG, "switchStatusChange:"+switchToShow);
        if(mPullToRefreshView == null)
            return;
        if(!switchToShow){
            mRealListView.setSelection(0);
            mPullToRefreshView.refreshComplete();
        } else {
            BaseModuleAdapter adapter = getCurAdapter();
            if(adapter.getCount() > 0) {
                mRealListView.setSelection(0);
                mPullToRefreshView.refreshComplete();
                mPullToRefreshView.autoRefreshing();
            }
            adapter.getFirstPage();
            showListView();
        }
    }

    /**
     * Sets the visibility of list, loader and placeholder from the current adapter's row count.
     * With rows the list shows and both others hide; with none the list hides and the type picks
     * the rest: -10086 shows the loader, any other value shows the placeholder. Example:
     * showErrorOrEmptyView(0) on an empty adapter ends here with the placeholder visible and the
     * loader hidden. Each change is guarded by a visibility check so views are only touched when
     * needed.
     */
    public void showListView(int type) {
        BaseModuleAdapter adapter = getCurAdapter();
        if (adapter.getCount() > 0) {
            if(mTodayNoDataView.getVisibility() != View.INVISIBLE)
                mTodayNoDataView.setVisibility(View.GONE);
            if(mLoadView.getVisibility() != View.INVISIBLE)
                mLoadView.setVisibility(View.INVISIBLE);
            if(mPullToRefreshView.getVisibility() != View.VISIBLE)
                mPullToRefreshView.setVisibility(View.VISIBLE);
        } else {
            if(type == -10086) {
                if(mLoadView.getVisibility() != View.VISIBLE)
                    mLoadView.setVisibility(View.VISIBLE);
                if (mTodayNoDataView.getVisibility() != View.INVISIBLE)
                    mTodayNoDataView.setVisibility(View.INVISIBLE);
            } else {
                if (mLoadView.getVisibility() != View.INVISIBLE)
                    mLoadView.setVisibility(View.INVISIBLE);
                if(mTodayNoDataView.getVisibility() != View.VISIBLE)
                    mTodayNoDataView.setVisibility(View.VISIBLE);
            }

            if (mPullToRefreshView.getVisibility() != View.INVISIBLE)
                mPullToRefreshView.setVisibility(View.INVISIBLE);
        }
        // Any visible loader is reset to LOADING, so callers that want the EMPTY status, as
        // showErrorOrEmptyView does, must set it after this call.
        if(mLoadView.getVisibility() == View.VISIBLE)
            mLoadView.setStatus(LoaderView.Status.LOADING);
    }

    /**
     * The default argument takes the loader path, so an empty list shows loading progress rather
     * than the placeholder.
     */
    public void showListView(){
        showListView(-10086);
    }


    /**
     * Callers pass 0 after a finished or successful request and 1 after a failure. Only an empty
     * list (placeholder visible after showListView) gets further handling: type 0 with a keyword
     * shows the loader in EMPTY with a message naming the keyword; type 0 without one keeps the
     * placeholder and makes its end text open the create-schedule page for now; any other type
     * shows the loader with a retry message. Example: a search for "abc" that finds nothing ends
     * with the loader showing the no-results text that contains "abc".
     */
    public void showErrorOrEmptyView(int type) {
        showListView(type);
        if(mTodayNoDataView.getVisibility() == View.VISIBLE) {
            if(type == 0) {
                if(mKeyWord != null && !"".equals(mKeyWord)) {
                    mLoadView.setVisibility(View.VISIBLE);
                    mTodayNoDataView.setVisibility(View.GONE);

                    mLoadView.setStatus(LoaderView.Status.EMPTY, "没有搜索到“" + mKeyWord + "”的数据");
                } else {
                    mLoadView.setVisibility(View.INVISIBLE);
                    mTodayNoDataView.setVisibility(View.VISIBLE);
                    // The click listener is set again on every empty result; it looks the end text
                    // up from the fragment root each time.
                    findViewById(R.id.tv_end_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ScheduleWaittingTodoAdapter2.startCreateSchedulePage(getActivity(),new Date());
                        }
                    });
                }
            } else {
                mLoadView.setVisibility(View.VISIBLE);
                mTodayNoDataView.setVisibility(View.GONE);

                mLoadView.setStatus(LoaderView.Status.EMPTY, "网络异常，请点击重试");
            }

            // A visible loader becomes a retry button that reloads the current adapter through
            // onRefresh; a tap while the status is already LOADING does nothing, so repeated taps
            // start no extra requests.
            if(mLoadView.getVisibility() == View.VISIBLE) {
                mLoadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mLoadView.getStatus() != LoaderView.Status.LOADING) {
                            LogPrint.debug(TAG, "mLogoLoadView.setOnClickListener");
                            mLoadView.setStatus(LoaderView.Status.LOADING);
                            onRefresh(mPullToRefreshView);
                        }
                    }
                });
            }
        }

    }


    //当前列表的adapter
    private BaseModuleAdapter getCurAdapter(){
        LogPrint.debug(TAG, "getCurAdapter:mSearchType->"+mSearchType);
        LogPrint.debug(TAG, "getCurAdapter:mCurRequestType->"+mCurRequestType);
        BaseModuleAdapter rt = null;
        switch (mCurRequestType){
            case COMMON: //正常
                if(mIsAllList){
                    switch (mSearchType){
                        case 0: //全部
                            rt = mCommonAdapter0;
                            break;
                        case 1: //未完成
                            rt = mCommonAdapter1;
                            break;
                        case 2: //完成
                            rt = mCommonAdapter2;
                            break;
                    }
                }else{
                    switch (mSearchType){
                        case 0: //全部
                            rt = mCommonAdapter0;
                            break;
                        case 1: //未完成
                            rt = mCommonAdapter1;
                            break;
                        case 2: //完成
                            rt = mCommonAdapter2;
                            break;
                    }
                }
                break;
            case KEY_WORD: //搜索
                if(mIsAllList){
                    switch (mSearchType){
                        case 0: //全部
                            rt = mSearchAllAdapter0;
                            break;
                        case 1: //未完成
                            rt = mSearchAllAdapter1;
                            break;
                        case 2: //完成
                            rt = mSearchAllAdapter2;
                            break;
                    }
                }else{
                    switch (mSearchType){
                        case 0: //全部
                            rt = mSearchAllAdapter0;
                            break;
                        case 1: //未完成
                            rt = mSearchAllAdapter1;
                            break;
                        case 2: //完成
                            rt = mSearchAllAdapter2;
                            break;
                    }
                }
                break;
            case FILTER: //筛选
                if(mIsAllList){
                    switch (mSearchType){
                        case 0: //全部
                            break;
                        case 1: //未完成
                            break;
                        case 2: //完成
                            break;
                    }
                }else{
                    switch (mSearchType){
                        case 0: //全部
                            break;
                        case 1: //未完成
                            break;
                        case 2: //完成
                            break;
                    }
                }
                break;
        }

        return rt;
    }

    //设置adapter
    private void setCurAdapter(){
        BaseModuleAdapter adapter = getCurAdapter();
        mRealListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0) {
            adapter.clearRequest();
            mRealListView.setSelection(0);
            mPullToRefreshView.refreshComplete();
            mPullToRefreshView.autoRefreshing();
        }
        showListView();
        adapter.getFirstPage();
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Only the match against the current state is checked here; after the checks this callback
     * changes no views.
     */
    @Override
    public void onRequestStart(ModuleRequestType type,int searchType,JSONObject extraData) {
        LogPrint.debug(TAG, "onRequestStart:type->"+type+"\tsearchType->"+searchType);
        // A missing extraData counts as not all-list, so such reports only match while mIsAllList
        // is false.
        boolean isAllList = extraData == null ? false : JsonUtil.getBoolean(extraData, "is_all_list");
        if(isAllList != mIsAllList){
            return;
        }

        if(mCurRequestType != type){
            return;
        }

        if(mSearchType != searchType){
            return;
        }
    }

    /**
     * A matching report runs the type-0 empty handling and then stops the refresh indicator;
     * reports from other adapters return before either step.
     */
    @Override
    public void onRequestFinish(ModuleRequestType type,int searchType,JSONObject extraData) {
        LogPrint.debug(TAG, "onRequestStart:type->"+type+"\tsearchType->"+searchType);
        boolean isAllList = extraData == null ? false : JsonUtil.getBoolean(extraData, "is_all_list");
        if(isAllList != mIsAllList){
            return;
        }

        if(mCurRequestType != type){
            return;
        }

        if(mSearchType != searchType){
            return;
        }

        // Type 0 means the list is judged as empty data rather than a failure, so an empty result
        // shows the placeholder or the no-results message.
        showErrorOrEmptyView(0);
            if (mPullToRefreshView != null)
                mPullToRefreshView.refreshComplete();
    }

    /**
     * A message from the server is shown as a short toast, but only when the reporting adapter is
     * the one on screen.
     */
    @Override
    public void onRequestTost(ModuleRequestType type,int searchType,String msg,JSONObject extraData) {
        LogPrint.debug(TAG, "onRequestTost:type->"+type+"\tsearchType->"+searchType);
        boolean isAllList = extraData == null ? false : JsonUtil.getBoolean(extraData, "is_all_list");
        if(isAllList != mIsAllList){
            return;
        }

        if(mCurRequestType != type){
            return;
        }

        if(mSearchType != searchType){
            return;
        }

        BaseApplication.Instance.postToast(msg,Toast.LENGTH_SHORT);
    }

    /**
     * A matching failure calls showErrorOrEmptyView with 1, which shows the retry message only if
     * the list has no rows; rows already listed stay visible.
     */
    @Override
    public void onRequestFail(ModuleRequestType type,int searchType,JSONObject extraData) {
        LogPrint.debug(TAG, "onRequestFail:type->"+type+"\tsearchType->"+searchType);

        boolean isAllList = extraData == null ? false : JsonUtil.getBoolean(extraData, "is_all_list");
        if(isAllList != mIsAllList){
            return;
        }

        if(mCurRequestType != type){
            return;
        }

        if(mSearchType != searchType){
            return;
        }

        showErrorOrEmptyView(1);
    }

    /**
     * The empty or no-results view is only updated for the adapter on screen, while the refresh
     * time label is updated after any adapter's success.
     */
    @Override
    public void onRequestSuccess(ModuleRequestType type,int searchType,JSONObject extraData) {
        LogPrint.debug(TAG, "onRequestSuccess:type->"+type+"\tsearchType->"+searchType);
        boolean isAllList = extraData == null ? false : JsonUtil.getBoolean(extraData, "is_all_list");
        if(isAllList == mIsAllList && mCurRequestType == type && mSearchType == searchType){
            showErrorOrEmptyView(0);
        }
        if (mPullToRefreshView != null)
            mPullToRefreshView.updateRefreshTime();
    }

    /**
     * Pull-down reloads the first page of whichever adapter is current at that moment.
     */
    @Override
    public void onRefresh(PullToRefreshLayout view) {
        LogPrint.debug(TAG, "onRefresh");
        getCurAdapter().getFirstPage();
    }

    /**
     * Pull-up asks the current adapter for its next page; paging state lives in the adapter.
     */
    @Override
    public void onLoad(PullToRefreshLayout view) {
        LogPrint.debug(TAG, "onLoad");
        getCurAdapter().getNextPage();
    }

    /**
     * Builds the first header for today's date, with today's count text and optional switch text.
     */
    public static View createTodayTitleView(Context context,String todayCountStr,String switchStr) {
        return createFirstTitleView(context,new Date(), todayCountStr, switchStr,"-");
    }

    /**
     * With a keyword the header reads "搜索（count）"; without one it reads the month and day, the
     * week from ScheduleDateUtil and the count. Example: Calendar.MONTH 2, day 5 and count 3 give
     * "03月05日 " plus the week and "（3）".
     */
    public static View createOneDateTitleView(Context context,int count,Date date,String mKeyWord) {
        View view = null;
        if(!TextUtils.isEmpty(mKeyWord)){
            view =  createFirstTitleView(context,date, "搜索（" + count + "）", null,null);
        }else{
            String countStr = getDateStr(date,false,null);
            view =  createFirstTitleView(context,date, countStr + " " + ScheduleDateUtil.getWeek(date) +"（" + count + "）", null,null);
        }
        return view;
    }

    /**
     * Count and switch text are each shown only when non-empty. The date view always gets "MM-DD"
     * plus the week, but it is made invisible when the switch text is empty, so it keeps its space
     * in the layout.
     */
    public static View createFirstTitleView(Context context,Date date,String todayCountStr, String switchStr,String split) {
        View view = LayoutInflater.from(context).inflate(R.layout.schedule_title_layout, null);
        TextView todayCountView = (TextView) view.findViewById(R.id.tv_today_count_schedule_list);
        if (!TextUtils.isEmpty(todayCountStr)) {
            todayCountView.setVisibility(View.VISIBLE);
            todayCountView.setText(todayCountStr);
        } else {
            todayCountView.setVisibility(View.GONE);
        }
        TextView switchView = (TextView) view.findViewById(R.id.tv_today_switch_schedule_list);
        if (!TextUtils.isEmpty(switchStr)) {
            switchView.setVisibility(View.VISIBLE);
            switchView.setText(switchStr);
        } else {
            switchView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(switchStr))
            view.findViewById(R.id.tv_today_week_schedule_list).setVisibility(View.INVISIBLE);

        TextView timeView = (TextView) view.findViewById(R.id.tv_today_week_schedule_list);
        timeView.setText(getDateStr(date,true,"-"));

        return view;
    }

    /**
     * Zero-pads the month and day to two digits; Calendar.MONTH is zero-based, so 1 is added
     * first. Example: Calendar.MONTH 0 and day 7 give "01" and "07"; with split "-" and needWeek
     * true the result is "01-07 " plus the week, and with an empty split it is "01月07日".
     */
    private static String  getDateStr(Date date,boolean needWeek,String split) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (day.length() == 1) {
            day = "0" + day;
        }
        String dayStr;
        if(TextUtils.isEmpty(split)) {
            dayStr = month + "月" + day + "日" +(needWeek ?  " " + ScheduleDateUtil.getWeek(date) : "");
        } else {
            dayStr = month + split + day +(needWeek ? " "+ ScheduleDateUtil.getWeek(date) : "");
        }
        return dayStr;
    }

    /**
     * Same placeholder layout as createTodayNoDataView but with the end text hidden; the start
     * text keeps its layout default when text is empty.
     */
    public static View createTodayNoDataOnSearchView(Context context,String text) {
        View view =  LayoutInflater.from(context).inflate(R.layout.schedule_item_for_today_no_data, null);
        view.findViewById(R.id.tv_end_text).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(text)) {
            TextView todayCountView = (TextView) view.findViewById(R.id.tv_start_text);
            todayCountView.setText(text);
        }

        return view;
    }

    /**
     * Keeps the end text visible and replaces the start text only when startText is non-empty.
     */
    public static View createTodayNoDataView(Context context,String startText) {
        View view =  LayoutInflater.from(context).inflate(R.layout.schedule_item_for_today_no_data, null);
        if (!TextUtils.isEmpty(startText)) {
            TextView todayCountView = (TextView) view.findViewById(R.id.tv_start_text);
            todayCountView.setText(startText);
        }

        return view;
    }

    /**
     * Single-line title row; the text is set as given, with no empty check.
     */
    public static View createTitleCountView(Context context,String text) {
        View titleView = LayoutInflater.from(context).inflate(R.layout.schedule_title_item_layout, null);
        TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_today_count_schedule_title_item);
        tvTitle.setText(text);
        return titleView;
    }

    /**
     * The week view is only filled when week is non-empty; otherwise it keeps whatever the layout
     * gives it.
     */
    public static View createTitleCountView(Context context,String text,String week) {
        View titleView = LayoutInflater.from(context).inflate(R.layout.schedule_title_item_layout, null);
        TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_today_count_schedule_title_item);
        TextView tvWeek = (TextView) titleView.findViewById(R.id.tv_today_week_schedule_title_item);
        if(!TextUtils.isEmpty(week)) {
            tvWeek.setText(week);
        }
        tvTitle.setText(text);
        return titleView;
    }

    /**
     * Builds the update URL that sends currentStatus "1" for the given schedule id, as query
     * parameters of a GET.
     */
    public static String getUpdateEntityUrl(String id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("currentStatus", "1");
        params.put("entityName", "ExtendSchedule");
        params.put("id", id);

        String url = AsyncHttpRequestClient.packGetUrl(UPDATE_ENTITYURL, params);
        LogPrint.debug(TAG, "getUpdateEntityUrl url:" + url);
        LogPrint.debug(TAG, "getUpdateEntityUrl params:" + params.toString());
        return url;
    }

    /**
     * 获取今日日程url
     */
    public static String getTodayScheduleUrl(String keyWord, int searchType,boolean needCurrentStatus) {
        // Schedules that overlap today, oldest start first, with no paging parameters. The keyword
        // is trimmed and sent only when non-empty, and currentStatus "0" is added only when asked
        // for.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("orderBy", "startTime asc");
        if(needCurrentStatus) {
            params.put("currentStatus", "0");
        }
        if(!TextUtils.isEmpty(keyWord)){
            params.put("keyWord", keyWord.trim());
        }
        params.put("searchType", String.valueOf(searchType));
        // Both bounds come from one calendar set to now; only hour, minute and second change, so
        // both stay on today's local date. The leftover milliseconds of now are dropped by the
        // division by 1000.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        long timeOfEnd = c.getTimeInMillis()/1000;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long timeOfStart = c.getTimeInMillis()/1000;
        LogPrint.debug(TAG, "getTodayScheduleUrl timeOfEnd:" + timeOfEnd);
        LogPrint.debug(TAG, "getTodayScheduleUrl timeOfStart" + timeOfStart);
        // Overlap test: a schedule counts if it starts before 23:59:59 today and ends at or after
        // 00:00:00 today. Example: one running from 22:00 yesterday to 01:00 today is included,
        // while one starting exactly at 23:59:59 is not.
        params.put("whereFilter", "UNIX_TIMESTAMP(startTime) < " + timeOfEnd + " AND UNIX_TIMESTAMP(endTime) >= " + timeOfStart);

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getTodayScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getTodayScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * 获取跟进页面日程url
     */
    public static String getFollowUpScheduleUrl(int page, String keyWord, int searchType,boolean needCurrentStatus) {
        // Schedules starting after 23:59:59 today, oldest start first and paged. The keyword is
        // passed as is here, without the trim the other builders apply.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("orderBy", "startTime asc");
        if(needCurrentStatus) {
            params.put("currentStatus", "0");
        }
        if(!TextUtils.isEmpty(keyWord)){
            params.put("keyWord", keyWord);
        }
        params.put("searchType", String.valueOf(searchType));
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        long timeOfEnd = c.getTimeInMillis() / 1000;
        LogPrint.debug(TAG, "getFollowUpScheduleUrl timeOfEnd:" + timeOfEnd);
        params.put("whereFilter", "UNIX_TIMESTAMP(startTime) > " + timeOfEnd);
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getFollowUpScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getFollowUpScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * 获取推迟页面日程url
     */
    public static String getPostponeScheduleUrl(int page, String keyWord, int searchType,boolean needCurrentStatus) {
        // Schedules that ended before 00:00:00 today, newest start first and paged.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        if(needCurrentStatus) {
            params.put("currentStatus", "0");
        }
        params.put("orderBy", "startTime desc");
        if(!TextUtils.isEmpty(keyWord)){
            params.put("keyWord", keyWord.trim());
        }
        params.put("searchType", String.valueOf(searchType));
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        long timeOfEnd = c.getTimeInMillis() / 1000;
        LogPrint.debug(TAG, "getPostponeScheduleUrl timeOfEnd:" + timeOfEnd);
        params.put("whereFilter", "UNIX_TIMESTAMP(endTime) < " + timeOfEnd);
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getPostponeScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getPostponeScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * No time filter; the keyword parameter is always present and becomes an empty string when
     * null, and searchType is fixed at "0" whatever the caller's tab.
     */
    public static String getAllScheduleUrl(int page, String searchWord) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("searchType", "0");
        params.put("orderBy", "startTime desc");
        params.put("keyWord", searchWord == null ? "" : searchWord);
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getAllScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getAllScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * Marked rows sort first, then by earliest start. Without a keyword only schedules ending at
     * or after the start of today are listed; with a keyword the time filter is left out so every
     * date is searched.
     */
    public static String getAllScheduleMarkedUrl(int page, String searchWord) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("searchType", "0");
        params.put("orderBy", "marked desc,startTime asc");
        params.put("keyWord", searchWord == null ? "" : searchWord);
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        long timeOfEnd = c.getTimeInMillis() / 1000;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long timeOfStart = c.getTimeInMillis() / 1000;

        if(TextUtils.isEmpty(searchWord)) {
            params.put("whereFilter", "UNIX_TIMESTAMP(endTime) >= " + timeOfStart);
        }

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getAllScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getAllScheduleUrl params:" + params.toString());
        return url;
    }


    /**
     * Same overlap window as getTodayScheduleUrl but for the given date, newest start first and
     * paged. The window is only added when the keyword is empty, so a search ignores the date.
     */
    public static String getOneDaySchedule(int page, String searchWord, int searchType,Date date) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("searchType", String.valueOf(searchType));
        params.put("orderBy", "startTime desc");
        params.put("keyWord", searchWord == null ? "" : searchWord);
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));

        if (TextUtils.isEmpty(searchWord)) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);

            long timeOfEnd = c.getTimeInMillis()/1000;
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            long timeOfStart = c.getTimeInMillis()/1000;

            params.put("whereFilter", "UNIX_TIMESTAMP(startTime) < " + timeOfEnd + " AND UNIX_TIMESTAMP(endTime) >= " + timeOfStart);
        }

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getOneDaySchedule url:" + url);
        LogPrint.debug(TAG, "getOneDaySchedule params:" + params.toString());
        return url;
    }

    /**
     * Lists schedules with currentStatus "1", newest start first and paged, with no time filter.
     */
    public static String getCompleteScheduleUrl(int page, String keyWord, int searchType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("currentStatus", "1");
        params.put("orderBy", "startTime desc");
        if(!TextUtils.isEmpty(keyWord)){
            params.put("keyWord", keyWord.trim());
        }
        params.put("searchType", String.valueOf(searchType));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));

        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getCompleteScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getCompleteScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * Lists schedules with currentStatus "0", paged; no orderBy and no whereFilter are put into
     * the parameters.
     */
    public static String getAllWaittingScheduleUrl(int page, String keyWord, int searchType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("currentStatus", "0");
        if(!TextUtils.isEmpty(keyWord)){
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

        long timeOfEnd = c.getTimeInMillis() / 1000;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long timeOfStart = c.getTimeInMillis() / 1000;
        String url = AsyncHttpRequestClient.packGetUrl(GET_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getAllWaittingScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getAllWaittingScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * Sends marked "true" to the under-of-user endpoint, oldest start first. As in
     * getAllScheduleMarkedUrl, schedules ending before today are only filtered out when no keyword
     * is given.
     */
    public static String getMarkedScheduleUrl(int page,int pageSize,String keyWord, int searchType, boolean needCurrentStatus){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("orderBy", "startTime asc");
        if (needCurrentStatus) {
            params.put("currentStatus", "0");
        }
        if (!TextUtils.isEmpty(keyWord)) {
            params.put("keyWord", keyWord.trim());
        }
        params.put("searchType", String.valueOf(searchType));
        params.put("marked", "true");
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        long timeOfEnd = c.getTimeInMillis() / 1000;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long timeOfStart = c.getTimeInMillis() / 1000;
        LogPrint.debug(TAG, "getTodayScheduleUrl timeOfEnd:" + timeOfEnd);
        LogPrint.debug(TAG, "getTodayScheduleUrl timeOfStart" + timeOfStart);
        if (TextUtils.isEmpty(keyWord)) {
            params.put("whereFilter", "UNIX_TIMESTAMP(endTime) >= " + timeOfStart);
        }

        String url = AsyncHttpRequestClient.packGetUrl(GET_UNDER_OF_USER_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getTodayScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getTodayScheduleUrl params:" + params.toString());
        return url;
    }


    /**
     * Paged list from the under-of-user endpoint, oldest start first, always limited to schedules
     * ending at or after 00:00:00 today, even during a keyword search.
     */
    public static String getNewAllScheduleUrl(int page, String keyWord, int searchType, boolean needCurrentStatus){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        params.put("orderBy", "startTime asc");
        if (needCurrentStatus) {
            params.put("currentStatus", "0");
        }
        if (!TextUtils.isEmpty(keyWord)) {
            params.put("keyWord", keyWord.trim());
        }
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("page", String.valueOf(page));
        params.put("searchType", String.valueOf(searchType));
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        long timeOfEnd = c.getTimeInMillis() / 1000;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long timeOfStart = c.getTimeInMillis() / 1000;
        LogPrint.debug(TAG, "getTodayScheduleUrl timeOfEnd:" + timeOfEnd);
        LogPrint.debug(TAG, "getTodayScheduleUrl timeOfStart" + timeOfStart);
        params.put("whereFilter", "UNIX_TIMESTAMP(endTime) >= " + timeOfStart);

        String url = AsyncHttpRequestClient.packGetUrl(GET_UNDER_OF_USER_SCHEDULE_URL, params);
        LogPrint.debug(TAG, "getTodayScheduleUrl url:" + url);
        LogPrint.debug(TAG, "getTodayScheduleUrl params:" + params.toString());
        return url;
    }

    /**
     * The marked flag is sent as the text "true" or "false", for the given schedule id.
     */
    public static String getUpdateEntityMarkedUrl(String id, boolean marked){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("marked",Boolean.toString(marked));
        params.put("entityName", "ExtendSchedule");
        params.put("id", id);

        String url = AsyncHttpRequestClient.packGetUrl(UPDATE_ENTITYURL, params);
        LogPrint.debug(TAG, "getUpdateEntityUrl url:" + url);
        LogPrint.debug(TAG, "getUpdateEntityUrl params:" + params.toString());
        return url;
    }
}
