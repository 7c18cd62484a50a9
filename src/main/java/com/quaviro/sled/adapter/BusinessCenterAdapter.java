/*
 * Backs a list view of message-center rows, each a JSONObject, fetched page by page from the
 * server and bound into recycled item views. getFirstPage and getNextPage cancel any running fetch
 * and start an AsyncTask on a cached thread pool. That task downloads one page, merges it into a
 * copy of mList off the UI thread, and swaps the copy in on the UI thread. mLastRequestTime works
 * as a token, so only the newest fetch can change the list or notify the listener. refreshList
 * separately reloads the first page sized to the current row count and replaces the list if its
 * refresh counter still matches. Tapping a row clears its unread marks, reports it read to the
 * server, and opens the module page configured for the row's entityName.
 */
package com.quaviro.sled.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.businesscenter.R;
import com.quaviro.sled.fragment.BusinessCenterFragment;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

import entity.ModuleRequestType;

import interfaces.OnModuleRequestListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.EntityModuleUtil;

/**
 * 消息中心列表适配器
 */
public class BusinessCenterAdapter extends BaseAdapter   {
    
    private static final String TAG = "BusinessCenterAdapter";
    
    protected Context mContext;
    
    /**
     * Last page loaded. getNextPage asks for mPage + 1, so from the starting 0 the first next-page
     * request asks for page 1. Any first-page fetch sets it to 1, and a later page moves it
     * forward only when that page brings at least 15 new rows.
     */
    protected int mPage = 0;
    /**
     * Search type and search word are passed to the URL builders on every fetch and refresh. In
     * FILTER mode an empty word falls back to the fragment's keyWord filter parameter.
     */
    protected int mSearchType = 0;
    protected String mSearchWord = "";
    /**
     * A cached pool gives each fetch its own thread instead of queuing it behind other AsyncTasks
     * on the default serial executor.
     */
    protected ExecutorService mTaskExecutor;
    /**
     * The running page fetch, if any. cancelRequest cancels it and drops the reference.
     */
    protected AsyncTask<Long, String, Boolean> mGetListask;
    /**
     * Start time of the newest page fetch, used as a token. A task whose captured time differs
     * from this value has been superseded and may not change mList or call the listener.
     */
    protected long mLastRequestTime = 0;
    /**
     * Written from data.totalCount of each successful page response, on the background thread.
     */
    protected int   mTotalCount   = 0;  // 总数据条数
    
    /**
     * FILTER selects the filter URL builder and the keyword fallback; any other value uses the
     * common URL builder. The value is also passed back in every listener callback.
     */
    protected ModuleRequestType mModuleRequestType;
    
    /**
     * Rows shown by the list. Page fetches and refreshes replace this reference with a new list,
     * clearAllData empties it in place, and item clicks edit row objects inside it.
     */
    protected LinkedList<JSONObject> mList = new LinkedList<JSONObject>();
    protected HashMap<String, String> mFilterParams;
    /**
     * Receives start, success, fail, finish and toast callbacks for page fetches. It may be null,
     * and every call to it is guarded.
     */
    protected OnModuleRequestListener mOnRequestListener;
    /**
     * Called with a null view once the server answers a set-read request for a tapped row, not
     * with the tapped row's view.
     */
    protected View.OnClickListener mOnItemClickListener;
    
    public BusinessCenterAdapter(Context context)  {
        this.mContext = context;
        mTaskExecutor = Executors.newCachedThreadPool();
    }
    
