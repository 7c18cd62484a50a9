/*
 * Lists the people and sub-organizations directly under one organization, given by the orgId
 * passed to the constructor. Loading waits until both init() has been called and the view exists:
 * whichever happens second calls setListAdapter. setListAdapter installs an adapter over dataList
 * and starts one background query for users and child organizations, then fills dataList on the UI
 * thread. Subclasses can change click handling through onUserClick, onOrganClick and
 * onAvatarClickListener.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.OrganizationListItemView;
import com.quaviro.sled.view.SplitLineView;
import com.quaviro.sled.view.UserListItemView;
import com.quaviro.sled.view.UserListItemViewWithDivider;
import com.quaviro.sled.view.ViewUtil;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ContactOrganizationListFragment extends CMBaseFragment {
    /**
     * Tag used by the timing debug logs around each load.
     */
    private static final String TAG = "ContactOrganizationListFragment";
    protected View rootView;
    protected BaseAdapter adapter;
    private ListView mListView;
    /**
     * Holds three kinds of rows: DUserModel rows, DOrganizationModel rows and String section
     * headers. getItemViewType maps them to types 0, 1 and 2.
     */
    protected List<Object> dataList = new ArrayList<Object>();
    /**
     * Last child organization from a load; getView compares rows to it by reference and hides that
     * row's final divider, so the list has no trailing split line.
     */
    protected Object lastOrgan;
    protected LayoutInflater inflater;

    /**
     * Set by init(); onViewCreated checks it so that a view created after init() still starts
     * loading.
     */
    protected boolean isInited = false;

    /**
     * 加载动画布局
     */
    private LoaderView mLogoLoaderView;

    /**
     * Kept so that setListAdapter does not start a second load while one is running, and so
     * onDestroy can cancel it.
     */
    protected AsyncTask<Void, Integer, Long> mLoadAsyncTask;

    /**
     * Null when the no-argument constructor is used; both queries receive it as the parent
     * organization.
     */
    protected String orgId;

    protected View mLogoLoaderRootView;

    public ContactOrganizationListFragment() {
    }

    public ContactOrganizationListFragment(String orgId) {
        this.orgId = orgId;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with no parent and given a fixed #f2f2f2 background.
        rootView = inflater.inflate(R.layout.contact_organization_list_fragment_layout, null);
        rootView.bringToFront();
        rootView.setBackgroundColor(Color.parseColor("#f2f2f2"));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 控件初始化
        mListView = (ListView) findViewById(R.id.lv_contact_organization_list_fragment);
        mLogoLoaderView = (LoaderView) findViewById(R.id.status_view_base_refresh);
        mLogoLoaderRootView = findViewById(R.id.loader_root_view);
        mLogoLoaderView.findViewById(R.id.root_view).setBackgroundColor(Color.TRANSPARENT);
        // The empty listener makes the loader overlay clickable, so taps on it are consumed and do
        // not reach views underneath.
        mLogoLoaderRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ViewUtil.initListViewStyle(mListView);
        if (isInited)
            setListAdapter();
    }

    /**
     * Runs only once: later calls do nothing, and refresh() is the way to reload.
     */
    public void init() {
        if (!isInited) {
            isInited = true;
            if (rootView != null)
                setListAdapter();
        }
    }

    protected void setListAdapter() {
        // Clears old rows before the new adapter is set. If a load is still running, no new task
        // starts; the running task's rows go into the cleared list and it notifies the current
        // adapter field.
        dataList.clear();
        mListView.setAdapter(adapter = new BGAdapter() {
            @Override
            protected int getPaddingLeftDip() {
                // Left padding of 8 dip for the BGAdapter rows.
                return 8;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object obj = dataList.get(position);
                View view = super.getView(position, convertView, parent);
                // Only the row that is the last child organization loses its last SplitLineView.
                if (lastOrgan == obj) {
                    ArrayList<SplitLineView> views = ViewUtil.findViewsByType(view, SplitLineView.class);
                    if (views.size() > 0)
                        views.get(views.size() - 1).setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                    case 0:
                        DUserModel userModel = (DUserModel) dataList.get(position);
                        convertView = UserListItemViewWithDivider.getView(getActivity(), convertView, userModel, UserListItemView.POST_DESCRIPTION);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // onAvatarClickListener returns false by default, so the row opens
                                // the user card; a subclass returning true takes over both row and
                                // photo taps.
                                if (!onAvatarClickListener(userModel))
                                    onUserClick(userModel);
                            }
                        });
                        convertView.findViewById(R.id.photo_view).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onAvatarClickListener(userModel))
                                    ModuleApiManager.getContactApi().startContactUserCardActivity(getContext(), userModel.getUserId());
                            }
                        });
                        break;
                    case 1:
                        DOrganizationModel organizationModel = (DOrganizationModel) dataList.get(position);
                        convertView = OrganizationListItemView.getView(getActivity(), convertView, organizationModel);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike user rows, the organization row calls onOrganClick
                                // without asking onAvatarClickListener first.
                                onOrganClick(organizationModel);
                            }
                        });
                        convertView.findViewById(R.id.photo_view).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!onAvatarClickListener(organizationModel))
                                    ModuleApiManager.getContactApi().startContactOrganizationCardActivity(getContext(), organizationModel.getOrgId());
                            }
                        });
                        break;
                    case 2:
                        String txt = (String) dataList.get(position);
                        // A recycled view is reused only for the same type, so an existing
                        // convertView here is already a header layout.
                        if (convertView == null)
                            convertView = inflater.inflate(R.layout.list_group_head2, null);
                        TextView tv_group = (TextView) convertView.findViewById(R.id.text_view);
                        tv_group.setText(txt);
                        break;
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                if (obj instanceof DUserModel)
                    return 0;
                else if (obj instanceof DOrganizationModel)
                    return 1;
                else if (obj instanceof String)
                    return 2;
                // Types 0 to 2 match getViewTypeCount of 3, so dataList must hold only those three
                // classes.
                return -1;
            }

            @Override
            public int getViewTypeCount() {
                return 3;
            }
        });
        // Only one load runs at a time; a call made during a load reuses its results.
        if(!AsyncHttpRequestClient.isAsyncTaskRunning(mLoadAsyncTask)) {
            LogPrint.debug(TAG, "query start:" + DateUtil.generateMillisecondStr());
            mLoadAsyncTask = new AsyncTask<Void, Integer, Long>() {
                // The rows are built here off the UI thread and reach dataList, which the adapter
                // reads, only in onPostExecute.
                private final List<Object> rows = new ArrayList<Object>();

                @Override
                protected void onPreExecute() {
                    LogPrint.debug(TAG, "onPreExecute query start:" + DateUtil.generateMillisecondStr());
                    mListView.setVisibility(View.GONE);
                    mLogoLoaderRootView.setVisibility(View.VISIBLE);
                    mLogoLoaderView.setStatus(LoaderView.Status.LOADING);
                }

                @Override
                protected Long doInBackground(Void... params) {
                    LogPrint.debug(TAG, "doInBackground query user start:" + DateUtil.generateMillisecondStr());
                    // Aliases "A" (user) and "B" (user–org relation) are passed into the query
                    // builder; the eCode filter below uses alias A, so the two must agree.
                    NameAlias userAlias = new NameAlias("A");
                    NameAlias userOrgRelaAlias = new NameAlias("B");
                    Where<DUserModel> where = DUserModel.getUserQueryByOrgId(null, userAlias, userOrgRelaAlias, orgId, null);
                    where.and(DUserModel_Table.eCode.withTable(userAlias).eq(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getECode()));
                    List<DUserModel> userList = where.queryList();
                    if (userList.size() > 0)
                        rows.addAll(userList);
                    LogPrint.debug(TAG, "doInBackground query user end:" + DateUtil.generateMillisecondStr());
                    LogPrint.debug(TAG, "doInBackground query organ start:" + DateUtil.generateMillisecondStr());
                    List<DOrganizationModel> organList = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();
                    if (organList.size() > 0) {
                        // The header is added only when there are both users and child
                        // organizations. With 3 users and 2 orgs the rows are 3 users, the header
                        // and 2 orgs, which makes 6; with only 2 orgs there are just 2 rows and no
                        // header.
                        if (userList.size() > 0)
                            rows.add("子部门");
                        rows.addAll(organList);
                        // Updated only when child organizations exist.
                        lastOrgan = organList.get(organList.size() - 1);
                    }
                    LogPrint.debug(TAG, "doInBackground query organ end:" + DateUtil.generateMillisecondStr());
                    // The Long result is not used; onPostExecute works from rows.
                    return null;
                }

                @Override
                protected void onPostExecute(Long aLong) {
                    // Rows are appended to dataList on the UI thread, after setListAdapter has
                    // cleared it.
                    dataList.addAll(rows);
                    // An empty result keeps the list hidden and turns the loader to its EMPTY
                    // state with a message; otherwise the list replaces the loader.
                    if (dataList.isEmpty()) {
                        mListView.setVisibility(View.GONE);
                        mLogoLoaderRootView.setVisibility(View.VISIBLE);
                        mLogoLoaderView.setStatus(LoaderView.Status.EMPTY, "没有相关内容");
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mLogoLoaderRootView.setVisibility(View.GONE);
                    }

                    // The adapter is notified once the rows are in dataList.
                    adapter.notifyDataSetChanged();
                    LogPrint.debug(TAG, "onPostExecute query end:" + DateUtil.generateMillisecondStr());
                }
            }.executeOnExecutor(BaseApplication.Instance.getThreadPool());
        }
    }

    @Override
    public void onDestroy() {
        // With cancel(true) the worker thread may be interrupted, and onPostExecute does not run
        // afterwards, so a destroyed fragment's views are not touched.
        if(AsyncHttpRequestClient.isAsyncTaskRunning(mLoadAsyncTask)) {
            mLoadAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reloads from scratch by clearing dataList and starting a new load, unless one is already
     * running.
     */
    public void refresh() {
        setListAdapter();
    }

    /**
     * Hook for user rows; by default opens the user card for the row's userId.
     */
    protected void onUserClick(DUserModel userModel) {
        ModuleApiManager.getContactApi().startContactUserCardActivity(getContext(), userModel.getUserId());
    }

    /**
     * Hook for organization rows; by default opens the organization card for the row's orgId.
     */
    protected void onOrganClick(DOrganizationModel orgModel) {
        ModuleApiManager.getContactApi().startContactOrganizationCardActivity(getContext(), orgModel.getOrgId());
    }

    /**
     * 头像的点击事件
     */
    protected boolean onAvatarClickListener(BaseModel model) {
        // Returning true tells the callers in getView2 that the click was handled, which skips the
        // default card navigation.
        return false;
    }
}
