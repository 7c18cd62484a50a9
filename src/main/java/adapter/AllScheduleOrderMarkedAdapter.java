/*
 * Feeds a schedule list in two modes. In all-list mode a task loads server pages into
 * mAllScheduleList, and asyncNotifyDataSetChanged sorts it and, off the main thread, builds a
 * display list: a starred section, then one dated section per day from today, with each unmarked
 * schedule copied into every day it spans. In the other mode, tasks load the follow-up, postponed,
 * completed and today sections into copies that are swapped in afterwards, and onTaskPost reports
 * to the listener once all four finish flags are set. Fetched rows replace shown ones only while
 * isLastRequestTime accepts their task's timestamp.
 */
package adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import utils.ScheduleDateUtil;

import view.CRMListPageListView;
import view.CommonDialog2;
import view.SlideItemView;

/**
 * 日程列表Adapter
 */
public class AllScheduleOrderMarkedAdapter extends BaseModuleAdapter {
    private static final String TAG                                   = "ScheduleWaittingTodoAdapter2New";
    /**
     * Marker strings stored as rows in the lists. getView tells header and empty-state rows apart
     * by comparing each String row with equals against these, so the values must stay distinct
     * from one another and must not begin with ScheduleTaskType.DATE_STR_PREFIX, which marks date
     * headers.
     */
    private static final String TITLE_STR_TODAY_NO_DATA               = "TITLE_STR_TODAY_NO_DATA";
    private static final String TODAY_TITLE_STR                       = "title_title_title";
    private static final String FOLLOW_UP_TITLE_STR                   = "follow_up_title_str";
    private static final String MARKED_TITLE_STR                      = "marked_title_str";
    private static final String ALL_TITLE_STR                         = "all_title_title";
    private static final String COMPLETE_TITLE_STR                    = "complete_title_str";
    /**
     * Serves both as a row marker and as the String.format pattern that getView fills with the
     * search keyword, or an empty string when the keyword is null, for the no-search-result view.
     */
    private static final String TITLE_STR_NO_DATA_ON_SEARCH_STR       = "没有搜索到‘%s’的数据";
    /**
     * Raw rows for all-list mode. The all-schedule task replaces it with its own copy on success,
     * beforeNotifyDataSetChanged sorts it in place, and the star and delete handlers edit the
     * instances here by id, since display rows are only copies.
     */
    private LinkedList<Object>  mAllScheduleList                      = new LinkedList<Object>(); //原始数据
    /**
     * Rebuilt off the main thread by beforeNotifyDataSetChanged. In all-list mode getView reads
     * only the copy of it that was complete when the list was last notified.
     */
    private LinkedList<Object>  mAllScheduleListForDisplay            = new LinkedList<Object>(); //显示列表
    private volatile LinkedList<Object> mReadyDisplayList             = mAllScheduleListForDisplay; // last fully rebuilt display list
    private LinkedList<Object>  mShownDisplayList                     = mAllScheduleListForDisplay; // the display list as last notified
    private int                 mDisplayCount                         = 0; // its size when the list was last notified
    /**
     * Besides the today rows, this list is the monitor taken by clearRequest, clearData and
     * onTaskPost. It is never reassigned, unlike the three lists below, so the lock object stays
     * the same across loads.
     */
    private LinkedList<Object>  mTodayList                            = new LinkedList<Object>();
    /**
     * The three lists below are replaced wholesale when their loads finish. getItem reads the four
     * lists as one sequence in the order today, follow-up, postponed, completed.
     */
    private LinkedList<Object>  mFollowUpList                         = new LinkedList<Object>();
    private LinkedList<Object>  mPostponeList                         = new LinkedList<Object>();
    private LinkedList<Object>  mCompleteList                         = new LinkedList<Object>();
    /**
     * clearRequest cancels these, and each start method skips starting a new task while the
     * previous one is not FINISHED.
     */
    private AsyncTask<Long, Integer, Boolean> mGetTodayTask;                              //获取"今天列表"的任务
    private AsyncTask<Long, Integer, Boolean> mGetFollowUpTask;                           //获取"跟进列表"的任务
    private AsyncTask<Long, Integer, Boolean> mGetPostponeTask;                           //获取"推迟列表"的任务
    private AsyncTask<Long, Integer, Boolean> mGetCompleteTask;                           //获取"已完成列表"的任务
    private AsyncTask<Long, Integer, Boolean> mGetAllScheduleTask;                        //获取"日程列表"的任务
    private AsyncTask<Long, Integer, Boolean> mRefreshTask;                               //刷新列表
    /**
     * Number of unmarked schedules under each date header, keyed by DateUtil.dateToStr of the day;
     * changeBefore3 fills it and getView reads it for the header text. It is also the lock that
     * keeps two display rebuilds from running at once.
     */
    private HashMap<String, Integer>             mPostponeDateCountMap              = new HashMap<String, Integer>();
    /**
     * Page cursors: the page each list counts as loaded. startGetNextPage and the refresh methods
     * request the page after it, or recompute it as the number of real rows divided by ten,
     * rounded up.
     */
    private int                                  mCurPageForAll                     = 0; //全部日程列表当前页
    private int                                  mCurPageForFollowUp                = 0; //跟进日程列表当前页
    private int                                  mCurPageForPostpone                = 0; //推迟日程列表当前页
    private int                                  mCurPageForComplete                = 0; //已完成日程列表当前页
    /**
     * Recounted from zero by changeBefore2 on each rebuild of a non-empty raw list and shown in
     * the starred header.
     */
    private int                                  mMarkedScheduleCount               = 0; //被标记的日程数
    /**
     * These totals come from each reply's count field. removeItem lowers them, and the refresh
     * methods compare them with getRealScheduleCount to decide whether a page must be fetched
     * again.
     */
    private int                                  mAllScheduleCount                  = 0; //全部日程总条数(从服务器获取)
    private int                                  mTodayCount                        = 0; //今天总数
    private int                                  mFollowUpCount                     = 0; //跟进总数
    private int                                  mPostponeCount                     = 0; //推迟总数
    private int                                  mCompleteCount                     = 0; //已完成总数
    /**
     * Finish and success flags per section. onTaskPost reports only when all four finish flags are
     * true, so each start path presets the flags of sections it does not fetch to true and of
     * those it fetches to false.
     */
    private boolean                              mGetTodayFinish                    = true; //获取完成Today
    private boolean                              mGetFollowUpFinish                 = true; //获取完成Follow
    private boolean                              mGetPostponeFinish                 = true; //获取完成Postpone
    private boolean                              mGetCompleteFinish                 = true; //获取完成Complete
    private boolean                              mGetTodaySuccess                   = true; //是否成功
    private boolean                              mGetFollowUpSuccess                = true; //是否成功
    private boolean                              mGetPostponeSuccess                = true; //是否成功
    private boolean                              mGetCompleteSuccess                = true; //是否成功
    /**
     * Overwritten by the isAuthority field of each successful follow-up, postponed, all-schedule
     * and completed reply, and passed to initConvertView for every row.
     */
    protected boolean                            mIsAuthority                       = true; //是否有权限
    /**
     * Selects the mode. clearRequest and clearData act only on the current mode's tasks and lists,
     * so the mode in force when they run decides what is cancelled and cleared.
     */
    private boolean                              mIsAllList                         = false; //是否全部日程
    /**
     * Negated and passed into the today URL. When true, updateMarkedEntity takes the all-list
     * path, and a first postponed page that finishes while follow-up paging is pending is emptied
     * again.
     */
    private boolean                              mIsMultipleList                          = false; //多类型列表(今天,跟进,推迟)
    /**
     * Calendar mode loads only the day in mScheduleDate, swaps the today title for a one-date
     * title, and on a failed first page fills the raw list with an empty-state row.
     */
    private boolean                              mIsCalendarModel                   = false; //日历模式
    /**
     * Set by onFirstPageResponse when there are more than 1000 follow-up rows. While true,
     * getCount hides postponed and completed rows and startGetNextPage keeps paging follow-ups;
     * getFollowUpSchedultList clears it once the list nearly reaches the server total.
     */
    private boolean                              mNeedRefreshFollowUpList          = false; //需要刷新跟进列表
    /**
     * Set by onFirstPageResponse when postponed rows exceed PAGE_SIZE; while true, getCount hides
     * completed rows and startGetNextPage pages postponed rows.
     */
    private boolean                              mNeedRefreshPostponeList          = false; //需要刷新推迟列表
    /**
     * Set by onFirstPageResponse when fewer than ten today, follow-up and postponed schedules
     * exist but at least one completed one does; startGetNextPage then loads completed pages.
     */
    private boolean                              mNeedCompleteList       = false; //需要获取Complete列表
    /**
     * Day shown in calendar mode; it feeds the one-day URL, the one-date title, the empty-state
     * text and the date handed to the create page.
     */
    private Date                                 mScheduleDate; //当前日历模式的日期
    /**
     * User-info state read by getListBefore: the info is requested until one reply succeeds,
     * mIsGetingUserInfo keeps a second request from starting while one is in flight, and mIsAdmin
     * lifts the status limit on deleting rows in getView.
     */
    private boolean mHasGetUserInfo = false;
    private String LOGIN_USER_INFO_URL = ATCompileUtil.UAM_URL + "/extendCommon/getLoginUserInfo";
    private boolean mIsAdmin = false;
    private boolean mIsGetingUserInfo = false;
    protected OnListTypeSwitchListener mOnListTypeSwitchListener;           //全部和"今天,跟进,推迟"切换事件响应
    protected View.OnClickListener mClickToHomePageListener;
    protected View.OnClickListener mClickToUpdateEntityListener;
    /**
     * Progress dialog of the latest delete or star request. Each request's onPreExecute replaces
     * it and later callbacks read the field, so overlapping requests report into the newest
     * dialog.
     */
    private ProgressDialog mProgressDialog;

    public OnListTypeSwitchListener getOnListTypeSwitchListener() {
        return mOnListTypeSwitchListener;
    }

    public void setOnListTypeSwitchListener(OnListTypeSwitchListener onListTypeSwitchListener) {
        this.mOnListTypeSwitchListener = onListTypeSwitchListener;
    }


    /**
     * Same key that setIsAllList writes into mExtraData.
     */
    public final static String IS_ALL_LIST = "is_all_list";                             //是否为全部列表

    /**
     * The pull-up footer starts in its loading state; resetCalendarList puts it into the raw list
     * as a row, and getView returns it unchanged.
     */
    public AllScheduleOrderMarkedAdapter(Context context) {
        super(context);
        mEntityName = "ExtendSchedule";
        pullUpView = new CRMListPageListView.MyPullUpView(mContext);
        pullUpView.loading();
    }

    /**
     * Cancels the current mode's tasks first, then empties its lists and counters; both steps
     * reset mLastRequestTime and take the mTodayList lock.
     */
    @Override
    public void clearDataAndRequest() {
        clearRequest();
        clearData();
    }

