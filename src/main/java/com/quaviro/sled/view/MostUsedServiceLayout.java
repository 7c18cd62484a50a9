/*
 * Shows a grid of the most-used services read from the local ServiceModel table, capped at seven,
 * followed by a show-more tile, and keeps it in step with the database. init inflates the layout,
 * runs the first query, registers a content observer on the ServiceModel URI and schedules a
 * background favourites sync. Observer changes are debounced by one second before
 * getMostUsedService queries again. New lists go straight to the adapter when it is empty, or else
 * arrive as a delayed message on the main-looper handler. Hosts call onResume to refresh and
 * dispose to drop pending callbacks and observers.
 */
package com.quaviro.sled.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 最近使用的服务的视图
 */
public class MostUsedServiceLayout extends LinearLayout {

    /**
     * Message codes handled by mHandler: apply the list in msg.obj to the adapter, retry the
     * query, or retry observer registration.
     */
    private static final int UPDATE_MOST_USED_SERVICE_LIST = 1;
    private static final int CHECK_MOST_USED_SERVICE = 2;
    private static final int REGISTER_CONTENT_OBSERVER = 3;
	private static final String TAG = "MostUsedServiceLayout";
	/**
	 * Sentinel name given to the trailing show-more item. getView and onClick compare against it
	 * to tell that tile from real services, so a real service with this exact name would be
	 * treated as the show-more tile.
	 */
	private static final String SHOW_MORE_STR = "_显示更_多显_示更多显示_更多_";

	private Context mContext;
	private TextView mTvTopTitle;
	private TextView mTvBottomTitle;
	private View mBottomLineView;
	private NoScrollGridView mServiceView;
	private ServiceViewAdapter mAdapter;

    private ContentObserver mDataChangedObserver;
    private ContentObserver mServiceDataChangedObserver;

    /** 是否需要重新读取 */
    private boolean mNeedCheckData = false;
    /** 是否永远不显示 */
    private boolean mAlwaysHide = false;

    /**
     * Bound to the main looper, so adapter updates and retries queued here always run on the UI
     * thread, whatever thread sends them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what){
                case UPDATE_MOST_USED_SERVICE_LIST:
                    List<ServiceModel> list = (List<ServiceModel>) msg.obj;
                    mAdapter.setData(list);
                    break;
                case CHECK_MOST_USED_SERVICE:
                    tryGetMostUsedService();
                    break;
                case REGISTER_CONTENT_OBSERVER:
                    tryRegisterContentObserver();
                    break;
            }
        };
    };
    /**
     * Orders by usedCount descending, then lastUsedTime descending. For example, counts 5 and 3
     * put the 5 first; equal counts with times 200 and 100 put 200 first.
     */
    Comparator mComparator = new Comparator<ServiceModel>() {
        @Override
        public int compare(ServiceModel lhs, ServiceModel rhs) {
            int des = rhs.getUsedCount() - lhs.getUsedCount();
            if(des == 0) {
                des = rhs.getLastUsedTime() < lhs.getLastUsedTime() ? -1 : (rhs.getLastUsedTime() == lhs.getLastUsedTime() ? 0 : 1);
            }
            return des;
        }
    };

    public MostUsedServiceLayout(Context context) {
		super(context);
		init(context);
	}

	public MostUsedServiceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    /**
     * 设置是否永远隐藏，应在调用Resume方法之前调用，否则还是会显示的
     * @param viewGoneFirst
     */
    public void setAlwaysHide(boolean viewGoneFirst) {
        this.mAlwaysHide = viewGoneFirst;
    }

