/*
 * Drives a schedule list in two modes: an all-list mode backed by one paged list, which can also
 * show a single calendar day, and a sectioned mode that joins today, star-marked, postponed and
 * completed rows in that order. Rows are mixed objects: marker Strings become section headers or
 * empty-state views, "date:" Strings become day headers, JSONObjects become swipeable schedule
 * rows, and a View is shown as is. Each fetch runs in an AsyncTask that fills a copy of one list
 * and hands it over on the main thread only while its request time still equals mLastRequestTime,
 * so starting a newer request makes older results stale. onTaskPost collects per-section finish
 * and success flags and reports to mOnRequestListener once all four sections are finished. Every
 * notifyDataSetChanged first regroups postponed rows under day headers, and delete, star and
 * complete actions call the server and then refetch the sections they touched.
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
 * 已排序过的
 * 今天 、标注、延期，全部日程
 */

public class ScheduleWaittingTodoAdapter2 extends BaseModuleAdapter {
    private static final String TAG = "ScheduleWaittingTodoAdapter2New";
    /**
     * Row markers: getView compares list entries with these strings by equals and draws a header
     * or an empty-state view in their place, so their own text is never displayed.
     */
    private static final String TITLE_STR_TODAY_NO_DATA="TITLE_STR_TODAY_NO_DATA";
    private static final String TODAY_TITLE_STR="title_title_title";
    private static final String FOLLOW_UP_TITLE_STR="follow_up_title_str";
    private static final String COMPLETE_TITLE_STR="complete_title_str";
    /**
     * Key that setIsAllList writes into mExtraData; mExtraData is handed back with every listener
     * callback.
     */
    public static final String IS_ALL_LIST = "is_all_list";
    /**
     * Serves both as a row marker and as a format string: getView fills %s with mKeyWord, or with
     * an empty string when it is null, to build the "no data found for the search" message.
     */
    private static final String TITLE_STR_NO_DATA_ON_SEARCH_STR="没有搜索到‘%s’的数据";
    private static final String ALL_TITLE_STR="all_title_title";//搜索
    protected OnListTypeSwitchListener mOnListTypeSwitchListener;
    /**
     * Each list holds String markers, "date:" headers or JSONObject rows; getItem and
     * getScheduleType read positions across today, star, postpone and completed lists in that
     * order, while mAllScheduleList is used alone in all-list mode.
     */
    private LinkedList<Object> mAllScheduleList = new LinkedList<Object>();
    private LinkedList<Object> mTodayList = new LinkedList<Object>();
    private LinkedList<Object> mFollowUpList = new LinkedList<Object>();
    private LinkedList<Object> mPostponeList = new LinkedList<Object>();
    private LinkedList<Object> mCompleteList=new LinkedList<Object>();
    /**
     * Number of postponed rows per day string, rebuilt by changeBefore on each notify and read by
     * getView to print the count beside each day header.
     */
    private HashMap<String,Integer> mPostponeDateCountMap=new HashMap<String, Integer>();
    /**
     * Last page loaded per list; startGetNextPage asks for this value plus one, and the fetch
     * methods and refresh paths decide when it moves.
     */
    private int mCurPageForAll = 0;
    private int mCurPageForFollowUp = 0;
    private int mCurPageForPostpone = 0;
    private int mCurPageForComplete=0;
    /**
     * Totals from the server's "count" field, not row counts; they are shown in headers and
     * compared with getRealScheduleCount to decide whether a section must be refetched after a
     * removal.
     */
    private int mAllScheduleCount = 0;
    private int mTodayCount=0;
    private int mFollowUpCount = 0;
    private int mPostponeCount = 0;
    private int mCompleteCount=0;
    /**
     * Each flag is set by onTaskPost when its section's task posts; a fetch round presets the
     * flags of sections it does not request to true, so the final report waits only for the
     * requested ones.
     */
    private boolean mGetTodayFinish=true;//当全部获取完才算完成，全部排除失败获取情况
    private boolean mGetFollowUpFinish=true;
    private boolean mGetPostponeFinish=true;
    private boolean mGetCompleteFinish=true;
    /**
     * Success flags per section; onTaskPost reports success only when today, star and postpone all
     * succeeded, and the completed flag is not consulted.
     */
    private boolean mGetTodaySuccess=true;
    private boolean mGetFollowUpSuccess=true;
    private boolean mGetPostponeSuccess=true;
    private boolean mGetCompleteSuccess=true;
    /**
     * Taken from the server's "isAuthority" field on each list response and passed to
     * initConvertView for every row.
     */
    protected boolean mIsAuthority = true;
    private boolean mIsAllList = false;
    /**
     * When true, star and complete actions edit the row in place instead of refetching, the today
     * URL gets false as its last argument, and a first postpone page clears the postpone list
     * while star paging is on.
     */
    private boolean mIsMultipleList=false;
    /**
     * In calendar mode the all list fetches the single day in mScheduleDate and the top header
     * becomes the one-date header.
     */
    private boolean mIsCalendarModel=false;
    /**
     * Set by onFirstPageResponse when the star total passes 1000; while set, startGetNextPage
     * pages the star list and getCount hides the postpone and completed sections.
     */
    private boolean mNeedRefreshFollowUpList=false;
    /**
     * Set when the postpone total passes PAGE_SIZE; while set, next pages load postponed rows and
     * getCount hides the completed section.
     */
    private boolean mNeedRefreshPostponeList=false;
    /**
     * Set when the first page holds fewer than 10 open schedules and at least one completed one,
     * so startGetNextPage fetches completed rows.
     */
    private boolean mNeedCompleteList=false;
    private Date mScheduleDate;
    /**
     * Loading footer row; resetCalendarList adds it to the all list and getView returns it
     * unchanged because it is a View.
     */
    CRMListPageListView.MyPullUpView pullUpView;
    /**
     * Task handles: each start method returns without starting while its handle is unfinished, and
     * clearRequest cancels and nulls them.
     */
    private AsyncTask<Long, Integer, Boolean> mGetTodayTask;
    private AsyncTask<Long, Integer, Boolean> mGetFollowUpTask;
    private AsyncTask<Long, Integer, Boolean> mGetPostponeTask;
    private AsyncTask<Long, Integer, Boolean> mGetCompleteTask;
    private AsyncTask<Long, Integer, Boolean> mGetAllScheduleTask;
    private AsyncTask<Long, Integer, Boolean> mRefreshTask;
    /**
     * Shared by delete and update actions; each action creates a new dialog in onPreExecute and
     * closes it with success or error in onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Login user info is fetched once by getListBefore before the first or next page;
     * mIsGetingUserInfo stops a second request from starting while one is pending.
     */
    private boolean mHasGetUserInfo=false;
    private String LOGIN_USER_INFO_URL = ATCompileUtil.UAM_URL + "/extendCommon/getLoginUserInfo";
    /**
     * True when any role of the logged-in user has the administrator name; admins may delete rows
     * in any status.
     */
    private boolean mIsAdmin=false;
    private boolean mIsGetingUserInfo=false;
    /**
     * Sets the entity name used by the base adapter and starts the footer in its loading state.
     */
    public ScheduleWaittingTodoAdapter2(Context context) {
        super(context);
        this.mEntityName="ExtendSchedule";
        pullUpView=new CRMListPageListView.MyPullUpView(mContext);
        pullUpView.loading();
    }
    public OnListTypeSwitchListener getOnListTypeSwitchListener() {
        return mOnListTypeSwitchListener;
    }
    public void setOnListTypeSwitchListener(OnListTypeSwitchListener onListTypeSwitchListener) {
        mOnListTypeSwitchListener = onListTypeSwitchListener;
    }
    @Override
    public void clearDataAndRequest(){
        clearRequest();
        clearData();
    }
    @Override
    public void clearRequest() {
        synchronized (mTodayList) {
            mLastRequestTime = 0;
            if (mIsAllList){
                if(AsyncHttpRequestClient.isAsyncTaskRunning(mGetAllScheduleTask)){
                    mGetAllScheduleTask.cancel(true);
                }
                mGetAllScheduleTask=null;
            }else {
                if(AsyncHttpRequestClient.isAsyncTaskRunning(mGetTodayTask)){
                    mGetTodayTask.cancel(true);
                }
                if(AsyncHttpRequestClient.isAsyncTaskRunning(mGetFollowUpTask)){
                    mGetFollowUpTask.cancel(true);
                }
                if(AsyncHttpRequestClient.isAsyncTaskRunning(mGetPostponeTask)){
                    mGetPostponeTask.cancel(true);
                }
                if(AsyncHttpRequestClient.isAsyncTaskRunning( mGetCompleteTask)){
                    mGetCompleteTask.cancel(true);
                }
                if(AsyncHttpRequestClient.isAsyncTaskRunning(mRefreshTask)){
                    mRefreshTask.cancel(true);
                }
                mGetTodayTask=null;
                mGetFollowUpTask=null;
                mGetPostponeTask=null;
                mGetCompleteTask=null;
                mRefreshTask=null;
                LogPrint.debug(TAG,"clearRequest");
            }
        }
    }