    public ModuleRequestType getModuleRequestType() {
        return mModuleRequestType;
    }
    public void setModuleRequestType(ModuleRequestType moduleRequestType) {
        this.mModuleRequestType = moduleRequestType;
    }
    public int getTotalCount() {
        return mTotalCount;
    }
    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }
    public int getPage() {
        return mPage;
    }
    public void setPage(int page) {
        this.mPage = page;
    }
    public int getSearchType() {
        return mSearchType;
    }
    public void setSearchType(int searchType) {
        this.mSearchType = searchType;
    }
    public String getSearchWord() {
        return mSearchWord;
    }
    public void setSearchWord(String searchWord) {
        this.mSearchWord = searchWord;
    }
    public Context getContext() {
        return mContext;
    }
    public void setContext(Context context) {
        this.mContext = context;
    }
    public LinkedList<JSONObject> getList() {
        return mList;
    }
    public void  setList(LinkedList<JSONObject> list) {
        this.mList = list;
    }
    public long getLastRequestTime() {
        return mLastRequestTime;
    }
    public void setLastRequestTime(long lastRequestTime) {
        this.mLastRequestTime = lastRequestTime;
    }
    public HashMap<String,String> getFilterParams() {
        return mFilterParams;
    }
    public void setFilterParams(HashMap<String,String> filterParams) {
        this.mFilterParams = filterParams;
    }
    public OnModuleRequestListener getOnRequestListener() {
        return mOnRequestListener;
    }
    public void setOnRequestListener(OnModuleRequestListener onRequestListener) {
        this.mOnRequestListener = onRequestListener;
    }
    public View.OnClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
    
    /**
     * True from the start of a page fetch until it finishes or is cancelled. refreshList does
     * nothing while it is set, and drops its own result if a fetch started in the meantime.
     */
    private boolean mGettingList = false;
    /**
     * Row count reported to the list. It changes only in notifyDataSetChanged, so any change to
     * mList must be followed by that call before the list sees the new size.
     */
    private int mCount = 0;
    
    @Override
    public int getCount() {
        return mCount;
    }

    /** The list is told of the rows the background task filled in; until then it keeps the count it was told. */
    @Override
    public void notifyDataSetChanged() {
        mCount = mList == null ? 0 : mList.size();
        super.notifyDataSetChanged();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the live row object, so edits to it, such as those the click handler makes, show
        // on the next bind.
        return mList == null ? null : mList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View.OnClickListener itemClickListener;
        // A new item view gets one holder and one click listener, stored as tags keyed by resource
        // ids. A recycled view reuses both, so a listener is created once per view rather than
        // once per bind.
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_message_center_layout_item4, null);
            holder = new ViewHolder();
            holder.initView(mContext, convertView);
            itemClickListener = createItemClickListenerForWeb();
            convertView.setTag(R.id.photo_llyt, holder);
            convertView.setTag(R.id.photo, itemClickListener);
            convertView.setBackgroundResource(R.drawable.list_item_bg_selector);
        }
        else {
            holder = (ViewHolder)convertView.getTag(R.id.photo_llyt);
            itemClickListener = (View.OnClickListener)convertView.getTag(R.id.photo);
        }
        // 设置item上下间隔
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.rootView.getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Only the first row gets a 2dp top margin. Other rows are reset to zero because a
        // recycled view may still carry the first row's margin.
        if (position == 0) {
            lp.setMargins(0, (int)UnitConverter.applyDimension(mContext, TypedValue.COMPLEX_UNIT_DIP, 2), 0, 0);
        } else {
            lp.setMargins(0, 0, 0, 0);
        }
        holder.rootView.setLayoutParams(lp);
        convertView.setOnClickListener(itemClickListener);
        // The shared listener reads this position tag at click time, so it must be rewritten on
        // every bind to follow the row the view now shows.
        convertView.setTag(R.id.name, position);
        
        // Each visual state below is set in both branches, because a recycled view would otherwise
        // keep the previous row's markers.
        JSONObject jObj = (JSONObject)getItem(position);
        int isTop = JsonUtil.getInteger(jObj, "isTop");
        if (isTop == 1) {
            holder.waitCheck.setVisibility(View.VISIBLE);
        } else {
            holder.waitCheck.setVisibility(View.GONE);
        }

        int isMentionMe = JsonUtil.getInteger(jObj, "isMentionMe");
        if (isMentionMe == 1) {
            holder.tvAtMe.setVisibility(View.VISIBLE);
        } else {
            holder.tvAtMe.setVisibility(View.GONE);
        }
        // Rows flagged isTop or isMentionMe get the top selector background; all other rows get
        // the plain one.
        if (isTop == 1 || isMentionMe == 1) {
            convertView.setBackgroundResource(R.drawable.list_item_bg_top_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_bg_selector);
        }
        
        // The divider is hidden under the last row, judged against the reported count.
        if (position == getCount() - 1) {
            holder.splitLineView.setVisibility(View.GONE);
        } else {
            holder.splitLineView.setVisibility(View.VISIBLE);
        }
        
        // This is the row's own totalCount, not the adapter's mTotalCount. A positive value shows
        // the badge with capped text: 7 shows "7" and 150 shows "99+". Zero or less hides the
        // badge.
        int  count = JsonUtil.getInteger(jObj, "totalCount");
        if(count>0) {
            holder.noDisturbingUnreadIconView.setVisibility(View.INVISIBLE);
            holder.badge.show();
            if(count>=100)
                holder.badge.setText("99+");
            else
                holder.badge.setText(""+count);
        }
        else {
            holder.badge.hide();
            holder.noDisturbingUnreadIconView.setVisibility(View.INVISIBLE);
        }
        
        holder.nameTv.setText(JsonUtil.getString(jObj, "name"));
        
        Long  time  = JsonUtil.getLong(jObj, "createdTime");
        holder.dateTv.setText(DateUtil.displayTime(new Date(time)));
        
        holder.messTv.setText(JsonUtil.getString(jObj, "content"));
        String entityName = JsonUtil.getString(jObj, "entityName");
        // The old bitmap is cleared and the default background set first. A recycled view then
        // never shows the previous row's icon while the new one loads or when the row has no
        // module icon.
        holder.photoIv.setImageBitmap(null);
        
        holder.photoIv.setBackgroundResource(R.drawable.ic_service_default);
        holder.moduleType.setText("");
        // The icon and module-type label come from the module registry keyed by entityName. An
        // empty entityName, an empty registry or an unknown module leaves the defaults in place.
        if (!TextUtils.isEmpty(entityName)) {
            if (EntityModuleUtil.getModules() != null && !EntityModuleUtil.getModules().isEmpty()) {
                JSONObject moduleInfoObj = EntityModuleUtil.getModule(entityName);
                if (moduleInfoObj != null) {
                    String icon = EntityModuleUtil.getModuleIcon(entityName);
                    if (moduleInfoObj != null && !TextUtils.isEmpty(icon)) {
                        // The icon path is turned into a full file URL and loaded asynchronously
                        // by ImageLoader.
                        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(icon),
                                holder.photoIv);
                    }
                    String  typeName =  JsonUtil.getString(moduleInfoObj, "name");
                    holder.moduleType.setText(typeName==null?"":typeName);
                }
            }
        }
        return convertView;
    }
    
    /**
     * 取消请求
     */
    public boolean cancelRequest() {
        LogPrint.debug(TAG, "cancelRequest");
        // Cancels with interruption only while the task is still running. The reference and busy
        // flag are then cleared straight away rather than in onCancelled. The method always
        // returns true.
        if(AsyncHttpRequestClient.isAsyncTaskRunning(mGetListask))
            mGetListask.cancel(true);
        mGetListask    = null;
        mGettingList = false;
        return  true;
    }
    
    /**
     * 清除所有数据
     */
    public void clearAllData() {
        // Resets paging, the request token and the search word, and empties mList in place. It
        // neither cancels a fetch nor calls notifyDataSetChanged, so getCount keeps its old value
        // until that call is made.
        LogPrint.debug(TAG, "clearAllData");
        mPage = 0;
        // With the token at 0, any task still running holds a different time and counts as
        // superseded.
        mLastRequestTime = 0;
        mList.clear();
        mSearchWord = "";
    }
    
    /**
     * 清除所有数据并且取消请求
     */
    public  void  clearDataAndRequest() {
        LogPrint.debug(TAG, "clearDataAndRequest");
        cancelRequest();
        clearAllData();
    }
    
    /**
     * 获取第一页
     */
    public  void  getFirstPage() {
        LogPrint.debug(TAG, "getFirstPage");
        // Cancelling first leaves at most one live fetch, and the new task's fresh request time
        // also supersedes any older task that still finishes.
        cancelRequest();
        startGetListTask(1);
    }
    
    /**
     * 获取下一页
     */
    public  void  getNextPage() {
        LogPrint.debug(TAG, "getNextPage:page->" + mPage);
        cancelRequest();
        // With mPage at 2 this requests page 3. If page 3 brings fewer than 15 new rows, mPage
        // stays at 2 and the next call asks for page 3 again.
        startGetListTask(mPage+1);
    }

    protected void startGetListTask(final int page){
        LogPrint.debug(TAG, "startGetListTask:page->" + page);
        // The token is set before the task is built, because the task copies it into _requestTime
        // and also receives it as its parameter.
        mLastRequestTime = new Date().getTime();
        mGettingList = true;
        mGetListask = new AsyncTask<Long, String, Boolean>() {
            // The token for this task, compared with mLastRequestTime in every callback to tell
            // whether a newer fetch has started.
            private long  _requestTime = mLastRequestTime;
            // The page is merged into this copy off the UI thread and handed to mList in onPostExecute.
            private LinkedList<JSONObject> _list = new LinkedList<JSONObject>(mList);

            @Override
            protected void onPreExecute() {
                LogPrint.debug(TAG, "startGetSearchListTask onPreExecute:page->" + page + "\t" + DateUtil.dateToString(new Date()));
                // onRequestStart fires only while this is still the newest fetch.
                if(mOnRequestListener != null && _requestTime == mLastRequestTime) {
                    mOnRequestListener.onRequestStart(mModuleRequestType, mSearchType, null);
                }
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Long... params) {
                LogPrint.debug(TAG, "startGetListTask doInBackground:page->" + page + "\t" + DateUtil.dateToString(new Date()));
                // params[0] is the same mLastRequestTime passed to executeOnExecutor, so this
                // reassignment leaves the token unchanged.
                _requestTime = params[0];
                boolean isSuccess = getCommonList(page, _requestTime, _list);
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                LogPrint.debug(TAG, "startGetListTask onPostExecute:page->" + page + "\t" + DateUtil.dateToString(new Date()));
                LogPrint.debug(TAG, "startGetListTask onPostExecute:aBoolean->" + aBoolean);
                // The merged copy replaces mList only for a successful, still-current fetch. A
                // failed or superseded fetch leaves mList as it was, but notifyDataSetChanged
                // still runs so the count matches mList.
                if(aBoolean && _requestTime == mLastRequestTime)
                    mList = _list;
                notifyDataSetChanged();
                // A superseded fetch reports nothing. The current one reports success or fail,
                // then always reports finish.
                if(_requestTime == mLastRequestTime) {
                    if(mOnRequestListener != null) {
                        if(aBoolean)
                            mOnRequestListener.onRequestSuccess(mModuleRequestType, mSearchType, null);
                        else {
                            mOnRequestListener.onRequestFail(mModuleRequestType, mSearchType, null);
                        }
                        mOnRequestListener.onRequestFinish(mModuleRequestType, mSearchType, null);
                    }
                }
                // The busy flag is cleared whatever the outcome.
                mGettingList = false;
                super.onPostExecute(aBoolean);
            }

            @Override
            protected void onCancelled() {
                LogPrint.debug(TAG, "startGetListTask onCancelled:page->" + page);
                super.onCancelled();
                mGettingList = false;
            }
        };
        // Runs on the cached pool with the request time as the task's only parameter.
        mGetListask.executeOnExecutor(mTaskExecutor, mLastRequestTime);
    }
    
    /**
     * Runs on the background thread: it builds the page URL, fetches it synchronously and merges
     * the resultSet into the given list. It returns false when the fetch is superseded, when the
     * response lacks success or data, or when any exception occurs. Otherwise it returns true,
     * even when the page was empty.
     */
    private boolean getCommonList(int page,long  requestTime, LinkedList<JSONObject> list) {
        LogPrint.debug(TAG, "getCommonList:page->" + page);
        // The token is checked both before and after the blocking request, so a fetch superseded
        // at either point stops without touching the list.
        if(requestTime != mLastRequestTime)
            return false;
        
        boolean isSuccess = true;
        try {
            String url;
            // FILTER mode prefers the typed search word and falls back to the fragment's keyWord
            // filter. The final argument is 0 here, while refreshList passes the current row
            // count.
            if(mModuleRequestType == ModuleRequestType.FILTER) {
                String  keyWord;
                if(!TextUtils.isEmpty(mSearchWord))
                    keyWord = mSearchWord;
                else
                    keyWord = BusinessCenterFragment.mFilterParams.get("keyWord");
                
                url = BusinessCenterFragment.createFilterUrl(page, mSearchType, keyWord, 0);
            }
            else {
                url = BusinessCenterFragment.createCommonUrl(page, mSearchType, mSearchWord, 0);
            }
            
            LogPrint.debug(TAG, "getCommonList:url->" + url);
            JSONObject d = HttpRequestClient.doRequest(url);
            if(requestTime != mLastRequestTime)
                return false;
            
            // A response whose success field is not true fails the fetch.
            boolean success = JsonUtil.getBoolean(d, "success");
            if (!success) {
                LogPrint.debug(TAG, "success == false");
                return  false;
            }
            LogPrint.debug(TAG, "getCommonList:" + d);
            if (d == null) {
                return false;
            }
            JSONObject dataObj = JsonUtil.getJSONObject(d, "data");
            if(dataObj == null) {
                LogPrint.debug(TAG, "找不到data对象");
                return false;
            }
            // mTotalCount is updated before the rows are merged, so it keeps the new value even if
            // the merge later throws.
            mTotalCount = JsonUtil.getInteger(dataObj, "totalCount");
            JSONArray dataArray = JsonUtil.getJSONArray(dataObj, "resultSet");
            int     addCount = 0;
            // An empty resultSet clears the list only for the first page. For later pages the list
            // is kept and addCount stays 0, which triggers the last-page toast.
            if(dataArray.length()<=0) {
                if(page<=1) {
                    list.clear();
                    mPage = 1;
                }
            }
            else if(dataArray.length()>0) {
                LinkedList<JSONObject> tempList = new LinkedList<JSONObject>();
                for(int i=0;i<dataArray.length();i++) {
                    tempList.add(dataArray.getJSONObject(i));
                }
                // Page 1 replaces the whole list and resets mPage to 1.
                if(page==1) {
                    mPage = 1;
                    list.clear();
                    list.addAll(tempList);
                    addCount = tempList.size();
                }
                else if(page>1) {
                    // 已存在的记录原位替换，新记录追加到末尾
                    LinkedList<JSONObject> tempAddList = new LinkedList<JSONObject>();
                    // Each new row is compared by sourceId with the rows already in the list. A
                    // match is replaced at its index, and a row with no match by the last index is
                    // queued for appending. New rows are not compared with one another, a null
                    // sourceId never matches, and with an empty list the inner loop never runs, so
                    // nothing is queued.
                    for (int i = 0; i < tempList.size(); i++) {
                        JSONObject obj = tempList.get(i);
                        String newId = JsonUtil.getString(obj, "sourceId");
                        boolean willAdd = true;
                        for (int j = 0; j < list.size(); j++) {
                            
                            Object obj2 = list.get(j);
                            if (obj2 instanceof JSONObject) {
                                JSONObject jsonObj2 = (JSONObject) obj2;
                                String oldId = JsonUtil.getString(jsonObj2, "sourceId");
                                if (newId != null && oldId != null && oldId.compareTo(newId) == 0) {
                                    list.set(j, obj);
                                    willAdd = false;
                                    break;
                                }
                                // Reaching the last index with willAdd still true means no
                                // existing row matched.
                                if (j == list.size() - 1 && willAdd) {
                                    addCount++;
                                    tempAddList.add(obj);
                                }
                            }
                        }
                    }
                    // Queued rows are appended only after the scan, so they take no part in the
                    // comparisons for the rest of this page.
                    list.addAll(tempAddList);
                }
            }
            
            // A later page that brings no new rows, only replacements or nothing, tells the
            // listener it is the last page.
            if(page>1&&addCount<=0&&mOnRequestListener!=null) {
                mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "已经是最后一页了", null);
            }
            
            // Example: page 4 with 15 new rows sets mPage to 4. With 9 new rows mPage stays at 3,
            // so the next request asks for page 4 again.
            if(page>1&&addCount>=15)
                mPage = page;
            LogPrint.debug(TAG, "addCount:" + addCount);
            LogPrint.debug(TAG, "list.size:" + list.size());
            
        }catch (Exception e) {
            // Any exception, including a JSON error, fails the fetch and sends a network-error
            // toast from the background thread.
            isSuccess = false;
            e.printStackTrace();
            if(mOnRequestListener!=null) {
                mOnRequestListener.onRequestTost(mModuleRequestType, mSearchType, "网络异常", null);
            }
        }
        return  isSuccess;
    }
    
    /**
     * Holds the views of one item layout, looked up once in initView, plus a badge attached to the
     * photo container.
     */
    private class ViewHolder {
        
        RelativeLayout  rootView;
        TextView tvAtMe;
        ImageView waitCheck;//待审核
        LinearLayout photoLlyt;
        ImageView    photoIv;
        TextView     nameTv;
        TextView     messTv;
        TextView     moduleType;
        TextView     dateTv;
        BadgeView badge;
        View noDisturbingUnreadIconView;
        View splitLineView;
        
        public ViewHolder() {}
        
        public  void    initView(Context context, View convertView) {
            rootView    = (RelativeLayout)convertView.findViewById(R.id.bc_root_view);
            tvAtMe = (TextView)convertView.findViewById(R.id.tv_at_me);
            waitCheck = (ImageView)convertView.findViewById(R.id.iv_wait_check);
            photoLlyt	= (LinearLayout) convertView.findViewById(R.id.photo_llyt);
            photoIv         = (ImageView) convertView.findViewById(R.id.photo);
            nameTv 	= (TextView) convertView.findViewById(R.id.name);
            messTv 	= (TextView) convertView.findViewById(R.id.mess);
            moduleType = (TextView) convertView.findViewById(R.id.tv_module_type_business_center);
            dateTv	= (TextView) convertView.findViewById(R.id.date);
            noDisturbingUnreadIconView = convertView.findViewById(R.id.no_disturbing_unread_icon_view);
            splitLineView = convertView.findViewById(R.id.split_line_view);
            
            // The badge is bound to photoLlyt. It is created once per inflated view and afterwards
            // only shown or hidden.
            badge = new BadgeView(context, photoLlyt);
            badge.setBadgePosition(2);
            badge.setBackgroundResource(R.drawable.tab_notify_bg);
            badge.setGravity(Gravity.CENTER);
            badge.setBadgeMargin(0);
            badge.setTextSize(10);
        }
    }
    
    /**
     * True if any row has isMentionMe equal to 1. Null rows are skipped, and an empty or null list
     * gives false.
     */
    public boolean hasMentionMe() {
        if (mList != null && !mList.isEmpty()) {
            for (int i = 0; i < mList.size(); i++) {
                JSONObject  obj = mList.get(i);
                if (obj != null) {
                    int isMentionMe = JsonUtil.getInteger(obj, "isMentionMe");
                    if (isMentionMe == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the isTop flag, the same flag that shows the waitCheck icon in getView. Returns true
     * if any row has it set to 1.
     */
    public boolean hasNeedApproval() {
        if (mList != null && !mList.isEmpty()) {
            for (int i = 0; i < mList.size(); i++) {
                JSONObject  obj = mList.get(i);
                if (obj != null) {
                    int isNeedApproval = JsonUtil.getInteger(obj, "isTop");
                    if (isNeedApproval == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Set by a tap on a row with a positive totalCount and cleared by refreshList; nothing else in
     * this class reads it.
     */
    public boolean  mNeedRefresh = false;
    /**
     * Counts refresh requests so that a response can be matched to the newest one.
     */
    private int refreshCount = 0;
    /**
     * Reloads the first page sized to the current row count and replaces mList with the result,
     * behind a non-cancelable progress dialog. It does nothing while a page fetch runs or when the
     * list is empty, and it changes neither mPage nor mTotalCount.
     */
    public void refreshList() {
        mNeedRefresh = false;
        if(mGettingList)
            return;
        if(mList != null && !mList.isEmpty()) {
            final ProgressDialog dialog = new ProgressDialog(mContext);
            dialog.setCancelable(false);
            dialog.setMessage("加载中");
            dialog.show();
            
            String url ;
            if(mModuleRequestType == ModuleRequestType.FILTER) {
                String  keyWord;
                if(!TextUtils.isEmpty(mSearchWord))
                    keyWord = mSearchWord;
                else
                    keyWord = BusinessCenterFragment.mFilterParams.get("keyWord");
                
                url = BusinessCenterFragment.createFilterUrl(1, mSearchType, keyWord, mList.size());
            }
            else {
                url = BusinessCenterFragment.createCommonUrl(1, mSearchType, mSearchWord, mList.size());
            }
            LogPrint.debug(TAG, "refreshList:url->" + url);
            // Each call gets a new number, sent along as extra data under "count" and checked
            // again when the response arrives.
            refreshCount++;
            JSONObject  extraObj = null;
            try {
                extraObj = new JSONObject();
                extraObj.put("count", refreshCount);
            }catch (Exception e) {
                e.printStackTrace();
            }
            AsyncHttpRequestClient.runNetAsyncTask(url, extraObj, new AsyncHttpRequestClient.OnBackgroundListener() {

                @Override
                public void onPreExecute(String url, JSONObject extraData) {

                }

                @Override
                public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                    // The dialog is dismissed before any check, so every outcome closes it.
                    dialog.dismiss();
                    LogPrint.debug(TAG, "refreshList:" + resultObject);
                    // A page fetch that started in the meantime, or a list emptied in the
                    // meantime, takes precedence over this result.
                    if(mGettingList)
                        return;
                    if(mList == null || mList.isEmpty())
                        return;
                    if(resultObject == null) {
                        return;
                    }
                    boolean success = JsonUtil.getBoolean(resultObject, "success");
                    if (!success) {
                        LogPrint.debug(TAG, "success == false");
                        return;
                    }
                    JSONObject dataObj = JsonUtil.getJSONObject(resultObject, "data");
                    if(dataObj == null) {
                        LogPrint.debug(TAG, "找不到data对象");
                        return;
                    }
                    JSONArray dataArray = JsonUtil.getJSONArray(dataObj, "resultSet");
                    if(dataArray== null || dataArray.length()<=0) {
                        return;
                    }
                    LinkedList<JSONObject> tempList = null;
                    try {
                        tempList = new LinkedList<JSONObject>();
                        for(int i=0;i<dataArray.length();i++) {
                            tempList.add(dataArray.getJSONObject(i));
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(tempList==null||tempList.size()<=0)
                        return;
                    // 只接受最近一次刷新请求的结果
                    if(extraData != null && JsonUtil.getInteger(extraData, "count") != refreshCount)
                        return;
                    
                    // Example: if refresh 2 is sent while refresh 1 is still pending, refresh 1's
                    // response carries count 1 against refreshCount 2 and is dropped. Unlike a
                    // page fetch, an accepted result replaces the list wholesale, with no sourceId
                    // merging.
                    mList = tempList;
                    notifyDataSetChanged();
                }
            });
            
        }
    }
    
    /**
     * One listener is shared by each item view. It finds its row through the position tag written
     * in getView, so it acts on whatever row the view shows at tap time.
     */
    private View.OnClickListener createItemClickListenerForWeb() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag(R.id.name);
                JSONObject  jsonObj = (JSONObject) getItem(position);
                if(jsonObj != null) {
                    // Opening a row with a positive count flags that a refresh is wanted.
                    int totalCount = JsonUtil.getInteger(jsonObj, "totalCount");
                    if(totalCount>0)
                        mNeedRefresh = true;
                    
                    // The server is told first, and its answer later triggers mOnItemClickListener
                    // from setRead.
                    setRead(JsonUtil.getString(jsonObj, "sourceId"), JsonUtil.getString(jsonObj, "entityName"));
                    try {
                        // The flags are zeroed in the row object that mList holds, so the badge
                        // and mention marker stay off on later binds until the list is replaced.
                        jsonObj.put("totalCount", 0);
                        jsonObj.put("isMentionMe", 0);
                        LogPrint.debug("createItemClickListener:jsonObj->" + jsonObj.toString());
                    } catch (JSONException e) {
                        LogPrint.debug(TAG, "jsonObj.put(totalCount,0) exception");
                    }
                    // The badge is hidden directly on this view so the change shows without
                    // waiting for a rebind.
                    ViewHolder	holder = (ViewHolder) view.getTag(R.id.photo_llyt);
                    holder.badge.hide();
                    holder.noDisturbingUnreadIconView.setVisibility(View.INVISIBLE);//隐藏免打扰点
                    
                    String entityName = JsonUtil.getString(jsonObj, "entityName");
                    
                    // Only a known module with a non-empty homePage opens anything; otherwise the
                    // tap just marks the row read.
                    JSONObject moduleInfoObj = EntityModuleUtil.getModule(entityName);
                    if(moduleInfoObj!=null) {
                        String  homeUrl = JsonUtil.getString(moduleInfoObj, "homePage");
                        String  actionParams = JsonUtil.getString(moduleInfoObj, "actionParams");
                        if(!TextUtils.isEmpty(homeUrl)) {
                            String  homePageParamsStr = JsonUtil.getString(moduleInfoObj, "homePageParams");
                            JSONObject  homePageParamsObj = null;
                            try {
                                // An empty or unparsable homePageParams leaves only actionParams
                                // in the parameter map.
                                if(TextUtils.isEmpty(homePageParamsStr)) {
                                    homePageParamsObj = null;
                                }
                                else {
                                    homePageParamsObj = new JSONObject(homePageParamsStr);
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            final HashMap<String, String>  params2 = new HashMap<String, String>();
                            params2.put("actionParams", actionParams);
                            
                            // 字符串型参数值作为消息字段名取值，取不到时使用原值
                            if(homePageParamsObj!=null && homePageParamsObj.length()>0) {
                                // Example: homePageParams {"id":"sourceId","mode":2} gives id the
                                // row's sourceId value when JsonUtil.get finds a non-null value
                                // for it, otherwise the literal "sourceId". The same input gives
                                // mode the string "2".
                                Iterator<String> i =  homePageParamsObj.keys();
                                while(i.hasNext()) {
                                    String  key = i.next();
                                    Object    value = JsonUtil.get(homePageParamsObj, key);
                                    if(value instanceof String) {
                                        Object  msgValue = JsonUtil.get(jsonObj, (String)value);
                                        if(msgValue!=null) {
                                            params2.put(key, String.valueOf(msgValue));
                                        }
                                        else {
                                            params2.put(key, String.valueOf(value));
                                        }
                                    }
                                    else {
                                        params2.put(key, String.valueOf(value));
                                    }
                                }
    
                            }
                            LogPrint.debug(TAG, "ModuleName:" + entityName);
                            LogPrint.debug(TAG, "HomeUrl:" + homeUrl);
                            LogPrint.debug(TAG, "params:" + params2);
                            // A ServiceModel found by actionParams is reused, otherwise a new one
                            // is made. Either way its actionParams is set to homeUrl before the
                            // module API starts it with the mapped parameters.
                            ServiceModel serviceModel = ServiceModel.searchByActionParams(actionParams);
                            if (serviceModel == null) {
                                serviceModel = new ServiceModel();
                                serviceModel.setActionParams(homeUrl);
                            }
                            serviceModel.setActionParams(homeUrl);
                            ModuleApiManager.getDiscoveryApi().startService(mContext, serviceModel, params2);
                            
                        }
                        
                    }
                }

            }
        };
        return clickListener;
    }
    
    /**
     * Sends sourceId and entityName as query parameters of a GET URL to the setRead endpoint under
     * the UAM base URL. The request runs asynchronously.
     */
    private void setRead(String sourceId, String entityName) {
        HashMap<String, String>  params = new HashMap<String, String>();
        params.put("sourceId", sourceId);
        params.put("entityName", entityName);
        String url = AsyncHttpRequestClient.packGetUrl(ATCompileUtil.UAM_URL + "/extendComment/setRead", params);
        AsyncHttpRequestClient.runNetAsyncTask(url, null, new AsyncHttpRequestClient.OnBackgroundListener() {

            @Override
            public void onPreExecute(String url, JSONObject extraData) {

            }

            @Override
            public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                LogPrint.debug(TAG, "resultObject:" + resultObject);
                // Runs whatever the result, so mOnItemClickListener hears about every completed
                // set-read call, always with a null view.
                if(mOnItemClickListener!=null)
                    mOnItemClickListener.onClick(null);
            }
        });
    }
}
