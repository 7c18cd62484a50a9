/*
 * Shows scheduling data in one Android list, in one of two modes: a single "all" list (or a
 * one-day list in calendar mode), or stacked sections for today, follow-up, postponed and
 * completed entries. Each section is a LinkedList that starts with a title sentinel string,
 * followed by JSONObject rows or a no-data marker; getCount and getItem join the sections into one
 * position range. getFirstPage and getNextPage first run a one-time login-user lookup, then start
 * one AsyncTask per section. Each task fetches a page on a background thread and rebuilds or
 * appends its list. onTaskPost waits until all four finish flags are set, then fills in missing
 * titles, chooses the paging mode and notifies the listener and the view. Row actions (delete,
 * mark complete) ask for confirmation, call the server, then remove the row and backfill it
 * through refreshOnRemoveItem.
 */
package adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.schedule.R;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import entity.ModuleRequestType;

import fragment.ScheduleFragment;
import fragment.ScheduleListFragment;

import interfaces.OnListTypeSwitchListener;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ScheduleDateUtil;

import view.CRMListPageListView;
import view.CommonDialog2;
import view.SlideItemView;

/**
 * 用于待办和日程的Adapter
 */
public class ScheduleWaittingTodoAdapter extends BaseModuleAdapter {
    private static final String TAG = "ScheduleWaittingTodoAdapter2New";
    /**
     * Sentinel strings stored as the first element of a section list; getView tells header rows
     * apart by equals on these values, so each must differ from the others and from any real text
     * a list can hold. getAllScheduleList adds the literal value of ALL_TITLE_STR directly, so
     * that literal and this constant must stay the same.
     */
    private static final String ALL_TITLE_STR = "all_title_title";
    private static final String TODAY_TITLE_STR = "title_title_title";
    private static final String FOLLOW_UP_TITLE_STR = "follow_up_title_str";
    private static final String POSTPONE_TITLE_STR = "postpone_title_str";
    private static final String COMPLETE_TITLE_STR = "complete_title_str";

    /**
     * Marker appended after a title when a section has no rows in a plain request; getView turns
     * it into a no-data view whose end text opens the create-schedule page.
     */
    private static final String TITLE_STR_TODAY_NO_DATA  = "TITLE_STR_TODAY_NO_DATA";
    /**
     * Used both as a marker stored in a list and as a String.format pattern; getView fills its %s
     * with mKeyWord, or with an empty string when the keyword is null.
     */
    private static final String TITLE_STR_NO_DATA_ON_SEARCH_STR = "没有搜索到‘%s’的数据";
    /**
     * Labels for the switch text on the top title row; the all list shows the to-do label and the
     * sectioned list shows the all label.
     */
    public static final String SWITCH_TO_ALL_STR = "切换到全部列表";
    public static final String SWITCH_TO_WAING_TO_DO_STR = "切换到待办列表";

    /**
     * Cached by their getters so every row shares one listener instance; each listener reads the
     * row position back from a view tag that getView sets.
     */
    protected View.OnClickListener mClickToHomePageListener, mClickToUpdateEntityListener;

    /**
     * Holds the all or one-day list: a title sentinel, then rows or a no-data marker;
     * resetCalendarList can also put the pull-up view in it, which getView returns as-is.
     */
    private LinkedList<Object> mAllScheduleList = new LinkedList<Object>();
    /**
     * Today section. The object also serves as the lock for clearRequest, clearData and
     * onTaskPost, so those three never interleave.
     */
    private LinkedList<Object> mTodayList = new LinkedList<Object>();
    private LinkedList<Object> mFollowUpList = new LinkedList<Object>();
    private LinkedList<Object> mPostponeList = new LinkedList<Object>();
    private LinkedList<Object> mCompleteList = new LinkedList<Object>();

    /**
     * One task per section. Each start method returns early while its task exists and is not
     * FINISHED, so a second request for the same section is dropped rather than queued.
     */
    private AsyncTask<Long, Integer, Boolean> mGetAllScheduleTask, mGetTodayTask, mGetFollowUpTask, mGetPostponeTask, mGetCompleteTask;
    private ProgressDialog mProgressDialog;

    /**
     * Last page loaded per section; getNextPage asks for counter + 1. Today has no counter because
     * its list comes from one request with no page number.
     */
    private int mCurPageForAll = 0, mCurPageForFollowUp = 0, mCurPageForPostpone = 0, mCurPageForComplete = 0;

    /**
     * Totals taken from the "count" field of each response. removeItem decrements them, getView
     * shows them in titles, and refreshOnRemoveItem compares them with the rows on screen to
     * decide whether to backfill.
     */
    private int mAllScheduleCount = 0, mTodayCount = 0, mFollowUpCount = 0, mPostponeCount = 0, mCompleteCount = 0;

    /**
     * onTaskPost reports only when all four finish flags are true, so every start path sets the
     * flags of the sections it does not fetch to true up front. For example, a next-page request
     * for follow-up sets today, postpone and complete to finished before it starts.
     */
    private boolean mGetTodayFinish = true, mGetFollowUpFinish = true, mGetPostponeFinish = true, mGetCompleteFinish = true;
    private boolean mGetTodaySuccess = true, mGetFollowUpSuccess = true, mGetPostponeSuccess = true, mGetCompleteSuccess = true;

    /**
     * Overwritten by each follow-up, postpone, all or complete response and passed to
     * initConvertView for every row.
     */
    protected boolean mIsAuthority = true;
    private boolean mIsAllList = false, mIsMultipleList = false;
    private boolean mIsCalendarModel = false;
    /**
     * Paging mode chosen by onFirstPageResponse. While the follow-up or postpone flag is set,
     * getCount hides the sections after it and getNextPage pages that section. While
     * mNeedCompleteList is set, getNextPage pages the completed section instead.
     */
    private boolean mNeedRefreshFollowUpList = false, mNeedRefreshPostponeList = false, mNeedCompleteList = false;
    /**
     * Key placed in mExtraData, which every listener callback receives, so listeners can tell
     * which mode a result belongs to.
     */
    public static final String IS_ALL_LIST = "is_all_list";
    private Date mScheduleDate;

    /**
     * Fixes the entity name and creates the pull-up footer in its loading state; the footer
     * appears in the list only after resetCalendarList adds it.
     */
    public ScheduleWaittingTodoAdapter(Context context) {
        super(context);
        mEntityName = "ExtendSchedule";

        pullUpView = new CRMListPageListView.MyPullUpView(mContext);
        pullUpView.loading();
    }

    /**
     * Called from the top title row's switch text with 1 when the all list is showing and 0
     * otherwise.
     */
    protected OnListTypeSwitchListener mOnListTypeSwitchListener;

    public OnListTypeSwitchListener getOnListTypeSwitchListener() {
        return mOnListTypeSwitchListener;
    }

    public void setOnListTypeSwitchListener(OnListTypeSwitchListener onListTypeSwitchListener) {
        this.mOnListTypeSwitchListener = onListTypeSwitchListener;
    }

    @Override
    public void clearDataAndRequest() {
        clearRequest();
        clearData();
    }

