/*
 * Shows one level of an organization tree in a contact selector: an optional entry for the user's
 * own enterprise, then the members of orgId, then its child organizations. init() and initViews()
 * can run in either order, and whichever runs second calls setListAdapter. setListAdapter installs
 * a fresh adapter over the inherited dataList and starts a background task that queries the
 * database. The task builds its rows off the UI thread, hands them to dataList in onPostExecute,
 * and then swaps the loader view for the list. Enterprise rows toggle selection themselves, while
 * user and organization rows are drawn by the OnListener callbacks.
 */
package com.quaviro.contact.selector;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.contact.view.viewholder.DEnterpriseSelectorViewHolder;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DOrganizationModel_Table;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SplitLineView;
import com.quaviro.sled.view.ViewUtil;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactSelectorOrganListFragment extends ContactSelectorBaseContentFragment {

    /**
     * Tag for the debug logs that timestamp each stage of the load task.
     */
    private static final String TAG = "ContactSelectorOrganListFragment";
    protected View rootView;
    protected BGAdapter adapter;
    /**
     * Identity of the last child organization added by the most recent load, or null when that
     * load found none; getView hides that row's split line.
     */
    protected Object lastOrgan;
    protected OnListener listener;
    private ListView mListView;
    private View mLogoLoaderRootView;
    private LoaderView mLogoLoaderView;
    /**
     * The load in progress, kept so setListAdapter does not start a second one and so onDestroy
     * can cancel it.
     */
    protected AsyncTask<Void, Integer, Long> mLoadAsyncTask;
    /**
     * Parent organization whose members and children are listed; when it is empty, the member
     * query is also limited to the logged-in user's enterprise code.
     */
    protected String orgId;

    public ContactSelectorOrganListFragment() {}

    public ContactSelectorOrganListFragment(String orgId) {
        this.orgId = orgId;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // The view is inflated without a parent, so layout params from the XML root are not
        // applied against the container.
        rootView = inflater.inflate(R.layout.contact_organization_list_fragment_layout, null);
        // An opaque background is set and the view is raised so it fully covers anything drawn
        // beneath it in the container.
        rootView.bringToFront();
        rootView.setBackgroundColor(0xFFf2f2f2);
        return rootView;
    }
    
    @Override
    protected void initViews() {
        super.initViews();
        mListView = (ListView) findViewById(R.id.lv_contact_organization_list_fragment);
        mLogoLoaderRootView = findViewById(R.id.loader_root_view);
        mLogoLoaderView = (LoaderView) findViewById(R.id.status_view_base_refresh);
        // The loader's own background is made transparent so the fragment's grey background shows
        // through it.
        mLogoLoaderView.findViewById(R.id.root_view).setBackgroundColor(0x00000000);
        // An empty listener still makes the loader overlay clickable, so taps on it are consumed
        // and do not reach views behind it.
        mLogoLoaderRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ViewUtil.initListViewStyle(mListView);
        // Covers the case where init() was called before the views existed; the load waits until
        // mListView and the loader are found.
        if(isInited)
            setListAdapter();
    }
    
    protected boolean isInited = false;
    /**
     * Idempotent: only the first call has effect. If the view has not been created yet, loading is
     * deferred to initViews.
     */
    public void init(){
        if(!isInited){
            isInited = true;

            if(rootView != null)
                setListAdapter();
        }

    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    @Override
    void notifyDataSetChanged() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroy() {
        // Cancelling with interruption keeps a finished query from touching views after the
        // fragment is gone.
        if(AsyncHttpRequestClient.isAsyncTaskRunning(mLoadAsyncTask))
            mLoadAsyncTask.cancel(true);
        super.onDestroy();
    }

    protected void setListAdapter(){
        // Rows are not added here; the load task appends them in onPostExecute. If a load is
        // already running, no new one starts, and the running one fills the cleared list.
        dataList.clear();

        mListView.setAdapter(adapter = new BGAdapter() {
            protected boolean hasSelfEnterprise;
            @Override
            protected int getPaddingLeftDip() {
                // Items are indented further in multi-select mode, presumably to leave room for a
                // checkbox.
                if(isMulitSelectMode())
                    return 85;
                return 53;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object obj = dataList.get(position);
                View itemView = super.getView(position, convertView, parent);
                Integer splitLinePaddingLeft = null;
                // Exact class comparison, not instanceof, so a subclass instance falls through to
                // the lastOrgan identity check.
                if(obj.getClass().equals(DOrganizationModel.class)){
                    //部门:
                    splitLinePaddingLeft = (int) UnitConverter.applyDimension(BaseApplication.Instance,1,53);
                }
                else if(obj.getClass().equals(DEnterpriseModel.class)){
                    splitLinePaddingLeft = 0;
                }
                else if(lastOrgan == obj){
                    // -1 is a sentinel meaning hide the separator rather than a padding value.
                    splitLinePaddingLeft = -1;
                }
                if(splitLinePaddingLeft != null){
                    // Only the last SplitLineView inside the item is adjusted, so separators
                    // nested earlier in the item keep their own settings.
                    ArrayList<SplitLineView> finded = ViewUtil.findViewsByType(itemView, SplitLineView.class);
                    if(finded.size() > 0){
                        SplitLineView lastLineView = finded.get(finded.size() - 1);
                        if(splitLinePaddingLeft == -1)
                            lastLineView.setVisibility(View.GONE);
                        else{
                            lastLineView.setVisibility(View.VISIBLE);
                            lastLineView.setPaddingLeft(splitLinePaddingLeft);
                        }

                    }
                }
                return itemView;
            }
            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // Branches on getItemViewType, so each row object's runtime type decides which
                // cast below is made.
                switch (getItemViewType(position)) {
                    case 0:// 用户
                    {
                        DUserModel userModel = (DUserModel) dataList.get(position);
                        // Requires setOnListener to have been called before user or organization
                        // rows are shown.
                        convertView = listener.onCreateUserItemView(userModel, convertView);
                    }
                    break;
                    case 1:// 部门
                    {
                        DOrganizationModel organizationModel = (DOrganizationModel) dataList.get(position);
                        convertView = listener.onCreateOrgItemView(organizationModel, convertView);
                    }
                    break;
                    case 2:// 分组头
                    {
                        // Group-header rows are plain Strings in dataList; the recycled header
                        // view is reused and only its text is replaced.
                        final String text = (String) dataList.get(position);
                        if (convertView == null)
                            convertView = inflater.inflate(R.layout.list_group_head2, null);
                        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
                        textView.setText(text);
                    }
                    break;
                    case 3:// 企业
                    {
                        final DEnterpriseModel enterpriseModel = (DEnterpriseModel) dataList.get(position);
                        final DEnterpriseSelectorViewHolder enterpriseViewHolder;
                        // The holder is stored as the view's tag so a recycled enterprise view can
                        // be rebound without creating it again.
                        if(convertView == null) {
                            enterpriseViewHolder = new DEnterpriseSelectorViewHolder(getActivity());
                            enterpriseViewHolder.itemView.setTag(enterpriseViewHolder);
                            convertView = enterpriseViewHolder.itemView;
                        }else {
                            enterpriseViewHolder = (DEnterpriseSelectorViewHolder) convertView.getTag();
                        }
                        enterpriseViewHolder.setModel(enterpriseModel);
                        // The listener is set again on every bind so that it captures the model at
                        // this position, not the one the recycled view last showed.
                        enterpriseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The new state comes from the checkbox, is written to both the
                                // view and the model, then reported through the inherited
                                // choose().
                                boolean checked = !enterpriseViewHolder.checkedView.isChecked();
                                enterpriseViewHolder.checkedView.setChecked(checked);
                                enterpriseModel.setChecked(checked);
                                choose(new SelectorModel(enterpriseModel));
                            }
                        });
                    }
                    break;
                }
                return convertView;
            }

            @Override
            public long getItemId(int i) {
                // Positions double as ids, so ids are not stable across reloads.
                return i;
            }

            @Override
            public Object getItem(int i) {
                return dataList.get(i);
            }

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // dataList may hold only these four kinds of object; anything else gets -1, which
                // falls outside the 0 to 3 range that getViewTypeCount declares.
                if (obj instanceof DUserModel)
                    return 0;
                else if (obj instanceof DOrganizationModel)
                    return 1;
                else if (obj instanceof String)
                    return 2;
                else if (obj instanceof DEnterpriseModel)
                    return 3;
                return -1;
            }

            @Override
            public int getViewTypeCount() {
                return 4;
            }
        });

        // Also true when no task has been created yet, so the first call always starts a load.
        if (!AsyncHttpRequestClient.isAsyncTaskRunning(mLoadAsyncTask)) {
            LogPrint.debug(TAG, "start time1:"+new Date().toString());
            mLoadAsyncTask = new AsyncTask<Void, Integer, Long>() {
                // The rows are built here off the UI thread and reach dataList, which the adapter
                // reads, only in onPostExecute.
                private final ArrayList<Object> rows = new ArrayList<>();

                @Override
                protected void onPreExecute() {
                    //显示提示框
                    mListView.setVisibility(View.GONE);
                    // The list is hidden while loading so the cleared, empty adapter is never
                    // seen.
                    mLogoLoaderView.setVisibility(View.VISIBLE);
                    mLogoLoaderView.setStatus(LoaderView.Status.LOADING);
                    LogPrint.debug(TAG, "onPreExecute time:"+new Date().toString());
                }

                @Override
                protected Long doInBackground(Void... params) {
                    LogPrint.debug(TAG, "doInBackground start time:"+new Date().toString());
                    // Reset first so a reload that finds no child organizations leaves no stale
                    // row marked as last.
                    lastOrgan = null;
                    // 0x4: 企业
                    if(isHasSelfEnterprise() && (getDataType() & IContactApi.DATATYPE_ORGANIZATION) != 0){
                        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                        DEnterpriseModel enterpriseModel = DEnterpriseModel.getEnterpriseByECode(self.getECode());
                        // If the enterprise is not stored locally, a model is built from the login
                        // user's enterprise code and name, so the row can still be shown.
                        if (enterpriseModel == null){
                            enterpriseModel = new DEnterpriseModel();
                            enterpriseModel.setECode(self.getECode());
                            enterpriseModel.setName(self.getEName());
                        }
                        rows.add(enterpriseModel);
                    }
                    // The child query is only built here; it runs after the user query, so users
                    // come before organizations in the rows.
                    Where<DOrganizationModel> subOrgWhere = DOrganizationModel.getChildOrganQuery(null, orgId);
                    // 排除指定忽略的组织
                    if (getOrganizationIgnoreList().size() > 0) {
                        subOrgWhere.and(DOrganizationModel_Table.orgId.notIn(getOrganizationIgnoreList()));
                    }

                    // 0x1: 启用的用户, 0x40: 禁用的用户
                    boolean isIncludeEnabled = (getDataType() & IContactApi.DATATYPE_USER) != 0;
                    boolean isNoIncludeDisabled = (getDataType() & IContactApi.DATATYPE_DISABLE_USER) != 0;

                    // For example, with only DATATYPE_USER set the clause becomes isEnable = true.
                    // With both bits set it matches either value, and with neither set no users
                    // are queried.
                    if (isIncludeEnabled || isNoIncludeDisabled) {
                        NameAlias userAlias = new NameAlias("A");
                        NameAlias userOrgRelaAlias = new NameAlias("B");
                        // The two aliases name the user table and the user-organization relation
                        // table in the joined query, and the conditions below are qualified with
                        // userAlias.
                        Where<DUserModel> memberWhere = DUserModel.getUserQueryByOrgId(null, userAlias, userOrgRelaAlias, orgId, null);
                        if(TextUtils.isEmpty(orgId))
                            memberWhere.and(DUserModel_Table.eCode.withTable(userAlias).eq(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getECode()));
                        ConditionGroup enableCondition = ConditionGroup.clause();
                        if (isIncludeEnabled)
                            enableCondition.or(DUserModel_Table.isEnable.withTable(userAlias).eq(true));
                        if (isNoIncludeDisabled)
                            enableCondition.or(DUserModel_Table.isEnable.withTable(userAlias).eq(false));
                        memberWhere.and(enableCondition);
                        List<DUserModel> memberList = memberWhere.queryList();

                        // 排除指定忽略的人
                        if (getUserIgnoreList().size() > 0 && memberList.size() > 0) {
                            // removeAll matches by DUserModel.equals, so excluded users must
                            // compare equal to the queried ones.
                            memberList.removeAll(getUserIgnoreList());
                        }

                        if (memberList.size() > 0)
                            rows.addAll(memberList);
                    }
                    List<DOrganizationModel> subOrgList = subOrgWhere.queryList();
                    if (subOrgList.size() > 0) {
                        rows.addAll(subOrgList);
                        // Records the identity of the final organization row so getView can hide
                        // its separator as the end of the list.
                        lastOrgan = subOrgList.get(subOrgList.size() - 1);
                    }
                    // Checked state is applied to the rows before they reach the adapter, so the
                    // first draw already shows prior selections.
                    setDataListChecked(rows);
                    LogPrint.debug(TAG, "doInBackground end time:"+new Date().toString());
                    return null;
                }

                @Override
                protected void onPostExecute(Long aLong) {
                    LogPrint.debug(TAG, "onPostExecute time:"+new Date().toString());
                    // dataList is changed only here, on the UI thread, right before the adapter is
                    // notified.
                    dataList.addAll(rows);
                    if(dataList.isEmpty()){
                        mListView.setVisibility(View.GONE);
                        mLogoLoaderView.setVisibility(View.VISIBLE);
                        // The loader switches to an empty state with a "no data" message instead
                        // of showing a blank list.
                        mLogoLoaderView.setStatus(LoaderView.Status.EMPTY, "没有数据");
                    }else{
                        mListView.setVisibility(View.VISIBLE);
                        mLogoLoaderView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }.executeOnExecutor(com.quaviro.sled.BaseApplication.Instance.getThreadPool());
            LogPrint.debug(TAG, "start time2:"+new Date().toString());
        }
    }

    public void setOnListener(OnListener l) {
        listener = l;
    }

    /**
     * Read on the background thread during the load, so it must be set before init triggers
     * loading to take effect.
     */
    protected boolean hasSelfEnterprise;


    public boolean isHasSelfEnterprise() {
        return hasSelfEnterprise;
    }

    public void setHasSelfEnterprise(boolean hasSelfEnterprise) {
        this.hasSelfEnterprise = hasSelfEnterprise;
    }

    /**
     * Builds or rebinds the row views for users and organizations; convertView may be null or a
     * recycled view of the same type.
     */
    public static interface OnListener{
        View onCreateUserItemView(DUserModel userModel, View convertView);
        View onCreateOrgItemView(DOrganizationModel organizationModel, View convertView);
    }
}