    /**
     * Only mGetAllScheduleTask is cancelled in all-list mode; the section tasks and mRefreshTask
     * are cancelled only in the other mode. Each reference is nulled afterwards, so the start
     * methods' status checks let a new task start right away.
     */
    @Override
    public void clearRequest() {
        synchronized (mTodayList) {
            mLastRequestTime = 0;
            if (mIsAllList) {
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mGetAllScheduleTask)) {
                    mGetAllScheduleTask.cancel(true);
                }
                mGetAllScheduleTask = null;
            } else {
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
                if (AsyncHttpRequestClient.isAsyncTaskRunning(mRefreshTask)) {
                    mRefreshTask.cancel(true);
                }
                mGetTodayTask    = null;
                mGetFollowUpTask = null;
                mGetPostponeTask = null;
                mGetCompleteTask = null;
                mRefreshTask     = null;
                LogPrint.debug(TAG, "clearRequest");
            }
        }
    }

    /**
     * In the non-all mode all finish flags go false, so onTaskPost stays silent until a start path
     * presets them again, and list and page state return to a first-page start.
     */
    @Override
    public void clearData() {
        synchronized (mTodayList) {
            mLastRequestTime = 0;
            if (mIsAllList) {
                mAllScheduleList.clear();
                mCurPageForAll    = 0;
                mAllScheduleCount = 0;
            } else {
                mTodayList.clear();
                mFollowUpList.clear();
                mPostponeList.clear();
                mCompleteList.clear();
                mCurPageForFollowUp  = 0;
                mCurPageForPostpone  = 0;
                mCurPageForComplete  = 0;
                mTodayCount          = 0;
                mFollowUpCount       = 0;
                mPostponeCount       = 0;
                mCompleteCount       = 0;
                mGetTodayFinish      = false;
                mGetFollowUpFinish   = false;
                mGetPostponeFinish   = false;
                mGetCompleteFinish   = false;
                mGetTodaySuccess     = false;
                mGetFollowUpSuccess  = false;
                mGetPostponeSuccess  = false;
                mGetCompleteSuccess  = false;
            }
        }
    }

    public Date getScheduleDate() {
        return mScheduleDate;
    }

    /**
     * Read by getAllScheduleList when it builds the one-day URL, so it has to be set before a
     * calendar-mode load starts.
     */
    public void setScheduleDate(Date scheduleDate) {
        this.mScheduleDate = scheduleDate;
    }

    public boolean isCalendarModel() {
        return mIsCalendarModel;
    }

    public void setIsCalendarModel(boolean mIsCalendarModel) {
        this.mIsCalendarModel = mIsCalendarModel;
    }

    public boolean IsAllList() {
        return mIsAllList;
    }

    /**
     * mExtraData is replaced by an object holding only is_all_list when both arguments are true;
     * otherwise it is left as it was and only the mode flag changes. mExtraData is passed to every
     * request-listener callback.
     */
    public void setIsAllList(boolean mIsAllList, boolean checked) {
        if (mIsAllList && checked) {
            try {
                this.mExtraData = new JSONObject();
                mExtraData.put("is_all_list", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.mIsAllList = mIsAllList;
    }

    /**
     * All-list mode returns the size captured at the last notify, so the count matches the list
     * getView reads as of that notify even while a rebuild runs. Otherwise live section sizes are
     * summed, hiding trailing sections while paging: with 1 today, 21 follow-up, 11 postponed and
     * 5 completed rows and mNeedRefreshFollowUpList set, the count is 22.
     */
    @Override
    public int getCount() {
        if (mIsAllList) {
            return mDisplayCount;
        } else {
            if (mNeedRefreshFollowUpList) {
                return mTodayList.size() + mFollowUpList.size();
            } else if(mNeedRefreshPostponeList) {
                return mTodayList.size() + mFollowUpList.size() + mPostponeList.size();
            } else
                return mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size();
        }
    }

    /**
     * 获取显示内容
     * @param position
     * @return
     */
    private Object getItemForDisplay(int position) {
        // In all-list mode entries come from the display list, in any other mode from the today,
        // follow-up, postponed and completed lists through getItem. For an index outside the list
        // it yields null, and getView then renders an empty View.
        try {
            if (mIsAllList) {
                return mShownDisplayList.get(position);
            }
            return getItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据Id查找真实实体对象
     * @param id
     * @return
     */
    private JSONObject findRealEntityById(String id) {
        JSONObject obj = null;
        // Star and delete handlers use this because display rows are copies made with new
        // JSONObject(toString()), so changes must go to the raw instance. It returns the first
        // JSONObject whose id equals the argument, or null when none does, the id is empty or the
        // list is empty.
        if (TextUtils.isEmpty(id) || mAllScheduleList.isEmpty()) {
            return null;
        } else {
            for (int i = 0; i < mAllScheduleList.size(); i++) {
                Object tempObj = mAllScheduleList.get(i);
                if (tempObj instanceof JSONObject) {
                    String tempId = JsonUtil.getString((JSONObject) tempObj, "id");
                    if (id.equals(tempId)) {
                        obj = (JSONObject) tempObj;
                        break;
                    }
                }
            }
        }
        return obj;
    }

    @Override
    public Object getItem(int position) {
        // In all-list mode this reads the raw list, not the display list; getView goes through
        // getItemForDisplay. Otherwise a position maps into a section by subtracting the sizes
        // before it: with 1 today, 3 follow-up and 2 postponed rows, position 4 is postponed index
        // 0. A position equal to the total passes the range check, matches no branch and yields
        // null; a larger one throws.
        Object item = null;
        if (mIsAllList) {
            item = mAllScheduleList.get(position);
        } else {
            if (position > mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size()) {
                throw new RuntimeException(TAG + ":getItem(" + position + ")下载越界！");
            }

            if (position < mTodayList.size()) {
                item = mTodayList.get(position);
            } else if (position < mTodayList.size() + mFollowUpList.size()) {
                item = mFollowUpList.get(position - mTodayList.size());
            } else if(position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
                item = mPostponeList.get(position - (mTodayList.size() + mFollowUpList.size()));
            }  else if(position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size() + mCompleteList.size()) {
                item = mCompleteList.get(position - (mTodayList.size() + mFollowUpList.size() + mPostponeList.size()));
            }
        }
        return item;
    }

    /**
     * 设置对象的星标标识
     * @param obj
     * @param taskType
     * @param isMarked
     */
    private void setObjectMarked(Object obj, ScheduleTaskType taskType, boolean isMarked) throws JSONException {
        // Only FOLLOW and POST_PONE select a list; for any other type nothing changes. Every row
        // in that list whose id equals the object's id gets the new marked flag, not just the
        // first, and a null id matches nothing.
        LinkedList<Object> finalList = null;
        if (taskType == ScheduleTaskType.FOLLOW) {
            finalList = mFollowUpList;
        } else if (taskType == ScheduleTaskType.POST_PONE) {
            finalList = mPostponeList;
        }
        if (finalList != null && !finalList.isEmpty() && obj instanceof JSONObject) {
            String id = JsonUtil.getString((JSONObject) obj, "id");
            for (int i = 0; i < finalList.size(); i++) {
                Object sObj = finalList.get(i);
                if (sObj instanceof JSONObject) {
                    String sId = JsonUtil.getString((JSONObject) sObj, "id");
                    if(id != null && id.equals(sId)) {
                        ((JSONObject) sObj).put("marked", isMarked);
                    }
                }
            }
        }
    }

    /**
     * 列表取消标记移除对象
     * @param obj
     * @param taskType
     */
    private void removeObjectOnDelete(Object obj, ScheduleTaskType taskType) {
        // Removes every row carrying the object's id from the follow-up or postponed list; other
        // types remove nothing. LinkedList.remove matches with equals, which JSONObject inherits
        // from Object, so the exact row found is removed. When i is above zero it steps back, so
        // the row that moved into slot i is checked next.
        LinkedList<Object> finalList = null;
        if (taskType == ScheduleTaskType.FOLLOW) {
            finalList = mFollowUpList;
        } else if (taskType == ScheduleTaskType.POST_PONE) {
            finalList = mPostponeList;
        }
        if (finalList != null && !finalList.isEmpty() && obj instanceof JSONObject) {
            String id = JsonUtil.getString((JSONObject) obj, "id");
            for (int i = 0; i < finalList.size(); i++) {
                Object sObj = finalList.get(i);
                if (sObj instanceof JSONObject) {
                    String sId = JsonUtil.getString((JSONObject) sObj, "id");
                    if(id != null && id.equals(sId)) {
                        finalList.remove(sObj);
                        if (i > 0) {
                            i--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts the raw list in place with the same order beforeNotifyDataSetChanged uses, without
     * rebuilding the display list.
     */
    private void changeBefore1() {
        final boolean isSort = true;
        if (isSort) {
            sortList(mAllScheduleList);
        }
        LogPrint.debug(TAG, "ddddd");
    }

    /**
     * 改变原始数据
     */
    private void beforeNotifyDataSetChanged() {
        // Runs on an io thread under the mPostponeDateCountMap lock. Sorting first means
        // changeBefore2 copies starred rows in start-time order and scans unmarked rows in
        // start-time order; changeBefore2 then builds the starred part and returns the days to
        // cover, and changeBefore3 appends one section per day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final boolean isSort = true;
        LogPrint.debug(TAG, simpleDateFormat.format(new Date()));
        if (isSort) {
            sortList(mAllScheduleList);
            LogPrint.debug(TAG, simpleDateFormat.format(new Date()));
        }

        final LinkedList<Date> postponeDates = changeBefore2();
        LogPrint.debug(TAG, simpleDateFormat.format(new Date()));
        changeBefore3(postponeDates);
        LogPrint.debug(TAG, simpleDateFormat.format(new Date()));
    }

    /**
     * For each day, scans every raw row and copies each unmarked schedule that
     * ScheduleDateUtil.isInTheTime places at that day between its start and end days, so a
     * schedule spanning three days appears three times. The date header goes in once, before the
     * day's first copy, and the count map is rebuilt under the same DateUtil.dateToStr key getView
     * reads. A null day list leaves the display list and the map untouched; the work grows as days
     * times rows.
     */
    private void changeBefore3(@Nullable LinkedList<Date> postponeDates) {
        if (postponeDates != null) {
            mPostponeDateCountMap.clear();

            for (int i = 0; i < postponeDates.size(); i++) {
                Date date = postponeDates.get(i);
                for (int j = 0; j < mAllScheduleList.size(); j++) {
                    Object tempObj = mAllScheduleList.get(j);
                    if (tempObj instanceof JSONObject) {
                        boolean isMarked = JsonUtil.getBoolean((JSONObject) tempObj, "marked");
                        if (!isMarked) {
                            Date startTime = ScheduleDateUtil.getYMDDate(new Date(JsonUtil.getLong((JSONObject) tempObj, "startTime")));
                            Date endTime = ScheduleDateUtil.getYMDDate(new Date(JsonUtil.getLong((JSONObject) tempObj, "endTime")));
                            if (ScheduleDateUtil.isInTheTime(date, startTime, endTime)) {
                                // The header is the prefix plus DateUtil.dateToStr of the day;
                                // getView strips the prefix and parses the rest with
                                // ScheduleDateUtil.ymdToDate, so those two formats must agree.
                                if (!mAllScheduleListForDisplay.contains(ScheduleTaskType.DATE_STR_PREFIX + DateUtil.dateToStr(date))) {
                                    mAllScheduleListForDisplay.add(ScheduleTaskType.DATE_STR_PREFIX + DateUtil.dateToStr(date));
                                }
                                try {
                                    // A copy, not the raw object, gets base_date, because the same
                                    // schedule needs a different base_date in each day it spans;
                                    // setScheduleTime reads it to choose the row's time text.
                                    JSONObject newJsonObj = new JSONObject(tempObj.toString());
                                    newJsonObj.put("base_date", date);
                                    mAllScheduleListForDisplay.add(newJsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String key = DateUtil.dateToStr(date);
                                if (!mPostponeDateCountMap.containsKey(key)) {
                                    mPostponeDateCountMap.put(key, 1);
                                } else {
                                    mPostponeDateCountMap.put(key, mPostponeDateCountMap.get(key) + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty raw list becomes the display list itself and yields null, so changeBefore3 adds
     * nothing and the count map and starred count keep their old values. Otherwise a fresh display
     * list gets the starred header and a copy of each starred row, and unmarked rows contribute
     * their days. Rows that are not JSONObject, such as the title marker and footer put in by
     * resetCalendarList, are not carried into a fresh list.
     */
    @Nullable
    private LinkedList<Date> changeBefore2() {
        LinkedList<Date> postponeDates;
        if (mAllScheduleList.isEmpty()) {
            mAllScheduleListForDisplay = mAllScheduleList;
            postponeDates              = null;
        } else {
            mAllScheduleListForDisplay = new LinkedList<Object>();
            final long todayTime = ScheduleDateUtil.getYMDDate(new Date()).getTime(); //今天时间
            postponeDates = new LinkedList<Date>();  //存储推迟日期
            mMarkedScheduleCount = 0; //被标记的日程

            for (int i = 0; i < mAllScheduleList.size(); i++) {
                Object tempObj = mAllScheduleList.get(i);
                if (tempObj instanceof JSONObject) {
                    long tempStartTime, tempEndTime;
                    boolean isMarked = JsonUtil.getBoolean((JSONObject) tempObj, "marked");
                    if (isMarked) {
                        mMarkedScheduleCount++;
                        if (!mAllScheduleListForDisplay.contains(MARKED_TITLE_STR)) {
                            mAllScheduleListForDisplay.add(MARKED_TITLE_STR);
                        }
                        try {
                            mAllScheduleListForDisplay.add(new JSONObject(tempObj.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        tempStartTime = JsonUtil.getLong((JSONObject) tempObj, "startTime");
                        tempEndTime   = JsonUtil.getLong((JSONObject) tempObj, "endTime");
                        tempStartTime = ScheduleDateUtil.getYMDDate(new Date(tempStartTime)).getTime();
                        tempEndTime   = ScheduleDateUtil.getYMDDate(new Date(tempEndTime)).getTime();
                        // Days before today are dropped by clamping the start: a schedule from day
                        // D-3 to D+1 with today D contributes D and D+1, while one that ended on
                        // D-1 now starts after its end and contributes nothing.
                        if (tempStartTime < todayTime) {
                            tempStartTime = todayTime;
                        }
                        if (tempEndTime >= tempStartTime) {
                            addDates(tempStartTime, tempEndTime, postponeDates);
                        }
                    }
                }
            }
        }
        return postponeDates;
    }

    /**
     * Walks day by day from the start to the end day, adding each day not yet listed; Date.equals
     * finds duplicates, so days match only when their millisecond values are equal. The caller
     * ensures the end is not before the start; otherwise the end day would never be reached and
     * the loop would not stop. Start D and end D+2 add D, D+1 and D+2.
     */
    private void addDates(long tempStartTime, long tempEndTime, LinkedList<Date> postponeDates) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(tempStartTime));
        while (true) {
            if (!postponeDates.contains(calendar.getTime())) {
                postponeDates.add(calendar.getTime());
            }
            if (ScheduleDateUtil.isTheSameDay(calendar.getTime(), new Date(tempEndTime))) break;
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * 对列表进行排序
     * @param linkedList
     */
    private void sortList(LinkedList<Object> linkedList) {
        // Starred rows sort before unmarked ones, then by ascending startTime; any pair where
        // either side is not a JSONObject compares as equal. Collections.sort is stable, so equal
        // rows keep their order. Two starred rows starting at 5 and 3 and an unmarked row starting
        // at 1 come out as 3, 5, 1.
        if (linkedList != null && !linkedList.isEmpty()) {
            Collections.sort(linkedList, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    int result = 0;
                    if (lhs instanceof JSONObject && rhs instanceof JSONObject) {
                        JSONObject lJsonObj = (JSONObject) lhs;
                        JSONObject rJsonObj = (JSONObject) rhs;
                        boolean markedL     = JsonUtil.getBoolean(lJsonObj, "marked");
                        boolean markedR     = JsonUtil.getBoolean(rJsonObj, "marked");
                        if (markedL != markedR) {
                            if (markedL) {
                                return -1;
                            } else if (markedR) {
                                return 1;
                            }
                        }
                        long startTimeL     = JsonUtil.getLong(lJsonObj, "startTime");
                        long startTimeR     = JsonUtil.getLong(rJsonObj, "startTime");
                        result              = startTimeL < startTimeR ? -1 : (startTimeL == startTimeR ? 0 : 1);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * 推迟列表要按时间排列
     */
    private void changeBeforeOld() {
        // Rebuilds mPostponeList with a date header per day followed by the rows filed under it,
        // counts rows per day in mPostponeDateCountMap, and records on each row the chosen day as
        // markTime and its start day as markStartTime. Headers and counts share the
        // DateUtil.dateToStr key.
        if (mPostponeList != null && !mPostponeList.isEmpty()) {
            final LinkedList<Object> tempPostponeList = new LinkedList<Object>();
            mPostponeDateCountMap.clear();
            Date todayDate = new Date();
            Date startDate       = todayDate;
            long startTime;
            Date marketDate;
            todayDate = ScheduleDateUtil.getYMDDate(todayDate);
            Object obj;
            for (int i = 0; i < mPostponeList.size(); i++) {
                obj = mPostponeList.get(i);
                if (obj instanceof Date) continue;
                if (obj instanceof JSONObject) {
                    startTime   = JsonUtil.getLong((JSONObject) obj, "startTime");
                    startDate.setTime(startTime);
                    startDate   = ScheduleDateUtil.getYMDDate(startDate);
                    boolean before = startDate.before(todayDate);
                    boolean after  = startDate.after(todayDate);
                    String startStr = JsonUtil.getString((JSONObject) obj, "startTimeDisplayValue");
                    String endStr   = JsonUtil.getString((JSONObject) obj, "endTimeDisplayValue");
                    LogPrint.debug(TAG, "before:" + before + " \t" + "after:" + after);
                    marketDate = null;
                    // A start before today or on today files the row under today; a later start
                    // files it under its own start day. A row starting two days ahead gets its own
                    // header with a count of one unless another row shares that day.
                    if (before && !after) {
                        marketDate = todayDate;
                    } else if (!before && !after) {
                        marketDate = todayDate;
                    } else if (!before && after) {
                        marketDate = startDate;
                    }
                    String key = DateUtil.dateToStr(marketDate);
                    String listKey = ScheduleTaskType.DATE_STR_PREFIX + key;
                    if (!tempPostponeList.contains(listKey)) { //标记日期
                        tempPostponeList.add(listKey);
                    }
                    if (!mPostponeDateCountMap.containsKey(key)) { //标记次数
                        mPostponeDateCountMap.put(key, 1);
                    } else {
                        int count = mPostponeDateCountMap.get(key);
                        mPostponeDateCountMap.put(key, count + 1);
                    }
                    try {
                        ((JSONObject) obj).put("markTime", marketDate);
                        ((JSONObject) obj).put("markStartTime", startDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tempPostponeList.add(obj); //日程数据
                }
            }
            mPostponeList = tempPostponeList; //赋值
        } else {
            // With no postponed rows the counts are cleared and the base adapter is notified
            // directly, bypassing callSuperNotifyDataSetChanged, so the all-list snapshot is not
            // refreshed here.
            mPostponeDateCountMap.clear();  //清除
            mPostponeCount = 0;
            super.notifyDataSetChanged();  //刷新数据
        }
    }

    /**
     * Rebuilds the display list off the main thread. On the main thread onNext tells the list of
     * the rebuilt rows and runs action, before notifying in onCompleted. If the rebuild throws,
     * action runs in onError and the notify still happens. The method lock covers only the
     * subscription, not the rebuild.
     */
    public synchronized void asyncNotifyDataSetChanged(final boolean callSuperNotifyDataSetChanged, final Method.Action action) {
        // The returned subscription is not kept, so a rebuild, once started, cannot be cancelled
        // from here and runs to its end even after clearRequest.
        LogPrint.debug("asyncNotifyDataSetChanged", "callA:" + Thread.currentThread().getId());
        Observable.create(new Observable.OnSubscribe<Object>() {

            @Override
            public void call(Subscriber<? super Object> subscriber) {
                LogPrint.debug("asyncNotifyDataSetChanged", "callB:" + Thread.currentThread().getId());
                // Holding this lock keeps two rebuilds from interleaving, and mReadyDisplayList is
                // assigned inside it only after beforeNotifyDataSetChanged returns, so the
                // volatile write hands the main thread only a finished list.
                synchronized (mPostponeDateCountMap) {
                    beforeNotifyDataSetChanged();
                    mReadyDisplayList = mAllScheduleListForDisplay;
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<Object>() {
              @Override
              public void onCompleted() {
                  LogPrint.debug("asyncNotifyDataSetChanged", "onCompleted:" + Thread.currentThread().getId());
                  // Notifies only when the flag is true, so with true a successful rebuild
                  // notifies twice, once in onNext and again here, and with false once, in onNext.
                  if (callSuperNotifyDataSetChanged) {
                      callSuperNotifyDataSetChanged();
                  }
              }

              // The notify in this path depends on the flag: with false, the list on screen stays
              // the one from the previous notify.
              @Override
              public void onError(Throwable e) {
                  LogPrint.debug("asyncNotifyDataSetChanged", "onError:" + Thread.currentThread().getId());
                  if (action != null) {
                      action.invoke();
                  }

                  if (callSuperNotifyDataSetChanged) {
                      callSuperNotifyDataSetChanged();
                  }
              }

              // The notify comes before action, so listener callbacks and progress messages run
              // after the list already shows the rebuilt rows.
              @Override
              public void onNext(Object value) {
                  LogPrint.debug("asyncNotifyDataSetChanged", "onNext:" + Thread.currentThread().getId());
                  callSuperNotifyDataSetChanged();
                  if (action != null) {
                      action.invoke();
                  }
              }
          });
    }

    /**
     * Every notify, including those from the section tasks, goes through
     * callSuperNotifyDataSetChanged so the all-list snapshot read by getCount and getView is
     * refreshed first. It must run on the main thread, since it swaps fields the ListView reads.
     */
    @Override
    public void notifyDataSetChanged() {
        LogPrint.debug("changeBefore", "notifyDataSetChanged:" + Thread.currentThread().getId());
        callSuperNotifyDataSetChanged();
    }

    /**
     * Copies the latest finished display list and its size into the fields read by getCount and
     * getItemForDisplay before notifying, so the count and the rows the list sees come from the
     * same list.
     */
    private void callSuperNotifyDataSetChanged() {
        mShownDisplayList = mReadyDisplayList;
        mDisplayCount = mShownDisplayList.size();
        super.notifyDataSetChanged();
    }

    /**
     * Leaves the title marker and the pull-up footer as the only raw rows and zeroes the
     * all-schedule total.
     */
    public void resetCalendarList() {
        mAllScheduleList.clear();
        mAllScheduleCount = 0;
        mAllScheduleList.add(ALL_TITLE_STR);
        mAllScheduleList.add(pullUpView);
    }

    /**
     * Maps a position to its section the same way getItem does, but only across the first three
     * sections: completed rows, and a position equal to the sum of the three sizes, yield null,
     * and a larger one throws. In all-list mode every position is ALL.
     */
    protected ScheduleTaskType getScheduleType(int position) {
        ScheduleTaskType type = null;
        if (mIsAllList) {
            type = ScheduleTaskType.ALL;
        } else if (position > mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
            throw new RuntimeException(TAG + ":getItem(" + position + ")下载越界！");
        } else if (position < mTodayList.size()) {
            type = ScheduleTaskType.TODAY;
        } else if (position < mTodayList.size() + mFollowUpList.size()) {
            type = ScheduleTaskType.FOLLOW;
        } else if (position < mTodayList.size() + mFollowUpList.size() + mPostponeList.size()) {
            type = ScheduleTaskType.POST_PONE;
        }
        return type;
    }

    /**
     * Removes by position from the raw list in all-list mode, or from the section the position
     * falls in, and lowers that total. When only one String row, the header, remains, an
     * empty-state marker is appended: for today or all rows by request type, for follow-up and
     * postponed rows only in keyword searches. Completed rows have no branch here, so nothing is
     * removed and null comes back.
     */
    public Object removeItem(int position) {
        Object object = null;
        if (mIsAllList) {
            mAllScheduleCount--;
            object = mAllScheduleList.remove(position);
            if (mAllScheduleList.size() == 1 && mAllScheduleList.get(0) instanceof String) {
                if (mModuleRequestType == ModuleRequestType.COMMON) {
                    mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
                } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
            }
        } else {
            if (position < mTodayList.size()) {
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
            }
        }
        return object;
    }

    /**
     * 获取今天日程数据
     */
    private boolean getTodayScheduleList(long _requestTime, boolean isRefresh, LinkedList<Object> list) {
        // Fills list with the today header and rows tagged _isTodayList_, or the header and an
        // empty-state marker chosen by request type. It returns false for a stale request, a null
        // reply or an exception, and true otherwise; a reply whose success flag is false also
        // returns true and leaves list as it was copied.
        boolean result = false;
        if (!isLastRequestTime(_requestTime)) {
            return false;
        }
        try {
            result = true;
            String url = ScheduleListFragment.getTodayScheduleUrl(mKeyWord, mSearchType, !mIsMultipleList);
            JSONObject jsonObject = HttpRequestClient.doRequest(url);
            if (!isLastRequestTime(_requestTime)) return false;
            LogPrint.debug(TAG, "getTodayScheduleList:d->" + jsonObject);
            if (jsonObject == null) {
                return false;
            }
            boolean success = JsonUtil.getBoolean(jsonObject, "success");
            if (!success) {
                return true;
            }
            JSONArray todayArrays = JsonUtil.getJSONArray(jsonObject, "data");
            mTodayCount = JsonUtil.getInteger(jsonObject, "count");
            LogPrint.debug(TAG, "todayArrays:length" + "->" + todayArrays.length());
            LogPrint.debug(TAG, "mTodayCount->" + mTodayCount);
            list.clear();
            list.add(TODAY_TITLE_STR);
            JSONObject todayObj;
            if (todayArrays.length() <= 0) {
                if (mModuleRequestType == ModuleRequestType.COMMON) {
                    list.add(TITLE_STR_TODAY_NO_DATA);
                } else if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                    list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                }
            } else {
                if (todayArrays.length() > 0) {
                    for (int i = 0; i < todayArrays.length(); i++) {
                        todayObj = todayArrays.getJSONObject(i);
                        // The _isTodayList_ flag is what setScheduleTimeOld checks to format the
                        // row as a today row.
                        todayObj.put("_isTodayList_", true); //标记为今天列表
                        list.add(todayObj);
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

    /**
     * 获取跟进下一页数据
     */
    private boolean getFollowUpSchedultList(int page, int pageSize, long _requestTime, boolean isRefresh, LinkedList<Object> list) {
        // Loads one follow-up page into list; pageSize goes into the URL, and
        // refreshOnRemoveItemNew passes a large size with page 1 to reload every loaded row in one
        // reply. It returns false for a stale request or reply, a null reply, a reply whose
        // success flag is false or an exception. Page 1 replaces the list with a header and rows,
        // or the no-result marker for an empty keyword search; later pages append through addList.
        if(!isLastRequestTime(_requestTime)) return false;
        int addCount = 0;
        String url = ScheduleListFragment.getMarkedScheduleUrl(page, pageSize, mKeyWord, mSearchType, false);
        LogPrint.debug(TAG, "getFollowUpSchedultList:url->" + url + "\tpage:" + page);
        boolean isSuccess = true;
        try {
            JSONObject jsonObject = HttpRequestClient.doRequest(url);
            if(!isLastRequestTime(_requestTime)) return false;
            LogPrint.debug(TAG, "getFollowUpSchedultList:" + jsonObject);
            if (jsonObject == null) {
                LogPrint.debug(TAG, "d==null");
                return false;
            }
            boolean success = JsonUtil.getBoolean(jsonObject, "success");
            if (!success) {
                return false;
            }
            mIsAuthority = JsonUtil.getBoolean(jsonObject, "isAuthority");
            JSONArray followUpArray = JsonUtil.getJSONArray(jsonObject, "data");
            mFollowUpCount = JsonUtil.getInteger(jsonObject, "count");

            LogPrint.debug(TAG, "getFollowUpSchedultList.length:" + followUpArray.length());
            LogPrint.debug(TAG, "getFollowUpSchedultList:" + mFollowUpCount);

            if (page == 1) {
                list.clear();
                if(followUpArray != null && followUpArray.length() >0) {
                    list.add(FOLLOW_UP_TITLE_STR);
                    addCount = addList(list, followUpArray, "id");
                }  else {
                    if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                        list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                }
                // On page 1 addCount ends as the array length whatever addList returned, and the
                // flag check below relies on that value.
                addCount = followUpArray.length();
            }

            else if(page > 1) {
                if (followUpArray.length() <= 0) {
                    addCount = 0;
                } else {
                    if (followUpArray.length() > 0) {
                        addCount = addList(list, followUpArray, "id");
                    }
                }
            }

            // The last-page toast goes out only for a user-driven next page: a page above 1, not a
            // refresh, with nothing added.
            if (!isRefresh && page > 1 && addCount <= 0) {
                if(mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }

            // Outside refreshes the cursor resets to 1 and moves to this page only when a later
            // page added at least 1000 rows.
            if (!isRefresh) {
                mCurPageForFollowUp = 1;
                if (page > 1 && addCount >= 1000) {
                    mCurPageForFollowUp = page;
                }
            }

            // Paging stops once the list, header included, reaches the server total minus one:
            // with a total of 1500 and a first page of 1000 rows, the list holds 1001 entries and
            // the flag stays; a second page of 500 makes 1501 and clears it, so getCount shows
            // postponed rows again.
            if(mNeedRefreshFollowUpList && addCount >0 && ((list.size()>= mFollowUpCount-1))) {
                mNeedRefreshFollowUpList = false;
            }

            LogPrint.debug(TAG, "addCount:" + addCount);
            LogPrint.debug(TAG, "mPostponeList.size:" + list.size());
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 获取推迟下一页数据
     */
    private boolean getPostponeScheduleList(int page, long requestTime, boolean isRefresh, LinkedList<Object> list) {
        // Loads one postponed page into list, with no header row. It returns false only when the
        // request is already stale before sending; a stale or null reply, a reply whose success
        // flag is false and an exception all return true, and the task then swaps in whatever rows
        // _list holds. Page 1 replaces the rows, using the no-result marker for an empty keyword
        // search; later pages append through addList.
        if(!isLastRequestTime(requestTime)) return false;
        boolean isSuccess = true;
        String url = ScheduleListFragment.getNewAllScheduleUrl(page, mKeyWord, mSearchType, false);
        LogPrint.debug(TAG, "getPostponeScheduleList:url->" + url);
        LogPrint.debug(TAG, "getPostponeScheduleList page:" + page);
        try {
            JSONObject d = HttpRequestClient.doRequest(url);
            if(!isLastRequestTime(requestTime)) return isSuccess;
            LogPrint.debug(TAG, "getPostponeScheduleList:" + d);
            if (d == null) {
                LogPrint.debug(TAG, "d==null");
                return isSuccess;
            }
            isSuccess = JsonUtil.getBoolean(d, "success");
            if (!isSuccess) {
                return true;
            }
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            final JSONArray followUpArray = JsonUtil.getJSONArray(d, "data");
            mPostponeCount = JsonUtil.getInteger(d, "count");

            LogPrint.debug(TAG, "getPostponeScheduleList.length:" + mPostponeCount);

            int addCount = 0;
            if (page == 1) {
                list.clear();
                if (followUpArray.length() <= 0) {
                    if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                        list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                } else {
                    addCount = addList(list, followUpArray, "id");
                }
            } else {
                if (followUpArray.length() <= 0) {
                    addCount = 0;
                } else {
                    if (followUpArray.length() > 0) {
                        addCount = addList(list, followUpArray, "id");
                    }
                }
            }

            if (!isRefresh && page > 1 && addCount <= 0) {
                if(mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }

            // Outside refreshes the cursor resets to 1 and moves to this page only when a later
            // page added ten or more rows.
            if (!isRefresh) {
                mCurPageForPostpone = 1;
                if (page > 1 && addCount >= 10) {
                    mCurPageForPostpone = page;
                }
            }

            LogPrint.debug(TAG, "addCount:" + addCount);
            LogPrint.debug(TAG, "mPostponeList.size:" + list.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }


    /**
     * 获取全部日程下一页数据
     */
    private boolean getAllScheduleList(int page, long requestTime, boolean isRefresh, LinkedList<Object> list) {
        // Loads one all-schedule page into list, for the day in mScheduleDate in calendar mode. A
        // stale request, a null reply, a reply whose success flag is false or an exception return
        // false, while a reply arriving after a newer request returns true. Page 1 resets the
        // cursor to 1 and replaces the rows; later pages append through addList, and the cursor
        // advances only when ten or more rows were added outside a refresh.
        if(!isLastRequestTime(requestTime)) return false;
        String url;
        if (mIsCalendarModel) {
            url = ScheduleListFragment.getOneDaySchedule(page, mKeyWord, 0, mScheduleDate);
        } else {
            url = ScheduleListFragment.getAllScheduleMarkedUrl(page, mKeyWord);
        }
        LogPrint.debug(TAG, "getAllScheduleList:page->" + page);
        LogPrint.debug(TAG, "getAllScheduleList:url->" + url);
        boolean isSuccess = true;
        try {
            JSONObject data = HttpRequestClient.doRequest(url);
            if(!isLastRequestTime(requestTime)) return true;
            LogPrint.debug(TAG, "requestAllList:" + data);
            if (data == null) {
                return false;
            }

            boolean success = JsonUtil.getBoolean(data, "success");
            if (!success) {
                return false;
            }

            mIsAuthority = JsonUtil.getBoolean(data, "isAuthority");
            JSONArray allScheduleArray = JsonUtil.getJSONArray(data, "data");
            mAllScheduleCount = JsonUtil.getInteger(data, "count");

            LogPrint.debug(TAG, "allScheduleArray.length:" + allScheduleArray.length());
            LogPrint.debug(TAG, "mAllScheduleCount:" + mAllScheduleCount);

            int addCount = 0;
            if (page == 1) {
                mCurPageForAll = 1;
                list.clear();
                if (allScheduleArray != null && allScheduleArray.length() > 0) {
                    addCount = addList(list, allScheduleArray, "id");
                }
            } else {
                if (list.size() <= 0 && (allScheduleArray != null && allScheduleArray.length() > 0)) {
                    addCount = addList(list, allScheduleArray, "id");
                } else if(allScheduleArray != null && allScheduleArray.length() > 0) {
                    addCount = addList(list, allScheduleArray, "id");
                }
            }

            if (!isRefresh && page > 1 && addCount <= 0) {
                if(mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }

            if (!isRefresh && page > 1 && addCount >= 10) {
                mCurPageForAll = page;
            }

            LogPrint.debug(TAG, "addCount:" + addCount);
            LogPrint.debug(TAG, "mAllScheduleList.size:" + list.size());
        } catch (Exception e) {
            isSuccess = false;
            if (list.isEmpty()) {
                list.clear();
            }
        }
        return isSuccess;
    }

    /**
     * 获取Complete下一页数据
     */
    private boolean getCompleteScheduleList(int page, long _requestTime, LinkedList<Object> list) {
        // Loads one completed page into list. Page 1 replaces it with the completed header and
        // every row appended directly, or the header and no-result marker for an empty keyword
        // search, and sets the cursor to 1 only when rows came back; later pages append through
        // addList. A stale request returns false, while a null reply, a rejected reply and an
        // exception return true. The toast and cursor advance here do not depend on a refresh
        // flag.
        if(!isLastRequestTime(_requestTime)) return false;
        boolean isSuccess = true;
        String url = ScheduleListFragment.getCompleteScheduleUrl(page, mKeyWord, mSearchType);
        LogPrint.debug(TAG, "getCompleteScheduleList:url->" + url);
        LogPrint.debug(TAG, "getCompleteScheduleList page:" + page);
        try {
            JSONObject d = HttpRequestClient.doRequest(url);
            if(!isLastRequestTime(_requestTime)) return false;
            LogPrint.debug(TAG, "getCompleteScheduleList:" + d);
            if (d == null) {
                LogPrint.debug(TAG, "d==null");
                return isSuccess;
            }
            isSuccess = JsonUtil.getBoolean(d, "success");
            if (!isSuccess) {
                return true;
            }
            mIsAuthority = JsonUtil.getBoolean(d, "isAuthority");
            final JSONArray completeArray = JsonUtil.getJSONArray(d, "data");
            mCompleteCount = JsonUtil.getInteger(d, "count");

            LogPrint.debug(TAG, "getCompleteScheduleList.length:" + mCompleteCount);

            int addCount = 0;
            if (page == 1) {
                list.clear();
                if (completeArray.length() <= 0) {
                    if (mModuleRequestType == ModuleRequestType.KEY_WORD) {
                        list.add(COMPLETE_TITLE_STR);
                        list.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                    }
                } else {
                    list.add(COMPLETE_TITLE_STR);
                    JSONObject object;
                    for (int i = 0; i < completeArray.length(); i++) {
                        object = completeArray.getJSONObject(i);
                        list.add(object);
                    }
                    mCurPageForComplete = 1;
                }
            } else {
                if (completeArray.length() <= 0) {
                    addCount = 0;
                } else {
                    if (completeArray.length() > 0) {
                        addCount = addList(list, completeArray, "id");
                    }
                }
            }

            if (page > 1 && addCount <= 0) {
                if(mOnRequestListener != null) {
                    mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", mExtraData);
                }
            }

            if (page > 1 && addCount >= 10) {
                mCurPageForComplete = page;
            }

            LogPrint.debug(TAG, "addCount:" + addCount);
            LogPrint.debug(TAG, "mCompleteList.size:" + list.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 获取"今天"日程列表
     */
    private void startGetTodayScheduleTask(final long requestTime) {
        // Plain load with no callback, so the loader treats it as a user load rather than a
        // refresh.
        startGetTodayScheduleTask(requestTime, null);
    }

    /**
     * While the previous today task has not FINISHED, the call is dropped and refreshCallback is
     * not invoked. Otherwise rows are fetched in the background and swapped in and notified only
     * on success for the latest request; then refreshCallback hears the success flag and
     * onTaskPost records the TODAY result. A non-null callback also marks the load as a refresh.
     */
    private void startGetTodayScheduleTask(final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        if (mGetTodayTask != null && mGetTodayTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetTodayScheduleTask is running");
        } else {
            mGetTodayTask = new AsyncTask<Long, Integer, Boolean>() {
                private long _requestTime;
                // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
                private LinkedList<Object> _list = new LinkedList<Object>(mTodayList);
                @Override
                protected void onPreExecute() {
                    LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:onPreExecute->" + DateUtil.dateToString(new Date()));
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Long... params) {
                    _requestTime = params[0];
                    LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:doInBackground->" + DateUtil.dateToString(new Date()));
                    boolean isSuccess = getTodayScheduleList(_requestTime, refreshCallback != null, _list);
                    LogPrint.debug(TAG, "getTodayScheduleTask:isSuccess->" + isSuccess);
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:onPostExecute->" + DateUtil.dateToString(new Date()));
                    // mTodayList is the lock, so its rows are replaced, not the list.
                    if (success && isLastRequestTime(_requestTime)) { mTodayList.clear(); mTodayList.addAll(_list); notifyDataSetChanged(); }
                    if (refreshCallback != null) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", success);
                            refreshCallback.invoke(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onTaskPost(success, ScheduleTaskType.TODAY, 1, _requestTime);
                }

                @Override
                protected void onCancelled() {
                    LogPrint.debug(TAG, "mGetTodayScheduleTask getFirstPage:onCancelled->" + DateUtil.dateToString(new Date()));
                    super.onCancelled();
                }
            };
            // The request timestamp reaches doInBackground as its only parameter, and the task
            // runs on the adapter's mTaskExecutor.
            mGetTodayTask.executeOnExecutor(mTaskExecutor, requestTime);
        }
    }

    /**
     * 获取"跟进"列表的下一页数据
     */
    private void startGetFollowUpSchedultTask(final int page, final long requestTime) {
        startGetFollowUpSchedultTask(page, requestTime, null);
    }

    /**
     * Same flow as the today task, for follow-up pages, with pageSize 0 in the URL. On success for
     * the latest request the follow-up list is replaced by the task's copy, so additions or
     * removals made to the old list while the task ran do not carry over.
     */
    private void startGetFollowUpSchedultTask(final int page, final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        if (mGetFollowUpTask != null && mGetFollowUpTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetFollowScheduleTask is running");
        } else {
            mGetFollowUpTask = new AsyncTask<Long, Integer, Boolean>() {
                private long _requestTime;
                // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
                private LinkedList<Object> _list = new LinkedList<Object>(mFollowUpList);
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
                    boolean isSuccess = getFollowUpSchedultList(page, 0, _requestTime, refreshCallback != null, _list);
                    LogPrint.debug(TAG, "getFollowUpSchedultTask:isSuccess->" + isSuccess);
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    LogPrint.debug(TAG, "mGetFollowScheduleTask:onPostExecute->" + DateUtil.dateToString(new Date()));
                    if (success && isLastRequestTime(_requestTime)) { mFollowUpList = _list; notifyDataSetChanged(); }
                    if (refreshCallback != null) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", success);
                            refreshCallback.invoke(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onTaskPost(success, ScheduleTaskType.FOLLOW, page, _requestTime);
                }

                @Override
                protected void onCancelled() {
                    LogPrint.debug(TAG, "mGetFollowScheduleTask:onCancelled->" + DateUtil.dateToString(new Date()));
                    super.onCancelled();
                }
            };
            mGetFollowUpTask.executeOnExecutor(mTaskExecutor, requestTime);
        }
    }


    /**
     * 获取"推迟"列表的下一页数据
     */
    private void startGetPostponeScheduleTask(final int page, final long requestTime) {
        startGetPostponeScheduleTask(page, requestTime, null);
    }

    /**
     * Same flow as the today task, for postponed pages. After the swap and callback, and before
     * onTaskPost, a first postponed page that finished in multi-list mode while follow-up paging
     * is pending is emptied again and its cursor reset to 0.
     */
    private void startGetPostponeScheduleTask(final int page, final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        if (mGetPostponeTask != null && mGetPostponeTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetPostponeScheduleTask is running");
        } else {
            mGetPostponeTask = new AsyncTask<Long, Integer, Boolean>() {
                private long _requestTime;
                // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
                private LinkedList<Object> _list = new LinkedList<Object>(mPostponeList);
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
                    boolean isSuccess = getPostponeScheduleList(page, _requestTime, refreshCallback != null, _list);
                    LogPrint.debug(TAG, "getPostponeScheduleTask:isSuccess->" + isSuccess);
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    LogPrint.debug(TAG, "mGetPostponeScheduleTask:onPostExecute->" + DateUtil.dateToString(new Date()));
                    if (success && isLastRequestTime(_requestTime)) { mPostponeList = _list; notifyDataSetChanged(); }
                    if (refreshCallback != null) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", success);
                            refreshCallback.invoke(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(mIsMultipleList && mNeedRefreshFollowUpList) {
                        if(page ==1) {
                            mCurPageForPostpone = 0;
                            mPostponeList.clear();
                        }
                    }

                    onTaskPost(success, ScheduleTaskType.POST_PONE, page, _requestTime);
                }

                @Override
                protected void onCancelled() {
                    LogPrint.debug(TAG, "mGetPostponeScheduleTask:onCancelled->" + DateUtil.dateToString(new Date()));
                    super.onCancelled();
                }
            };
            mGetPostponeTask.executeOnExecutor(mTaskExecutor, requestTime);
        }
    }


    /**
     * 获取"已完成"列表的下一页数据
     */
    private void startCompleteScheduleTask(final int page, final long requestTime) {
        // Completed pages load like the other sections but with no refresh callback; onTaskPost
        // records the COMPLETE result, which its overall success check ignores.
        if (mGetCompleteTask != null && mGetCompleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetCompleteTask is running");
        } else {
            mGetCompleteTask = new AsyncTask<Long, Integer, Boolean>() {
                private long _requestTime;
                // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
                private LinkedList<Object> _list = new LinkedList<Object>(mCompleteList);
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
                    boolean isSuccess = getCompleteScheduleList(page, _requestTime, _list);
                    LogPrint.debug(TAG, "mGetCompleteTask:isSuccess->" + isSuccess);
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    LogPrint.debug(TAG, "mGetCompleteTask:onPostExecute->" + DateUtil.dateToString(new Date()));
                    if (success && isLastRequestTime(_requestTime)) { mCompleteList = _list; notifyDataSetChanged(); }
                    onTaskPost(success, ScheduleTaskType.COMPLETE, page, _requestTime);
                }

                @Override
                protected void onCancelled() {
                    LogPrint.debug(TAG, "mGetCompleteTask:onCancelled->" + DateUtil.dateToString(new Date()));
                    super.onCancelled();
                }
            };
            mGetCompleteTask.executeOnExecutor(mTaskExecutor, requestTime);
        }
    }

    /**
     * 获取"全部日程"列表的下一页数据
     */
    private void startGetAllScheduleTask(final int page, final long requestTime) {
        startGetAllScheduleTask(page, requestTime, null);
    }

    /**
     * Skips the call while a previous all-schedule task is unfinished, and refreshCallback then
     * never runs. On a good result an async rebuild runs whose action reports success and finish
     * to the listener, only for the latest request, and passes the flag to refreshCallback.
     */
    private void startGetAllScheduleTask(final int page, final long requestTime, final Method.Action1<JSONObject> refreshCallback) {
        if (mGetAllScheduleTask != null && mGetAllScheduleTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetAllScheduleTask is running");
        } else {
            mGetAllScheduleTask = new AsyncTask<Long, Integer, Boolean>() {
                private long _requestTime;
                // The rows are fetched into this copy off the UI thread and handed over in onPostExecute.
                private LinkedList<Object> _list = new LinkedList<Object>(mAllScheduleList);
                @Override
                protected void onPreExecute() {
                    LogPrint.debug(TAG, "onPreExecute:" + DateUtil.dateToString(new Date()));
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Long... params) {
                    _requestTime = params[0];
                    LogPrint.debug(TAG, "doInBackground:" + DateUtil.dateToString(new Date()));
                    Boolean isSuccess = getAllScheduleList(page, _requestTime, refreshCallback != null, _list);

                    LogPrint.debug(TAG, "startGetAllScheduleTask isSuccess:"+ isSuccess);
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(final Boolean isSuccess) {
                    LogPrint.debug(TAG, "onPostExecute:" + DateUtil.dateToString(new Date()));
                    // The raw list is swapped only for the latest request, but the rebuild below
                    // runs either way.
                    if (isSuccess && isLastRequestTime(_requestTime)) mAllScheduleList = _list;
                    if (isSuccess) {
                        // When a refresh callback exists the rebuild is told not to notify in
                        // onCompleted, leaving the single notify in onNext.
                        asyncNotifyDataSetChanged(refreshCallback != null ? false : true, new Method.Action() {
                            @Override
                            public void invoke() {
                                if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                                    mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                                }

                                if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                                    mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, mExtraData);
                                }

                                if (refreshCallback != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("success", isSuccess);
                                        refreshCallback.invoke(jsonObject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // A failed first page in calendar mode replaces the raw list with the
                        // title and an empty-state marker chosen by request type; the rebuild then
                        // reports failure and finish to the listener.
                        if(mIsCalendarModel && page == 1) {
                            mAllScheduleList.clear();
                            mAllScheduleCount = 0;
                            mAllScheduleList.add(ALL_TITLE_STR);
                            if(ModuleRequestType.KEY_WORD == mModuleRequestType) {
                                mAllScheduleList.add(TITLE_STR_NO_DATA_ON_SEARCH_STR);
                            } else {
                                mAllScheduleList.add(TITLE_STR_TODAY_NO_DATA);
                            }
                        }

                        asyncNotifyDataSetChanged(refreshCallback != null ? false : true,new Method.Action() {
                            @Override
                            public void invoke() {
                                if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                                    mOnRequestListener.onRequestFail(mModuleRequestType, mSearchType, mExtraData);
                                }

                                if (mOnRequestListener != null && isLastRequestTime(_requestTime)) {
                                    mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, mExtraData);
                                }

                                if (refreshCallback != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("success", isSuccess);
                                        refreshCallback.invoke(jsonObject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        super.onPostExecute(isSuccess);
                    }
                }

                @Override
                protected void onCancelled() {
                    LogPrint.debug(TAG, "onCancelled");
                    super.onCancelled();
                }
            };
            mGetAllScheduleTask.executeOnExecutor(mTaskExecutor, requestTime);
        }
    }


    /**
     * Runs doInBackgroundCallback on mTaskExecutor and hands its Boolean, or false when no
     * callback is given, to refreshCallback on the main thread. The guard checks
     * mGetAllScheduleTask, not mRefreshTask: while an all-schedule task runs, the refresh is
     * dropped and refreshCallback is not called. No timestamp is compared here; the caller's
     * callback checks it.
     */
    private void startRefreshTask(final Method.Func<Boolean> doInBackgroundCallback, final Method.Action1<Boolean> refreshCallback, final long requestTime) {
        if (mGetAllScheduleTask != null && mGetAllScheduleTask.getStatus() != AsyncTask.Status.FINISHED) {
            LogPrint.debug(TAG, "mGetAllScheduleTask is running");
        } else {
            mRefreshTask = new AsyncTask<Long, Integer, Boolean>() {
                private long _requestTime;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Long... params) {
                    _requestTime = params[0];
                    return doInBackgroundCallback != null ? doInBackgroundCallback.invoke()
                            : Boolean.valueOf(false);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if(refreshCallback != null) {
                        refreshCallback.invoke(aBoolean);
                    }
                    super.onPostExecute(aBoolean);
                }
            };
            mRefreshTask.executeOnExecutor(mTaskExecutor, requestTime);
        }
    }

    /**
     * 任务完成处理
     *
     * @param isSuccess
     * @param page
     */
    private void onTaskPost(boolean isSuccess, ScheduleTaskType type, int page, long _requestTime) {
        // Records one section's result under the mTodayList lock, ignoring stale requests. When
        // all four finish flags are set, today rows are cleared if follow-up or postponed rows
        // exist, the listener hears success when today, follow-up and postponed all succeeded, or
        // failure otherwise, then finish, and a rebuild with notify follows. The completed result
        // does not affect success, and only a page-1 success runs onFirstPageResponse.
        synchronized (mTodayList) {
            if(isLastRequestTime(_requestTime)) {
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
                } else if(type == ScheduleTaskType.COMPLETE) {
                    mGetCompleteFinish = true;
                    mGetCompleteSuccess = isSuccess;
                }

                if (mGetTodayFinish && mGetFollowUpFinish && mGetPostponeFinish && mGetCompleteFinish) {
                    LogPrint.debug(TAG, "任务完成：" + DateUtil.dateToString(new Date()));
                    // Dropping the references lets the next start create tasks at once.
                    mGetTodayTask = null;
                    mGetFollowUpTask = null;
                    mGetPostponeTask = null;
                    mGetCompleteTask = null;
                    if (!mFollowUpList.isEmpty() || !mPostponeList.isEmpty()) {
                        mTodayList.clear();
                    }
                    if (mGetTodaySuccess && mGetFollowUpSuccess && mGetPostponeSuccess) {
                        if (page == 1) {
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
                    asyncNotifyDataSetChanged(true, null);
                }
            }
        }
    }

    /**
     * 当获取到数据后判断是否需要显示已完成列表
     */
    private void onFirstPageResponse() {
        // Chooses the next-page mode from the server totals. With 0 today, 3 follow-up and 4
        // postponed schedules and 5 completed ones, 7 is below 10, so completed pages load next.
        // Otherwise completed rows are dropped, more than 1000 follow-ups turns on follow-up
        // paging, and more than PAGE_SIZE postponed rows turns on postponed paging; neither flag
        // is turned off here.
        LogPrint.debug(TAG, "onFirstPageResponse");
        if (mTodayCount + mFollowUpCount + mPostponeCount < 10 && mCompleteCount >= 1) {
            mNeedCompleteList = true;
        } else {
            mCompleteList.clear();
            mNeedCompleteList = false;
            if(mFollowUpCount > 1000) {
                mNeedRefreshFollowUpList = true;
            }
            if(mPostponeCount > PAGE_SIZE) {
                mNeedRefreshPostponeList = true;
            }
        }
    }

    /**
     * Goes through getListBefore so the user's roles are requested before the first page;
     * getView's delete check reads the result.
     */
    @Override
    public void getFirstPage() {
        getListBefore(new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                startGetFirstPage();
            }
        });
    }

    /**
     * Runs callback at once when user info is loaded. Otherwise it starts the info request unless
     * one is in flight, in which case the call does nothing and its callback never runs. The
     * finally block runs callback after every reply, including failures and the early returns for
     * missing data or roles; only a reply with success true sets mHasGetUserInfo, so a failed one
     * is retried on the next call. mIsAdmin turns on when any role's name is 管理员.
     */
    private void getListBefore(final Method.Action1 callback) {
        if(mHasGetUserInfo) {
            callback.invoke(null);
            return;
        }

        if(!mIsGetingUserInfo) {
            AsyncHttpRequestClient.runNetAsyncTask(LOGIN_USER_INFO_URL, null, new AsyncHttpRequestClient.OnBackgroundListener() {
                @Override
                public void onPreExecute(String url, JSONObject extraData) {
                    mIsGetingUserInfo = true;
                }

                @Override
                public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                    LogPrint.debug(TAG, "LOGIN_USER_INFO_URL:" + resultObject);
                    try {
                        if(resultObject != null) {
                            boolean success = JsonUtil.getBoolean(resultObject, "success");
                            if(success) {
                                mHasGetUserInfo = true;
                                JSONObject dataObj = JsonUtil.getJSONObject(resultObject, "data");
                                if(dataObj == null) return;
                                JSONArray rolesArrays = JsonUtil.getJSONArray(dataObj, "roles");
                                if(rolesArrays == null || rolesArrays.length() <= 0)
                                    return;
                                for(int i=0;i<rolesArrays.length();i++) {
                                    if("管理员".equals(JsonUtil.getString(rolesArrays.getJSONObject(i), "name"))) {
                                        mIsAdmin = true;
                                        break;
                                    }
                                }
                                LogPrint.debug(TAG, "LOGIN_USER_INFO_URL:mIsAdmin->" + mIsAdmin);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mIsGetingUserInfo = false;
                        callback.invoke(resultObject);
                    }
                }
            });
        }

    }

    /**
     * Runs under the mTaskExecutor lock, so it and startGetNextPage do not interleave. In the
     * other mode only follow-up and postponed pages are requested: the today and completed flags
     * are preset to finished and successful, so onTaskPost waits for just these two, and both
     * tasks carry the same timestamp.
     */
    private void startGetFirstPage() {
        synchronized (mTaskExecutor) {
            // clearRequest sets mLastRequestTime back to 0, so the new timestamp is taken after it
            // and handed to the tasks started below.
            clearRequest();
            mLastRequestTime = new Date().getTime();
            if (mIsAllList) {
                startGetAllScheduleTask(1, mLastRequestTime);
            } else {
                LogPrint.debug(TAG, "getFirstPage:mLastRequestTime->" + mLastRequestTime);
                LogPrint.debug(TAG, "getFirstPage:mKeyWord->" + mKeyWord);
                LogPrint.debug(TAG, "getFirstPage:mSearchType->" + mSearchType);
                LogPrint.debug(TAG, "getFirstPage:mModuleRequestType->" + String.valueOf(mModuleRequestType));

                mGetTodayFinish = true;
                mGetFollowUpFinish = false;
                mGetPostponeFinish = false;
                mGetCompleteFinish = true;
                mGetTodaySuccess = true;
                mGetFollowUpSuccess = false;
                mGetPostponeSuccess = false;
                mGetCompleteSuccess = true;
                mCurPageForFollowUp = 0;
                mCurPageForPostpone = 0;
                mCurPageForComplete = 0;
                startGetFollowUpSchedultTask(1, mLastRequestTime);
                startGetPostponeScheduleTask(1, mLastRequestTime);
            }
        }
    }

    @Override
    public void getNextPage() {
        getListBefore(new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                startGetNextPage();
            }
        });
    }

    /**
     * All-list mode requests the page after the one implied by the real row count: 20 rows give
     * ceil(20 / 10.0) = 2 and request page 3, while 23 rows give 3 and request page 4. The other
     * mode picks one section in priority order, follow-up paging, postponed paging, completed
     * pages, then postponed by default, presetting flags so only the started section gates
     * onTaskPost.
     */
    private void startGetNextPage() {
        synchronized (mTaskExecutor) {
            LogPrint.debug(TAG, "getNextPage");
            // As in startGetFirstPage, clearRequest resets mLastRequestTime to 0, so the
            // next-page task gets the timestamp taken after it.
            clearRequest();
            mLastRequestTime = new Date().getTime();
            if (mIsAllList) {
                mCurPageForAll = (int) Math.ceil(getRealScheduleCount(ScheduleTaskType.ALL) / 10.0F);
                startGetAllScheduleTask(mCurPageForAll + 1, mLastRequestTime);
            } else {
                if(mNeedRefreshFollowUpList) {
                    mGetTodayFinish = true;
                    mGetFollowUpFinish = false;
                    mGetPostponeFinish = true;
                    mGetCompleteFinish = true;
                    mGetTodaySuccess = true;
                    mGetFollowUpSuccess = false;
                    mGetPostponeSuccess = true;
                    mGetCompleteSuccess = true;
                    startGetFollowUpSchedultTask(mCurPageForFollowUp+1, mLastRequestTime);
                } else if(mNeedRefreshPostponeList) {
                    mGetTodayFinish = true;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = false;
                    mGetCompleteFinish = true;
                    mGetTodaySuccess = true;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = false;
                    mGetCompleteSuccess = true;
                    startGetPostponeScheduleTask(mCurPageForPostpone+1, mLastRequestTime);
                } else if(mNeedCompleteList) {
                    mGetTodayFinish = true;
                    mGetFollowUpFinish = true;
                    mGetPostponeFinish = true;
                    mGetCompleteFinish = false;
                    mGetTodaySuccess = true;
                    mGetFollowUpSuccess = true;
                    mGetPostponeSuccess = true;
                    mGetCompleteSuccess = false;
                    startCompleteScheduleTask(mCurPageForComplete+1, mLastRequestTime);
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
    }

    /**
     * 处理刷新
     */
    private void refreshOnRemoveItemNew(final boolean always, final Method.Action1<JSONObject> refreshCallback) {
        // Recomputes both cursors as real rows divided by ten, rounded up, with 1 for an empty
        // list, decides which sections need a reload, and runs the reload on mRefreshTask into
        // copies. With always true, follow-ups reload as one page 1 sized cursor times 1000, so 25
        // rows give cursor 3 and a size of 3000, and postponed rows are not fetched. Otherwise
        // each section refetches its cursor page when it needs a reload.
        int realFollowCount = getRealScheduleCount(ScheduleTaskType.FOLLOW);
        int realPostPoneCount = getRealScheduleCount(ScheduleTaskType.POST_PONE);

        if(realFollowCount <=0) {
            mCurPageForFollowUp = 1;
        } else {
            mCurPageForFollowUp = (int) Math.ceil(realFollowCount / 10.0F);
        }

        if(mCurPageForFollowUp <=0) {
            mCurPageForPostpone = 1;
        }


        boolean needRefreshFollow = false;
        // A section needs a reload when forced, when no real rows remain, or when the server total
        // is larger than the rows held.
        if(always || realFollowCount <=0 || realFollowCount < mFollowUpCount) {
            needRefreshFollow = true;
        }

        if(realPostPoneCount <=0) {
            mCurPageForPostpone = 1;
        } else {
            mCurPageForPostpone = (int) Math.ceil(realPostPoneCount / 10.0F);
        }

        if(mCurPageForPostpone <=0) {
            mCurPageForPostpone = 1;
        }

        boolean needRefreshPostPone = false;
        if(always || realPostPoneCount <=0 || realPostPoneCount < mPostponeCount) {
            needRefreshPostPone = true;
        }

        final boolean finalNeedRefreshFollow = needRefreshFollow;
        final boolean finalNeedRefreshPostPone = needRefreshPostPone;

        // clearRequest resets mLastRequestTime to 0, so the new timestamp is taken after it. The
        // background work carries this timestamp, so a later request makes its results stale.
        clearRequest();
        final long requestTime = new Date().getTime();
        mLastRequestTime = requestTime;
        // The rows are fetched into these copies off the UI thread and handed over on the main thread.
        final LinkedList<Object> followUpList = new LinkedList<Object>(mFollowUpList);
        final LinkedList<Object> postponeList = new LinkedList<Object>(mPostponeList);
        startRefreshTask(new Method.Func<Boolean>() {
            @Override
            public Boolean invoke() {
                boolean getFollowUpResult = true;
                if(finalNeedRefreshFollow) {
                    if(always) {
                        getFollowUpResult = getFollowUpSchedultList(1, mCurPageForFollowUp*1000, requestTime, true, followUpList);
                    } else {
                        getFollowUpResult = getFollowUpSchedultList(mCurPageForFollowUp, 0, requestTime, true, followUpList);
                    }
                }
                
                boolean getPostPoneResult = true;
                if(!always && finalNeedRefreshPostPone) {
                    getPostPoneResult = getPostponeScheduleList(mCurPageForPostpone, requestTime, true, postponeList);
                }
                return getFollowUpResult & getPostPoneResult;
            }
        }, new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean result) {
                // Both copies are swapped in only if both fetches succeeded and the timestamp is
                // still the latest; refreshCallback is told success true whatever the result.
                if (result && isLastRequestTime(requestTime)) { mFollowUpList = followUpList; mPostponeList = postponeList; notifyDataSetChanged(); }
                try {
                    if (refreshCallback != null) {
                        JSONObject callbackObject = new JSONObject();
                        callbackObject.put("success", true);
                        refreshCallback.invoke(callbackObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, requestTime);
    }

    /**
     * 处理刷新
     */
    private void refreshOnRemoveItem(ScheduleTaskType type, Method.Action1<JSONObject> refreshCallback) {
        // For TODAY, FOLLOW and POST_PONE a section page is refetched only when fewer real rows
        // remain than the server total, with flags preset so only that section gates onTaskPost;
        // otherwise refreshCallback hears success at once and the cursor is recomputed. ALL always
        // refetches page ceil(rows / 10), at least 1, so 19 rows left refetch page 2. Running
        // tasks are not cancelled, so a start method may skip the request, and any exception ends
        // the method silently.
        final int realScheduleCount = getRealScheduleCount(type);
        JSONObject callbackObject = new JSONObject();
        try {
            switch (type) {
                case TODAY:
                    if (realScheduleCount < mTodayCount) {
                        mLastRequestTime = new Date().getTime();

                        mGetTodayFinish = false;
                        mGetFollowUpFinish = true;
                        mGetPostponeFinish = true;
                        mGetTodaySuccess = false;
                        mGetFollowUpSuccess = true;
                        mGetPostponeSuccess = true;
                        mGetCompleteFinish = true;
                        mGetCompleteSuccess = true;
                        startGetTodayScheduleTask(mLastRequestTime, refreshCallback);
                    } else {
                        callbackObject.put("success", true);
                        refreshCallback.invoke(callbackObject);
                    }
                    break;
                case FOLLOW:
                    if (realScheduleCount < mFollowUpCount) {
                        mLastRequestTime = new Date().getTime();

                        mGetTodayFinish = true;
                        mGetFollowUpFinish = false;
                        mGetPostponeFinish = true;
                        mGetCompleteFinish = true;
                        mGetTodaySuccess = true;
                        mGetFollowUpSuccess = false;
                        mGetPostponeSuccess = true;
                        mGetCompleteSuccess = true;
                        startGetFollowUpSchedultTask(mCurPageForFollowUp, mLastRequestTime, refreshCallback);
                    } else {
                        callbackObject.put("success", true);
                        mCurPageForFollowUp = (int) Math.ceil(realScheduleCount / 10.0F);
                        refreshCallback.invoke(callbackObject);
                    }
                    break;
                case POST_PONE:
                    if (realScheduleCount < mPostponeCount) {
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
                    } else {
                        callbackObject.put("success", true);
                        mCurPageForPostpone = (int) Math.ceil(realScheduleCount / 10.0F);
                        refreshCallback.invoke(callbackObject);
                    }
                    break;
                case ALL:
                    mLastRequestTime = new Date().getTime();
                    mCurPageForAll = (int) Math.ceil(realScheduleCount / 10.0F);
                    if(mCurPageForAll <= 0) mCurPageForAll = 1;
                    startGetAllScheduleTask(mCurPageForAll, mLastRequestTime, refreshCallback);
                    break;
            }
        } catch(Exception e) {

        }
    }

    /**
     * 获取真实的数量
     * @return
     */
    private int getRealScheduleCount(ScheduleTaskType type) {
        // Counts only JSONObject rows without the no_calculate flag, so headers, markers, the
        // footer and a row excluded by tryRefreshList are left out. COMPLETE and any other type
        // count 0.
        int count = 0;
        Object obj;
        LinkedList<Object> list = null;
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
            default:
                break;
        }

        if(list != null && !list.isEmpty()) {
            for(int i=0;i < list.size();i++) {
                obj = list.get(i);
                if(obj instanceof JSONObject && !JsonUtil.getBoolean((JSONObject) obj, "no_calculate")) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Picks the row view by row type: null gives an empty View, a View row is returned as is,
     * Strings become headers or empty states, and JSONObjects become schedule rows with click,
     * delete and star listeners. None of these branches reuses convertView.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Object obj = getItemForDisplay(position);
        String dateStr;
        String week;
        if (obj == null) {
            view = new View(mContext);
        } else if (obj instanceof View) {
            view = (View) obj;
        } else if (obj instanceof String) {
            // Date header: the prefix is stripped and the rest parsed; within the current year the
            // part before the first '-' is cut off, and without a search keyword today and the
            // next day show as 今天 and 明天. The bracketed count is looked up in
            // mPostponeDateCountMap under DateUtil.dateToStr of the parsed day, the key
            // changeBefore3 counted under.
            if (((String) obj).startsWith(ScheduleTaskType.DATE_STR_PREFIX)) {
                dateStr = (String) obj;
                dateStr    = dateStr.substring(dateStr.indexOf(ScheduleTaskType.DATE_STR_PREFIX) + ScheduleTaskType.DATE_STR_PREFIX.length());
                Date date1 = ScheduleDateUtil.ymdToDate(dateStr);
                if (ScheduleDateUtil.isInTheYear(date1)) {
                    dateStr = dateStr.substring(dateStr.indexOf("-") + 1);
                }
                if(TextUtils.isEmpty(mKeyWord)) {
                    if (ScheduleDateUtil.isTheSameDay(new Date(), date1)) {
                        dateStr = "今天";
                    }

                    if (ScheduleDateUtil.isInTheYear(date1) && ScheduleDateUtil.getIntervalDayInSameYear(date1, new Date()) == 1) {
                        dateStr = "明天";
                    }
                }

                week = ScheduleDateUtil.getWeek(date1);
                view = ScheduleListFragment.createTitleCountView(mContext, dateStr + "（" + mPostponeDateCountMap.get(DateUtil.dateToStr(date1)) + "）", week);
            } else if (TODAY_TITLE_STR.equals(obj) || ALL_TITLE_STR.equals(obj)) {
                String leftStr;
                // A keyword search in all-list mode shows the total of search hits, otherwise the
                // today total; calendar mode uses the one-date title instead, built from the
                // all-schedule total and mScheduleDate.
                if(mIsAllList && !TextUtils.isEmpty(mKeyWord)) {
                    leftStr = "搜索结果（"+ mAllScheduleCount+"）";
                } else {
                    leftStr = "今天（" + mTodayCount + "）";
                }

                if (mIsCalendarModel) {
                    view = ScheduleListFragment.createOneDateTitleView(mContext, mAllScheduleCount, mScheduleDate, mKeyWord);
                } else {
                    view = ScheduleListFragment.createTodayTitleView(mContext, leftStr, null);
                }
                // The title layouts must contain this switch view, as the lookup result is used
                // without a null check; a click reports 1 from all-list mode and 0 from the other
                // mode.
                TextView switchTextView = (TextView) view.findViewById(R.id.tv_today_switch_schedule_list);
                switchTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogPrint.debug(TAG, "tv_today_switch_schedule_list:" + mOnListTypeSwitchListener);
                        if (mOnListTypeSwitchListener != null) {
                            if (mIsAllList) {
                                mOnListTypeSwitchListener.onListTypeSwitch(1);
                            } else {
                                mOnListTypeSwitchListener.onListTypeSwitch(0);
                            }
                        }
                    }
                });
            } else if (MARKED_TITLE_STR.equals(obj)) { //标记
                view = ScheduleListFragment.createTitleCountView(mContext, "星标(" + mMarkedScheduleCount + ")", null);
            } else if(COMPLETE_TITLE_STR.equals(obj)) {
                view = ScheduleListFragment.createTitleCountView(mContext, "已完成(" + mCompleteCount + ")", null);
            } else if (TITLE_STR_TODAY_NO_DATA.equals(obj)) { //没有数据
                // In all-list mode the empty state names the month and day of the calendar date,
                // or of today outside calendar mode; its end text opens the create page with
                // mScheduleDate.
                String infoStr = null;
                if(mIsAllList) {
                    infoStr = ScheduleDateUtil.getMonthDayChinese(mIsCalendarModel ? mScheduleDate : new Date()) + "无日程任务，点击";
                }
                view = ScheduleListFragment.createTodayNoDataView(mContext, infoStr);

                view.findViewById(R.id.tv_end_text).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AllScheduleOrderMarkedAdapter.startCreateSchedulePage(mContext, mScheduleDate);
                    }
                });
            } else if(TITLE_STR_NO_DATA_ON_SEARCH_STR.equals(obj)) {
                String str = String.format(TITLE_STR_NO_DATA_ON_SEARCH_STR, mKeyWord == null ? "" : mKeyWord);
                view = ScheduleListFragment.createTodayNoDataOnSearchView(mContext, str);
            }  else {
                // Any other String is shown as its own text in a plain title row.
                view = LayoutInflater.from(mContext).inflate(R.layout.schedule_title_item_layout, null);
                TextView tvTitle = (TextView) view.findViewById(R.id.tv_today_count_schedule_title_item);
                tvTitle.setText((String) obj);
            }
        } else if (obj instanceof JSONObject) {
            SlideItemView converView = createConvertView();
            converView.setCanDraft(true);
            view = converView;
            final ViewHolder holder = getViewHodler(view);
            converView.setItemOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHomePage(position);
                }
            });
            final JSONObject scheduleObj = (JSONObject) obj;
            // Once user info is loaded, a user who is not an admin may delete only rows whose
            // status is 0, 3 or 6; others get a toast. Before the info arrives no status is
            // refused.
            converView.setOnDeleteListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int status = JsonUtil.getInteger(scheduleObj, "status");
                    if(mHasGetUserInfo && !mIsAdmin && status != 0 && status != 3 && status != 6) {
                        BaseApplication.Instance.postToast("该状态不允许删除", Toast.LENGTH_SHORT);
                        return;
                    }
                    deleteItem(position, status);
                }
            });

            // Sends the opposite of the marked value this row had when it was bound.
            holder.IvMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateMarkedEntity(position, JsonUtil.getString(scheduleObj, "id"), !JsonUtil.getBoolean(scheduleObj, "marked"));
                }
            });

            converView.setLongClickable(false);
            // This position tag is what the shared listener from getClickToHomePageListener reads
            // back; all listeners here use the position from bind time and re-read the row there
            // when fired.
            view.setTag(R.id.iv_status_schedule_item, position);
            view.setOnClickListener(getClickToHomePageListener());
            initConvertView(position, mIsAuthority, scheduleObj, holder);
            // Dividers: initConvertView sets the default, the last row shows only lineMatch, the
            // first row shows neither, and a row followed by a date header shows neither.
            if (position == getCount() - 1) {
                holder.lineMatch.setVisibility(View.VISIBLE);
                holder.lineAlign.setVisibility(View.GONE);
            } else if (position == 0) {
                holder.lineMatch.setVisibility(View.GONE);
                holder.lineAlign.setVisibility(View.GONE);
            } else {
                if (position + 1 < getCount() && getItemForDisplay(position + 1) instanceof String && ((String) getItemForDisplay(position + 1)).startsWith(ScheduleTaskType.DATE_STR_PREFIX)) {
                    holder.lineMatch.setVisibility(View.GONE);
                    holder.lineAlign.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * Created once and shared by every row; it reads the position from the view's
     * tv_name_schedule_item tag and, for a row whose currentStatus is 0, asks for confirmation
     * through showUpdateEntityDialog.
     */
    protected View.OnClickListener getClickToUpdateEntityListener() {
        return mClickToUpdateEntityListener != null ? mClickToUpdateEntityListener : (mClickToUpdateEntityListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag(R.id.tv_name_schedule_item);
                Object obj = getItemForDisplay(position);
                if (obj != null && obj instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) obj;
                    int currentStatus = JsonUtil.getInteger(jsonObj, "currentStatus");
                    if (currentStatus == 0) {
                        final int status = JsonUtil.getInteger(jsonObj, "status");
                        final String id = JsonUtil.getString(jsonObj, "id");
                        showUpdateEntityDialog(position, id);
                    }
                }
            }
        });
    }

    /**
     * Shows a confirmation naming the schedule; an empty id or name shows nothing.
     */
    private void showUpdateEntityDialog(final int position, String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        final Object obj = getItemForDisplay(position);
        if (obj == null && !(obj instanceof JSONObject)) return;
        String name = JsonUtil.getString((JSONObject) obj, "name");
        if (!TextUtils.isEmpty(name)) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            CommonDialog2 dialog = new CommonDialog2.Builder(mContext)
                    .setPositiveButton("确定")
                    .setNegativeButton("取消")
                    .setTitle("提示")
                    .setOnClickListener(clickListener)
                    .setMessage("是否确定将日程:" + "\"" + name + "\"" + "标识为已完成？").create();
            dialog.show();
        }
    }

    /**
     * Created once and shared; it reads the position tag set in getView and opens that row's home
     * page.
     */
    protected View.OnClickListener getClickToHomePageListener() {
        return mClickToHomePageListener != null ? mClickToHomePageListener : (mClickToHomePageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag(R.id.iv_status_schedule_item);
                startHomePage(position);
            }
        });
    }

    /**
     * 日程主页
     *
     * @param position
     */
    protected void startHomePage(int position) {
        // Rows that are not schedules are ignored; the schedule's id is the only parameter passed
        // to the home page opened through ModuleApiManager.
        Object obj = getItemForDisplay(position);
        if (obj == null || !(obj instanceof JSONObject)) return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", JsonUtil.getString(((JSONObject) obj), "id"));
        ModuleApiManager.getAppApi().startBingoTouchApp(mContext, "crm", "LinkOl\\Modular\\other\\scheduleHome.html", params);
    }

    /**
     * Wraps the inflated item layout in a SlideItemView, which carries the item click and delete
     * listeners that getView sets.
     */
    protected SlideItemView createConvertView() {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.schedule_item_layout2, null);
        SlideItemView converView2 = new SlideItemView(mContext);
        converView2.setItemView(itemView);
        return converView2;
    }

    /**
     * Display-value fields are preferred over raw ones, currentStatus 0 reads as pending and any
     * other value as done, each with its own colour, the star icon follows the marked flag, and
     * the dividers start at the default that getView may change.
     */
    protected void initConvertView(final int position, boolean isAuthorize, JSONObject scheduleObj, final ViewHolder holder) {
        holder.lineMatch.setVisibility(View.GONE);
        holder.lineAlign.setVisibility(View.VISIBLE);

        holder.tvName.setText(JsonUtil.getString(scheduleObj, scheduleObj != null && scheduleObj.has("nameDisplayValue") ? "nameDisplayValue" : "name"));

        String statusStr;
        int status = JsonUtil.getInteger(scheduleObj, "status");
        int currentStatus = JsonUtil.getInteger(scheduleObj, "currentStatus");
        if (currentStatus == 0) {
            statusStr = "待办";
        } else {
            statusStr = "完成";
        }
        holder.tvStatus.setText(statusStr);
        if("完成".equals(statusStr)) {
            holder.tvStatus.setTextColor(Color.parseColor("#35C326"));
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#0072C6"));
        }
        boolean isMarked = JsonUtil.getBoolean(scheduleObj, "marked");
        if (isMarked) {
            holder.IvMark.setImageResource(R.drawable.contact_ic_favorite_hp);
        } else {
            holder.IvMark.setImageResource(R.drawable.contact_ic_favorite_hn);
        }

        holder.tvType.setText(JsonUtil.getString(scheduleObj, scheduleObj != null && scheduleObj.has("scheduleTypeDisplayValue") ? "scheduleTypeDisplayValue" : "scheduleType"));

        setScheduleTime(position, scheduleObj, holder);
    }

    /**
     * 设置日程的时间
     * @param position
     * @param scheduleObj
     * @param holder
     */
    private void setScheduleTime(int position, JSONObject scheduleObj, ViewHolder holder) {
        //全天
        boolean isAllDay;
        // The display strings are cut by position in the form YYYY-MM-DD hh:mm: before the first
        // space is YYYY-MM-DD, after it hh:mm, between the first '-' and the space MM-DD, and
        // after the first '-' MM-DD hh:mm.
        String startTimeAll, endTimeAll, startTimeYMD, endTimeYMD, startTimeHM, endTimeHM, startTimeMD, endTimeMD,
                startTimeMDHM, endTimeMDHM;

        isAllDay = JsonUtil.getBoolean(scheduleObj, "isAllDay");

        startTimeAll = JsonUtil.getString(scheduleObj, "startTimeDisplayValue");
        if(TextUtils.isEmpty(startTimeAll)) {
            startTimeAll = "";
        }

        endTimeAll = JsonUtil.getString(scheduleObj, "endTimeDisplayValue");
        startTimeYMD = startTimeAll.substring(0, startTimeAll.indexOf(" "));
        endTimeYMD = endTimeAll.substring(0, endTimeAll.indexOf(" "));

        startTimeMDHM = startTimeAll.substring(startTimeAll.indexOf("-") + 1);
        endTimeMDHM = endTimeAll.substring(endTimeAll.indexOf("-") + 1);

        startTimeMD = startTimeAll.substring(startTimeAll.indexOf("-") + 1, startTimeAll.indexOf(" "));
        endTimeMD = endTimeAll.substring(endTimeAll.indexOf("-") + 1, endTimeAll.indexOf(" "));
        startTimeHM = startTimeAll.substring(startTimeAll.indexOf(" ") + 1);
        endTimeHM = endTimeAll.substring(endTimeAll.indexOf(" ") + 1);

        //开始和结束时间对比
        long startTime, endTime;
        // Falls back to integer reads if the long reads throw.
        try {
            startTime = JsonUtil.getLong(scheduleObj, "startTime");
            endTime = JsonUtil.getLong(scheduleObj, "endTime");
        } catch (Exception e) {
            startTime = JsonUtil.getInteger(scheduleObj, "startTime");
            endTime = JsonUtil.getInteger(scheduleObj, "endTime");
        }

        String timeText = "";
        boolean isMarked = JsonUtil.getBoolean(scheduleObj, "marked");
        // base_date is present only on the per-day copies built by changeBefore3; starred rows
        // carry none.
        Date baseDate = JsonUtil.getDate(scheduleObj, "base_date");

        // Time text is set only in all-list mode without a search keyword; otherwise the row shows
        // an empty string. Starred rows show their full range, dropping the year when both ends
        // fall in the current year and shortening the end to hh:mm when start and end share a day.
        if(mIsAllList && TextUtils.isEmpty(mKeyWord)) {
            if (isMarked && ScheduleDateUtil.isInTheYear(startTime) && ScheduleDateUtil.isInTheYear(endTime)) {
                if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {
                    if (isAllDay) {
                        timeText = "[" + startTimeMD + " 全天]";
                    } else {
                        timeText = "[" + startTimeMDHM + "~" + endTimeHM + "]";
                    }
                } else {
                    if (isAllDay) {
                        timeText = "[" + startTimeMD + "~" + endTimeMD + " 全天]";
                    } else {
                        timeText = "[" + startTimeMDHM + "~" + endTimeMDHM + "]";
                    }
                }
            } else if (isMarked) {
                if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {
                    if (isAllDay) {
                        timeText = "[" + startTimeYMD + " 全天]";
                    } else {
                        timeText = "[" + startTimeAll + "~" + endTimeHM + "]";
                    }
                } else {
                    if (isAllDay) {
                        timeText = "[" + startTimeYMD + "~" + endTimeYMD + " 全天]";
                    } else {
                        timeText = "[" + startTimeAll + "~" + endTimeAll + "]";
                    }
                }
            } else if (!isMarked && isAllDay) {
                timeText = "[全天]";
            } else if (!isMarked && !isAllDay) {
                // Unmarked rows are per-day copies, so the text follows base_date: a schedule from
                // day D 14:00 to D+2 09:00 shows [14:00] under D, [全天] under D+1 and [结束于09:00]
                // under D+2, while one inside a single day shows its hh:mm-hh:mm range.
                if (ScheduleDateUtil.isTheSameDay(baseDate, new Date(startTime)) && ScheduleDateUtil.isTheSameDay(baseDate, new Date(endTime))) {
                    timeText = "[" + startTimeHM + "-" + endTimeHM + "]";
                } else if (ScheduleDateUtil.isTheSameDay(baseDate, new Date(startTime))) {
                    timeText = "[" + startTimeHM + "]";
                } else if (ScheduleDateUtil.isTheSameDay(baseDate, new Date(endTime))) {
                    timeText = "[结束于" + endTimeHM + "]";
                } else {
                    timeText = "[全天]";
                }
            }
        }
        holder.tvTime.setText(timeText);
    }


    /**
     * 设置日程的时间
     * @param scheduleObj
     * @param holder
     */
    private void setScheduleTimeOld(JSONObject scheduleObj, ViewHolder holder) {
        // Today-list rows go to setScheduleTimeInToday; others drop the year when both ends fall
        // in the current year, shorten the end to hh:mm on same-day ranges, and a multi-day
        // all-day range outside the current year shows only its start date. The placeholder stays
        // when no case applies.
        holder.tvTime.setText("-----");
        //全天
        boolean isAllDay, isTodayList;
        String startTimeStr, endTimeStr, startTimeYMD, endTimeYMD, startTimeHM, endTimeHM, startTimeMD, endTimeMD,
                startTimeMDH, endTimeMDH;

        isAllDay = JsonUtil.getBoolean(scheduleObj, "isAllDay");
        isTodayList = JsonUtil.getBoolean(scheduleObj, "_isTodayList_");

        startTimeStr = JsonUtil.getString(scheduleObj, "startTimeDisplayValue");
        endTimeStr = JsonUtil.getString(scheduleObj, "endTimeDisplayValue");

        startTimeYMD = startTimeStr.substring(0, startTimeStr.indexOf(" "));
        endTimeYMD = endTimeStr.substring(0, endTimeStr.indexOf(" "));

        startTimeHM = startTimeStr.substring(startTimeStr.indexOf(" ") + 1);
        endTimeHM = endTimeStr.substring(endTimeStr.indexOf(" ") + 1);

        startTimeMD = startTimeStr.substring(startTimeStr.indexOf("-") + 1, startTimeStr.indexOf(" "));
        endTimeMD = endTimeStr.substring(endTimeStr.indexOf("-") + 1, endTimeStr.indexOf(" "));

        startTimeMDH = startTimeStr.substring(startTimeStr.indexOf("-") + 1);
        endTimeMDH = endTimeStr.substring(endTimeStr.indexOf("-") + 1);

        //开始和结束时间对比
        long startTime, endTime;
        try {
            startTime = JsonUtil.getLong(scheduleObj, "startTime");
            endTime = JsonUtil.getLong(scheduleObj, "endTime");
        } catch (Exception e) {
            startTime = JsonUtil.getInteger(scheduleObj, "startTime");
            endTime = JsonUtil.getInteger(scheduleObj, "endTime");
        }
        if (isTodayList) {
            setScheduleTimeInToday(holder, isAllDay, startTimeStr, endTimeStr, startTime, endTime);
        } else {
            if (ScheduleDateUtil.isInTheYear(startTime) && ScheduleDateUtil.isInTheYear(endTime)) {
                if (isAllDay) {
                    if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {
                        holder.tvTime.setText(startTimeMD + " 全天");
                    } else {
                        holder.tvTime.setText(startTimeMD + "~" + endTimeMD + " 全天");
                    }
                } else {
                    if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {
                        holder.tvTime.setText(startTimeMDH + "~" + endTimeHM);
                    } else {
                        holder.tvTime.setText(startTimeMDH + "~" + endTimeMDH);
                    }
                }
            } else {
                if (ScheduleDateUtil.isTheSameDay(startTime, endTime)) {
                    if (isAllDay) {
                        holder.tvTime.setText(startTimeYMD + " 全天");
                    } else {
                        holder.tvTime.setText(startTimeStr + "~" + endTimeHM);
                    }
                } else {
                    if (isAllDay) {
                        holder.tvTime.setText(startTimeYMD + " 全天");
                    } else {
                        holder.tvTime.setText(startTimeStr + "~" + endTimeStr);
                    }
                }
            }
        }
    }



    /**
     * Covers five cases; any other combination leaves the caller's text. Equal start and end, or
     * both inside today, show start and end hh:mm; a span covering all of today shows 00:00~24:00;
     * a start today runs to 24:00; an end today starts at 00:00. All-day rows show 全天 in each
     * case.
     */
    private void setScheduleTimeInToday(ViewHolder holder, boolean isAllDay, String startTimeStr, String endTimeStr, long startTime, long endTime) {
        LogPrint.debug(TAG, "getView isToday");
        if (startTime == endTime) {
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText(startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1));
            }
        } else if (ScheduleDateUtil.isInToday(startTime) && ScheduleDateUtil.isInToday(endTime)) { //在今天内
            LogPrint.debug(TAG, "DateUtil.isInToday(startTime) && DateUtil.isInToday(endTime))");
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText(startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1));
            }
        } else if (ScheduleDateUtil.isBeforeToday(startTime) && ScheduleDateUtil.isAfterToday(endTime)) { //在今天的前后
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText("00:00~24:00");
            }
        } else if (ScheduleDateUtil.isInToday(startTime) && ScheduleDateUtil.isAfterToday(endTime)) { //在今天之后
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText(startTimeStr.substring(startTimeStr.indexOf(" ") + 1) + "~" + "24:00");
            }
        } else if (ScheduleDateUtil.isBeforeToday(startTime) && ScheduleDateUtil.isInToday(endTime)) { //在今天之前
            if (isAllDay) {
                holder.tvTime.setText("全天");
            } else {
                holder.tvTime.setText("00:00~" + endTimeStr.substring(endTimeStr.indexOf(" ") + 1));
            }
        }
    }

    /**
     * Throws on a null root instead of returning a holder with empty fields.
     */
    protected ViewHolder getViewHodler(View rootView) {
        if (rootView != null) {
            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextView) rootView.findViewById(R.id.tv_name_schedule_item);
            holder.IvMark = (ImageView) rootView.findViewById(R.id.iv_mark_star);
            holder.tvTime = (TextView) rootView.findViewById(R.id.tv_time_schedule_item);
            holder.tvType = (TextView) rootView.findViewById(R.id.tv_type_schedule_item);
            holder.tvStatus = (TextView) rootView.findViewById(R.id.tv_status_schedule_item);
            holder.lineAlign = rootView.findViewById(R.id.line2_alignRight_schedule_item);
            holder.lineMatch = rootView.findViewById(R.id.line1_match_parent_schedule_item);
            return holder;
        } else {
            throw new NullPointerException(" getView error HodlerrootView==null");
        }

    }

    /**
     * Only the positive button deletes; rows without a name, and positions that do not hold a
     * schedule, do nothing.
     */
    protected void deleteItem(final int position, final int status) {
        Object object = getItemForDisplay(position);
        if (position > getCount() || object == null || !(object instanceof JSONObject)) return;
        String name = JsonUtil.getString((JSONObject) object, "name");
        if (!TextUtils.isEmpty(name)) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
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
                    .setOnClickListener(clickListener)
                    .setMessage("是否确定将日程:" + "\"" + name + "\"" + "删除？").create();
            dialog.show();
        }
    }

    /**
     * 删除数据
     *
     * @param position
     */
    private void deleteEntity(int position, int status) {
        // Re-reads the row at the position when the user confirms, so the id comes from whatever
        // row is there then; a row without an id is not sent.
        LogPrint.debug(TAG, "deleteEntity:position->" + position);
        Object obj = getItemForDisplay(position);
        if (obj != null && obj instanceof JSONObject) {
            String id = JsonUtil.getString((JSONObject) obj, "id");
            if (!TextUtils.isEmpty(id)) {
                deleteItemReal(position, id);
            }
        }
    }

    /**
     * Sends the delete with a non-cancellable progress dialog. In the other mode the row is
     * removed by id from the follow-up and postponed lists, refreshOnRemoveItemNew reloads what
     * needs it, and after a rebuild the dialog reports success, with the listener told of success
     * when both lists are empty. In all-list mode the raw instance is removed by id and its page
     * refetched before the rebuild. A null or refused reply shows the server message or a default.
     */
    private void deleteItemReal(final int position, String id) {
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
                } else {
                    boolean isSuccess = JsonUtil.getBoolean(resultObject, "success");
                    if (isSuccess && !mIsAllList) {
                        getScheduleType(position);
                        Object delObj = getItemForDisplay(position);

                        removeObjectOnDelete(delObj, ScheduleTaskType.FOLLOW);
                        removeObjectOnDelete(delObj, ScheduleTaskType.POST_PONE);
                        refreshOnRemoveItemNew(false, new Method.Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject result) {
                                asyncNotifyDataSetChanged(true, new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        if(mFollowUpList.size() <=0 &&mPostponeList.size() <=0 && mOnRequestListener != null) {
                                            mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, mExtraData);
                                        }
                                        mProgressDialog.success("删除成功！", null);
                                    }
                                });
                            }
                        });
                    } else if (isSuccess && mIsAllList) {
                        try {
                            // The display row is a copy, and LinkedList.remove matches with
                            // equals, which JSONObject inherits from Object, so the raw instance
                            // must be found by id to be removed.
                            JSONObject realEntityJson = findRealEntityById(JsonUtil.getString((JSONObject) getItemForDisplay(position), "id"));
                            mAllScheduleList.remove(realEntityJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshOnRemoveItem(ScheduleTaskType.ALL, new Method.Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject result) {
                                asyncNotifyDataSetChanged(true, new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        mProgressDialog.success("删除成功！", null);
                                    }
                                });
                            }
                        });
                    } else {
                        String msg = JsonUtil.getString(resultObject, "msg");
                        mProgressDialog.error(msg == null ? "删除失败！" : msg, null);
                    }
                }
            }
        });
    }

    /**
     * 更新数据的星标状态
     *
     * @param position
     */
    private void updateMarkedEntity(final int position, final String id, final boolean marked) {
        // Sends the new star value under a progress dialog. In all-list or multi-list mode the raw
        // instance is updated by id; starring just rebuilds, while unstarring goes through
        // tryRefreshList. In the other mode the row itself is updated: unstarring drops it from
        // follow-ups and clears the flag on its postponed copies, starring adds one to the
        // follow-up total, and both reload all loaded follow-up rows in one request before the
        // rebuild.
        LogPrint.debug(TAG, "updateEntity position:" + position);
        LogPrint.debug(TAG, "updateEntity id:" + id);
        AsyncHttpRequestClient.runNetAsyncTask(ScheduleListFragment.getUpdateEntityMarkedUrl(id, marked), null, new AsyncHttpRequestClient.OnBackgroundListener() {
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
                boolean isSuccess;
                if (resultObject == null) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.error("操作失败", null);
                    }
                } else {
                    isSuccess = JsonUtil.getBoolean(resultObject, "success");
                    if (isSuccess) {
                        Object objUpdate = getItemForDisplay(position);
                        if (objUpdate == null || !(objUpdate instanceof JSONObject)) {
                            finishProgress();
                            return;
                        }
                        try {
                            JSONObject updateObj = (JSONObject) objUpdate;
                            if (mIsAllList || mIsMultipleList) {
                                JSONObject realEntityObject = findRealEntityById(JsonUtil.getString(updateObj, "id"));
                                if (realEntityObject != null) {
                                    realEntityObject.put("marked", marked);
                                }

                                if (!marked) {
                                    tryRefreshList(updateObj);
                                } else {
                                    finishProgress();
                                }
                            } else {
                                updateObj.put("marked", marked);
                                if(!marked) {
                                    removeObjectOnDelete(updateObj, ScheduleTaskType.FOLLOW);
                                    setObjectMarked(updateObj, ScheduleTaskType.POST_PONE, marked);
                                } else {
                                    mFollowUpCount++;
                                }
                                refreshOnRemoveItemNew(true, new Method.Action1<JSONObject>() {
                                    @Override
                                    public void invoke(JSONObject result) {
                                        // The rebuild and success message run only if the dialog
                                        // is still showing.
                                        if(mProgressDialog != null && mProgressDialog.isShowing()) {
                                            asyncNotifyDataSetChanged(true, new Method.Action() {
                                                @Override
                                                public void invoke() {
                                                    mProgressDialog.success("操作成功", null);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String errorMsg = JsonUtil.getString(resultObject, "msg");
                        mProgressDialog.error(TextUtils.isEmpty(errorMsg) ? "操作失败" : errorMsg, null);
                    }
                }
            }

            // Unstarring moves a row among the unmarked rows by start time. If it now sorts last,
            // it is flagged no_calculate to leave it out of the page count and the last page is
            // refetched: with 20 counted rows, the flagged row leaves 19 and page 2 is requested.
            // When the cursor stays at page 1 and the reloaded list lacks the row, it is appended
            // back; otherwise only a rebuild runs.
            private void tryRefreshList(final JSONObject updateObj) throws JSONException {
                LinkedList<Object> tempObjs = new LinkedList<Object>(mAllScheduleList);
                sortList(tempObjs);
                Object object = tempObjs.get(tempObjs.size() - 1);
                if (object instanceof JSONObject) {
                    String id = JsonUtil.getString((JSONObject) object, "id");
                    String id2 = JsonUtil.getString(updateObj, "id");
                    if (id != null && id2 != null && id.equals(id2)) {
                        JSONObject realEntityObject = findRealEntityById(JsonUtil.getString(updateObj, "id"));
                        if (realEntityObject != null) {
                            realEntityObject.put("no_calculate", true);
                        }
                        mLastRequestTime = new Date().getTime();
                        mCurPageForAll = (int) Math.ceil(getRealScheduleCount(ScheduleTaskType.ALL) / 10.0F);
                        if(mCurPageForAll <=0 ) mCurPageForAll =1;
                        startGetAllScheduleTask(mCurPageForAll, mLastRequestTime, new Method.Action1<JSONObject>() {
                            @Override
                            public void invoke(JSONObject result) {
                                if (mCurPageForAll == 1) {
                                    if (!isContain(mAllScheduleList, updateObj)) {
                                        mAllScheduleList.add(updateObj);
                                    }
                                }
                                finishProgress();
                            }
                        });
                    } else {
                        finishProgress();
                    }
                } else {
                    finishProgress();
                }
            }

            // Rebuilds the display list, then reports success in the dialog on the main thread.
            private void finishProgress() {
                asyncNotifyDataSetChanged(true, new Method.Action() {
                    @Override
                    public void invoke() {
                        mProgressDialog.success("操作成功", null);
                    }
                });
            }

            // Matches by id only, among JSONObject rows; a null list or object gives false.
            private boolean isContain(LinkedList<Object> list, JSONObject jsonObj) {
                boolean result = false;
                if (list != null && jsonObj != null && jsonObj instanceof JSONObject) {
                    Object tempObj;
                    for (int i = 0; i < list.size(); i++) {
                        tempObj = list.get(i);
                        if (tempObj instanceof JSONObject) {
                            String id0 = JsonUtil.getString((JSONObject) tempObj, "id");
                            String id1 = JsonUtil.getString(jsonObj, "id");
                            if (id0 != null && id1 != null && id1.equals(id0)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Raises ScheduleFragment.mNeedRefresh, then opens the quick-create form with the entity name
     * and, when a date is given, that date formatted by DateUtil.dateToStr under oCalData.
     */
    public static void startCreateSchedulePage(Context context, Date scheduleDate) {
        ScheduleFragment.mNeedRefresh = true;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityName", "ExtendSchedule");
        if(scheduleDate != null) {
            params.put("oCalData", DateUtil.dateToStr(scheduleDate));
        }
        ModuleApiManager.getAppApi().startBingoTouchApp(context, "crm", "LinkOl/Modular/quick/quickForm.html", params);
    }

    /**
     * Child views looked up once per row by getViewHodler; lineMatch and lineAlign are the two
     * dividers whose visibility initConvertView and getView set.
     */
    protected class ViewHolder {
        TextView tvName, tvTime, tvType, tvStatus;
        ImageView IvMark;
        View lineMatch;
        View lineAlign;
    }

    /**
     * Section a position or task belongs to. DATE_STR_PREFIX begins every date header row, which
     * getView detects with startsWith and strips before parsing the day.
     */
    private enum ScheduleTaskType {
        TODAY, FOLLOW, POST_PONE, ALL, COMPLETE;
        public final static String DATE_STR_PREFIX = "date:";
    }

    /**
     * Footer row view created in the constructor; being package-private, it is reachable from code
     * in the adapter package.
     */
    CRMListPageListView.MyPullUpView pullUpView;
}