    @Override
    public void clearRequest() {
        synchronized (mTodayList) {
            mLastRequestTime = 0;
            // In all mode the section tasks are left untouched, and the reverse holds in sectioned
            // mode.
            if(mIsAllList){
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mGetAllScheduleTask)) {
                    mGetAllScheduleTask.cancel(true);
                }
                mGetAllScheduleTask = null;
            }else{
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mGetTodayTask)) {
                    mGetTodayTask.cancel(true);
                }
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mGetFollowUpTask)) {
                    mGetFollowUpTask.cancel(true);
                }
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mGetPostponeTask)) {
                    mGetPostponeTask.cancel(true);
                }
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mGetCompleteTask)) {
                    mGetCompleteTask.cancel(true);
                }

                // References are dropped even when a task had already finished, so the next start
                // method's running check always passes.
                mGetTodayTask = null;
                mGetFollowUpTask = null;
                mGetPostponeTask = null;
                mGetCompleteTask = null;
                LogPrint.debug(TAG, "clearRequest");
            }

        }
    }

    @Override
    public void clearData() {
        synchronized (mTodayList) {

            mLastRequestTime = 0;
            if(mIsAllList){
                mAllScheduleList.clear();
                mCurPageForAll = 0;
                mAllScheduleCount = 0;
            }else{
                mTodayList.clear();
                mFollowUpList.clear();
                mPostponeList.clear();
                mCompleteList.clear();

                // Page counters go back to 0, so the next page after a cleared list is page 1.
                mCurPageForFollowUp = 0;
                mCurPageForPostpone = 0;
                mCurPageForComplete = 0;

                mTodayCount = 0;
                mFollowUpCount = 0;
                mPostponeCount = 0;
                mCompleteCount = 0;

                mGetTodayFinish = false;
                mGetFollowUpFinish = false;
                mGetPostponeFinish = false;
                mGetCompleteFinish = false;

                mGetTodaySuccess = false;
                mGetFollowUpSuccess = false;
                mGetPostponeSuccess = false;
                mGetCompleteSuccess = false;

            }

        }
    }

    public Date getScheduleDate() {
        return mScheduleDate;
    }

    /**
     * Read by the calendar-mode request, the one-day title view, the no-data text and the
     * create-schedule page, so set it before getFirstPage when in calendar mode.
     */
    public void setScheduleDate(Date mScheduleDate) {
        this.mScheduleDate = mScheduleDate;
    }

    public boolean isCalendarModel() {
        return mIsCalendarModel;
    }

    /**
     * In calendar mode the all list is requested for a single day and drawn with a date title.
     */
    public void setIsCalendarModel(boolean mIsCalendarModel) {
        this.mIsCalendarModel = mIsCalendarModel;
    }

    public boolean IsAllList() {
        return mIsAllList;
    }

    /**
     * Turning the flag on replaces mExtraData with a new object holding only IS_ALL_LIST, which
     * drops any earlier keys. Turning it off removes just that key and keeps the rest of the
     * object.
     */
    public void setIsAllList(boolean isAllList) {

        if (isAllList) {
            try {
                mExtraData = new JSONObject();
                mExtraData.put(IS_ALL_LIST, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (mExtraData != null) {
            mExtraData.remove(IS_ALL_LIST);
        }
        this.mIsAllList = isAllList;
    }

    /**
     * Footer view shown while more rows load; it is created in the constructor and added only by
     * resetCalendarList.
     */
    CRMListPageListView.MyPullUpView pullUpView;

    @Override
    public int getCount() {

        return mIsAllList ? mAllScheduleList.size() :
                mNeedRefreshFollowUpList ? mTodayList.size() + mFollowUpList.size() :
                        mNeedRefreshPostponeList ? mTodayList.size() + mFollowUpList.size() + mPostponeList.size() :
                                mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size();
    }

    @Override
    public Object getItem(int position) {

        Object object = null;
        if (mIsAllList) {
            object = mAllScheduleList.get(position);
        } else {

            if (position > (mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size())) {
                throw new RuntimeException("ScheduleWaittingTodoAdapter2New:getItem(" + position + ")下载越界！");
            } else if (position < mTodayList.size()) {
                object = mTodayList.get(position);
            } else if (position < mTodayList.size() + mFollowUpList.size()) {
                object = mFollowUpList.get(position - mTodayList.size());
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
                object = mPostponeList.get(position - (mTodayList.size() + mFollowUpList.size()));
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size()) {
                object = mCompleteList.get(position - (mTodayList.size() + mFollowUpList.size() + mPostponeList.size()));
            }
        }
        return object;
    }

    public void resetCalendarList() {

        mAllScheduleList.clear();
        mAllScheduleCount = 0;
        mAllScheduleList.add(ALL_TITLE_STR);
        mAllScheduleList.add(pullUpView);
    }

    /**
     * Tells onTaskPost, getRealScheduleCount and refreshOnRemoveItem which list and which counters
     * a task or removal concerns.
     */
    private enum ScheduleTaskType {TODAY, FOLLOW, POST_PONE, ALL, COMPLETE}

    /**
     * Maps a position onto the sections, the completed one included.
     */
    protected ScheduleTaskType getScheduleType(int position) {
        ScheduleTaskType type = null;
        if (mIsAllList) {
            type = ScheduleTaskType.ALL;
        } else {
            if (position > (mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size())) {
                throw new RuntimeException("ScheduleWaittingTodoAdapter2New:getItem(" + position + ")下载越界！");
            } else if (position < mTodayList.size()) {
                type = ScheduleTaskType.TODAY;
            } else if (position < mTodayList.size() + mFollowUpList.size()) {
                type = ScheduleTaskType.FOLLOW;
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
                type = ScheduleTaskType.POST_PONE;
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size()) {
                type = ScheduleTaskType.COMPLETE;
            }
        }
        return type;

    }

    /**
     * Removes the row at position and decrements the matching server count. When a section is left
     * with only its title, a no-data marker is appended. The today and all lists get one for
     * COMMON and KEY_WORD requests; follow-up and postpone get one only for KEY_WORD. A row in
     * the completed section is removed with no marker added.
     */
    public Object removeItem(int position) {

        Object object = null;
        if (mIsAllList) {
            // The count is decremented before the removal and is not guarded, so it can go below
            // zero if the server count was already smaller than the rows shown.
            mAllScheduleCount--;
            object = mAllScheduleList.remove(position);
            // A list holding just one string means only its title is left; the no-data marker goes
            // right after it.
            if (mAllScheduleList.size() == 1 && mAllScheduleList.get(0) instanceof String) {
                if (mModuleRequestType == ModuleRequestType.COMMON)
                    mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
                else if (mModuleRequestType == ModuleRequestType.KEY_WORD)
                    mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
            }
        } else if (position < mTodayList.size()) {
            object = mTodayList.remove(position);
            mTodayCount--;
            if (mTodayList.size() == 1 && mTodayList.get(0) instanceof String) {
                if (mModuleRequestType == ModuleRequestType.COMMON) {
                    mTodayList.add(TITLE_STR_TODAY_NO_DATA);
                } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    mTodayList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
            }
        } else if (position < mTodayList.size() + mFollowUpList.size()) {
            object = mFollowUpList.remove(position - mTodayList.size());
            mFollowUpCount--;
            if (mFollowUpList.size() == 1 && mFollowUpList.get(0) instanceof String) {
                if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    mFollowUpList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
            }
        } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
            object = mPostponeList.remove(position - (mTodayList.size() + mFollowUpList.size()));
            mPostponeCount--;
            if (mPostponeList.size() == 1 && mPostponeList.get(0) instanceof String) {
                if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    mPostponeList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
            }
        } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size()) {
            object = mCompleteList.remove(position - (mTodayList.size() + mFollowUpList.size() + mPostponeList.size()));
            // The completed list gets no title-only check, so after its last row is removed its
            // title stays on its own.
            mCompleteCount--;
        }
        return object;
    }


    private boolean getTodayScheduleList(long _requestTime, boolean isRefresh) {

        // Stale requests are dropped both before and after the blocking call, so a response that
        // arrives after a newer request started never touches the list.
        if (!isLastRequestTime(_requestTime))
            return false;
        boolean result = false;
        try {
            result = true;
            String url = ScheduleListFragment.getTodayScheduleUrl(mKeyWord, mSearchType, !mIsMultipleList);

            // doRequest blocks the calling thread, which is why this method is only called from a
            // task's doInBackground.
            JSONObject d = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(_requestTime))
                return false;

            LogPrint.debug(TAG, "getTodayScheduleList:d->" + d);
            if (d == null) {
                return false;
            } else {

                boolean success = JsonUtil.getBoolean(d, "success");
                // An unsuccessful response returns true and leaves the list as it was; onTaskPost
                // then counts today as successful.
                if (!success)
                    return true;

                JSONArray todayArrays = JsonUtil.getJSONArray(d, "data");
                // The count comes from the server and can be larger than the rows in this
                // response; the title shows it.
                mTodayCount = JsonUtil.getInteger(d, "count");
                LogPrint.debug(TAG, "todayArrays:length->" + todayArrays.length());
                LogPrint.debug(TAG, "mTodayCount->" + mTodayCount);


                // The list is cleared and the title added before the rows are parsed, so a parsing
                // error partway leaves the title and only the rows added so far.
                mTodayList.clear();


                mTodayList.add(TODAY_TITLE_STR);
                if (todayArrays == null || todayArrays.length() <= 0) {

                    if (mModuleRequestType == ModuleRequestType.COMMON) {
                        mTodayList.add(TITLE_STR_TODAY_NO_DATA);
                    } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                        mTodayList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                } else if (todayArrays.length() > 0) {
                    //1  添加一个标志，用于标志 是 今天的日程。

                    for (int i = 0; i < todayArrays.length(); i++) {
                        JSONObject o = todayArrays.getJSONObject(i);
                        // Marks the row as a today entry; setScheduleTime reads this flag to pick
                        // the today-relative time text.
                        o.put("_isTodayList_", true);
                        mTodayList.add(o);
                    }
                }


            }

        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        LogPrint.debug(TAG, "getTodayScheduleList->result:" + result);
        return result;

    }


    private boolean getFollowUpSchedultList(int page, long _requestTime, boolean isRefresh) {

        if (!isLastRequestTime(_requestTime))
            return false;
        String url = ScheduleListFragment.getFollowUpScheduleUrl(page, mKeyWord, mSearchType, !mIsMultipleList);
        LogPrint.debug(TAG, "getFollowUpSchedultList:url->" + url + "\tpage:" + page);


        try {
            boolean result = true;
            JSONObject d = HttpRequestClient.doRequest(url);
            // A stale response returns false without changing any list; onTaskPost checks
            // staleness again, so this value is not recorded.
            if (!isLastRequestTime(_requestTime))
               return false;
            LogPrint.debug(TAG, "getFollowUpSchedultList:" + d);
            if (d == null) {
                LogPrint.debug(TAG, "d==null");
                return false;
            }

            boolean success = JsonUtil.getBoolean(d, "success");
            if (!success)
                return false;

            // The authority flag from the latest response replaces the earlier one for every row
            // drawn afterwards.
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            JSONArray followUpArray = JsonUtil.getJSONArray(d, "data");
            mFollowUpCount = JsonUtil.getInteger(d, "count");
            LogPrint.debug(TAG, "getFollowUpSchedultList.length:" + followUpArray.length());
            LogPrint.debug(TAG, "getFollowUpSchedultList:" + mFollowUpCount);
            int addCount = 0;
            if (page == 1) {
                mFollowUpList.clear();
                mFollowUpList.add(FOLLOW_UP_TITLE_STR);
                if (followUpArray != null && followUpArray.length() > 0) {
                    addCount = addList(mFollowUpList, followUpArray, "id");
                } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    //搜索后，列表上显示没有搜索到‘xxxxxx’的结果。
                    mFollowUpList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);

                }
                // On page 1, addCount ends up as the number of rows in the response, not the value
                // addList returned.
                addCount = followUpArray.length();
            } else if (page > 1) {
                if (followUpArray == null || followUpArray.length() <= 0) {
                    addCount = 0;
                } else if (followUpArray.length() > 0) {
                    addCount = addList(mFollowUpList, followUpArray, "id");
                }

            }
            // An empty later page that was not a refill tells the listener there is no further
            // page, using the last-page text.
            if (!isRefresh && page > 1 && addCount <= 0 && mOnRequestListener != null) {
                mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
            }
            // A page 1 response sets the counter to 1. Only a full later page of 10 or more added
            // rows, outside a refill, advances it to page.
            if (page == 1) {
                mCurPageForFollowUp = 1;
            }

            if (!isRefresh && page > 1 && addCount >= 10) {
                mCurPageForFollowUp = page;
            }
            if (mNeedRefreshFollowUpList) {
                // Once the rows after the title row reach mFollowUpCount, getNextPage moves on
                // to postpone.
                if (addCount > 0 && mFollowUpList.size() - 1 >= mFollowUpCount) {
                    mNeedRefreshFollowUpList = false;
                }
            }


            LogPrint.debug(TAG, "addCount:" + addCount);
            // The log label says postpone, but the value logged is the follow-up list size.
            LogPrint.debug(TAG, "mPostponeList.size:" + mFollowUpList.size());

            return result;
        } catch (Exception e) {
            return false;
        }


    }

    private boolean getPostponeScheduleList(int page, long requestTime, boolean isRefresh) {

        if (!isLastRequestTime(requestTime))
            return false;

        boolean isSuccess = true;
        String url = ScheduleListFragment.getPostponeScheduleUrl(page, mKeyWord, mSearchType, !mIsMultipleList);
        LogPrint.debug(TAG, "getPostponeScheduleList:url->" + url);
        LogPrint.debug(TAG, "getPostponeScheduleList page:" + page);

        try {

            JSONObject d = HttpRequestClient.doRequest(url);

            if (!isLastRequestTime(requestTime))
                return true;

            LogPrint.debug(TAG, "getPostponeScheduleList:" + d);
            if (d == null) {
                LogPrint.debug(TAG, "d==null");
                isSuccess = false;
            } else {
                isSuccess = JsonUtil.getBoolean(d, "success");
                if (!isSuccess)
                    return true;

                mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
                JSONArray postponeArray = JsonUtil.getJSONArray(d, "data");
                mPostponeCount = JsonUtil.getInteger(d, "count");

                LogPrint.debug(TAG, "getPostponeScheduleList.length:" + mPostponeCount);

                int addCount = 0;

                if (page == 1) {
                    mPostponeList.clear();
                    mPostponeList.add(POSTPONE_TITLE_STR);
                    // postponeArray is used without a null check, so a response with no "data"
                    // array throws here and the catch reports failure.
                    if (postponeArray.length() <= 0) {
                        if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                            mPostponeList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        }
                    } else {
                        addCount = addList(mPostponeList, postponeArray, "id");
                    }
                } else {
                    if (postponeArray.length() <= 0) {
                        addCount = 0;
                    } else if (postponeArray.length() > 0) {
                        addCount = addList(mPostponeList, postponeArray, "id");
                    }

                }


                if (!isRefresh && page > 1 && addCount <= 0 && mOnRequestListener != null) {

                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
                // Unlike follow-up, the counter is set to 1 after every response and raised to
                // page only for a non-refill page that added 10 or more rows. Example: a refill of
                // page 3 leaves it at 1.
                mCurPageForPostpone = 1;
                if (!isRefresh && page > 1 && addCount >= 10) {
                    mCurPageForPostpone = page;
                }

                LogPrint.debug(TAG, "addCount:" + addCount);
                LogPrint.debug(TAG, "mPostponeList.size:" + mPostponeList.size());
            }


        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }


    private boolean getAllScheduleList(int page, long requestTime, boolean isRefresh) {
        // Loads one page of the all list, or of one day's entries in calendar mode using
        // mScheduleDate. The result goes straight to the all task's onPostExecute, which reports
        // to the listener itself without going through onTaskPost.
        if (!isLastRequestTime(requestTime))
            return false;
        boolean result = true;
        String url = null;
        if (mIsCalendarModel) {
            url = ScheduleListFragment.getOneDaySchedule(page, mKeyWord, 0, mScheduleDate);
        } else {
            url = ScheduleListFragment.getAllScheduleUrl(page, mKeyWord);
        }
        LogPrint.debug(TAG, "getAllScheduleList:page->" + page);

        LogPrint.debug(TAG, "getAllScheduleList:url->" + url);


        try {
            JSONObject data = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(requestTime))
                return true;
            LogPrint.debug(TAG, "requestAllList:" + data);
            if (data == null)
                return false;
            boolean success = JsonUtil.getBoolean(data, "success");
            if (!success)
                return false;

            mIsAuthority = JsonUtil.getBoolean(data, "isAuthority");
            JSONArray allScheduleArray = JsonUtil.getJSONArray(data, "data");
            mAllScheduleCount = JsonUtil.getInteger(data, "count");
            LogPrint.debug(TAG, "allScheduleArray.length:" + allScheduleArray.length());
            LogPrint.debug(TAG, "mAllScheduleCount:" + mAllScheduleCount);

            int addCount = 0;
            // Page 1 resets the counter and rebuilds the list; a later page on an empty list adds
            // the title only when rows came back.
            if (page == 1) {
                mCurPageForAll = 1;
                mAllScheduleList.clear();
                mAllScheduleList.add("all_title_title");
                if (allScheduleArray == null || allScheduleArray.length() <= 0) {
                    //没有数据、
                    if (mModuleRequestType == ModuleRequestType.COMMON) {

                        mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
                    } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {

                        mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                } else {
                    addCount = addList(mAllScheduleList, allScheduleArray, "id");
                }

            } else if (mAllScheduleList.size() <= 0) {
                if (allScheduleArray != null && allScheduleArray.length() > 0) {
                    mAllScheduleList.add("all_title_title");
                    addCount = addList(mAllScheduleList, allScheduleArray, "id");
                }

            } else if (allScheduleArray == null || allScheduleArray.length() <= 0) {
                addCount = 0;
            } else if (allScheduleArray.length() > 0) {
                addCount = addList(mAllScheduleList, allScheduleArray, "id");
            }
            if (!isRefresh) {
                if (page > 1 && addCount <= 0 && mOnRequestListener != null) {

                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
                // The counter moves to page only when a full page of 10 or more rows was added, so
                // a short last page is requested again on the next scroll.
                if (page > 1 && addCount >= 10) {
                    mCurPageForAll = page;
                }
            }


            LogPrint.debug(TAG, "addCount:" + addCount);
            LogPrint.debug(TAG, "mAllScheduleList.size:" + mAllScheduleList.size());

        } catch (Exception e) {
            // When the request throws and the list is empty, a title and the no-data marker are
            // put in so the view still shows a header.
            result = false;
            if (mAllScheduleList.isEmpty()) {
                mAllScheduleList.clear();
                mAllScheduleList.add(ALL_TITLE_STR);
                mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
            }
        }
        return result;
    }


    private boolean getCompleteScheduleList(int page, long _requestTime) {

        if (!isLastRequestTime(_requestTime))
            return false;

        boolean isSuccess = true;
        String url = ScheduleListFragment.getCompleteScheduleUrl(page, mKeyWord, mSearchType);
        LogPrint.debug(TAG, "getCompleteScheduleList:url->" + url);
        LogPrint.debug(TAG, "getCompleteScheduleList page:" + page);

        try {

            JSONObject d = HttpRequestClient.doRequest(url);

            if (!isLastRequestTime(_requestTime))
                return false;

            LogPrint.debug(TAG, "getCompleteScheduleList:" + d);
            // A null response leaves isSuccess true, so the task reports success with the list
            // unchanged.
            if (d == null) {
                LogPrint.debug(TAG, "d==null");
            } else {
                isSuccess = JsonUtil.getBoolean(d, "success");
                if (!isSuccess)
                    return true;

                mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
                JSONArray completeArray = JsonUtil.getJSONArray(d, "data");
                mCompleteCount = JsonUtil.getInteger(d, "count");

                LogPrint.debug(TAG, "getCompleteScheduleList.length:" + mCompleteCount);

                int addCount = 0;

                if (page == 1) {
                    mCompleteList.clear();

                    if (completeArray.length() <= 0) {
                        if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                            mCompleteList.add(COMPLETE_TITLE_STR);
                            mCompleteList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        }
                    } else {
                        mCompleteList.add(COMPLETE_TITLE_STR);
                        for (int i = 0; i < completeArray.length(); i++) {
                            JSONObject object = completeArray.getJSONObject(i);
                            mCompleteList.add(object);
                        }
                        // The page counter is set to 1 only when page 1 returned rows; an empty
                        // page 1 leaves it at its previous value.
                        mCurPageForComplete = 1;
                    }
                } else {
                    if (completeArray.length() <= 0) {
                        addCount = 0;
                    } else if (completeArray.length() > 0) {
                        addCount = addList(mCompleteList, completeArray, "id");
                    }

                }


                // This method has no refill mode, so an empty later page always triggers the
                // last-page toast.
                if (page > 1 && addCount <= 0 && mOnRequestListener != null) {

                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }

                if (page > 1 && addCount >= 10) {
                    mCurPageForComplete = page;
                }

                LogPrint.debug(TAG, "addCount:" + addCount);
                LogPrint.debug(TAG, "mCompleteList.size:" + mCompleteList.size());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }


    private void startGetTodayScheduleTask(final long _requestTime) {
        startGetTodayScheduleTask(_requestTime, null);
    }

    private void startGetTodayScheduleTask(final long _requestTime, final Method.Action1<JSONObject> refreshCallback) {
        // A non-null refreshCallback marks the run as a refill: the loader gets isRefresh true,
        // and the callback gets {"success": result} in onPostExecute before onTaskPost runs.
        if (mGetTodayTask != null && mGetTodayTask.getStatus() != AsyncTask.Status.FINISHED) {

            LogPrint.debug(TAG, "mGetTodayScheduleTask is running");
            return;
        }
        mGetTodayTask = new AsyncTask<Long, Integer, Boolean>() {


            // Copied from the execute argument in doInBackground so onPostExecute can pass the
            // same request time to onTaskPost.
            private long _requestTime;

            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:onPreExecute->" + DateUtil.dateToString(new Date()));

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... params) {
                _requestTime = params[0];
                LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess = getTodayScheduleList(_requestTime, refreshCallback != null);
                LogPrint.debug(TAG, "getTodayScheduleTask:isSuccess->" + isSuccess);
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean s) {
                LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:onPostExecute->" + DateUtil.dateToString(new Date()));
                if (refreshCallback != null) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", s);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onTaskPost(s, ScheduleTaskType.TODAY, 1, _requestTime);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        // Runs on the base class's mTaskExecutor, so the section tasks of one request can run
        // alongside each other when that executor allows it.
        mGetTodayTask.executeOnExecutor(mTaskExecutor, _requestTime);

    }


    private void startGetFollowUpSchedultTask(final int page, final long requestTime) {
        startGetFollowUpSchedultTask(page, requestTime, null);
    }

    private void startGetFollowUpSchedultTask(final int page, final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        // Same running-task guard as today: while a follow-up fetch is running, further page
        // requests return without starting one.
        if (mGetFollowUpTask != null && mGetFollowUpTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetFollowScheduleTask is running");
            return;
        }
        mGetFollowUpTask = new AsyncTask<Long, Integer, Boolean>() {


            private long _requestTime;

            @Override
            protected void onPreExecute() {

                LogPrint.debug(TAG, "mGetFollowScheduleTask:onPreExecute->" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG, "mGetFollowScheduleTask:page->" + page);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... params) {
                _requestTime = params[0];
                LogPrint.debug(TAG, "mGetFollowScheduleTask:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess = getFollowUpSchedultList(page, _requestTime, refreshCallback != null);
                LogPrint.debug(TAG, "getFollowUpSchedultTask:isSuccess->" + isSuccess);
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean s) {
                LogPrint.debug(TAG, "mGetFollowScheduleTask:onPostExecute->" + DateUtil.dateToString(new Date()));

                if (refreshCallback != null) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", s);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onTaskPost(s, ScheduleTaskType.FOLLOW, page, _requestTime);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG, "mGetFollowScheduleTask:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        mGetFollowUpTask.executeOnExecutor(mTaskExecutor, requestTime);

    }

    private void startGetPostponeScheduleTask(final int page, final long requestTime) {
        startGetPostponeScheduleTask(page, requestTime, null);
    }

    private void startGetPostponeScheduleTask(final int page, final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        // Same running-task guard as the other sections; the postpone fetch runs both on first
        // pages and on default next pages.
        if (mGetPostponeTask != null && mGetPostponeTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetPostponeScheduleTask is running");
            return;
        }
        mGetPostponeTask = new AsyncTask<Long, Integer, Boolean>() {


            private long _requestTime;

            @Override
            protected void onPreExecute() {

                LogPrint.debug(TAG, "mGetPostponeScheduleTask:onPreExecute->" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG, "mGetPostponeScheduleTask:page->" + page);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... params) {
                _requestTime = params[0];
                LogPrint.debug(TAG, "mGetPostponeScheduleTask:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess = getPostponeScheduleList(page, _requestTime, refreshCallback != null);
                LogPrint.debug(TAG, "getPostponeScheduleTask:isSuccess->" + isSuccess);
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean s) {
                LogPrint.debug(TAG, "mGetPostponeScheduleTask:onPostExecute->" + DateUtil.dateToString(new Date()));

                if (refreshCallback != null) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", s);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // In multiple-list mode, while follow-up still has pages to load, a postpone page
                // 1 is thrown away and its counter reset. Postpone then starts again from page 1
                // once follow-up is complete.
                if (mIsMultipleList && mNeedRefreshFollowUpList && page == 1) {
                    mCurPageForPostpone = 0;
                    mPostponeList.clear();
                }
                onTaskPost(s, ScheduleTaskType.POST_PONE, page, _requestTime);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG, "mGetPostponeScheduleTask:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        mGetPostponeTask.executeOnExecutor(mTaskExecutor, requestTime);

    }

    private void startCompleteScheduleTask(final int page, final long requestTime) {
        // The completed fetch takes no refresh callback; refreshOnRemoveItem never backfills this
        // section.
        if (mGetCompleteTask != null && mGetCompleteTask.getStatus() != AsyncTask.Status.FINISHED) {

            LogPrint.debug(TAG, "mGetCompleteTask is running");
            return;
        }

        mGetCompleteTask = new AsyncTask<Long, Integer, Boolean>() {

            private long _requestTime;

            @Override
            protected void onPreExecute() {

                LogPrint.debug(TAG, "mGetCompleteTask:onPreExecute->" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG, "mGetCompleteTask:page->" + page);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... params) {
                _requestTime = params[0];
                LogPrint.debug(TAG, "mGetCompleteTask:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess = getCompleteScheduleList(page, _requestTime);
                LogPrint.debug(TAG, "mGetCompleteTask:isSuccess->" + isSuccess);
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean s) {
                LogPrint.debug(TAG, "mGetCompleteTask:onPostExecute->" + DateUtil.dateToString(new Date()));

                onTaskPost(s, ScheduleTaskType.COMPLETE, page, _requestTime);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG, "mGetCompleteTask:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };

        mGetCompleteTask.executeOnExecutor(mTaskExecutor, requestTime);
    }


    private void startGetAllScheduleTask(final int page, final long requestTime) {
        startGetAllScheduleTask(page, requestTime, null);
    }

    private void startGetAllScheduleTask(final int page, final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        // Unlike the section tasks, this one reports success, failure and finish to the listener
        // itself and calls notifyDataSetChanged itself.
        if (mGetAllScheduleTask != null && mGetAllScheduleTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetAllScheduleTask is running");
            return;
        }
        mGetAllScheduleTask = new AsyncTask<Long, Integer, Boolean>() {

            private long _requestTime;

            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG, "onPreExecute:" + DateUtil.dateToString(new Date()));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... params) {
                _requestTime = params[0];
                LogPrint.debug(TAG, "doInBackground:" + DateUtil.dateToString(new Date()));
                Boolean isSuccess = getAllScheduleList(page, _requestTime, refreshCallback != null);
                LogPrint.debug(TAG, "startGetAllScheduleTask isSuccess:" + isSuccess);
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                LogPrint.debug(TAG, "onPostExecute:" + DateUtil.dateToString(new Date()));
                // Listener callbacks are skipped when a newer request has started, but the list
                // still refreshes on screen.
                if (isSuccess) {
                    if (mOnRequestListener != null && isLastRequestTime(_requestTime))
                        mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                } else {
                    //请求失败时，日历模式的第一页显示无数据。

                    if (mIsCalendarModel && page == 1) {
                        mAllScheduleList.clear();
                        mAllScheduleCount = 0;
                        mAllScheduleList.add(ALL_TITLE_STR);
                        if ((ModuleRequestType.KEY_WORD == mModuleRequestType))
                            mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        else mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);


                    }

                    if (mOnRequestListener != null && isLastRequestTime(_requestTime))
                        mOnRequestListener.onRequestFail(mModuleRequestType, mSearchType, mExtraData);
                }
                if (mOnRequestListener != null && isLastRequestTime(_requestTime))
                    mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, mExtraData);

                // The refill callback runs after the listener callbacks and before
                // notifyDataSetChanged.
                if (refreshCallback != null) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", isSuccess);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyDataSetChanged();
                super.onPostExecute(isSuccess);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG, "onCancelled");
                super.onCancelled();
            }
        };
        mGetAllScheduleTask.executeOnExecutor(mTaskExecutor, requestTime);

    }

    private void onTaskPost(boolean isSuccess, ScheduleTaskType type, int page, long requestTime) {
        // Runs on the main thread from each section task's onPostExecute. It records that
        // section's result and acts only when the last of the four finish flags is set. A stale
        // request time returns early, so a result from a replaced request leaves the flags
        // unchanged.
        synchronized (mTodayList) {

            if (!isLastRequestTime(requestTime)) {
                return;
            }
            LogPrint.debug(TAG, "type:" + type.name() + "\tisSuccess:" + isSuccess);
            if (type == ScheduleTaskType.POST_PONE) {
                mGetPostponeFinish = true;
                mGetPostponeSuccess = isSuccess;
            } else if (type == ScheduleTaskType.FOLLOW) {
                mGetFollowUpFinish = true;
                mGetFollowUpSuccess = isSuccess;
            } else if (type == ScheduleTaskType.TODAY) {
                mGetTodayFinish = true;
                mGetTodaySuccess = isSuccess;
            } else if (type == ScheduleTaskType.COMPLETE) {
                mGetCompleteFinish = true;
                mGetCompleteSuccess = isSuccess;
            }
            // The page passed in is that of the section whose task finished last. Example: on a
            // first page, postpone may finish after today and follow-up, and its page 1 leads to
            // onFirstPageResponse.
            if (mGetTodayFinish && mGetFollowUpFinish && mGetPostponeFinish && mGetCompleteFinish) {


                LogPrint.debug(TAG, "任务完成：" + DateUtil.dateToString(new Date()));

                // All task references are dropped so the next start method's running check passes
                // for every section.
                mGetTodayTask = null;
                mGetFollowUpTask = null;
                mGetPostponeTask = null;
                mGetCompleteTask = null;


                //必须保证有三个标题。
                if (mTodayList.isEmpty()) {
                    mTodayList.add(TODAY_TITLE_STR);
                    mTodayList.add(TITLE_STR_TODAY_NO_DATA);

                }
                if (mFollowUpList.isEmpty()) {

                    // The fallback titles are plain text, not the title sentinels, so getView
                    // shows them through its generic title branch.
                    mFollowUpList.add("后续（0）");
                }
                if (mPostponeList.isEmpty()) {
                    mPostponeList.add("延期（0）");
                }


                if (mNeedCompleteList && mCompleteList.isEmpty()) {
                    mCompleteList.add("已完成(0)");
                }
                // Overall success is judged from the today, follow-up and postpone flags only; a
                // failed completed fetch still reports success.
                if (mGetTodaySuccess && mGetFollowUpSuccess && mGetPostponeSuccess) {
                    if (page == 1) {
                        // The paging mode is chosen again only after a first-page cycle; next-page
                        // cycles keep the current mode.
                        onFirstPageResponse();
                    }

                    if (mOnRequestListener != null)
                        mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                } else {
                    if (mOnRequestListener != null)
                        mOnRequestListener.onRequestFail(mModuleRequestType, mSearchType, mExtraData);
                }
                if (mOnRequestListener != null)
                    mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, mExtraData);
                notifyDataSetChanged();
            }

        }
    }

    /**
     * 请求第一页的日程数据之后，对第一页的日程做个判断。
     * 上面是一个对应逻辑列表：今日代办， 后续，延期（）
     * A:如果上面列表的数据和小于10条，且有已完成的数据，
     * C:则逻辑列表，切换为:已完成列表。
     */
    private void onFirstPageResponse() {
        // Example: today 2, follow-up 3, postpone 1 and an mCompleteCount of 5 give 6 < 10 with at
        // least one completed entry, so the completed section is used for next pages. With
        // follow-up at 15 the else branch clears the completed list and sets the follow-up refill
        // flag.
        LogPrint.debug(TAG, "onFirstPageResponse");
        mNeedRefreshPostponeList = false;
        //已经获取到了3个列表的数据，同时判断数据。
        if (((mTodayCount + mFollowUpCount + mPostponeCount) < 10) && mCompleteCount >= 1) {
            mNeedCompleteList = true;
        } else {

            mCompleteList.clear();
            mNeedCompleteList = false;

            if (mFollowUpCount > 10) {
                // This flag is only set here; getFollowUpSchedultList clears it once every
                // follow-up row is loaded.
                mNeedRefreshFollowUpList = true;
            }
            if (mPostponeCount > 10) {
                mNeedRefreshPostponeList = true;
            }
        }

    }

    @Override
    public void getFirstPage() {

        getListBefore(new Method.Action1<JSONObject>() {


            @Override
            public void invoke(JSONObject obj) {

                startGetFirstPage();
            }
        });


    }

    /**
     * The user-info result decides whether the current user may delete entries of any status.
     */
    private String LOGIN_USER_INFO_URL = ATCompileUtil.UAM_URL + "/extendCommon/getLoginUserInfo";
    /**
     * Set only after a successful response, so a failed lookup is tried again before the next page
     * request.
     */
    private boolean mHasGetUserInfo = false;
    private boolean mIsAdmin = false;
    private boolean mIsGetingUserInfo = false;

    /**
     * Runs the action at once when user info is already known. Otherwise it starts the lookup and
     * runs the action once it returns, whether it succeeded or not. A call made while a lookup is
     * running returns without running its action.
     */
    private void getListBefore(final Method.Action1<JSONObject> action) {

        if (mHasGetUserInfo) {
            action.invoke(null);
        } else {

            if (mIsGetingUserInfo)
                return;

            AsyncHttpRequestClient.runNetAsyncTask(LOGIN_USER_INFO_URL, null, new AsyncHttpRequestClient.OnBackgroundListener() {

                @Override
                public void onPreExecute(String url, JSONObject extraData) {
                    mIsGetingUserInfo = true;
                }

                @Override
                public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                    LogPrint.debug(TAG, "LOGIN_USER_INFO_URL:" + resultObject);
                    if (resultObject != null) {
                        try {

                            boolean success = JsonUtil.getBoolean(resultObject, "success");
                            // The early returns inside this try still pass through finally, so the
                            // list request starts even when the response reports no success, has
                            // no data or lists no roles.
                            if (!success)
                                return;
                            mHasGetUserInfo = true;
                            JSONObject data = JsonUtil.getJSONObject(resultObject, "data");
                            if (data == null)
                                return;

                            JSONArray rolesArrays = JsonUtil.getJSONArray(data, "roles");
                            if (rolesArrays == null || rolesArrays.length() <= 0)
                                return;
                            for (int i = 0; i < rolesArrays.length(); i++) {
                                JSONObject item = rolesArrays.getJSONObject(i);
                                // Any role whose name matches the admin text sets mIsAdmin; the
                                // flag is never reset back to false.
                                if ("管理员".equals(JsonUtil.getString(item, "name"))) {
                                    mIsAdmin = true;
                                }
                            }


                            LogPrint.debug(TAG, "LOGIN_USER_INFO_URL:mIsAdmin->" + mIsAdmin);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mIsGetingUserInfo = false;
                            action.invoke(resultObject);

                        }
                    } else {
                        mIsGetingUserInfo = false;
                        action.invoke(resultObject);

                    }

                }
            });
        }

    }

    private void startGetFirstPage() {
        // Locks on the shared executor so a first-page and a next-page start cannot interleave.
        // clearRequest runs before the new request time is set, so tasks from the previous request
        // are cancelled.
        synchronized (mTaskExecutor) {
            clearRequest();
            mLastRequestTime = new Date().getTime();
            if (mIsAllList) {
                startGetAllScheduleTask(1, mLastRequestTime);
            } else {
                LogPrint.debug(TAG, "getFirstPage:mLastRequestTime->" + mLastRequestTime);
                LogPrint.debug(TAG, "getFirstPage:mKeyWord->" + mKeyWord);
                LogPrint.debug(TAG, "getFirstPage:mSearchType->" + mSearchType);
                LogPrint.debug(TAG, "getFirstPage:mModuleRequestType->" + String.valueOf(mModuleRequestType));
                mGetTodayFinish = false;
                mGetFollowUpFinish = false;
                mGetPostponeFinish = false;
                // The completed section is not fetched on a first page, so its flags start as
                // finished and successful; onTaskPost waits only for the three tasks started
                // below.
                mGetCompleteFinish = true;

                mGetTodaySuccess = false;
                mGetFollowUpSuccess = false;
                mGetPostponeSuccess = false;
                mGetCompleteSuccess = true;

                // Page counters return to 0; each loader sets its counter back to 1 when its page
                // 1 arrives.
                mCurPageForFollowUp = 0;
                mCurPageForPostpone = 0;
                mCurPageForComplete = 0;
                startGetTodayScheduleTask(mLastRequestTime);
                startGetFollowUpSchedultTask(1, mLastRequestTime);
                startGetPostponeScheduleTask(1, mLastRequestTime);
            }
        }
    }


    @Override
    public void getNextPage() {
        getListBefore(new Method.Action1<JSONObject>() {


            @Override
            public void invoke(JSONObject obj) {

                startGetNextPage();
            }
        });
    }

    private void startGetNextPage() {
        // Loads one section, chosen in this order: the all list, follow-up while it is being
        // paged, postpone while it is being paged, completed when onFirstPageResponse chose it,
        // and postpone otherwise. Only the chosen section's flags are cleared. Example:
        // mCurPageForFollowUp 2 requests follow-up page 3.
        synchronized (mTaskExecutor) {
            LogPrint.debug(TAG, "getNextPage");
            clearRequest();
            mLastRequestTime = new Date().getTime();
            if (mIsAllList) {
                startGetAllScheduleTask(mCurPageForAll + 1, mLastRequestTime);
            } else if (mNeedRefreshFollowUpList) {
                mGetTodayFinish = true;
                mGetFollowUpFinish = false;
                mGetPostponeFinish = true;
                mGetCompleteFinish = true;

                mGetTodaySuccess = true;
                mGetFollowUpSuccess = false;
                mGetPostponeSuccess = true;
                mGetCompleteSuccess = true;
                startGetFollowUpSchedultTask(mCurPageForFollowUp + 1, mLastRequestTime);
            } else if (mNeedRefreshPostponeList) {
                mGetTodayFinish = true;
                mGetFollowUpFinish = true;
                mGetPostponeFinish = false;
                mGetCompleteFinish = true;

                mGetTodaySuccess = true;
                mGetFollowUpSuccess = true;
                mGetPostponeSuccess = false;
                mGetCompleteSuccess = true;
                startGetPostponeScheduleTask(mCurPageForPostpone + 1, mLastRequestTime);
            } else if (mNeedCompleteList) {
                mGetTodayFinish = true;
                mGetFollowUpFinish = true;
                mGetPostponeFinish = true;
                mGetCompleteFinish = false;

                mGetTodaySuccess = true;
                mGetFollowUpSuccess = true;
                mGetPostponeSuccess = true;
                mGetCompleteSuccess = false;
                startCompleteScheduleTask(mCurPageForComplete + 1, mLastRequestTime);
            } else {
                mGetTodayFinish = true;
                mGetFollowUpFinish = true;
                mGetPostponeFinish = false;
                mGetCompleteFinish = true;

                mGetTodaySuccess = true;
                mGetFollowUpSuccess = true;
                mGetPostponeSuccess = false;
                mGetCompleteSuccess = true;

                startGetPostponeScheduleTask(mCurPageForPostpone + 1, mLastRequestTime);
            }
        }
    }


    private void refreshOnRemoveItem(ScheduleTaskType type, final Method.Action1<JSONObject> refreshCallback) {

        int realScheduleCount = getRealScheduleCount(type);
        JSONObject d = new JSONObject();
        try {
            switch (type) {
                case TODAY:
                    // Today has no pages: while the shown rows are fewer than mTodayCount, the
                    // whole list is fetched again.
                    if (realScheduleCount >= mTodayCount) {
                        d.put("success", true);
                        refreshCallback.invoke(d);
                        return;
                    }
                    mLastRequestTime = new Date().getTime();
                    mGetTodayFinish = false;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = true;
                    mGetCompleteFinish = true;
                    mGetTodaySuccess = false;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = true;
                    mGetCompleteSuccess = true;
                    startGetTodayScheduleTask(mLastRequestTime, refreshCallback);
                    break;
                case FOLLOW:
                    if (realScheduleCount >= mFollowUpCount) {
                        d.put("success", true);
                        // The page counter follows the rows shown. Example: 21 rows gives ceil(21
                        // / 10.0) = 3, so the next scroll asks for page 4.
                        mCurPageForFollowUp = (int) Math.ceil(realScheduleCount / 10.0);
                        refreshCallback.invoke(d);
                        return;
                    }
                    mLastRequestTime = new Date().getTime();
                    mGetTodayFinish = true;
                    mGetFollowUpFinish = false;
                    mGetPostponeFinish = true;
                    mGetCompleteFinish = true;
                    mGetTodaySuccess = true;
                    mGetFollowUpSuccess = false;
                    mGetPostponeSuccess = true;
                    mGetCompleteSuccess = true;
                    // The current page is requested, not the next one, because the removal moved
                    // the first row of the following page onto this one.
                    startGetFollowUpSchedultTask(mCurPageForFollowUp, mLastRequestTime, refreshCallback);
                    break;
                case POST_PONE:
                    if (realScheduleCount >= mPostponeCount) {
                        d.put("success", true);
                        mCurPageForPostpone = (int) Math.ceil(realScheduleCount / 10.0);
                        refreshCallback.invoke(d);
                        return;
                    }
                    mLastRequestTime = new Date().getTime();
                    mGetTodayFinish = true;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = false;
                    mGetCompleteFinish = true;
                    mGetTodaySuccess = true;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = false;
                    mGetCompleteSuccess = true;
                    startGetPostponeScheduleTask(mCurPageForPostpone, mLastRequestTime, refreshCallback);
                    break;
                case ALL:
                    // The all list backfills through its own task, which calls
                    // notifyDataSetChanged and the callback itself.
                    if (realScheduleCount >= mAllScheduleCount) {
                        d.put("success", true);
                        mCurPageForAll = (int) Math.ceil(realScheduleCount / 10.0);
                        refreshCallback.invoke(d);
                        return;
                    }
                    mLastRequestTime = new Date().getTime();
                    startGetAllScheduleTask(mCurPageForAll, mLastRequestTime, refreshCallback);
                    break;
                case COMPLETE:
                    // Completed rows are never backfilled; the callback runs at once so the
                    // progress dialog closes.
                    d.put("success", true);
                    refreshCallback.invoke(d);
                    return;
            }
        } catch (Exception e) {
        }
    }

    private int getRealScheduleCount(ScheduleTaskType type) {
        // Counts the entries from the first JSONObject to the end of the list, so the title and
        // any no-data marker in front of it are left out. Example: title then three rows gives 4 -
        // 1 = 3. The COMPLETE type has no case here and yields 0.
        LinkedList<Object> list = null;
        int count = 0;
        switch (type) {
            case TODAY:
                list = mTodayList;
                break;


            case FOLLOW:
                list = mFollowUpList;
                break;

            case POST_PONE:
                list = mPostponeList;
                break;

            case ALL:
                list = mAllScheduleList;
                break;

        }
        if (list == null || list.isEmpty())
            return count;
        for (int i = 0; i < list.size(); i++) {
            Object object = list.get(i);
            if (object instanceof JSONObject) {
                count = list.size() - i;
                break;
            }
        }
        return count;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Object object = getItem(position);

        if (object == null) {

            convertView = new View(mContext);
            return convertView;
        } else if (object instanceof View) {
            return (View) object;
        } else if (object instanceof String) {
            // Both top titles share one branch; calendar mode shows a date title with the all-list
            // count, and the other modes show a count label with the switch text.
            if (TODAY_TITLE_STR.equals(object) || ALL_TITLE_STR.equals(object)) {

                String leftStr = "";
                if (mIsAllList)
                    leftStr = "全部（" + mAllScheduleCount + "）";
                else leftStr = "今天（" + mTodayCount + "）";
                if (mIsCalendarModel)
                    convertView = ScheduleListFragment.createOneDateTitleView(mContext, mAllScheduleCount, mScheduleDate, mKeyWord);
                else {
                    convertView = ScheduleListFragment.createTodayTitleView(mContext, leftStr, mIsAllList ? SWITCH_TO_WAING_TO_DO_STR : SWITCH_TO_ALL_STR);
                }

                // Both title-view builders must contain this id, because the switch listener is
                // attached without a null check.
                TextView switchTextView = (TextView) convertView.findViewById(R.id.tv_today_switch_schedule_list);
                switchTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogPrint.debug(TAG, "tv_today_switch_schedule_list:" + mOnListTypeSwitchListener);
                        if (mOnListTypeSwitchListener != null) {
                            if (mIsAllList) {
                                mOnListTypeSwitchListener.onListTypeSwitch(1);
                            } else
                                mOnListTypeSwitchListener.onListTypeSwitch(0);
                        }
                    }
                });

            } else if (FOLLOW_UP_TITLE_STR.equals(object)) {

                convertView = ScheduleListFragment.createTitleCountView(mContext, "后续(" + mFollowUpCount + ")");
            } else if (POSTPONE_TITLE_STR.equals(object)) {

                convertView = ScheduleListFragment.createTitleCountView(mContext, "延期(" + mPostponeCount + ")");
            } else if (COMPLETE_TITLE_STR.equals(object)) {

                convertView = ScheduleListFragment.createTitleCountView(mContext, "已完成(" + mCompleteCount + ")");
            } else if (TITLE_STR_TODAY_NO_DATA.equals(object)) {
                String infoStr = null;
                // Only the all list gets a dated prompt; in calendar mode it uses mScheduleDate
                // and otherwise the current date. Sectioned mode passes null.
                if (mIsAllList) {

                    infoStr = ScheduleDateUtil.getMonthDayChinese(mIsCalendarModel ? mScheduleDate : new Date()) + "无日程任务，点击";
                }
                convertView = ScheduleListFragment.createTodayNoDataView(mContext, infoStr);
                convertView.findViewById(R.id.tv_end_text).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startCreateSchedulePage();

                    }
                });
            } else if (TITLE_STR_NO_DATA_ON_SEARCH_STR.equals(object)) {
                String str = String.format(TITLE_STR_NO_DATA_ON_SEARCH_STR, mKeyWord == null ? "" : mKeyWord);
                convertView = ScheduleListFragment.createTodayNoDataOnSearchView(mContext, str);
            } else {
                // Fallback titles added by onTaskPost and any other text land here and are shown
                // as a plain title row.
                View rootView = LayoutInflater.from(mContext).inflate(R.layout.schedule_title_item_layout, null);
                TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_today_count_schedule_title_item);
                tvTitle.setText((String) object);
                convertView = rootView;
            }

            return convertView;
        } else if (object instanceof JSONObject) {
            final ViewHolder holder;
            convertView = createConvertView();
            // createConvertView always returns a SlideItemView, so the cast holds.
            SlideItemView slideItemView = (SlideItemView) convertView;
            slideItemView.setCanDraft(true);
            convertView = slideItemView;
            holder = getViewHodler(convertView);
            slideItemView.setItemOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startHomePage(position);

                }
            });

            final JSONObject scheduleObj = (JSONObject) object;
            slideItemView.setOnDeleteListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //判断状态：非管理员只能删除特定状态的日程
                    int status = JsonUtil.getInteger(scheduleObj, "status");

                    // The delete is allowed when user info was never loaded, when the user has the
                    // admin role, or when the status is 0, 3 or 6; any other status gets a toast
                    // instead.
                    if (!mHasGetUserInfo || mIsAdmin || status == 0 || status == 3 || status == 6) {
                        deleteItem(position, status);
                    } else {
                        BaseApplication.Instance.postToast("该状态不允许删除", Toast.LENGTH_SHORT);
                    }

                }
            });

            slideItemView.setLongClickable(false);
            // Positions are stored under fixed resource ids used as tag keys; the shared click
            // listeners read them back with the same ids.
            convertView.setTag(R.id.iv_status_schedule_item, position);
            convertView.setOnClickListener(getClickToHomePageListener());

            holder.ivStatusIcon.setTag(R.id.tv_name_schedule_item, position);
            holder.ivStatusIcon.setOnClickListener(getClickToUpdateEntityListener());


            initConvertView(mIsAuthority, scheduleObj, holder);
            // The last row gets the full-width divider and the first row gets none; other rows
            // keep the short divider set in initConvertView.
            if (position == getCount() - 1) {
                holder.lineMatch.setVisibility(View.VISIBLE);
                holder.lineAlign.setVisibility(View.GONE);
            } else if (position == 0) {
                holder.lineMatch.setVisibility(View.GONE);
                holder.lineAlign.setVisibility(View.GONE);
            }

        }


        return convertView;

    }

    protected View.OnClickListener getClickToUpdateEntityListener() {
        // Only rows whose currentStatus is 0 open the mark-complete dialog; tapping the icon of
        // any other row does nothing.
        return mClickToUpdateEntityListener != null ? mClickToUpdateEntityListener : (mClickToUpdateEntityListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag(R.id.tv_name_schedule_item);
                Object object = getItem(position);

                if (object != null && object instanceof JSONObject) {

                    JSONObject jsonObject = (JSONObject) object;
                    int currentStatus = JsonUtil.getInteger(jsonObject, "currentStatus");
                    // currentStatus：1 完成，0 待办
                    //判断，只有当前状态是完成了，才不能更改。
                    if (currentStatus == 0) {
                        final int status = JsonUtil.getInteger(jsonObject, "status");
                        String id = JsonUtil.getString(jsonObject, "id");

                        showUpdateEntityDialog(position, id);

                    }
                }
            }
        });
    }

    private void showUpdateEntityDialog(final int position, final String id) {
        // An empty id or name shows no dialog. The confirm button calls updateEntity with the
        // position and id captured now.
        if (TextUtils.isEmpty(id))
            return;
        Object object = getItem(position);

        if (object != null || object instanceof JSONObject) {
            String name = JsonUtil.getString((JSONObject) object, "name");
            if (TextUtils.isEmpty(name))
                return;
            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            updateEntity(position, id);
                            break;

                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            };
            CommonDialog2 dialog = new CommonDialog2.Builder(mContext)
                    .setPositiveButton("确定")
                    .setNegativeButton("取消")
                    .setTitle("提示")
                    .setOnClickListener(listener)
                    .setMessage("是否确定将日程:\"" + name + "\"标识为已完成？")
                    .create();
            dialog.show();
        }
    }

    protected View.OnClickListener getClickToHomePageListener() {
        // Shared by every entry row; the position comes from the tag that getView set on the row.
        return mClickToHomePageListener != null ? mClickToHomePageListener : (mClickToHomePageListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag(R.id.iv_status_schedule_item);
                startHomePage(position);

            }
        });
    }

    protected void startHomePage(int position) {
        // Opens the entry's detail page in the module runtime, passing only the entry id;
        // non-entry positions do nothing.
        Object object = getItem(position);
        if (object != null && object instanceof JSONObject) {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("id", JsonUtil.getString((JSONObject) object, "id"));
            ModuleApiManager.getAppApi().startBingoTouchApp(mContext, "crm", "LinkOl\\Modular\\other\\scheduleHome.html", params);
        }
    }

    /**
     * 创建一列布局，用于显示item
     */
    protected SlideItemView createConvertView() {
        // Wraps the entry layout in a SlideItemView, which shows the delete action when the row is
        // swiped.
        View converView = LayoutInflater.from(mContext).inflate(R.layout.schedule_item_layout, null);
        SlideItemView view = new SlideItemView(mContext);
        view.setItemView(converView);
        return view;
    }

    protected void initConvertView(boolean isAuthority, final JSONObject scheduleObj, final ViewHolder holder) {

        holder.lineMatch.setVisibility(View.GONE);
        holder.lineAlign.setVisibility(View.VISIBLE);
        holder.tvName.setText(JsonUtil.getString(scheduleObj, "name"));

        int status = JsonUtil.getInteger(scheduleObj, "status");
        int currentStatus = JsonUtil.getInteger(scheduleObj, "currentStatus");

        // currentStatus：1 完成，0 待办

        if (currentStatus == 0) {
            holder.ivStatusIcon.setBackgroundResource(R.drawable.unselected_schedule);

        } else {
            holder.ivStatusIcon.setBackgroundResource(R.drawable.selected_schedule);
        }

        String statusStr = null;
        if (currentStatus == 0) {
            statusStr = "待办";
        } else {
            statusStr = "完成";
        }
        holder.tvStatus.setText(statusStr);
        if ("完成".equals(statusStr)) {
            holder.tvStatus.setTextColor(Color.parseColor("#35C326"));

        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#0072C6"));
        }
        holder.tvType.setText(JsonUtil.getString(scheduleObj, "scheduleType"));


        setScheduleTime(scheduleObj, holder);


    }

    private void setScheduleTime(JSONObject scheduleObj, ViewHolder holder) {
        // Placeholder text that stays when none of the time branches below applies.
        holder.tvTime.setText("-----");
        boolean isAllDay = JsonUtil.getBoolean(scheduleObj, "isAllDay");

        boolean isToday = JsonUtil.getBoolean(scheduleObj, "_isTodayList_");

        // 显示值格式如 "2016-02-02 16:04"
        String startTimeStr = JsonUtil.getString(scheduleObj, "startTimeDisplayValue");
        String endTimeStr = JsonUtil.getString(scheduleObj, "endTimeDisplayValue");
        // Each display value must contain a space with a '-' before it. The date part is the text
        // before the space, the time part the text after it, and the month-day parts start after
        // the first '-'. A value without a space makes substring throw.
        String startTimeYMD = startTimeStr.substring(0, startTimeStr.indexOf(" "));
        String endTimeYMD = endTimeStr.substring(0, endTimeStr.indexOf(" "));
        String startTimeHM = startTimeStr.substring(startTimeStr.indexOf(" ") + 1);
        String endTimeHM = endTimeStr.substring(endTimeStr.indexOf(" ") + 1);

        String startTimeMD = startTimeStr.substring(startTimeStr.indexOf("-") + 1, startTimeStr.indexOf(" "));
        String endTimeMD = endTimeStr.substring(endTimeStr.indexOf("-") + 1, endTimeStr.indexOf(" "));

        String startTimeMDH = startTimeStr.substring(startTimeStr.indexOf("-") + 1);
        String endTimeMDH = endTimeStr.substring(endTimeStr.indexOf("-") + 1);

        long startTime = 0;
        long endTime = 0;
        // Times that cannot be read as long are read again as int.
        try {
            startTime = JsonUtil.getLong(scheduleObj, "startTime");
            endTime = JsonUtil.getLong(scheduleObj, "endTime");
        } catch (Exception e) {
            startTime = JsonUtil.getInteger(scheduleObj, "startTime");
            endTime = JsonUtil.getInteger(scheduleObj, "endTime");
        }

        // Today rows get time-of-day text relative to today; other rows leave out the year when
        // both ends fall in the current year.
        if (isToday) {
            setScheduleTimeInToday(holder, isAllDay, startTimeStr, endTimeStr,
                    startTime, endTime);
        } else {


            if (ScheduleDateUtil.isInTheYear(startTime) && ScheduleDateUtil.isInTheYear(endTime)) {
                if (isAllDay) {//是全天、24小时


                    if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {//同一天
                        holder.tvTime.setText(startTimeMD + " " + "全天");
                    } else
                        holder.tvTime.setText(startTimeMD + "~" + endTimeMD + " " + "全天");

                } else {

                    if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {//同一天
                        holder.tvTime.setText(startTimeMDH + "~" + endTimeHM);
                    } else
                        holder.tvTime.setText(startTimeMDH + "~" + endTimeMDH);
                }
            } else {
                if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {
                    if (isAllDay) {
                        holder.tvTime.setText(startTimeYMD + " " + "全天");
                    } else {
                        // Outside the current year, a same-day entry shows the full start value
                        // and only the end time.
                        holder.tvTime.setText(startTimeStr + "~" + endTimeHM);
                    }

                } else {
                    if (isAllDay) {
                        holder.tvTime.setText(startTimeYMD + " " + "全天");
                    } else {
                        holder.tvTime.setText(startTimeStr + "~" + endTimeStr);
                    }
                }
            }
        }

    }

    private void setScheduleTimeInToday(ViewHolder holder, boolean isAllDay,
                                        String startTimeStr, String endTimeStr, long startTime,
                                        long endTime) {
        LogPrint.debug(TAG, "getView isToday");
        if (startTime == endTime) {
//		        	    @属性： 开始时间==结束时间
//		    					属性: 是否全天=否
//		    					2.显示：00:00~24:00 的格式显示
//		    					@属性： 开始时间==结束时间   && 是否全天 =是
//		    					显示：全天
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                String str = startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1);
                holder.tvTime.setText(str);
            }
        } else if (ScheduleDateUtil.isInToday(startTime) && ScheduleDateUtil.isInToday(endTime)) {
            LogPrint.debug(TAG, "DateUtil.isInToday(startTime) && DateUtil.isInToday(endTime))");
//		        		@ 属性开始时间 ==今天，结束时间==今天
//		    					Isallday==false
//		    					显示：00:00~24:00 的格式显示
//		    					Isallday==true
//		    					显示：全天
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                String str = startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1);
                holder.tvTime.setText(str);
            }
        } else if (ScheduleDateUtil.isBeforeToday(startTime) && ScheduleDateUtil.isAfterToday(endTime)) {
//		        		@ 属性开始时间 < 今天，结束时间 >今天
//		    					Isallday==false
//		    					显示 00:00~24:00 的格式显示
//		    					Isallday==true
//		    					显示：全天
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText("00:00~24:00");
            }
        } else if (ScheduleDateUtil.isInToday(startTime) && ScheduleDateUtil.isAfterToday(endTime)) {
//		        		@属性开始时间 ==今天，结束时间> 今天
//		    					Isallday==false
//		    					显示 00:00~24:00 的格式显示
//		    					Isallday==true
//		    					显示：全天
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                String str = startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + "24:00";
                holder.tvTime.setText(str);
            }
        } else if (ScheduleDateUtil.isBeforeToday(startTime) && ScheduleDateUtil.isInToday(endTime)) {
//		        		@ 属性开始时间<今天，结束时间== 今天结束时间
//		    					Isallday==false
//		    					显示 00:00~24:00 的格式显示
//		    					Isallday==true
//		    					显示：全天
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {

                String str = "00:00" + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1);
                holder.tvTime.setText(str);
            }
        }
    }


    /**
     * Holds the row views found in one bind; a new holder is made for every bind, since rows are
     * not recycled.
     */
    protected class ViewHolder {

        ImageView ivStatusIcon;
        TextView tvName;
        TextView tvTime;
        TextView tvType;
        TextView tvStatus;
        View lineMatch, lineAlign;
    }


    protected ViewHolder getViewHodler(View rootView) {

        if (rootView == null)
            throw new NullPointerException(" getView error HodlerrootView==null");
        ViewHolder holder = new ViewHolder();
        holder.ivStatusIcon = (ImageView) rootView.findViewById(R.id.iv_status_schedule_item);
        holder.tvName = (TextView) rootView.findViewById(R.id.tv_name_schedule_item);
        holder.tvTime = (TextView) rootView.findViewById(R.id.tv_time_schedule_item);
        holder.tvType = (TextView) rootView.findViewById(R.id.tv_type_schedule_item);
        holder.tvStatus = (TextView) rootView.findViewById(R.id.tv_status_schedule_item);
        holder.lineAlign = rootView.findViewById(R.id.line2_alignRight_schedule_item);
        holder.lineMatch = rootView.findViewById(R.id.line1_match_parent_schedule_item);
        return holder;

    }

    protected void deleteItem(final int position, final int status) {

        Object object = getItem(position);

        if (position > getCount() || object == null || !(object instanceof JSONObject))
            return;
        String name = JsonUtil.getString((JSONObject) object, "name");
        if (TextUtils.isEmpty(name))
            return;
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteEntity(position, status);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        CommonDialog2 dialog = new CommonDialog2.Builder(mContext)
                .setPositiveButton("确定")
                .setNegativeButton("取消")
                .setTitle("提示")
                .setOnClickListener(listener)
                .setMessage("是否确定将日程:\"" + name + "\"删除？")
                .create();
        dialog.show();


    }

    private void deleteEntity(int position, int status) {
        // Reads the row at the position again and deletes it only when it still has a non-empty
        // id.
        LogPrint.debug(TAG, "deleteEntity:position->" + position);
        Object object = getItem(position);

        if (object != null && object instanceof JSONObject) {
            final String id = JsonUtil.getString((JSONObject) object, "id");
            if (!TextUtils.isEmpty(id)) {
                deleteItemReal(position, id);
            }
        }

    }

    private void deleteItemReal(final int position, final String id) {
        // Shows a progress dialog that cannot be cancelled while the delete request runs; every
        // outcome closes it with a success or error message.
        AsyncHttpRequestClient.runNetAsyncTask(getDeleteEntityUrl(id), null, new AsyncHttpRequestClient.OnBackgroundListener() {

            @Override
            public void onPreExecute(String url, JSONObject extraData) {

                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("正在删除，请稍候...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                LogPrint.debug(TAG, "deleteEntity: onPreExecute->" + url);
            }

            @Override
            public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                LogPrint.debug(TAG, "deleteEntity: onPostExecute->" + resultObject);
                LogPrint.debug(TAG, "deleteEntity onPostExecute");
                if (resultObject == null) {
                    mProgressDialog.error("删除失败！", null);
                    return;
                }
                boolean isSuccess = JsonUtil.getBoolean(resultObject, "success");
                if (isSuccess) {

                    // The section is read before removeItem, because once the row is gone the same
                    // position can belong to the next section.
                    final ScheduleTaskType schedultType = getScheduleType(position);

                    removeItem(position);
                    refreshOnRemoveItem(schedultType, new Method.Action1<JSONObject>() {

                        @Override
                        public void invoke(JSONObject obj) {

                            // The list is redrawn only after the backfill finishes, so the removed
                            // row and its replacement appear together.
                            notifyDataSetChanged();
                            mProgressDialog.success("删除成功！", null);
                        }
                    });

                } else {

                    String msg = JsonUtil.getString(resultObject, "msg");
                    // The server's message is shown when there is one, otherwise the generic
                    // failure text.
                    mProgressDialog.error(msg != null ? msg : "删除失败！", null);
                }

            }
        });
    }

    private void updateEntity(final int position, final String id) {
        // Marks an entry as completed on the server. In all or multiple-list mode the row stays
        // and is edited in place to show completed. In sectioned mode it leaves its section and is
        // backfilled, like a delete.
        LogPrint.debug(TAG, "updateEntity position:" + position);
        LogPrint.debug(TAG, "updateEntity id:" + id);
        AsyncHttpRequestClient.runNetAsyncTask(ScheduleListFragment.getUpdateEntityUrl(id), null, new AsyncHttpRequestClient.OnBackgroundListener() {

            @Override
            public void onPreExecute(String url, JSONObject extraData) {
                LogPrint.debug(TAG, "updateEntity onPreExecute");
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("请稍候");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            @Override
            public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                LogPrint.debug(TAG, "updateEntity onPostExecute");
                if (resultObject == null) {
                    // A null response closes the dialog with an error only when the dialog is
                    // still showing.
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.error("操作失败", null);
                    return;
                }
                boolean isSuccess = JsonUtil.getBoolean(resultObject, "success");
                if (isSuccess) {
                    Object objUpdate = getItem(position);
                    // If the position no longer holds an entry row, the dialog reports success and
                    // the list is left as it is.
                    if (objUpdate == null || !(objUpdate instanceof JSONObject)) {
                        mProgressDialog.success("操作成功", null);
                        return;
                    }
                    JSONObject updateObj = (JSONObject) objUpdate;
                    if (mIsAllList || mIsMultipleList) {
                        try {
                            // The status fields are edited in place on the JSONObject held by the
                            // list, so the next bind draws the row as completed.
                            updateObj.put("currentStatus", 1);
                            updateObj.put("currentStatusDisplayValue", "完成");
                            updateObj.put("statusDisplayValue", "完成");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mProgressDialog.success("操作成功", null);
                        notifyDataSetChanged();
                        return;
                    }
                    final ScheduleTaskType type = getScheduleType(position);
                    removeItem(position);
                    refreshOnRemoveItem(type, new Method.Action1<JSONObject>() {

                        @Override
                        public void invoke(JSONObject obj) {
                            notifyDataSetChanged();
                            mProgressDialog.success("操作成功", null);
                        }
                    });

                } else {
                    String errorMsg = JsonUtil.getString(resultObject, "msg");
                    mProgressDialog.error(TextUtils.isEmpty(errorMsg) ? "操作失败" : errorMsg, null);
                }

            }
        });
    }


    private void startCreateSchedulePage() {
        // Sets a static flag on ScheduleFragment before opening the create form.
        ScheduleFragment.mNeedRefresh = true;
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("entityName", "ExtendSchedule");

        if (mScheduleDate != null) {
            // The selected calendar date is passed to the form only when one is set.
            params.put("oCalData", DateUtil.dateToStr(mScheduleDate));
        }

        ModuleApiManager.getAppApi().startBingoTouchApp(mContext, "crm", "LinkOl/Modular/quick/quickForm.html", params);
    }


    /**
     * Parses a fixed sample entry and replaces its id with a random UUID plus a suffix, so each
     * call returns an entry with a different id.
     */
    private JSONObject getTestJson() {
        String str = "{\n" +
                "            \"id\": \"442e4755-5d59-422f-bb36-d7fef603e7e6\",\n" +
                "                \"name\": \"发表个动态 ，分享下工作中的新鲜事。\",\n" +
                "                \"scheduleType\": \"工作日程\",\n" +
                "                \"isAllDay\": false,\n" +
                "                \"startTime\": 1454400288000,\n" +
                "                \"endTime\": 1454428799000,\n" +
                "                \"firstRemind\": -1,\n" +
                "                \"secondRemind\": -1,\n" +
                "                \"responsiblePersonId\": \"a0f961ff-fcfd-4d68-b0fb-2243ccc10a56\",\n" +
                "                \"orgId\": \"381124b6-c641-11e5-92e5-02004c4f4f50\",\n" +
                "                \"status\": 0,\n" +
                "                \"isDeleted\": \"0\",\n" +
                "                \"createdBy\": \"a0f961ff-fcfd-4d68-b0fb-2243ccc10a56\",\n" +
                "                \"createdTime\": 1454400287000,\n" +
                "                \"modifiedBy\": \"a0f961ff-fcfd-4d68-b0fb-2243ccc10a56\",\n" +
                "                \"modifiedTime\": 1454400287000,\n" +
                "                \"eCode\": \"ceshi123\",\n" +
                "                \"currentStatus\": 0,\n" +
                "                \"currentStatusDisplayValue\": \"待办\",\n" +
                "                \"createdTimeDisplayValue\": \"2016-02-02 16:04\",\n" +
                "                \"firstRemindDisplayValue\": \"无\",\n" +
                "                \"startTimeDisplayValue\": \"2016-02-02 16:04\",\n" +
                "                \"secondRemindDisplayValue\": \"无\",\n" +
                "                \"orgIdDisplayValue\": \"IT管理部\",\n" +
                "                \"endTimeDisplayValue\": \"2016-02-02 23:59\",\n" +
                "                \"modifiedTimeDisplayValue\": \"2016-02-02 16:04\",\n" +
                "                \"modifiedByDisplayValue\": \"demo_user\",\n" +
                "                \"statusDisplayValue\": \"录入完毕\",\n" +
                "                \"createdByDisplayValue\": \"demo_user\",\n" +
                "                \"isAllDayDisplayValue\": \"否\",\n" +
                "                \"responsiblePersonIdDisplayValue\": \"demo_user\"\n" +
                "        }";
        JSONObject object = null;
        try {
            object = new JSONObject(str);
            object.put("id", UUID.randomUUID() + "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;

    }
}