    /**
     * 在需要刷新视图的地方调用
     */
    public void onResume() {
        // With mAlwaysHide set this does nothing. Otherwise a GONE view triggers a fresh query,
        // and visibility then follows the adapter count, which includes the show-more tile.
        if(!mAlwaysHide) {
            if (getVisibility() == GONE || mNeedCheckData) {
                mNeedCheckData = false;
                updateView();
            }
            if(getMostUsedServiceCount() > 0) {
                setVisibility(VISIBLE);
            } else if(getMostUsedServiceCount() <= 0) {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Clears every queued handler message and posted runnable and unregisters the observers, so no
     * refresh or sync check runs after the host is done.
     */
    public void dispose(){
        mHandler.removeCallbacksAndMessages(null);
        removeCallbacks(updateListRunnable);
        removeCallbacks(syncFavoritedServiceRunnable);
        unregisterContentObserver();
    }

	/**
	 * Builds the view tree and starts the data flow. The adapter must exist before setVisibility
	 * and the query run, because both read mAdapter.
	 */
	@SuppressLint({ "DrawAllocation", "NewApi" })
	private void init(Context context) {
        mContext = context;
		View view = LayoutInflater.from(context).inflate(R.layout.grid_view_for_most_used_service_layout, null);
        mTvTopTitle = (TextView) view.findViewById(R.id.tv_top_title_most_used_service);
        mTvBottomTitle = (TextView) view.findViewById(R.id.tv_bottom_title_most_used_service);
        mBottomLineView = view.findViewById(R.id.line_bottom_most_used_service);
		// The root is inflated without a parent, so it can come back with no layout params; full
		// width and wrapped height are forced before it is added.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		view.setLayoutParams(lp);
        addView(view);
        mServiceView = (NoScrollGridView) view.findViewById(R.id.gv_most_used_service);
        mAdapter = new ServiceViewAdapter();
        mServiceView.setAdapter(mAdapter);
        // With the adapter still empty and the view already visible, the overridden setVisibility
        // turns this into GONE. The following query's setData makes it visible again once rows
        // exist.
        setVisibility(VISIBLE);
        tryGetMostUsedService();
        tryRegisterContentObserver();
        // First favourites-sync check runs one second after construction.
        postDelayed(syncFavoritedServiceRunnable, 1000);
	}

    /**
     * Wraps the query; on any exception it replaces any queued retry with a single new one a
     * second later, and repeats until a query succeeds.
     */
    private void tryGetMostUsedService(){
        try {
            getMostUsedService();
        } catch (Exception e){
            e.printStackTrace();
            mHandler.removeMessages(CHECK_MOST_USED_SERVICE);
            mHandler.sendEmptyMessageDelayed(CHECK_MOST_USED_SERVICE, 1000L);
        }
    }

    /**
     * Unregisters before registering so repeated calls never leave the same observer registered
     * twice. A failure schedules one retry after a second.
     */
    private void tryRegisterContentObserver(){
        try {
            unregisterContentObserver();
            registerContentObserver();
        } catch (Exception e){
            e.printStackTrace();
            mHandler.removeMessages(REGISTER_CONTENT_OBSERVER);
            mHandler.sendEmptyMessageDelayed(REGISTER_CONTENT_OBSERVER, 1000L);
        }
    }

    public void setTopTitle(String title){
        if(mTvTopTitle != null){
            mTvTopTitle.setText(title);
        }
    }

    public void setBottomTitle(String title){
        if(mTvBottomTitle != null){
            mTvBottomTitle.setText(title);
        }
    }

    public TextView getTopTitleView(){
        return mTvTopTitle;
    }

    public TextView getBottomTitleView(){
        return mTvBottomTitle;
    }

    public void setBottomVisibility(boolean isShow){
        mTvBottomTitle.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * Exceptions are swallowed, so calling this before registration, or with an observer that was
     * never created, has no effect.
     */
    private void unregisterContentObserver(){
        try {
            mContext.getContentResolver().unregisterContentObserver(mDataChangedObserver);
            mContext.getContentResolver().unregisterContentObserver(mServiceDataChangedObserver);
        } catch (Exception e){}
    }

    private void registerContentObserver() {
        // The URI covers the ServiceModel table, and registration passes true for descendants, so
        // changes to individual rows also notify.
        Uri uri = ContentProvider.createUri(ServiceModel.class, null);
        if(mDataChangedObserver == null) {
            // Created only on the first registration and reused afterwards, so unregister and
            // register always act on the same instance.
            mDataChangedObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    LogPrint.debug(TAG, "onChange");
                    // Debounce: each change cancels the pending refresh and reschedules it. A
                    // burst of writes within one second therefore ends in a single query.
                    removeCallbacks(updateListRunnable);
                    postDelayed(updateListRunnable, 1000);
                }
            };
        }
        mContext.getContentResolver().registerContentObserver(uri, true,
            mDataChangedObserver);
    }

    @Override
    public void setVisibility(int visibility) {
        // A request for VISIBLE becomes GONE when mAlwaysHide is set or the adapter is empty, but
        // only while the view is already VISIBLE. From GONE, a VISIBLE request goes through
        // unchanged.
        if(mAlwaysHide && getVisibility() == VISIBLE && visibility ==
                VISIBLE){
            super.setVisibility(GONE);
        } else if(visibility == VISIBLE && getVisibility() == VISIBLE &&
                mAdapter.getCount() <= 0){
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }

    /**
     * Calls the query directly, without the retry wrapper, so any exception reaches the caller.
     */
    public void updateView(){
		getMostUsedService();
	}

	public int getMostUsedServiceCount(){
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

    /**
     * While the view is shown and has real services, this stops itself. Otherwise it launches a
     * favourites sync on a worker thread and checks again every five seconds until services
     * appear.
     */
    Runnable syncFavoritedServiceRunnable = new Runnable() {
        @Override
        public void run() {
            // A count of 1 or less means at most the show-more tile, i.e. no real services yet.
            if (!mAlwaysHide && (getVisibility() == GONE ||
                    (mAdapter != null && mAdapter.getCount() <= 1))) {
                removeCallbacks(this);
                // 同步线程仍在运行时不再重复启动
                if(syncFavoritedServiceThread == null ||
                        !syncFavoritedServiceThread.isAlive()) {
                    syncFavoritedServiceThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ModuleApiManager.getDiscoveryApi().syncFavoritedService();
                        }
                    });
                    syncFavoritedServiceThread.start();
                }
                // Reposted each time the condition holds. Together with the isAlive check, at most
                // one sync thread runs at a time.
                postDelayed(this, 5000);
            } else {
                removeCallbacks(this);
            }
        }
    };

    /**
     * Last sync thread started, kept so a still-running one is not started again.
     */
    Thread syncFavoritedServiceThread;

    private void getMostUsedService() {
        LogPrint.debug(TAG, "------------------getMostUsedService------------------");
        // After usage count and recency, rows are ordered by recommend (1, then 2, then 0, then
        // any other value) and finally by orderNo. For example, two unused rows with equal times
        // and recommend 2 and 0 map to 20 and 30, so the recommend-2 row comes first.
        List<ServiceModel> mostUsedServices = new Select().from
                (ServiceModel.class).orderBy("usedCount desc,lastUsedTime desc ," +
                "(case recommend when 1 then 10 " +
                " when 2 then 20 when 0 then 30 else 40 end)asc,orderNo asc").execute();
        List<ServiceModel> temp = new ArrayList<>();
        List<String> tempIds = new ArrayList<>();
        if(mostUsedServices != null) {
            for (ServiceModel model : mostUsedServices){
                // Stops at seven entries or at the first repeated id; a duplicate ends the scan
                // rather than being skipped.
                if(temp.size() >= 7 || tempIds.contains(model.getId())){
                    break;
                }
                temp.add(model);
                tempIds.add(model.getId());
            }
        }
        // The loop never exceeds seven entries, so any non-empty result gets the show-more tile,
        // for at most eight items.
        if(temp.size() <= 7 && temp.size() > 0) {
            ServiceModel mostUsedServiceModel = new ServiceModel();
            mostUsedServiceModel.setName(SHOW_MORE_STR);
            temp.add(mostUsedServiceModel);
        }
        LogPrint.debug(TAG, "size:" + temp.size());
        if(temp != null && !temp.isEmpty()) {
            if(mAdapter != null) {
                // The first fill is applied at once. Later lists wait one second and replace any
                // still-pending list, so only the latest one reaches the adapter.
                if(mAdapter.getCount() <= 0){
                    mAdapter.setData(temp);
                } else {
                    mHandler.removeMessages(UPDATE_MOST_USED_SERVICE_LIST);
                    Message message = new Message();
                    message.what = UPDATE_MOST_USED_SERVICE_LIST;
                    message.obj = temp;
                    mHandler.sendMessageDelayed(message, 1000L);
                }
            }
        } else {
         	// An empty result empties the adapter, dropping any refresh still pending, and hides
         	// the view.
         	mHandler.removeMessages(UPDATE_MOST_USED_SERVICE_LIST);
         	mAdapter.setData(temp);
         	setVisibility(GONE);
        }
    }

    /**
     * Seeds seven default services as used, for the logged-in user only, when fewer than seven
     * rows have mostUsedOrder above zero. The inserts run in one ActiveAndroid transaction.
     */
    @Deprecated
    public static void initData(){
        boolean transactionStarted = false;
        try {
            String userId = null;
            try {
                LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                if(loginInfo != null){
                    userId = loginInfo.getUserId();
                }
                LogPrint.debug(TAG, "userId:" + userId);
                if(userId == null){
                    return;
                }
                List<ServiceModel> mostUsedServiceModels = new Select().from
                        (ServiceModel.class)
                        .where("mostUsedOrder > 0").execute();
                // Seven or more rows with a mostUsedOrder already count as enough, so nothing is
                // seeded.
                if(mostUsedServiceModels != null && mostUsedServiceModels.size() >= 7){
                    return;
                }
                // The flag lets finally end the transaction only when it actually began. The
                // transaction is marked successful only if all seven calls return without
                // throwing.
                ActiveAndroid.beginTransaction();
                transactionStarted = true;
                // Offsets from now descend from +8 to +2, so under lastUsedTime desc the seeds
                // sort in the order written. With now = 1000, the first gets 1008 and the last
                // gets 1002.
                long dataLong = new java.util.Date().getTime();
                // The map is reused: each put replaces the previous service's values before the
                // next call reads them.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("serviceName", "请示");
                params.put("serviceKey", "appUrl=LinkOl/Modular/other/askList.html");
                params.put("lastUseTime", String.valueOf(8+dataLong));
                tryToInsertMostUsedServiceModels(params);
                params.put("serviceName", "汇报");
                params.put("serviceKey", "appUrl=LinkOl/Modular/other/reportList.html");
                params.put("lastUseTime", String.valueOf(7+dataLong));
                tryToInsertMostUsedServiceModels(params);
                params.put("serviceName", "签到");
                params.put("serviceKey", "appUrl=LinkOl/Modular/other/signList.html");
                params.put("lastUseTime", String.valueOf(6+dataLong));
                tryToInsertMostUsedServiceModels(params);
                params.put("serviceName", "客户");
                params.put("serviceKey", "appUrl=LinkOl/Modular/CRM/customerList.html");
                params.put("lastUseTime", String.valueOf(5+dataLong));
                tryToInsertMostUsedServiceModels(params);
                params.put("serviceName", "销售");
                params.put("serviceKey", "appUrl=LinkOl/Modular/Invoicing/salesOrdersList.html");
                params.put("lastUseTime", String.valueOf(4+dataLong));
                tryToInsertMostUsedServiceModels(params);
                params.put("serviceName", "库存");
                params.put("serviceKey", "appUrl=LinkOl/Modular/Invoicing/stockList.html");
                params.put("lastUseTime", String.valueOf(3+dataLong));
                tryToInsertMostUsedServiceModels(params);
                params.put("serviceName", "账款");
                params.put("serviceKey", "appUrl=LinkOl/Modular/CWGL/accountsReceivableList.html");
                params.put("lastUseTime", String.valueOf(2+dataLong));
                tryToInsertMostUsedServiceModels(params);
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e){
                LogPrint.debug(TAG, "e:" + e.toString());
                e.printStackTrace();
            }
        } finally {
            if(transactionStarted) {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Marks one existing service as used once, matching it by a substring of its action params.
     * Nothing happens without params, a logged-in user, a match, or when the match already has a
     * usage count.
     */
    private static void tryToInsertMostUsedServiceModels(HashMap<String, String> params){
        LogPrint.debug(TAG, "tryToInsertMostUsedServiceModels");
        if(params == null)
            return;
        String userId = null;
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        if(loginInfo != null){
            userId = loginInfo.getUserId();
        }
        if(userId == null)
            return;
        String lastUseTime = params.get("lastUseTime");
        String actionParams = params.get("serviceKey");
        if(actionParams != null) {
            // 按actionParams模糊查找对应的服务
            try {
                // Wrapping the key in % makes a LIKE-style substring match. A bad lastUseTime
                // makes parseLong throw, and the catch below skips that service.
                ServiceModel serviceModel = ServiceModel.searchByActionParams("%" +
                        actionParams + "%");
                if (serviceModel != null && serviceModel.getUsedCount() <= 0) {
                    serviceModel.setLastUsedTime(Long.parseLong(lastUseTime));
                    if(serviceModel.getUsedCount() <= 0) {
                        serviceModel.setUsedCount(1);
                    }
                    serviceModel.save();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Target of the observer debounce, and removed again in dispose.
     */
    Runnable updateListRunnable = new Runnable() {
        @Override
        public void run() {
            getMostUsedService();
        }
    };

    /**
     * 最近使用的服务的适配器
     */
    private class ServiceViewAdapter extends BaseAdapter implements OnClickListener{
        /**
         * Holds the exact list passed to setData; no copy is made.
         */
        private List<ServiceModel> mMostUsedServices;

        /**
         * Makes the layout visible for a non-empty list but never hides it. Hiding on empty
         * results is done by getMostUsedService.
         */
        public void setData(List<ServiceModel> serviceModels){
            mMostUsedServices = serviceModels;
            if(serviceModels != null && serviceModels.size() > 0){
                MostUsedServiceLayout.this.setVisibility(ViewGroup.VISIBLE);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMostUsedServices == null ? 0 : mMostUsedServices.size();
        }

        @Override
        public Object getItem(int position) {
            return mMostUsedServices == null ? null :
                    mMostUsedServices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through ViewHolder. Each row's tag under the name view id is either the
         * sentinel name or the service id, and onClick reads that tag back.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(MostUsedServiceLayout.this.mContext)
                        .inflate(R.layout.most_used_service_view_item_layout,
                                null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name_most_used_service_item);
                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_icon_most_used_service_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ServiceModel model = (ServiceModel) getItem(position);
            String name = model.getName();
            if (SHOW_MORE_STR.equals(name)) {
                holder.tvName.setText("更多");
                holder.ivIcon.setImageResource(R.drawable.more_most_used_service);
                convertView.setTag(R.id.tv_name_most_used_service_item, name);
            } else {
                holder.tvName.setText(name);
                // The default icon is set before the asynchronous load, so a recycled row does not
                // show the previous service's image meanwhile.
                holder.ivIcon.setImageResource(R.drawable.ic_service_default);
                if(model != null && !TextUtils.isEmpty(model.getIcon())){
                    ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model
                            .getIcon()), holder.ivIcon);
                }
                convertView.setTag(R.id.tv_name_most_used_service_item, model.getId());
            }
            convertView.setOnClickListener(this);
            return convertView;
        }

        private class ViewHolder {
            private TextView tvName;
            private ImageView ivIcon;
        }

        /**
         * The show-more tile opens the category fragment in NormalFragmentActivity. Any other tag
         * is looked up as a service id and, if found, started through the discovery API.
         */
        @Override
        public void onClick(View v) {
            String nameOrId = (String) v.getTag(R.id.tv_name_most_used_service_item);
            LogPrint.debug(TAG, "onClick:" + nameOrId);
            if (SHOW_MORE_STR.equals(nameOrId)) {
                try {
                    // Loaded by name through reflection. If the class is absent or cannot be
                    // instantiated, the exception is printed and the click does nothing.
                    Class<?> clazz = Class.forName
                            ("com.quaviro.sled.fragment.ContactServiceCategoryFragment");
                    Fragment fragment = ((Fragment) clazz.newInstance());
                    Intent intent = NormalFragmentActivity.makeIntent(
                            MostUsedServiceLayout.this.mContext,
                            fragment.getClass());
                    intent.putExtra("title", "更多应用");
                    mContext.startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if(nameOrId != null){
                ServiceModel serviceModel = ServiceModel.getById(nameOrId);
                LogPrint.debug(TAG, "serviceModel:" + serviceModel);
                if(serviceModel != null) {
                    ModuleApiManager.getDiscoveryApi().startService(mContext, serviceModel);
                }
            }
        }
    }
}