    @Override
    public void clearData() {
        // In sectioned mode the finish and success flags go to false, so onTaskPost reports
        // nothing until a new round presets them.
        synchronized (mTodayList) {
            mLastRequestTime = 0;
            if (mIsAllList) {
                mAllScheduleList.clear();
                mCurPageForAll = 0;
                mAllScheduleCount = 0;

            } else {
                mTodayList.clear();
                mFollowUpList.clear();
                mPostponeList.clear();
                mCompleteList.clear();
                mCurPageForFollowUp = 0;
                mCurPageForPostpone = 0;
                mCurPageForComplete=0;
                mTodayCount = 0;
                mFollowUpCount = 0;
                mPostponeCount = 0;
                mCompleteCount=0;
                mGetTodayFinish=false;
                mGetFollowUpFinish = false;
                mGetPostponeFinish = false;
                mGetCompleteFinish=false;
                mGetTodaySuccess=false;
                mGetFollowUpSuccess = false;
                mGetPostponeSuccess = false;
                mGetCompleteSuccess=false;
            }
        }
    }
    public Date getScheduleDate() {
        return mScheduleDate;
    }
    public void setScheduleDate(Date scheduleDate) {
        mScheduleDate = scheduleDate;
    }
    public boolean isCalendarModel() {
        return mIsCalendarModel;
    }
    public void setIsCalendarModel(boolean isCalendarModel) {
        mIsCalendarModel = isCalendarModel;
    }
    public boolean IsAllList() {
        return mIsAllList;
    }
    public void setIsAllList(boolean isAllList, boolean isClearExtraData) {
        // Extra data is replaced with a fresh object holding only the all-list key, and only when
        // switching into all-list mode with clearing asked for.
        if (isAllList && isClearExtraData) {
            try {
                mExtraData=new JSONObject();
                mExtraData.put(IS_ALL_LIST,true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mIsAllList = isAllList;
    }
    public int getCount() {
        // The visible row count depends on which paging phase is on. Example: today 1, star 5,
        // postpone 8, completed 3 rows give 6 while star paging is on, 14 while postpone paging is
        // on, and 17 otherwise.
        if (mIsAllList) {
            return mAllScheduleList.size();
        } else if(mNeedRefreshFollowUpList){
            return mTodayList.size() + mFollowUpList.size() ;
        }else if(mNeedRefreshPostponeList){
            return mTodayList.size() + mFollowUpList.size() + mPostponeList.size();
        }else {
            return mTodayList.size() + mFollowUpList.size() + mPostponeList.size()+mCompleteList.size();
        }
    }
    public Object getItem(int position) {
        // Positions fall through the sections in order and are shifted by the sizes before them.
        // Example: today 2, star 3, postpone 4 rows: position 1 is today index 1, position 4 is
        // star index 2, position 6 is postpone index 1.
        Object result = null;
        if (mIsAllList) {
            result = mAllScheduleList.get(position);
        } else {
            // The test uses greater-than, so the position equal to the total passes and the result
            // stays null; getView turns a null item into an empty View.
            if (position > mTodayList.size() + mFollowUpList.size() + mPostponeList.size()+mCompleteList.size()) {
                throw new RuntimeException(TAG + ":getItem(" + position + ")下载越界！");
            }
            if (position < mTodayList.size()) {
                result = mTodayList.get(position);
            } else if (position < mTodayList.size() + mFollowUpList.size()) {
                result = mFollowUpList.get(position - mTodayList.size());
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
                result = mPostponeList.get(position - mTodayList.size() - mFollowUpList.size());
            } else if(position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()+mCompleteList.size()){
                result=mCompleteList.get(position - mTodayList.size() - mFollowUpList.size()-mPostponeList.size());
            }
        }
        return result;
    }
    /**
     * Sets "marked" on every row in the chosen list whose "id" matches the given row's; only
     * FOLLOW and POST_PONE pick a list, other types change nothing. updateMarkedEntity uses it to
     * keep a postponed copy of an unstarred schedule in step.
     */
    private void setObjectMarked(Object object, ScheduleTaskType scheduleTaskType, boolean isMarked) throws JSONException {
        LinkedList<Object> finalList = null;
        if (scheduleTaskType == ScheduleTaskType.FOLLOW) {
            finalList = mFollowUpList;
        } else if (scheduleTaskType == ScheduleTaskType.POST_PONE) {
            finalList = mPostponeList;
        }
        if (finalList != null && !finalList.isEmpty() && object instanceof JSONObject) {
            String objId = JsonUtil.getString((JSONObject) object, "id");
            for (int i = 0; i < finalList.size(); i++) {
                Object value = finalList.get(i);
                if (value instanceof JSONObject) {
                    String vId = JsonUtil.getString((JSONObject) value, "id");
                    if (objId != null && objId.equals(vId)) {
                        ((JSONObject) value).put("marked", isMarked);
                    }
                }
            }
        }
    }
    /**
     * Removes rows with the same "id" from the star or postpone list, since one schedule can
     * appear in both; other types change nothing.
     */
    private void removeObjectOnDelete(Object object, ScheduleTaskType scheduleTaskType) {
        LinkedList<Object> finalList = null;
        if (scheduleTaskType == ScheduleTaskType.FOLLOW) {
            finalList = mFollowUpList;
        } else if (scheduleTaskType == ScheduleTaskType.POST_PONE) {
            finalList = mPostponeList;
        }
        if (finalList != null && !finalList.isEmpty() && object instanceof JSONObject) {
            String objId = JsonUtil.getString((JSONObject) object, "id");
            for (int i = 0; i < finalList.size(); i++) {
                Object value = finalList.get(i);
                if (value instanceof JSONObject) {
                    String vId = JsonUtil.getString((JSONObject) value, "id");
                    if (objId != null && objId.equals(vId)) {
                        finalList.remove(value);
                        // After a removal past the first slot the index steps back, so the row
                        // that moved into that slot is examined on the next pass.
                        if(i>0){
                            i--;
                        }
                    }
                }
            }
        }
    }
    /**
     * Rebuilds the postpone list grouped by day, reading each row's "startTime". A row whose day
     * is today or earlier goes under today's header and a later row under its own day; a "date:"
     * header is added the first time a day appears, a per-day count is kept, and the chosen group
     * day and the row's own day are stored in "markTime" and "markStartTime". String entries,
     * including headers from an earlier pass, are not copied, so repeated calls rebuild headers
     * instead of doubling them. Example: rows starting yesterday and today share today's header
     * with count 2.
     */
    private void changeBefore(){
        if(mPostponeList!=null&&!mPostponeList.isEmpty()) {
            LinkedList<Object> tempPostponeList=new LinkedList<Object>();
            mPostponeDateCountMap.clear();
            Date tempData1= new Date();
            Date tempData2= tempData1;
            Date todayDate=ScheduleDateUtil.getYMDDate(tempData1);
            for (int i = 0; i < mPostponeList.size(); i++) {
                Object value = mPostponeList.get(i);
                if(!(value instanceof Date)){
                    if (value instanceof JSONObject) {
                        long tempStartTime = JsonUtil.getLong((JSONObject) value, "startTime");
                        tempData2.setTime(tempStartTime);
                        tempData2= ScheduleDateUtil.getYMDDate(tempData2);
                        boolean before = tempData2.before(todayDate);
                        boolean after = tempData2.after(todayDate);
                        String tempStartTimeDisplayValue = JsonUtil.getString((JSONObject) value, "startTimeDisplayValue");
                        String tempEndTimeDisplayValue = JsonUtil.getString((JSONObject) value, "endTimeDisplayValue");
                        LogPrint.debug(TAG, "before:" + before + " \tafter:" + after);
                        Date tempDate = null;
                        // Earlier and same-day rows both use today's date, so overdue schedules
                        // are grouped with today's.
                        if (before && !after) {
                            tempDate = todayDate;
                        } else if (!before && !after) {
                            tempDate = todayDate;
                        } else if (!before && after) {
                            tempDate = tempData2;
                        }
                        String dateStr = DateUtil.dateToStr(tempDate);
                        String dateStrFinal = "date:" + dateStr;
                        if (!tempPostponeList.contains(dateStrFinal)) {
                            tempPostponeList.add(dateStrFinal);
                        }
                        if (!mPostponeDateCountMap.containsKey(dateStr)) {
                            mPostponeDateCountMap.put(dateStr, 1);
                        } else {
                            int count = mPostponeDateCountMap.get(dateStr);
                            mPostponeDateCountMap.put(dateStr, (count + 1));//修改
                        }
                        try {
                            ((JSONObject) value).put("markTime", tempDate);
                            ((JSONObject) value).put("markStartTime", tempData2);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        tempPostponeList.add(value);
                    }
                }
            }
            // The field now points at the new list; copies held by running tasks still refer to
            // the old one.
            mPostponeList=tempPostponeList;
        }else {
             // With no postponed rows the day counts and the postpone total are reset, and the
             // base adapter is notified here as well.
             mPostponeDateCountMap.clear();
             mPostponeCount = 0 ;
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        changeBefore();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        changeBefore();
        super.notifyDataSetInvalidated();
    }

    /**
     * Leaves the all list as the search header followed by the loading footer, with the total
     * reset to 0.
     */
    public void resetCalendarList(){
     // 0. 清空数据
        mAllScheduleList.clear();
        mAllScheduleCount = 0;
        // 1. 添加标题
        mAllScheduleList.add(ALL_TITLE_STR);
        mAllScheduleList.add(pullUpView);
    }
    /**
     * Maps a position to today, star, postpone or completed, as getItem does. A position past
     * those four sections throws, and the boundary position itself returns null.
     */
    protected ScheduleTaskType getScheduleType(int position) {
        ScheduleTaskType result = null;
        if (mIsAllList) {
            result = ScheduleTaskType.ALL;
        } else {
            if (position > mTodayList.size() + mFollowUpList.size() + mPostponeList.size()+mCompleteList.size()) {
                throw new RuntimeException(TAG + ":getItem(" + position + ")下载越界！");
            }
            if (position < mTodayList.size()) {
                result = ScheduleTaskType.TODAY;
            } else if (position < mTodayList.size() + mFollowUpList.size()) {
                result = ScheduleTaskType.FOLLOW;
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
                result = ScheduleTaskType.POST_PONE;
            } else if(position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()+mCompleteList.size()){
                result = ScheduleTaskType.COMPLETE;
            }
        }
        return result;
    }
    /**
     * Removes one row, lowers that section's server total so its header count drops, and returns
     * the row. When only a header marker is left, a no-data marker is added: for today and all
     * lists by request type, for star and postpone only on a keyword search. A position in the
     * completed section removes nothing and returns null.
     */
    public Object removeItem(int position) {
        Object object = null;
        if (mIsAllList) {
            mAllScheduleCount--;
            object = mAllScheduleList.remove(position);
            // Example: the all list holds the header and one row; removing the row leaves size 1
            // with a String first, so a common request gets the no-data marker.
            if (mAllScheduleList.size() == 1) {
                if (mAllScheduleList.get(0) instanceof String) {
                    if (mModuleRequestType == ModuleRequestType.COMMON) {
                        mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
                    } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                        mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);

                    }
                }
            }
        } else {
            if (position < mTodayList.size()) {
                object = mTodayList.remove(position);
                mTodayCount--;
                if (mTodayList.size() == 1) {
                    if (mTodayList.get(0) instanceof String) {
                        if (mModuleRequestType == ModuleRequestType.COMMON) {
                            mTodayList.add(TITLE_STR_TODAY_NO_DATA);
                        } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                            mTodayList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        }
                    }
                }
            } else if (position < mTodayList.size() + mFollowUpList.size()) {
                object = mFollowUpList.remove(position - mTodayList.size());
                mFollowUpCount--;
                if (mFollowUpList.size() == 1) {
                    if (mFollowUpList.get(0) instanceof String) {
                        if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                            mFollowUpList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        }
                    }
                }
            } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
                object = mPostponeList.remove(position - mTodayList.size() - mFollowUpList.size());
                mPostponeCount--;
                if (mPostponeList.size() == 1) {
                    if (mPostponeList.get(0) instanceof String) {
                        if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                            mPostponeList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        }
                    }
                }
            }
        }
        return object;
    }

    /**
     * Returns false when stale before or after the request, on a null response or on an exception,
     * and true when the server reports no success, leaving the list untouched. On success the list
     * becomes the today header plus rows, each tagged "_isTodayList_", or plus a no-data marker
     * chosen by request type.
     */
    private boolean getTodayScheduleList(long _requestTime,boolean isRefresh, LinkedList<Object> list) {
        boolean result = false;
        if (!isLastRequestTime(_requestTime)) {
            return result;
        }
        try {
            result=true;
            // The last argument is the inverse of mIsMultipleList.
            String url = ScheduleListFragment.getTodayScheduleUrl(mKeyWord,mSearchType,!mIsMultipleList);
            JSONObject d = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(_requestTime)) {
                result=false;
                return result;
            }
            LogPrint.debug(TAG,"getTodayScheduleList:d->"+d);
            if (d == null) {
                result=false;
                return result;
            }
            boolean success =JsonUtil.getBoolean(d,"success");
            if (!success) {
                result=true;
                return result;
            }
            JSONArray todayArrays = JsonUtil.getJSONArray(d,"data");
            // The server's total, which can be larger than the number of rows in this response.
            mTodayCount = JsonUtil.getInteger(d,"count");//count 真正的数量
            LogPrint.debug(TAG,"todayArrays:length->" + todayArrays.length());
            LogPrint.debug(TAG,"mTodayCount->" + mTodayCount);
            list.clear();
            list.add(TODAY_TITLE_STR);//今天
            if (todayArrays.length() <= 0) {
                if (mModuleRequestType == ModuleRequestType.COMMON) {
                    list.add(TITLE_STR_TODAY_NO_DATA);
                } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
            } else if (todayArrays.length() > 0) {
                for (int i = 0; i < todayArrays.length(); i++) {
                    JSONObject object = todayArrays.getJSONObject(i);
                    object.put("_isTodayList_", true);
                    list.add(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result=false;
        }
        LogPrint.debug(TAG,"getTodayScheduleList->result:" + result);
        return result;
    }

    /**
     * Page 1 replaces the list with the star header and rows, or with a no-data marker on an empty
     * keyword search; later pages append through addList, whose return value is taken as the
     * number of rows added. pageSize is 0 from the paging task and page-count times 1000 from the
     * merge refresh.
     */
    private boolean getFollowUpSchedultList(int page, int pageSize, long _requestTime,boolean isRefresh, LinkedList<Object> list) {
        boolean result = false;
        if (!isLastRequestTime(_requestTime)) {
            return result;
        }
        String url = ScheduleListFragment.getMarkedScheduleUrl(page, pageSize, mKeyWord,mSearchType, false);
        LogPrint.debug(TAG,"getFollowUpSchedultList:url->" + url + "\tpage:" + page);
        try {
            result=true;
            JSONObject d = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(_requestTime)) {
                result = false;
                return result;
            }
            LogPrint.debug(TAG,"getFollowUpSchedultList:" + d);
            /**请求成功*/
            if (d == null) {
                LogPrint.debug(TAG,"d==null");
                result = false;
                return result;
            }
            boolean success = JsonUtil.getBoolean(d, "success");
            if (!success) {
                result = false;
                return result;
            }
            /**是否有权限，就是否是共享的数据(只有自己有权限查看;别人分享给自己查看;)*/
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            JSONArray followUpArray = JsonUtil.getJSONArray(d, "data");
            mFollowUpCount = JsonUtil.getInteger(d, "count").intValue();
            LogPrint.debug(TAG,"getFollowUpSchedultList.length:" + followUpArray.length());
            LogPrint.debug(TAG,"getFollowUpSchedultList:" + mFollowUpCount);

            int addCount = 0;
            if(page==1){
                list.clear();
                if (followUpArray != null && followUpArray.length() > 0) {
                    list.add(FOLLOW_UP_TITLE_STR);
                    addCount = addList(list, followUpArray, "id");
                } else if(mModuleRequestType == ModuleRequestType.KEY_WORD){
                    list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
                // On page 1 addCount is taken from the response length whether or not rows were
                // added.
                addCount=followUpArray.length();
            } else if(page>1){//下一页
                if (followUpArray.length()<=0) {
                    addCount=0;
                }else if(followUpArray.length()>0){
                    addCount = addList(list, followUpArray, "id");
                }
            }
            // On a normal next page that added nothing the listener gets a "this is already the
            // last page" toast; refresh calls stay silent.
            if (!isRefresh && (page > 1 && addCount <= 0)) {
                //已经是最后一页了
                if (mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }
            // Refresh calls leave the counter alone. Otherwise it returns to 1 and moves to the
            // requested page only when that page added at least 1000 rows. Example: page 2 adding
            // 1000 rows sets it to 2; adding 300 leaves it at 1.
            if(!isRefresh){
                mCurPageForFollowUp = 1;
                if (page > 1 && addCount >= 1000) {mCurPageForFollowUp = page;}// 向下取一页
            }
            // Star paging ends once the list, header included, reaches the total minus one.
            // Example: total 1200 and a header plus 1199 rows gives size 1200, which clears the
            // flag so getCount shows the postpone section again.
            if(mNeedRefreshFollowUpList&&addCount>0&&(list.size()>=(mFollowUpCount-1))){
                mNeedRefreshFollowUpList=false;
            }
            LogPrint.debug(TAG,"addCount:" + addCount);
            LogPrint.debug(TAG,"mPostponeList.size:" + list.size());

        } catch (Exception e) {
            // The partly filled copy is not handed over, because the task hands it over only on
            // true.
            result=false;
        }
        return result;
    }

    /**
     * Returns false only when the request is already stale before it starts; a later stale check,
     * a null response, a failed response or an exception all return true, and the task still hands
     * over only while its request time is current. Page 1 replaces the list, with no header of its
     * own, because changeBefore adds day headers; later pages append through addList.
     */
    private boolean getPostponeScheduleList(int page,long requestTime,boolean isRefresh, LinkedList<Object> list) {
        boolean result = false;
        if (!isLastRequestTime(requestTime)) {
            return result;
        }
        result = true;
        String url ;
        url = ScheduleListFragment.getNewAllScheduleUrl(page, mKeyWord,mSearchType, false);

        LogPrint.debug(TAG,"getPostponeScheduleList:url->" + url);
        LogPrint.debug(TAG,"getPostponeScheduleList page:" + page);

        try {
            JSONObject d = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(requestTime)) {
                result = true;
                return result;
            }
            LogPrint.debug(TAG,"getPostponeScheduleList:" + d);
            /**请求成功*/
            if (d == null) {
                LogPrint.debug(TAG,"d==null");
                result =  true;
                return result;
            }
            boolean success = JsonUtil.getBoolean(d, "success");
            if (!success) {
                result = true;
                return result;
            }
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            JSONArray postponeArray = JsonUtil.getJSONArray(d, "data");
            mPostponeCount = JsonUtil.getInteger(d, "count").intValue();
            LogPrint.debug(TAG,"getPostponeScheduleList.length:" + mPostponeCount);

            int addCount = 0;
            // An empty first page leaves the list empty, except on a keyword search where the
            // no-data marker is added.
            if(page==1){
                list.clear();
                if (postponeArray.length() <= 0) {
                    if(mModuleRequestType == ModuleRequestType.KEY_WORD){
                        list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                } else{
                    addCount=addList(list, postponeArray, "id");;
                }
            } else {
                if (postponeArray.length()<=0) {
                    addCount=0;
                }else if(postponeArray.length()>0){
                    addCount=addList(list, postponeArray, "id");
                }
            }
            if (!isRefresh&& (page > 1 && addCount <= 0)) {
                //已经是最后一页了
                if (mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }
            // Same counter rule as the star list with a threshold of 10 rows. Example: page 3
            // adding 10 rows sets it to 3; adding 4 resets it to 1.
            if(!isRefresh){
                mCurPageForPostpone = 1;
                if (page > 1 && addCount >= 10) {mCurPageForPostpone = page;}// 向下取一页
            }
            LogPrint.debug(TAG,"addCount:" + addCount);
            LogPrint.debug(TAG,"mPostponeList.size:" + list.size());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches one page of the all list, or of the single day in mScheduleDate in calendar mode.
     * Page 1 resets the counter to 1 and rebuilds the list as the search header plus rows or a
     * no-data marker; later pages add the header first if the list is empty. A stale response
     * returns true, a null or failed one false, and an exception leaves a header and no-data
     * marker in an empty list.
     */
    private boolean getAllScheduleList(int page,long requestTime,boolean isRefresh, LinkedList<Object> list) {
        boolean result = false;
        if (!isLastRequestTime(requestTime)) {
            return result;
        }
        String url;
        if (mIsCalendarModel) {
            url = ScheduleListFragment.getOneDaySchedule(page, mKeyWord, 0, mScheduleDate);
        } else {
            url = ScheduleListFragment.getAllScheduleUrl(page, mKeyWord);
        }

        LogPrint.debug(TAG,"getAllScheduleList:page->" + page);
        LogPrint.debug(TAG,"getAllScheduleList:url->" + url);

        try {
            result = true;
            JSONObject d = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(requestTime)) {
                result = true;
                return result;
            }
            LogPrint.debug(TAG,"requestAllList:" + d);
            /**请求成功*/
            if (d == null) {
                result = false;
                return result;
            }
            boolean success = JsonUtil.getBoolean(d, "success");
            if (!success) {
                result = false;
                return result;
            }
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            JSONArray allScheduleArray = JsonUtil.getJSONArray(d, "data");
            mAllScheduleCount = JsonUtil.getInteger(d, "count").intValue();
            LogPrint.debug(TAG,"allScheduleArray.length:" + allScheduleArray.length());
            LogPrint.debug(TAG,"mAllScheduleCount:" + mAllScheduleCount);

            int addCount = 0;
            if (page == 1) {
                mCurPageForAll = 1;
                list.clear();
                list.add(ALL_TITLE_STR);//搜索
                if (allScheduleArray != null && allScheduleArray.length() > 0) {
                    addCount = addList(list, allScheduleArray, "id");
                } else {
                    if (mModuleRequestType == ModuleRequestType.COMMON) {
                        list.add(TITLE_STR_TODAY_NO_DATA);
                    } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                        list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                }

            } else {
                if (list.size()<=0&&allScheduleArray!=null&&allScheduleArray.length()>0) {
                    list.add(ALL_TITLE_STR);
                    addCount = addList(list, allScheduleArray, "id");
                }else if (allScheduleArray!=null&&allScheduleArray.length() > 0) {
                    addCount = addList(list, allScheduleArray, "id");
                }

            }
            // Normal next pages that add nothing trigger the last-page toast; refresh calls do
            // not.
            if ( !isRefresh && (page > 1 && addCount <= 0)) {
                //已经是最后一页了
                if (mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }
            // The counter moves to the requested page only when a later page added at least 10
            // rows.
            if(!isRefresh){
                if (page > 1 && addCount >= 10){
                    mCurPageForAll = page;
                }// 向下取一页
            }

            LogPrint.debug(TAG,"addCount:" + addCount);
            LogPrint.debug(TAG,"mAllScheduleList.size:" + list.size());
        } catch (Exception e) {
            result=false;
            if(list.isEmpty()){//error
                list.clear();
                list.add(ALL_TITLE_STR);
                list.add(TITLE_STR_TODAY_NO_DATA);
            }
        }
        return result;
    }

    /**
     * Page 1 rebuilds the list as the completed header plus rows and sets the counter to 1; an
     * empty first page leaves it empty, or header plus no-data marker on a keyword search. Later
     * pages append through addList. Stale after the request returns false; a null or failed
     * response or an exception returns true.
     */
    private boolean getCompleteScheduleList(int page,long _requestTime, LinkedList<Object> list){
        boolean result = false;
        if (!isLastRequestTime(_requestTime)) {
            return result;
        }
        result = true;
        String url ;
        url = ScheduleListFragment.getCompleteScheduleUrl(page, mKeyWord,mSearchType);
        LogPrint.debug(TAG,"getCompleteScheduleList:url->" + url);
        LogPrint.debug(TAG,"getCompleteScheduleList page:" + page);

        try {
            JSONObject d = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(_requestTime)) {
                result = false;
                return result;
            }
            LogPrint.debug(TAG,"getCompleteScheduleList:" + d);
            /**请求成功*/
            if (d == null) {
                LogPrint.debug(TAG,"d==null");
                result = true;
                return result;
            }
            boolean success = JsonUtil.getBoolean(d, "success");
            if (!success) {
                result = true;
                return result;
            }
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            JSONArray completeArray = JsonUtil.getJSONArray(d, "data");
            mCompleteCount = JsonUtil.getInteger(d, "count").intValue();
            LogPrint.debug(TAG,"getCompleteScheduleList.length:" + mCompleteCount);

            int addCount = 0;
            if(page==1){
                list.clear();
                if (completeArray.length()<= 0) {
                    if(mModuleRequestType == ModuleRequestType.KEY_WORD){
                        list.add(COMPLETE_TITLE_STR);
                        list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                } else{
                    list.add(COMPLETE_TITLE_STR);
                    for(int i=0;i<completeArray.length();i++){
                        JSONObject object=completeArray.getJSONObject(i);
                        list.add(object);
                    }
                mCurPageForComplete=1;
                }
            } else {
                if (completeArray.length()<=0) {
                    addCount=0;
                }else if(completeArray.length()>0){
                    addCount=addList(list, completeArray, "id");
                }
            }
        // There is no refresh flag here, so any later page that adds nothing sends the last-page
        // toast.
        if (page > 1 && addCount <= 0) {
            //已经是最后一页了
            if (mOnRequestListener != null) {
                mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
            }
        }

        // Counter moves to the page only when at least 10 rows were added on a later page.
        if (page > 1 && addCount >= 10) {mCurPageForComplete = page;}// 向下取一页

        LogPrint.debug(TAG,"addCount:" + addCount);
        LogPrint.debug(TAG,"mCompleteList.size:" + list.size());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * No callback means the fetch runs as a normal request, so last-page toasts and page counters
     * apply.
     */
    private void startGetTodayScheduleTask(long requestTime){
        startGetTodayScheduleTask(requestTime,null);
    }
    /**
     * Starts the today fetch unless one is unfinished; in that case it returns at once and the
     * given callback is not called. A non-null callback marks the fetch as a refresh.
     */
    private void startGetTodayScheduleTask(long requestTime, final Method.Action1<JSONObject> refreshCallback){
        if (mGetTodayTask != null && mGetTodayTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG,"mGetTodayScheduleTask is running");
            return;
        }
        mGetTodayTask = new AsyncTask<Long, Integer, Boolean>() {
            private long _requestTime;
            // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
            private LinkedList<Object> _list = new LinkedList<Object>(mTodayList);
            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG,"mGetTodayScheduleTask getFirstPage:onPreExecute->" + DateUtil.dateToString(new Date()));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... objects) {
                _requestTime = objects[0];
                LogPrint.debug(TAG,"mGetTodayScheduleTask getFirstPage:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess2 = getTodayScheduleList(_requestTime,refreshCallback != null, _list);
                LogPrint.debug(TAG,"getTodayScheduleTask:isSuccess->" + isSuccess2);
                return isSuccess2;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                LogPrint.debug(TAG,"mGetTodayScheduleTask getFirstPage:onPostExecute->" + DateUtil.dateToString(new Date()));
                // mTodayList is the adapter's lock, so its rows are replaced, not the list.
                if (aBoolean && isLastRequestTime(_requestTime)) { mTodayList.clear(); mTodayList.addAll(_list); notifyDataSetChanged(); }
                // The callback gets a JSONObject whose "success" is the fetch result, whether or
                // not the rows were handed over.
                if (refreshCallback != null) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", aBoolean);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reports the section to onTaskPost with page 1, which may end the round.
                onTaskPost(aBoolean, ScheduleTaskType.TODAY, 1, _requestTime);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG,"mGetTodayScheduleTask getFirstPage:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        // The request time travels as the task parameter and is kept in _requestTime for the stale
        // checks in onPostExecute.
        mGetTodayTask.executeOnExecutor(mTaskExecutor, requestTime);
    }
    private void startGetFollowUpSchedultTask(int page, long requestTime){
        startGetFollowUpSchedultTask(page,requestTime,null);
    }
    /**
     * Same pattern as the today task; page size 0 is passed to the star fetch.
     */
    private void startGetFollowUpSchedultTask(final int page, long requestTime, final Method.Action1<JSONObject> refreshCallback){
        if (mGetFollowUpTask != null && mGetFollowUpTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG,"mGetFollowScheduleTask is running");
            return;
        }
        mGetFollowUpTask = new AsyncTask<Long, Integer, Boolean>() {
            private long _requestTime;
            // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
            private LinkedList<Object> _list = new LinkedList<Object>(mFollowUpList);
            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG,"mGetFollowScheduleTask:onPreExecute->" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG,"mGetFollowScheduleTask:page->" + page);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... objects) {
                _requestTime = objects[0];
                LogPrint.debug(TAG,"mGetFollowScheduleTask:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess1 = getFollowUpSchedultList(page, 0,_requestTime,refreshCallback != null, _list);
                LogPrint.debug(TAG,"getFollowUpSchedultTask:isSuccess->" + isSuccess1);
                return isSuccess1;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                LogPrint.debug(TAG,"mGetFollowScheduleTask:onPostExecute->" + DateUtil.dateToString(new Date()));
                // Unlike the today task, the field is pointed at the copy rather than refilled.
                if (aBoolean && isLastRequestTime(_requestTime)) { mFollowUpList = _list; notifyDataSetChanged(); }
                if (refreshCallback != null){
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", aBoolean);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                onTaskPost(aBoolean, ScheduleTaskType.FOLLOW, page, _requestTime);
            }
            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG,"mGetFollowScheduleTask:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        mGetFollowUpTask.executeOnExecutor(mTaskExecutor, requestTime);
    }
    private void startGetPostponeScheduleTask(int page, long requestTime){
        startGetPostponeScheduleTask(page,requestTime,null);
    }
    /**
     * Same pattern as the other section tasks, for one page of postponed rows.
     */
    private void startGetPostponeScheduleTask(final int page,long requestTime, final Method.Action1<JSONObject> refreshCallback){
        if (mGetPostponeTask != null && mGetPostponeTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG,"mGetPostponeScheduleTask is running");
            return;
        }
        mGetPostponeTask = new AsyncTask<Long, Integer, Boolean>() {
            private long _requestTime;
            // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
            private LinkedList<Object> _list = new LinkedList<Object>(mPostponeList);
            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG,"mGetPostponeScheduleTask:onPreExecute->" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG,"mGetPostponeScheduleTask:page->" + page);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... objects) {
                _requestTime = objects[0];
                LogPrint.debug(TAG,"mGetPostponeScheduleTask:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess1 = getPostponeScheduleList(page,_requestTime,refreshCallback != null, _list);
                LogPrint.debug(TAG,"getPostponeScheduleTask:isSuccess->" + isSuccess1);
                return isSuccess1;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                LogPrint.debug(TAG,"mGetPostponeScheduleTask:onPostExecute->" + DateUtil.dateToString(new Date()));
                if (aBoolean && isLastRequestTime(_requestTime)) { mPostponeList = _list; notifyDataSetChanged(); }
                if (refreshCallback != null){
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", aBoolean);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //需要刷新星标列表，刷新完列表列表，下次刷新，重新排列，列表数据重新获取时，需改变
                if(mIsMultipleList){
                    // Runs after the handover, so the postponed rows just fetched are dropped
                    // again and the counter reset to 0.
                    if (mNeedRefreshFollowUpList && page == 1) {
                        mCurPageForPostpone=0;
                        mPostponeList.clear();
                    }
                }
                // Reports with the real page, so only a first-page round reaches
                // onFirstPageResponse.
                onTaskPost(aBoolean, ScheduleTaskType.POST_PONE, page, _requestTime);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG,"mGetPostponeScheduleTask:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        mGetPostponeTask.executeOnExecutor(mTaskExecutor, requestTime);
    }
    /**
     * Completed rows have no refresh path, so this task takes no callback and the fetch never
     * counts as a refresh.
     */
    private void startCompleteScheduleTask(int page,long requestTime){
        if (mGetCompleteTask != null && mGetCompleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG,"mGetCompleteTask is running");
            return;
        }
        mGetCompleteTask = new AsyncTask<Long, Integer, Boolean>() {
            private long _requestTime;
            // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
            private LinkedList<Object> _list = new LinkedList<Object>(mCompleteList);
            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG,"mGetCompleteTask:onPreExecute->" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG,"mGetCompleteTask:page->" + page);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... objects) {
                _requestTime = objects[0];
                LogPrint.debug(TAG,"mGetCompleteTask:doInBackground->" + DateUtil.dateToString(new Date()));
                boolean isSuccess1 = getCompleteScheduleList(page,_requestTime, _list);
                LogPrint.debug(TAG,"mGetCompleteTask:isSuccess->" + isSuccess1);
                return isSuccess1;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                LogPrint.debug(TAG,"mGetCompleteTask:onPostExecute->" + DateUtil.dateToString(new Date()));
                if (aBoolean && isLastRequestTime(_requestTime)) { mCompleteList = _list; notifyDataSetChanged(); }
                onTaskPost(aBoolean,ScheduleTaskType.COMPLETE, page, _requestTime);
            }
            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG,"mGetCompleteTask:onCancelled->" + DateUtil.dateToString(new Date()));
                super.onCancelled();
            }
        };
        mGetCompleteTask.executeOnExecutor(mTaskExecutor, requestTime);
    }
    private void startGetAllScheduleTask(int page,long requestTime){
        startGetAllScheduleTask(page,requestTime,null);
    }
    /**
     * Fetches one page of the all list; like the section tasks it does not start while the
     * previous one is unfinished.
     */
    private void startGetAllScheduleTask(final int page,long requestTime, final Method.Action1<JSONObject> refreshCallback){
        if (mGetAllScheduleTask != null && mGetAllScheduleTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG,"mGetAllScheduleTask is running");
            return;
        }
        mGetAllScheduleTask = new AsyncTask<Long, Integer, Boolean>() {
            private long _requestTime;
            // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
            private LinkedList<Object> _list = new LinkedList<Object>(mAllScheduleList);
            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG,"onPreExecute:" + DateUtil.dateToString(new Date()));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... objects) {
                _requestTime = objects[0];
                LogPrint.debug(TAG,"doInBackground:" + DateUtil.dateToString(new Date()));
                Boolean isSuccess1 = getAllScheduleList(page, _requestTime, refreshCallback != null, _list);
                LogPrint.debug(TAG,"startGetAllScheduleTask isSuccess:" + isSuccess1);
                return isSuccess1;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                LogPrint.debug(TAG,"onPostExecute:" + DateUtil.dateToString(new Date()));
                // Handed over after a failure too, as getAllScheduleList leaves its error rows in it.
                if (isLastRequestTime(_requestTime)) mAllScheduleList = _list;
                // In all-list mode the listener is notified here directly, not through onTaskPost,
                // and only while the request is current.
                if (aBoolean){
                    if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                        mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                    }
                }else {
                    //月历
                    if(mIsCalendarModel && page == 1){
                        // A failed first page of a calendar day shows the header and an
                        // empty-state row instead of leftover rows, with the total reset to 0.
                        mAllScheduleList.clear();
                        mAllScheduleCount = 0;
                        mAllScheduleList.add(ALL_TITLE_STR);//搜索
                        if(ModuleRequestType.KEY_WORD ==  mModuleRequestType){
                            mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                        }else {
                            mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
                        }
                    }
                    if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                        mOnRequestListener.onRequestFail(mModuleRequestType, mSearchType, mExtraData);
                    }
                }
                if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                    mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, mExtraData);
                }
                if (refreshCallback != null) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("success", aBoolean);
                        refreshCallback.invoke(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Redraws after every result, current or not.
                notifyDataSetChanged();
                super.onPostExecute(aBoolean);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG,"onCancelled");
                super.onCancelled();
            }
        };
        mGetAllScheduleTask.executeOnExecutor(mTaskExecutor, requestTime);
    }
    /**
     * Runs the given function in the background and passes its result to the callback on the main
     * thread. It returns without running when the all-list task is unfinished. _requestTime is
     * kept but not checked here; callers check their own request time in the callback.
     */
    private void startRefreshTask(final Method.Func<Boolean> doInBackgroundCallback, final Method.Action1<Boolean> refreshCallback, long requestTime){
        if (mGetAllScheduleTask != null && mGetAllScheduleTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG,"mGetAllScheduleTask is running");
            return;
        }
        mRefreshTask = new AsyncTask<Long, Integer, Boolean>() {
            private long _requestTime;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... objects) {
                _requestTime = objects[0];
                // A missing function counts as failure.
                return doInBackgroundCallback != null ? doInBackgroundCallback.invoke():false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (refreshCallback != null){
                    refreshCallback.invoke(aBoolean);
                }
                super.onPostExecute(aBoolean);
            }


        };
        mRefreshTask.executeOnExecutor(mTaskExecutor, requestTime);
    }
    /**
     * Records one section's result under the adapter's lock, ignoring stale posts. When all four
     * sections are finished it nulls the section handles, empties today's list if the star or
     * postpone list has entries, and reports success or failure and then finish. Example: a
     * first-page round presets today and completed as finished, so the report fires when the
     * second of the star and postpone tasks posts.
     */
    private void onTaskPost(boolean isSuccess, ScheduleTaskType taskType, int page, long _requestTime){
        synchronized (mTodayList) {
            if (isLastRequestTime(_requestTime)) {
                LogPrint.debug(TAG,"type:" + taskType.name() + "\tisSuccess:" + isSuccess);
                if (taskType == ScheduleTaskType.POST_PONE) {
                    mGetPostponeFinish=true;
                    mGetPostponeSuccess = isSuccess;
                } else if (taskType == ScheduleTaskType.FOLLOW) {
                    mGetFollowUpFinish = true;
                    mGetFollowUpSuccess = isSuccess;
                }else if (taskType == ScheduleTaskType.TODAY) {
                    mGetTodayFinish = true;
                    mGetTodaySuccess = isSuccess;
                }else if(taskType==ScheduleTaskType.COMPLETE){
                    mGetCompleteFinish = true;
                    mGetCompleteSuccess = isSuccess;
                }
                if (mGetTodayFinish&&mGetFollowUpFinish&&mGetPostponeFinish&&mGetCompleteFinish) {
                    LogPrint.debug(TAG,"任务完成：" + DateUtil.dateToString(new Date()));
                    mGetTodayTask=null;
                    mGetFollowUpTask=null;
                    mGetPostponeTask=null;
                    mGetCompleteTask=null;
                    // Any entry counts, header markers included, so a star list with only its
                    // header also hides today's rows.
                    if((!mFollowUpList.isEmpty()||!mPostponeList.isEmpty())){
                        mTodayList.clear();

                    }
                    if (mGetTodaySuccess&&mGetFollowUpSuccess && mGetPostponeSuccess) {
                        if (page == 1) {
                           // Paging decisions are made from the first page's totals only.
                           onFirstPageResponse();
                        }
                        if (mOnRequestListener != null) {
                            mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                        }
                    } else {
                        if (mOnRequestListener != null) {
                            mOnRequestListener.onRequestFail(mModuleRequestType, mSearchType, mExtraData);
                        }
                    }
                    if (mOnRequestListener != null) {
                        mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, mExtraData);
                    }
                    // Redraw runs after the listener calls so the header counts match the report.
                    notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Decides what later next-page calls load. Example: today 0, star 3, postpone 4 gives 7, under
     * 10, and with at least one completed schedule the completed list is paged next. Otherwise the
     * completed list is emptied, and star totals above 1000 or postpone totals above PAGE_SIZE
     * switch on paging for those lists.
     */
    private void onFirstPageResponse(){
        LogPrint.debug(TAG,"onFirstPageResponse");
        if(((mTodayCount+mFollowUpCount+mPostponeCount)<10)&&(mCompleteCount>=1)){//开始获取完成日程
            mNeedCompleteList=true;
        }else {//不需要获取完成的
            mCompleteList.clear();
            mNeedCompleteList=false;
            if(mFollowUpCount>1000){
                mNeedRefreshFollowUpList=true;
            }
            if(mPostponeCount>PAGE_SIZE){
                mNeedRefreshPostponeList=true;
            }
        }
    }
    @Override
    public void getFirstPage() {
        getListBefore(new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject p) {
                startGetFirstPage();
            }
        });
    }
    /**
     * Runs the action at once when user info is known. If a user info request is pending the
     * action is dropped, not queued. Otherwise it requests the info; the early returns sit inside
     * try with a finally, so the action runs for every response, including failed ones, and a
     * failed response leaves mHasGetUserInfo false so the next call asks again.
     */
    private void getListBefore(final Method.Action1 action){
        if(mHasGetUserInfo){
            action.invoke(null);
        }else if (!mIsGetingUserInfo){
            AsyncHttpRequestClient.runNetAsyncTask(LOGIN_USER_INFO_URL, null, new AsyncHttpRequestClient.OnBackgroundListener() {
                @Override
                public void onPreExecute(String url, JSONObject extra) {
                    mIsGetingUserInfo=true;
                }

                @Override
                public void onPostExecute(String url,JSONObject d, final JSONObject extraData) {
                    LogPrint.debug(TAG,"LOGIN_USER_INFO_URL:"+d);
                    if(d!=null) {
                        try {
                            boolean success = JsonUtil.getBoolean(d, "success");
                            if (!success) return;
                            mHasGetUserInfo=true;
                            JSONObject data = JsonUtil.getJSONObject(d, "data");
                            if (data == null) return;
                            JSONArray rolesArrays = JsonUtil.getJSONArray(data, "roles");
                            if (rolesArrays != null && rolesArrays.length() > 0) {
                                for (int i = 0; i < rolesArrays.length(); i++) {
                                    String roleName = JsonUtil.getString(rolesArrays.getJSONObject(i), "name");
                                    // Matched by exact role name, the word for administrator; any
                                    // matching role sets the flag.
                                    if ("管理员".equals(roleName)) {
                                        mIsAdmin = true;
                                    }
                                }
                                LogPrint.debug(TAG, "LOGIN_USER_INFO_URL:mIsAdmin->" + mIsAdmin);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mIsGetingUserInfo=false;
                            action.invoke(d);
                        }
                    }else {
                        mIsGetingUserInfo=false;
                        action.invoke(d);
                    }
                }
            });
        }
    }
    private void startGetFirstPage() {
        synchronized (mTaskExecutor) {
            // clearRequest sets mLastRequestTime back to 0, so the new time is taken after it and
            // the tasks below carry it; results of earlier tasks then fail isLastRequestTime.
            clearRequest();//清空请求
            mLastRequestTime = new Date().getTime();//时间
            // All-list mode needs one task; sectioned mode below needs two.
            if (mIsAllList) {//如果是日程列表
                startGetAllScheduleTask(1, mLastRequestTime);
            } else {
                LogPrint.debug(TAG,"getFirstPage:mLastRequestTime->" + mLastRequestTime);
                LogPrint.debug(TAG,"getFirstPage:mKeyWord->" + mKeyWord);
                LogPrint.debug(TAG,"getFirstPage:mSearchType->" + mSearchType);
                LogPrint.debug(TAG,"getFirstPage:mModuleRequestType->" + mModuleRequestType);
                // Today and completed are marked finished and successful, so the round waits only
                // for the star and postpone tasks started below.
                mGetTodayFinish=true;
                mGetFollowUpFinish=false;
                mGetPostponeFinish=false;
                mGetCompleteFinish=true;
                mGetTodaySuccess=true;
                mGetFollowUpSuccess=false;
                mGetPostponeSuccess=false;
                mGetCompleteSuccess=true;
                // Counters restart because page 1 rebuilds both lists.
                mCurPageForFollowUp = 0;
                mCurPageForPostpone = 0;
                mCurPageForComplete=0;
                startGetFollowUpSchedultTask(1, mLastRequestTime);
                startGetPostponeScheduleTask(1, mLastRequestTime);
            }
        }
    }

    @Override
    public void getNextPage() {
        getListBefore(new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject p) {
                startGetNextPage();
            }
        });
    }
    /**
     * Serialized with the first-page path on the same lock; cancels running fetches and takes a
     * new request time, then loads the next page of exactly one list. Star paging wins over
     * postpone paging, which wins over completed rows; with none of these on, the next postpone
     * page is loaded.
     */
    private void startGetNextPage() {
        synchronized (mTaskExecutor) {
            LogPrint.debug(TAG,"getNextPage");
            clearRequest();//清空请求
            mLastRequestTime = new Date().getTime();//时间
            if (mIsAllList) {
                startGetAllScheduleTask(mCurPageForAll + 1, mLastRequestTime);
            } else{
                if(mNeedRefreshFollowUpList){
                    // Only the star flags stay open, so onTaskPost reports once this single page
                    // posts.
                    mGetTodayFinish=true;
                    mGetFollowUpFinish = false;
                    mGetPostponeFinish = true;
                    mGetCompleteFinish=true;
                    mGetTodaySuccess=true;
                    mGetFollowUpSuccess = false;
                    mGetPostponeSuccess = true;
                    mGetCompleteSuccess=true;
                    startGetFollowUpSchedultTask(mCurPageForFollowUp + 1, mLastRequestTime);
                }else if(mNeedRefreshPostponeList){
                    mGetTodayFinish=true;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = false;
                    mGetCompleteFinish=true;
                    mGetTodaySuccess=true;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = false;
                    mGetCompleteSuccess=true;
                    startGetPostponeScheduleTask(mCurPageForPostpone + 1, mLastRequestTime);
                }else if(mNeedCompleteList){
                    mGetTodayFinish=true;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = true;
                    mGetCompleteFinish=false;
                    mGetTodaySuccess=true;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = true;
                    mGetCompleteSuccess=false;
                    startCompleteScheduleTask(mCurPageForComplete+1,mLastRequestTime);
                }else {
                    mGetTodayFinish=true;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = false;
                    mGetCompleteFinish=true;
                    mGetTodaySuccess=true;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = false;
                    mGetCompleteSuccess=true;
                    startGetPostponeScheduleTask(mCurPageForPostpone + 1, mLastRequestTime);
                }
            }
        }
    }
    /**
     * Refetches the star and postpone lists after a delete or star change. The current page of
     * each is the JSONObject row count divided by 10, rounded up, for example 23 rows give page 3.
     * A list is refetched when merging, when it has no rows or when it holds fewer rows than its
     * total; in merge mode postponed rows are never fetched. The callback always gets success
     * true, but lists are handed over only when both fetches succeeded and the request is still
     * current.
     */
    private void refreshOnRemoveItemNew(final boolean isRefreshToMergeStar,final  Method.Action1<JSONObject> refreshCallback){
        int realFollowCount=getRealScheduleCount(ScheduleTaskType.FOLLOW);
        int realPostPoneCount=getRealScheduleCount(ScheduleTaskType.POST_PONE);
        if (realFollowCount<=0) {
            mCurPageForFollowUp = 1 ;
        }else {
            mCurPageForFollowUp = (int) Math.ceil(realFollowCount / 10.0);
        }
        if(mCurPageForFollowUp<=0){
            mCurPageForPostpone=1;
        }
        boolean needRefreshFollow=false;
        // isRefreshToMergeStar forces a refetch so a newly starred or unstarred schedule moves
        // between lists.
        if(isRefreshToMergeStar||realFollowCount<=0||(realFollowCount < mFollowUpCount)) {
            needRefreshFollow=true;
        }else if(realFollowCount>=mFollowUpCount) {
            needRefreshFollow=false;
        }
        if(realPostPoneCount<=0){
            mCurPageForPostpone = 1 ;
        }else {
            // The postpone page is computed from the postpone row count, the same way as the star
            // page above.
            mCurPageForPostpone = (int) Math.ceil(realPostPoneCount / 10.0);
        }
        if(mCurPageForPostpone<=0){
            mCurPageForPostpone=1;
        }
        boolean needRefreshPostPone=false;
        if(isRefreshToMergeStar||realPostPoneCount<=0||(realPostPoneCount < mPostponeCount)){
            needRefreshPostPone=true;
        }else if(realPostPoneCount>=mPostponeCount) {
            needRefreshPostPone=false;
        }
        final boolean finalNeedRefreshFollow = needRefreshFollow;
        final boolean finalNeedRefreshPostPone = needRefreshPostPone;
        // clearRequest sets mLastRequestTime back to 0, so the new time is taken after it. The
        // background calls below carry this time, so a later request makes their results stale.
        clearRequest();
        final long requestTime=new Date().getTime();
        mLastRequestTime=requestTime;
        // The rows are fetched into these copies off the UI thread and handed over on the main thread.
        final LinkedList<Object> followUpList = new LinkedList<Object>(mFollowUpList);
        final LinkedList<Object> postponeList = new LinkedList<Object>(mPostponeList);
        startRefreshTask(new Method.Func<Boolean>() {
            @Override
            public Boolean invoke() {
                boolean getFollowUpResult=true;
                if (finalNeedRefreshFollow){
                    if (isRefreshToMergeStar) {
                        // Merge mode asks for page 1 sized to every loaded page at 1000 rows each,
                        // for example 3 pages give a size of 3000, so the whole star list returns
                        // in one response.
                        getFollowUpResult=getFollowUpSchedultList(1, mCurPageForFollowUp *1000, requestTime,true, followUpList);
                    } else {
                        // Without merging the current page is fetched again with size 0, as the
                        // paging task does.
                        getFollowUpResult=getFollowUpSchedultList(mCurPageForFollowUp, 0, requestTime,true, followUpList);
                    }
                }
                boolean getPostPoneResult=true;
                if (!isRefreshToMergeStar && finalNeedRefreshPostPone){
                    getPostPoneResult= getPostponeScheduleList(mCurPageForPostpone, requestTime,true, postponeList);
                }
                return getFollowUpResult&getPostPoneResult;
            }
        }, new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean p) {
                // Both copies are handed over together only after both fetches succeeded.
                if (p && isLastRequestTime(requestTime)) { mFollowUpList = followUpList; mPostponeList = postponeList; notifyDataSetChanged(); }
                try {
                    if (refreshCallback != null) {
                        JSONObject thisD = new JSONObject();
                        thisD.put("success",true);
                        refreshCallback.invoke(thisD);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, requestTime);

    }
    /**
     * Refreshes one section after a removal. When its JSONObject rows still reach the server total
     * no request is made: the counter becomes rows divided by 10 rounded up, for example 25 rows
     * give 3, and the callback gets success. Otherwise a new request time is set and that
     * section's current page is fetched with the callback. refreshCallback is invoked without a
     * null check, so callers pass one; COMPLETE does nothing and never calls back.
     */
    private void refreshOnRemoveItem(ScheduleTaskType scheduleTaskType, final Method.Action1<JSONObject> refreshCallback) {
        int realScheduleCount = getRealScheduleCount(scheduleTaskType);
        JSONObject thisD = new JSONObject();
        try {
            switch (scheduleTaskType) {
                case TODAY:
                    if (realScheduleCount >= mTodayCount) {
                        thisD.put("success", true);
                        refreshCallback.invoke(thisD);
                    }else {
                        // Other sections are preset finished so onTaskPost waits only for this
                        // one; no clearRequest is done here, so other running tasks are not
                        // cancelled.
                        mLastRequestTime = new Date().getTime();//时间
                        mGetTodayFinish = false;
                        mGetFollowUpFinish = true;
                        mGetPostponeFinish = true;
                        mGetCompleteFinish=true;
                        mGetTodaySuccess=false;
                        mGetFollowUpSuccess = true;
                        mGetPostponeSuccess = true;
                        mGetCompleteSuccess=true;
                        startGetTodayScheduleTask(mLastRequestTime,refreshCallback);
                    }
                    break;
                case FOLLOW:
                    if (realScheduleCount >= mFollowUpCount) {
                        thisD.put("success", true);
                        mCurPageForFollowUp = (int) Math.ceil(realScheduleCount / 10.0);//当前页的数量
                        refreshCallback.invoke(thisD);
                    } else {
                        mLastRequestTime = new Date().getTime();//时间
                        mGetTodayFinish = true;
                        mGetFollowUpFinish = false;
                        mGetPostponeFinish = true;
                        mGetCompleteFinish=true;
                        mGetTodaySuccess=true;
                        mGetFollowUpSuccess = false;
                        mGetPostponeSuccess = true;
                        mGetCompleteSuccess=true;
                        startGetFollowUpSchedultTask(mCurPageForFollowUp, mLastRequestTime,refreshCallback);
                    }
                    break;
                case POST_PONE:
                    if (realScheduleCount >= mPostponeCount) {
                        thisD.put("success", true);
                        mCurPageForPostpone = (int) Math.ceil(realScheduleCount / 10.0);//当前页的数量
                        refreshCallback.invoke(thisD);
                    } else {
                        mLastRequestTime = new Date().getTime();//时间
                        mGetTodayFinish = true;
                        mGetFollowUpFinish = true;
                        mGetPostponeFinish = false;
                        mGetCompleteFinish=true;
                        mGetTodaySuccess=true;
                        mGetFollowUpSuccess = true;
                        mGetPostponeSuccess = false;
                        mGetCompleteSuccess=true;
                        startGetPostponeScheduleTask(mCurPageForPostpone, mLastRequestTime,refreshCallback);
                    }
                    break;
                case ALL:
                    if (realScheduleCount >= mAllScheduleCount) {
                        thisD.put("success", true);
                        mCurPageForAll = (int) Math.ceil(realScheduleCount / 10.0);//当前页的数量
                        refreshCallback.invoke(thisD);
                    } else {
                        mLastRequestTime = new Date().getTime();//时间
                        startGetAllScheduleTask(mCurPageForAll, mLastRequestTime,refreshCallback);
                    }
                    break;
                case COMPLETE:
                        break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }
    /**
     * Counts JSONObject rows only, so headers, markers, day headers and the footer view are left
     * out; COMPLETE and unknown types give 0.
     */
    private int getRealScheduleCount(ScheduleTaskType scheduleTaskType) {
        int count = 0;
        LinkedList<Object> list = null;
        switch ( scheduleTaskType) {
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
            default:
                break;
        }
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (obj instanceof JSONObject) {
                    count++;
                }
            }
        }
        return count;
    }
    /**
     * Builds a new view for every position, without reuse. Views pass through, marker strings
     * become headers or empty-state views, "date:" strings become day headers, and JSONObjects
     * become swipeable rows wired to open, delete, star and complete actions.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        Object t = getItem(position);
        View tempView = null;
        // Reached for the boundary position, which getItem returns as null.
        if (t == null) {
            tempView = new View(mContext);
            return tempView;
        }
        if(t instanceof View){
            tempView=(View)t;
        } else {
            if(t instanceof String){
                // Day header: the prefix is stripped and the rest parsed back into a date. Without
                // a keyword, today's date is titled "today" and the next day in the same year
                // "tomorrow"; for dates in the current year everything before the first "-" is
                // cut, and a title without "-" stays whole. The count is looked up with
                // DateUtil.dateToStr, the same key changeBefore writes.
                if(((String)t).startsWith("date:")){
                    String title = (String) t;
                    title = title.substring(title.indexOf("date:") + "date:".length()) ;
                    Date date = ScheduleDateUtil.ymdToDate( title);
                     if(TextUtils.isEmpty(mKeyWord)) {
                        if(ScheduleDateUtil.isTheSameDay(new Date(),date)) {
                            title = "今天";
                        }
                        if(ScheduleDateUtil.isInTheYear(date)&&(ScheduleDateUtil.getIntervalDayInSameYear(date,new Date()) ==1)) {
                            title = "明天";
                        }
                    }
                    if(ScheduleDateUtil.isInTheYear(date)) {//如果是本年内
                        title = title.substring(title.indexOf("-") + 1);
                    }
                    String strWeek= ScheduleDateUtil.getWeek(date);
                    convertView = ScheduleListFragment.createTitleCountView(mContext,title+"（"+mPostponeDateCountMap.get(DateUtil.dateToStr(date))+"）",strWeek);
                } else {
                    // The top header shows the all-list total in all-list mode and today's total
                    // otherwise; its switch view asks the listener to switch to type 1 from the
                    // all list and to type 0 from the sectioned list.
                    if(TODAY_TITLE_STR.equals(t)||ALL_TITLE_STR.equals(t)) {
                        String leftTitle;
                        if(mIsAllList) {
                            leftTitle = "搜索结果（" + mAllScheduleCount + "）";
                        }else {
                            leftTitle = "今天（" + mTodayCount + "）";
                        }
                        if(mIsCalendarModel) {
                            convertView = ScheduleListFragment.createOneDateTitleView(mContext, mAllScheduleCount, mScheduleDate, mKeyWord);
                        } else {
                            convertView = ScheduleListFragment.createTodayTitleView(mContext, leftTitle,null);
                        }
                        TextView switchTextView = (TextView) convertView.findViewById(R.id.tv_today_switch_schedule_list);
                        switchTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogPrint.debug(TAG,"tv_today_switch_schedule_list:" + mOnListTypeSwitchListener);
                                if (mOnListTypeSwitchListener != null) {
                                    if (mIsAllList) {
                                        mOnListTypeSwitchListener.onListTypeSwitch(1);
                                    } else {
                                        mOnListTypeSwitchListener.onListTypeSwitch(0);
                                    }
                                }
                            }
                        });
                    }else if(FOLLOW_UP_TITLE_STR.equals(t)){//星标(30)
                        convertView = ScheduleListFragment.createTitleCountView(mContext,"星标("+mFollowUpCount+")",null);
                    }else if(COMPLETE_TITLE_STR.equals(t)){//已完成(2)
                        convertView=ScheduleListFragment.createTitleCountView(mContext,"已完成("+mCompleteCount+")",null);
                    }else if(TITLE_STR_TODAY_NO_DATA.equals(t)) {
                        String  infoStr = null;
                        if (mIsAllList) {
                            infoStr = ScheduleDateUtil.getMonthDayChinese(mIsCalendarModel?mScheduleDate:(new Date())) + "无日程任务，点击";
                        }
                         convertView = ScheduleListFragment.createTodayNoDataView(mContext,infoStr);
                        convertView.findViewById(R.id.tv_end_text).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startCreateSchedulePage(mContext,mScheduleDate);
                            }
                        });
                    }else if(TITLE_STR_NO_DATA_ON_SEARCH_STR.equals(t)){
                        String str=String.format(TITLE_STR_NO_DATA_ON_SEARCH_STR,mKeyWord==null?"":mKeyWord);
                        convertView=ScheduleListFragment.createTodayNoDataOnSearchView(mContext,str);
                    } else{
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        View inflate = inflater.inflate(R.layout.schedule_title_item_layout, null);
                        TextView workTitle = (TextView) inflate.findViewById(R.id.tv_today_count_schedule_title_item);
                        workTitle.setText((String) t);
                        convertView = (inflate);
                    }
                }
            }else if(t instanceof JSONObject){
                // Rows get new listeners on each call; the tap, delete and star handlers capture
                // this position and the row object.
                SlideItemView itemView = createConvertView();
                itemView.setCanDraft(true);
                convertView=itemView;

                ViewHolder viewHodler = getViewHodler(convertView);
                itemView.setItemOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startHomePage(position);
                    }
                });

                final JSONObject scheduleObj = (JSONObject)t;
                itemView.setOnDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentStatus = JsonUtil.getInteger(scheduleObj, "status");
                        // Deleting is allowed while user info is not loaded, for admins, and for
                        // rows whose status is 0, 3 or 6; other statuses get a toast saying
                        // deleting is not allowed.
                        if(!mHasGetUserInfo||mIsAdmin||currentStatus==0||currentStatus==3||currentStatus==6) {
                            deleteItem(position, currentStatus);
                        }else {
                            BaseApplication.Instance.postToast("该状态不允许删除",Toast.LENGTH_SHORT);
                        }
                    }
                });
                viewHodler.IvMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the opposite of the row's current "marked" value.
                        updateMarkedEntity(position, JsonUtil.getString(scheduleObj, "id"),!JsonUtil.getBoolean(scheduleObj, "marked"));
                    }
                });
                itemView.setLongClickable(false);
                // The position goes into the view tag so the single shared click listener can find
                // the row.
                convertView.setTag(R.id.iv_status_schedule_item,position);
                convertView.setOnClickListener(getClickToHomePageListener());
                initConvertView(position, mIsAuthority, scheduleObj, viewHodler);
                // 点击状态标识为已完成
                viewHodler.tvStatus.setTag(R.id.tv_name_schedule_item, position);
                viewHodler.tvStatus.setOnClickListener(getClickToUpdateEntityListener());
                // The last row gets the full-width divider; the first row and a row followed by a
                // day header get no divider, and other rows keep the divider set by
                // initConvertView.
                if (position == getCount() - 1) {
                    viewHodler.lineMatch.setVisibility(View.VISIBLE);
                    viewHodler.lineAlign.setVisibility(View.GONE);
                } else if (position == 0 || ( (position + 1 < getCount()) && getItem(position + 1) instanceof String && ((String) getItem(position + 1)).startsWith("date:") ) ) {
                    viewHodler.lineMatch.setVisibility(View.GONE);
                    viewHodler.lineAlign.setVisibility(View.GONE);
                }
            }
            tempView = convertView;
        }
        return tempView;
    }
    protected View.OnClickListener mClickToUpdateEntityListener;
    /**
     * Creates one shared listener on first use. It reads the position from the status view's tag
     * and opens the confirm dialog only for rows whose "currentStatus" is 0.
     */
    protected View.OnClickListener getClickToUpdateEntityListener() {
        if(mClickToUpdateEntityListener!=null){
            return mClickToUpdateEntityListener;
        }

        mClickToUpdateEntityListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = (int) v.getTag(R.id.tv_name_schedule_item);
                Object object = getItem(position);
                if (object != null&&object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    int lastStatus = JsonUtil.getInteger(jsonObject, "currentStatus");
                    if (lastStatus == 0) {
                        int status = JsonUtil.getInteger(jsonObject, "status");//最新的状态
                        String id = JsonUtil.getString(jsonObject, "id");
                        showUpdateEntityDialog( position,id);
                    }
                }
            }
        };
        return mClickToUpdateEntityListener;
    }

    /**
     * Asks for confirmation before marking a row completed; nothing is shown when the id or the
     * row's "name" is empty.
     */
    private void showUpdateEntityDialog(final int position, final String id){
        if (!TextUtils.isEmpty(id)) {
            Object object = getItem(position);
            if (object != null || object instanceof JSONObject) {
                String name = JsonUtil.getString((JSONObject) object, "name");
                if (!TextUtils.isEmpty(name)) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only confirming triggers the update.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    updateEntity(position, id);
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    };
                    CommonDialog2 dialog = new CommonDialog2
                            .Builder(mContext)
                            .setPositiveButton("确定")
                            .setNegativeButton("取消")
                            .setTitle("提示")
                            .setOnClickListener(listener)
                            .setMessage("是否确定将日程:"+"\""+name+"\""+"标识为已完成？")
                            .create();
                    dialog.show();
                }
            }
        }
    }

    protected View.OnClickListener mClickToHomePageListener;
    /**
     * Shared row tap listener created on first use; the position comes from the view tag set in
     * getView.
     */
    protected View.OnClickListener getClickToHomePageListener() {
        if(mClickToHomePageListener!=null){
            return mClickToHomePageListener;
        }

        mClickToHomePageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = (int) v.getTag(R.id.iv_status_schedule_item);
                startHomePage(position);
            }
        };
        return mClickToHomePageListener;
    }

    /**
     * Opens the schedule home page for the row's "id"; headers and markers at that position are
     * ignored.
     */
    protected void startHomePage(int position){
        Object object = getItem(position);
        if (object != null && object instanceof JSONObject) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", JsonUtil.getString((JSONObject) object, "id"));
            ModuleApiManager.getAppApi().startBingoTouchApp(mContext, "crm", "LinkOl\\Modular\\other\\scheduleHome.html", map);
        }
    }

    /**
     * Wraps the inflated row layout in a SlideItemView so the row can slide to reveal delete.
     */
    protected SlideItemView createConvertView() {
        View converView = LayoutInflater.from(mContext).inflate(R.layout.schedule_item_layout2, null);
        SlideItemView view = new SlideItemView(mContext);
        view.setItemView(converView);
        return view;
    }
    /**
     * Fills one row: the name prefers "nameDisplayValue", "currentStatus" 0 shows to-do in blue
     * and any other value shows done in green, the star icon follows "marked", and the type
     * prefers its display value. Dividers are reset to the aligned line before getView adjusts
     * them.
     */
    protected void initConvertView(final int position, boolean isAuthority, JSONObject scheduleObj, ViewHolder holder) {
        holder.lineMatch.setVisibility(View.GONE);
        holder.lineAlign.setVisibility(View.VISIBLE);
        holder.tvName.setText(JsonUtil.getString(scheduleObj, (scheduleObj != null && scheduleObj.has("nameDisplayValue")) ? "nameDisplayValue" : "name"));
        int status = JsonUtil.getInteger(scheduleObj, "status");//状态，用于判断是否允许修改
        int currentStatus = JsonUtil.getInteger(scheduleObj, "currentStatus");
        String statusStr = currentStatus == 0 ? "待办" : "完成";
        holder.tvStatus.setText(statusStr);
        if ("完成".equals(statusStr)) {
            holder.tvStatus.setTextColor(Color.parseColor("#35C326"));
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#0072C6"));
        }
        boolean marked = JsonUtil.getBoolean(scheduleObj, "marked");
        if (marked) {
            holder.IvMark.setImageResource(R.drawable.contact_ic_favorite_hp);
        } else {
            holder.IvMark.setImageResource(R.drawable.contact_ic_favorite_hn);
        }
        holder.tvType.setText(JsonUtil.getString(scheduleObj, (scheduleObj != null && scheduleObj.has("scheduleTypeDisplayValue")) ? "scheduleTypeDisplayValue" : "scheduleType"));
        setScheduleTime(position,scheduleObj, holder);
    }
    /**
     * Builds the bracketed time text from "startTimeDisplayValue" and "endTimeDisplayValue",
     * shaped year-month-day, space, hour:minute. From that shape YMD is the part before the space,
     * MD drops the year, HM is the part after the space, and MDHM is everything after the first
     * "-". Both values must contain a space, or substring gets -1 and throws.
     */
    private void setScheduleTime(int position,JSONObject scheduleObj,ViewHolder holder){
        boolean isAllDay = JsonUtil.getBoolean(scheduleObj, "isAllDay");
        String startTimeAll = JsonUtil.getString(scheduleObj, "startTimeDisplayValue");//2017-07-19 14:11
        if(TextUtils.isEmpty(startTimeAll)){
            startTimeAll="";
        }
        Date  markedDate=null;
        Date  markedStartDate=null;
        try {
            // These values are Date objects put in by changeBefore, so only postponed rows have
            // them; other rows leave them null.
            markedDate = (Date) JsonUtil.get(scheduleObj, "markTime");
            markedStartDate = (Date) JsonUtil.get(scheduleObj, "markStartTime");
        }catch (Exception e){
            e.printStackTrace();
        }
        String endTimeAll = JsonUtil.getString(scheduleObj, "endTimeDisplayValue");//2017-07-19 15:00
        String startTimeYMD=startTimeAll.substring(0,startTimeAll.indexOf(" "));
        String endTimeYMD=endTimeAll.substring(0,endTimeAll.indexOf(" "));
        String startTimeMDHM=startTimeAll.substring(startTimeAll.indexOf("-")+1);
        String endTimeMDHM=endTimeAll.substring(endTimeAll.indexOf("-")+1);
        String startTimeMD=startTimeAll.substring(startTimeAll.indexOf("-")+1,startTimeAll.indexOf(" "));
        String endTimeMD=endTimeAll.substring(endTimeAll.indexOf("-")+1,endTimeAll.indexOf(" "));
        String startTimeHM=startTimeAll.substring(startTimeAll.indexOf(" ")+1);
        String endTimeHM=endTimeAll.substring(endTimeAll.indexOf(" ")+1);
        long  startTime;
        long  endTime;
        // Falls back to reading the times as integers when reading them as longs fails.
        try {
            startTime = JsonUtil.getLong(scheduleObj, "startTime");
            endTime = JsonUtil.getLong(scheduleObj, "endTime");
        } catch (Exception e) {
            startTime = JsonUtil.getInteger(scheduleObj, "startTime");
            endTime = JsonUtil.getInteger(scheduleObj, "endTime");
        }
        ScheduleTaskType scheduleType = getScheduleType(position);
        String timeText="";
        // Star rows, search results and all-list rows show dates; within the current year the year
        // is dropped, and all-day schedules show dates only.
        if(scheduleType==ScheduleTaskType.FOLLOW||!TextUtils.isEmpty(mKeyWord)||mIsAllList){
            if (ScheduleDateUtil.isInTheYear(startTime)&&ScheduleDateUtil.isInTheYear(endTime)) {
                if (ScheduleDateUtil.isTheSameDay(startTime,endTime)) {
                    if (isAllDay) {//同一天且全天
                        timeText = "["+ startTimeMD + " 全天]";
                    } else {//同一天
                        timeText = "["+ startTimeMDHM+"~"+endTimeHM + "]";
                    }
                } else{//不同天
                    if (isAllDay) {
                        timeText = "["+startTimeMD+"~"+endTimeMD + " 全天]";
                    } else {
                        timeText = "["+startTimeMDHM+"~"+endTimeMDHM + "]";
                    }
                }
            } else  {
                if(ScheduleDateUtil.isTheSameDay(startTime,endTime)){
                    if (isAllDay) {
                        timeText = "["+startTimeYMD + " 全天]";
                    } else {
                        timeText = "["+startTimeAll +"~"+ endTimeAll + "]";
                    }
                } else {
                    if (isAllDay) {
                        timeText = "["+startTimeYMD +"~"+ endTimeYMD  + " 全天]";
                    } else {
                        timeText = "["+startTimeAll +"~"+ endTimeAll + "]";
                    }
                }
            }
        }else {
            // By operator precedence this test passes whenever the end time lies in the current
            // year.
            if (ScheduleDateUtil.isInTheYear(startTime)&&ScheduleDateUtil.isInTheYear(endTime)||ScheduleDateUtil.isInTheYear(endTime)) {
                if (ScheduleDateUtil.isTheSameDay(startTime,endTime)) {
                    if (isAllDay) {//同一天且全天
                        timeText = "[全天]";
                    } else {//同一天
                        timeText = "["+ startTimeHM+"~"+endTimeHM + "]";
                    }
                } else{//不同天
                    if (isAllDay) {
                        timeText = "[全天]";
                    } else {
                        // Timed schedules spanning several days: spanning the group day shows all
                        // day, starting today shows the start time, ending today shows "ends at"
                        // and the end time, and the last two checks repeat this against the group
                        // day in "markTime"; if none match the text stays empty.
                        if (ScheduleDateUtil.isBeforeToday(startTime,markedDate)&&ScheduleDateUtil.isAfterToday(endTime,markedDate)){
                            timeText = "[全天]";
                        }else if(ScheduleDateUtil.isInToday(startTime)&&ScheduleDateUtil.isAfterToday(endTime)){
                            timeText = "["+ startTimeHM + "]";
                        }else if(ScheduleDateUtil.isBeforeToday(startTime)&&ScheduleDateUtil.isInToday(endTime)){
                            timeText = "[结束于"+ endTimeHM + "]";
                        }else if(ScheduleDateUtil.isTheSameDay(new Date(startTime),markedDate)&&ScheduleDateUtil.isAfterToday(endTime,markedDate)){
                            timeText = "["+startTimeHM+"]";
                        }else if(ScheduleDateUtil.isBeforeToday(startTime,markedDate)&&ScheduleDateUtil.isInToday(new Date(endTime),markedDate)){
                            timeText = "[结束于"+endTimeHM+"]";
                        }
                    }
                }
            }else {//不在同一年
                if (ScheduleDateUtil.isTheSameDay(startTime,endTime)){//同一天
                    if (isAllDay) {
                        timeText = "[全天]";
                    } else {
                        timeText = "["+ startTimeHM+"~"+endTimeHM + "]";
                    }
                }else {//不同一天
                    if (isAllDay) {
                        timeText = "[全天]";
                    } else {
                        if (ScheduleDateUtil.isBeforeToday(startTime,markedDate)&&ScheduleDateUtil.isAfterToday(endTime,markedDate)){
                            timeText = "[全天]";
                        }else if(ScheduleDateUtil.isInToday(startTime)&&ScheduleDateUtil.isAfterToday(endTime)){
                            timeText = "["+ startTimeHM + "]";
                        }else if(ScheduleDateUtil.isBeforeToday(startTime)&&ScheduleDateUtil.isInToday(endTime)){
                            timeText = "[结束于"+ endTimeHM + "]";
                        }else if(ScheduleDateUtil.isTheSameDay(new Date(startTime),markedDate)&&ScheduleDateUtil.isAfterToday(endTime,markedDate)){
                            timeText = "["+startTimeHM+"]";
                        }else if(ScheduleDateUtil.isBeforeToday(startTime,markedDate)&&ScheduleDateUtil.isInToday(new Date(endTime),markedDate)){
                            timeText = "[结束于"+endTimeHM+"]";
                        }
                    }
                }
            }
        }
        holder.tvTime.setText(timeText);
    }
    /**
     * Older formatter keyed on the "_isTodayList_" tag: today rows are clipped to today by
     * setScheduleTimeInToday, others show dates with the year dropped inside the current year.
     */
    private void setScheduleTimeOld(JSONObject scheduleObj,ViewHolder holder){
        holder.tvTime.setText("-----");
        boolean isAllDay = JsonUtil.getBoolean(scheduleObj, "isAllDay");
        boolean isToday = JsonUtil.getBoolean(scheduleObj,"_isTodayList_");
        String startTimeStr = JsonUtil.getString(scheduleObj, "startTimeDisplayValue");//2017-07-19 14:11
        String endTimeStr = JsonUtil.getString(scheduleObj, "endTimeDisplayValue");//2017-07-19 15:00
        String startTimeYMD=startTimeStr.substring(0,startTimeStr.indexOf(" "));
        String endTimeYMD=endTimeStr.substring(0,endTimeStr.indexOf(" "));
        String startTimeHM=startTimeStr.substring(startTimeStr.indexOf(" ")+1);
        String endTimeHM=endTimeStr.substring(endTimeStr.indexOf(" ")+1);
        String startTimeMD=startTimeStr.substring(startTimeStr.indexOf("-")+1,startTimeStr.indexOf(" "));
        String endTimeMD=endTimeStr.substring(endTimeStr.indexOf("-")+1,endTimeStr.indexOf(" "));
        String startTimeMDH=startTimeStr.substring(startTimeStr.indexOf("-")+1);
        String endTimeMDH=endTimeStr.substring(endTimeStr.indexOf("-")+1);
          long  startTime;
          long  endTime;

        try {
            startTime = JsonUtil.getLong(scheduleObj, "startTime");
            endTime = JsonUtil.getLong(scheduleObj, "endTime");
        }catch (Exception e){
            startTime = JsonUtil.getInteger(scheduleObj, "startTime");
            endTime = JsonUtil.getInteger(scheduleObj, "endTime");
        }
        if (isToday) {
            setScheduleTimeInToday(holder,  isAllDay , startTimeStr,endTimeStr,   startTime,   endTime);
        } else {
            if (ScheduleDateUtil.isInTheYear(startTime)&&ScheduleDateUtil.isInTheYear(endTime)) {
                if (isAllDay) {//全天
                    if (ScheduleDateUtil.isTheSameDay(startTime,endTime)) {
                        holder.tvTime.setText(startTimeMD+" 全天");
                    } else {
                        holder.tvTime.setText(startTimeMD + "~" + endTimeMD + " 全天");
                    }
                } else {//不是全天
                    if (ScheduleDateUtil.isTheSameDay(startTime,endTime)) {
                        holder.tvTime.setText(startTimeMDH + "~" + endTimeHM);
                    } else {
                        holder.tvTime.setText(startTimeMDH + "~" + endTimeMDH);
                    }
                }
            } else  {
                if(ScheduleDateUtil.isTheSameDay(startTime,endTime)){
                    if (isAllDay) {
                        holder.tvTime.setText(startTimeYMD+" 全天");
                    } else {
                        holder.tvTime.setText(startTimeStr + "~" + endTimeHM);
                    }
                } else {
                    if (isAllDay) {
                        holder.tvTime.setText(startTimeYMD+" 全天");
                    } else {
                        holder.tvTime.setText(startTimeStr + "~" + endTimeStr);
                    }
                }
            }
        }
    }
    /**
     * Clips a today row to the current day. Example: a timed schedule that started yesterday and
     * ends today at its end time shows "00:00~" and that time, one that covers the whole day shows
     * "00:00~24:00", and all-day rows show all day.
     */
    private void setScheduleTimeInToday(ViewHolder holder, boolean isAllDay , String startTimeStr, String endTimeStr, long startTime, long endTime){
        LogPrint.debug(TAG,"getView isToday");
        if (startTime == endTime) {
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                String timeStr = startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1);
                holder.tvTime.setText(timeStr);
            }
        } else if (ScheduleDateUtil.isInToday(startTime) && ScheduleDateUtil.isInToday(endTime)) {
            LogPrint.debug(TAG,"DateUtil.isInToday(startTime) && DateUtil.isInToday(endTime))");
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                String timeStr = startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1);
                holder.tvTime.setText(timeStr);
            }
        } else if (ScheduleDateUtil.isBeforeToday(startTime) && ScheduleDateUtil.isAfterToday(endTime)) {
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText("00:00~24:00");
            }
        } else if (ScheduleDateUtil.isInToday(startTime) && ScheduleDateUtil.isAfterToday(endTime)) {
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText(startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~24:00");
            }
        } else if (ScheduleDateUtil.isBeforeToday(startTime) && ScheduleDateUtil.isInToday(endTime)) {
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText("00:00~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1));
            }
        }
    }

    /**
     * Looks every child view up again on each call; holders are not stored in tags.
     */
    protected ViewHolder getViewHodler(View rootView) {
        if (rootView == null) {
            throw new NullPointerException(" getView error HodlerrootView==null");
        }
        ViewHolder viewHodler = new ViewHolder();

        viewHodler.tvName = (TextView) rootView.findViewById(R.id.tv_name_schedule_item);
        viewHodler.IvMark = (ImageView) rootView.findViewById(R.id.iv_mark_star);

        viewHodler.tvTime = (TextView) rootView.findViewById(R.id.tv_time_schedule_item);
        viewHodler.tvType = (TextView) rootView.findViewById(R.id.tv_type_schedule_item);
        viewHodler.tvStatus = (TextView) rootView.findViewById(R.id.tv_status_schedule_item);
        viewHodler.lineAlign = rootView.findViewById(R.id.line2_alignRight_schedule_item);
        viewHodler.lineMatch = rootView.findViewById(R.id.line1_match_parent_schedule_item);

        return viewHodler;
    }


    /**
     * Asks for confirmation before deleting; only JSONObject rows with a non-empty "name" get the
     * dialog, and confirming re-reads the row at the same position.
     */
    protected void deleteItem(final int position, final int status) {
        final Object object = getItem(position);
        if(position<=getCount()&&object != null) {
            if (object instanceof JSONObject) {
                String name = JsonUtil.getString((JSONObject) object, "name");
                if (!TextUtils.isEmpty(name)) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    deleteEntity(position, status);
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    };
                    CommonDialog2 dialog = new CommonDialog2
                            .Builder(mContext)
                            .setPositiveButton("确定")
                            .setNegativeButton("取消")
                            .setTitle("提示")
                            .setOnClickListener(listener)
                            .setMessage("是否确定将日程:" + "\"" + name + "\"删除？")
                            .create();
                    dialog.show();
                }
            }
        }
    }
    /**
     * The row is read again at confirm time, so the id belongs to whatever sits at that position
     * then.
     */
    private void deleteEntity(final int position, int status) {
        LogPrint.debug(TAG,"deleteEntity:position->" + position);
        Object object = getItem(position);
        if (object != null && object instanceof JSONObject) {
            final String id = JsonUtil.getString((JSONObject) object, "id");
            if (!TextUtils.isEmpty(id)) {
                deleteItemReal(position, id);
            }
        }
    }
    /**
     * Deletes the schedule on the server behind a blocking progress dialog. In sectioned mode a
     * success removes the id from the star and postpone lists and refetches them; in all-list mode
     * it removes the row and refreshes the current page if it fell short of the total. Failures
     * show the server's "msg" or a default failed message.
     */
    private void deleteItemReal(final int position, String id) {
        AsyncHttpRequestClient.runNetAsyncTask(getDeleteEntityUrl(id), null, new AsyncHttpRequestClient.OnBackgroundListener() {
            @Override
            public void onPreExecute(String url, JSONObject extra) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("正在删除，请稍候...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                LogPrint.debug(TAG,"deleteEntity: onPreExecute->" + url);
            }
            @Override
            public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                LogPrint.debug(TAG,"deleteEntity: onPostExecute->" + resultObject);
                LogPrint.debug(TAG,"deleteEntity onPostExecute");
                if (resultObject == null) {
                    mProgressDialog.error("删除失败！",null);
                } else {
                    boolean isSuccess = JsonUtil.getBoolean(resultObject, "success");
                    if(isSuccess&&!mIsAllList) {
                        ScheduleTaskType scheduleType = getScheduleType(position);
                        Object delObj=getItem(position);
                        removeObjectOnDelete(delObj, ScheduleTaskType.FOLLOW);
                        removeObjectOnDelete(delObj,ScheduleTaskType.POST_PONE);
                        refreshOnRemoveItemNew(false, new Method.Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject p) {
                                notifyDataSetChanged();
                                // With both lists empty the listener gets onRequestSuccess again.
                                if(mFollowUpList.size()<=0&&mPostponeList.size()<=0) {
                                    if (mOnRequestListener != null) {
                                        mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                                    }
                                }
                                mProgressDialog.success("删除成功！",null);
                            }
                        });
                    } else if(isSuccess&&mIsAllList) {
                        removeItem(position);
                        refreshOnRemoveItem(ScheduleTaskType.ALL, new Method.Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject p) {
                                notifyDataSetChanged();
                                mProgressDialog.success("删除成功！",null);
                            }
                        });
                    } else {
                        String msg = JsonUtil.getString(resultObject, "msg");
                        mProgressDialog.error(msg != null ? msg : "删除失败！",null);
                    }
                }
            }
        });
    }
    /**
     * Sends the new star state for one row. In all-list or multiple mode the row's flag is just
     * updated. Otherwise unstarring removes the row from the star list and clears the flag on its
     * postponed copy, starring raises the star total, and a merge refresh reloads the star list;
     * the success dialog and redraw run only if the progress dialog is still showing.
     */
    private void updateMarkedEntity(final int position, String id,final boolean marked){
        LogPrint.debug(TAG,"updateEntity position:" + position);
        LogPrint.debug(TAG,"updateEntity id:" + id);
        String url=ScheduleListFragment.getUpdateEntityMarkedUrl(id,marked);
        AsyncHttpRequestClient.runNetAsyncTask(url, null, new AsyncHttpRequestClient.OnBackgroundListener() {
            @Override
            public void onPreExecute(String url, JSONObject extra) {
                LogPrint.debug(TAG,"updateEntity onPreExecute");
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("请稍候");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            @Override
            public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                LogPrint.debug(TAG,"updateEntity onPostExecute");
                if (resultObject == null) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.error("操作失败", null);
                    }
                } else {
                    boolean isSuccess = JsonUtil.getBoolean(resultObject, "success");
                    if (isSuccess) {
                        Object objectUpdate = getItem(position);
                        if (objectUpdate != null && objectUpdate instanceof JSONObject) {
                            try {
                                JSONObject itemJsonObj = (JSONObject) objectUpdate;
                                if(mIsAllList||mIsMultipleList) {
                                    itemJsonObj.put("marked", marked);
                                    mProgressDialog.success("操作成功", null);
                                    notifyDataSetChanged();
                                }else {
                                    itemJsonObj.put("marked", marked);
                                    if(!marked){
                                        removeObjectOnDelete(itemJsonObj,ScheduleTaskType.FOLLOW);
                                        setObjectMarked(itemJsonObj,ScheduleTaskType.POST_PONE,marked);
                                    }else {
                                        mFollowUpCount++;
                                    }
                                    refreshOnRemoveItemNew(true, new Method.Action1<JSONObject>() {
                                        @Override
                                        public void invoke(JSONObject p) {
                                            if (mProgressDialog!=null&&mProgressDialog.isShowing()) {
                                                mProgressDialog.success("操作成功", null);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mProgressDialog.success("操作成功", null);
                        }
                    } else {
                        String errorMsg = JsonUtil.getString(resultObject, "msg");
                        mProgressDialog.error((TextUtils.isEmpty(errorMsg)) ? "操作失败" : errorMsg, null);
                    }
                }
            }
        });
    }
    /**
     * @param position 在列表中的位置
     * @param id       实体的ID
     */
    private void updateEntity(final int position, String id) {
        LogPrint.debug(TAG,"updateEntity position:" + position);
        LogPrint.debug(TAG,"updateEntity id:" + id);
        AsyncHttpRequestClient.runNetAsyncTask(ScheduleListFragment.getUpdateEntityUrl(id), null, new AsyncHttpRequestClient.OnBackgroundListener() {
            @Override
            public void onPreExecute(String url, JSONObject extra) {
                LogPrint.debug(TAG,"updateEntity onPreExecute");
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("请稍候");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            @Override
            public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                LogPrint.debug(TAG,"updateEntity onPostExecute");
                if (resultObject == null) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.error("操作失败", null);
                    }
                } else {
                    boolean isSuccess = JsonUtil.getBoolean(resultObject, "success");
                    if (isSuccess) {
                        Object objectUpdate = getItem(position);
                        if (objectUpdate != null && objectUpdate instanceof JSONObject) {
                            final JSONObject itemJsonObj = (JSONObject) objectUpdate;
                            if(mIsAllList||mIsMultipleList) {
                                try {
                                    itemJsonObj.put("currentStatus", 1);
                                    itemJsonObj.put("currentStatusDisplayValue", "完成");
                                    itemJsonObj.put("statusDisplayValue", "完成");
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                mProgressDialog.success("操作成功", null);
                                notifyDataSetChanged();
                            }else {
                                ScheduleTaskType scheduleType = getScheduleType(position);
                                removeItem(position);
                                refreshOnRemoveItem(scheduleType, new Method.Action1<JSONObject>() {
                                    @Override
                                    public void invoke(JSONObject p) {
                                        notifyDataSetChanged();
                                        mProgressDialog.success("操作成功", null);
                                    }
                                });
                            }
                        } else {
                            mProgressDialog.success("操作成功", null);
                        }
                    } else {
                        String errorMsg = JsonUtil.getString(resultObject, "msg");
                        mProgressDialog.error((TextUtils.isEmpty(errorMsg)) ? "操作失败" : errorMsg, null);
                    }
                }
            }
        });
    }
    /**
     * @param context
     * @param scheduleDate，可以为null
     */
    public static void startCreateSchedulePage(Context context, Date scheduleDate) {
        ScheduleFragment.mNeedRefresh = true;
        HashMap<String,String> map = new HashMap<>();
        map.put("entityName","ExtendSchedule");
        if(scheduleDate != null) {
            map.put("oCalData", DateUtil.dateToStr(scheduleDate));
        }

        ModuleApiManager.getAppApi().startBingoTouchApp(context, "crm", "LinkOl/Modular/quick/quickForm.html", map);
    }

    /**
     * Parses a fixed sample schedule row and gives it a random UUID plus "1" as its id, so every
     * call returns a row with a different id.
     */
    private JSONObject getTestJson(){
    String jsonStr="{\n" +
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
            "                \"modifiedByDisplayValue\": \"task02\",\n" +
            "                \"statusDisplayValue\": \"录入完毕\",\n" +
            "                \"createdByDisplayValue\": \"task02\",\n" +
            "                \"isAllDayDisplayValue\": \"否\",\n" +
            "                \"responsiblePersonIdDisplayValue\": \"task02\"\n" +
            "        }";
        JSONObject jsonObject=null;
        try {
            jsonObject =new JSONObject(jsonStr);
            jsonObject.put("id", UUID.randomUUID()+"1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }
    /**
     * Row child views found by getViewHodler and filled by initConvertView and setScheduleTime.
     */
    protected class ViewHolder {
        TextView tvName;
        TextView tvTime;
        TextView tvType;
        TextView tvStatus;
        View lineAlign;
        View lineMatch;
        ImageView IvMark;
    }
    /**
     * COMPLETE labels completed-list fetches and the completed section's positions.
     */
    private enum ScheduleTaskType{
     /**
      * TODAY, FOLLOW and POST_PONE name the sectioned lists in getItem order, and ALL names the
      * single list of all-list mode.
      */
     TODAY, FOLLOW,POST_PONE,ALL,COMPLETE
    }
}
