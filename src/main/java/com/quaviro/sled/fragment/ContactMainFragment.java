/*
 * Shows the signed-in user's contacts as a list split into letter sections, with a search bar, a
 * configurable menu header and an organization header above them. Rows come from one mixed list,
 * dataList, and the adapter picks each row's view type from the class or identity of its entry.
 * loadData fills that list: it queries friends on a computation thread, groups them by the first
 * pinyin letter, sorts the groups with "#" last, and appends them on the main thread. Content
 * observers and broadcasts only set hasChanged, and the list is rebuilt on the next resume, while
 * the organization header is refreshed on every resume and on user-context broadcasts.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.quaviro.contact.view.viewholder.DUserViewHolder;
import com.quaviro.enterprisemanage.EnterpriseManageMainFragment;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.XmlUtil;
import com.quaviro.sled.view.AlphabetBar;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.extend.EMenuView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

public class ContactMainFragment extends TabItemFragment {
    protected View backView;
    protected SearchBarView searchBarView;
    protected View headView;
    protected AlphabetBar alphabetBar;
    protected RecyclerView recyclerView;
    protected TextView letterDialog;
    /**
     * Holds the search bar, the menu header and the organization header first, then for each
     * section a String letter followed by that section's DUserModel entries; the index of an entry
     * is also its adapter position.
     */
    protected List<Object> dataList;
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    protected View headOrganView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no login, logout is called and null is returned, so no view hierarchy is built for
        // this fragment.
        if(!ModuleApiManager.getAuthApi().isLogin()){
            ModuleApiManager.getAuthApi().logout();
        } else {
            // Any Throwable from building the view is caught; the login state is checked again
            // because the session may have ended during setup, in which case logout is called and
            // null is returned.
            try {
                view = super.onCreateView(inflater, container, savedInstanceState);
            } catch (Throwable e) {
                e.printStackTrace();
                if (!ModuleApiManager.getAuthApi().isLogin()) {
                    ModuleApiManager.getAuthApi().logout();
                }
            }
        }
        return view;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied here.
        return inflater.inflate(R.layout.contact2_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The contact module is notified before the first load, and loadData then fills the list
        // once.
        ModuleApiManager.getContactApi().intoMain(getBaseActivity());
        loadData();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // A reload happens only if an observer or broadcast flagged a change while the fragment
        // was away; clearing the flag afterwards keeps the next resume from reloading again.
        if (hasChanged) {
            loadData();
            hasChanged = false;
        }
        // Runs on every resume, independent of hasChanged, so name, logo and admin button follow
        // the current login info.
        setOrganViews();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Resets the alphabet bar's touch state when the tab is paused.
        alphabetBar.resetState();
    }

    /**
     * Set from the observer's or receiver's callback and read and cleared in onFragmentResume; no
     * reload is done inside the callbacks themselves.
     */
    protected boolean hasChanged;
    ContentObserver dataChangedObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            hasChanged = true;
        }
    };

    BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasChanged = true;
        }
    };

    @Override
    protected void initReceivers() {
        super.initReceivers();
        // Watches the user, group, organization and account tables with notifyForDescendants true,
        // so a change to any row below each table URI marks the list as stale.
        Uri uri  = ContentProvider.createDUri(DUserModel.class, null);
        registerContentObserver(uri, true, dataChangedObserver);
        uri  = ContentProvider.createDUri(DGroupModel.class, null);
        registerContentObserver(uri, true, dataChangedObserver);
        uri  = ContentProvider.createDUri(DOrganizationModel.class, null);
        registerContentObserver(uri, true, dataChangedObserver);
        uri  = ContentProvider.createDUri(DAccountModel.class, null);
        registerContentObserver(uri, true, dataChangedObserver);
        registerReceiver(dataChangedReceiver,new IntentFilter(CommonStatic.ACTION_CONTACT_DATA_CHANGED));
        // The user-context receiver does not touch hasChanged; it redraws only the organization
        // header.
        registerReceiver(mUserContextChangeReceiver, new IntentFilter("action_user_context_change"));
    }
    @Override
    protected void initViews() {
        super.initViews();
        backView = rootView.findViewById(R.id.back_view);
        searchBarView = new SearchBarView(getActivity());
        alphabetBar = (AlphabetBar) findViewById(R.id.alphabetBar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        letterDialog = (TextView) findViewById(R.id.letter_dialog);
        // The header bar items are built first; initListView must run before createOrganHead
        // because it creates headView and the adapter, while headOrganView is inflated afterwards
        // and is only read once holders are created.
        initExtendHead();
        setSearchBarView();
        initListView();
        // "↑" jumps to the top; the other entries match the section keys built in loadData,
        // including "#" for names that do not start with A–Z.
        alphabetBar.setAlphabetBarData(new String[]{"↑", "A", "B",
                "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
                "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"});
        alphabetBar.setTextView(letterDialog);
        createOrganHead();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        alphabetBar.setOnTouchingLetterChangedListener(new AlphabetBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Searches dataList for a String equal to the touched letter, which can only be a
                // section header, and puts it at the top with zero offset; for example touching
                // "M" with no M section scrolls nowhere.
                if(!s.equals("↑")){
                    int len = dataList.size();
                    for(int i = 0; i< len; ++i){
                        Object obj = dataList.get(i);
                        if (s.equals(obj)){
                            layoutManager.scrollToPositionWithOffset(i, 0);
                            return;
                        }
                    }
                } else {
                    layoutManager.scrollToPosition(0);
                }
            }
        });
    }

    protected void setSearchBarView(){
        // The search bar is also placed in dataList as row 0, so its hint must be set before it is
        // shown.
        searchBarView.setHint(String.format("搜索"));
        if (ATCompileUtil.IS_GZMTR_EXTERNAL)
            searchBarView.setHint("按文字、拼音搜索");
        UnitySearchFragment.initStart(getContext(), searchBarView);
    }

    protected void initListView() {
        headView = new HeadView(getActivity());
        // The layout manager is kept in a field because the alphabet bar uses it for
        // position-based scrolling.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        setAdapter();
    }

    protected void loadData() {
        // A fresh list replaces the old one, and the adapter is notified at once so only the three
        // header rows show while the query runs.
        dataList = new ArrayList<>();
        dataList.add(searchBarView);
        dataList.add(headView);
        dataList.add(headOrganView);
        adapter.notifyDataSetChanged();
        // defer delays the database query until subscription, so it runs on the computation
        // scheduler set by subscribeOn and not on the calling thread.
        Observable.defer(new Func0<Observable<DUserModel>>() {
            @Override
            public Observable<DUserModel> call() {
                List<DUserModel> friendUserList = DUserModel.getFriendQuery(null).queryList();
                return Observable.from(friendUserList);
            }
        }).groupBy(new Func1<DUserModel, String>() {
            @Override
            public String call(DUserModel userModel) {
                // The section key is the first pinyin character, falling back to the name; for
                // example pinyin "zhangsan" gives "Z", and a name like "123" or an empty one gives
                // "#".
                String pinyin = userModel.getNamePinYin();
                if (TextUtils.isEmpty(pinyin))
                    pinyin = userModel.getName();
                if (TextUtils.isEmpty(pinyin))
                    return "#";
                String letter = pinyin.substring(0, 1).toUpperCase();
                if (!letter.matches("[A-Z]"))
                    letter = "#";
                return letter;
            }
        }).toSortedList(new Func2<GroupedObservable<String, DUserModel>, GroupedObservable<String, DUserModel>, Integer>() {
            @Override
            public Integer call(GroupedObservable<String, DUserModel> group1, GroupedObservable<String, DUserModel> group2) {
                // groupBy yields one group per key, so at most one "#" group exists; it is ordered
                // after every letter, and letters sort by String order, for example "A" < "B" <
                // "Z" < "#".
                String o1 = group1.getKey();
                String o2 = group2.getKey();
                if (o2.equals("#"))
                    return -1;
                else if (o1.equals("#"))
                    return 1;
                else
                    return o1.compareTo(o2);
            }
        }).flatMap(new Func1<List<GroupedObservable<String, DUserModel>>, Observable<GroupedObservable<String, DUserModel>>>() {
            @Override
            public Observable<GroupedObservable<String, DUserModel>> call(List<GroupedObservable<String, DUserModel>> groupedObservables) {
                // After the whole list of groups has been sorted, the groups are emitted again one
                // by one so the subscriber sees them in section order.
                return Observable.from(groupedObservables);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GroupedObservable<String, DUserModel>>() {

                    @Override
                    public void onCompleted() {
                        // The adapter is told about the groups once every group has been
                        // delivered, on the main thread.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list keeps the three header rows plus whatever sections
                        // were appended before the error.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(GroupedObservable<String, DUserModel> groupedObservable) {
                        // The key is appended before the group's users are subscribed, so every
                        // section starts with its String header row.
                        String key = groupedObservable.getKey();
                        dataList.add(key);
                        groupedObservable.subscribe(new Action1<DUserModel>() {
                            @Override
                            public void call(DUserModel letterUserModel) {
                                dataList.add(letterUserModel);
                            }
                        });
                    }
                });
    }

    protected void setAdapter(){
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter(){
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                // View types follow getItemViewType: 0, 1 and 4 each wrap one shared view
                // instance, so each of those rows can appear only once in the list.
                switch (viewType){
                    case 0:
                        viewHolder = new RecyclerView.ViewHolder(searchBarView){};
                        break;
                    case 1:
                        viewHolder = new RecyclerView.ViewHolder(headView){};
                        break;
                    case 2://联系人ViewHolder
                        viewHolder = new DUserViewHolder(getContext());
                        break;
                    case 3://分组信息ViewHolder
                        // Inflated with a null parent, so width and height are set explicitly to
                        // fill the row width.
                        TextView groupView = (TextView) inflater.inflate(R.layout.list_group_head, null);
                        groupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        viewHolder = new RecyclerView.ViewHolder(groupView){};
                        break;
                    case 4:
                        viewHolder = new RecyclerView.ViewHolder(headOrganView){};
                        break;
                }
                // Views with no layout parameters get RecyclerView ones that match the parent's
                // width and wrap their content.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only contact and letter rows need binding; the three header rows keep the single
                // views they were created with.
                switch (holder.getItemViewType()){
                    case 2://联系人ViewHolder
                        DUserModel userModel = (DUserModel) dataList.get(position);
                        DUserViewHolder userViewHolder = (DUserViewHolder) holder;
                        userViewHolder.setModel(userModel);
                        break;
                    case 3://分组信息ViewHolder
                        String letter = (String) dataList.get(position);
                        TextView groupView = (TextView) holder.itemView;
                        groupView.setText(letter);
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Identity checks come before the instanceof checks, so the header views are
                // matched by reference; a String entry is always a section letter.
                Object d = dataList.get(position);
                return d == searchBarView ? 0 :
                        d == headView ? 1 :
                        d instanceof DUserModel ? 2 :
                        d instanceof String ? 3 :
                        d == headOrganView ? 4 :
                        Integer.MIN_VALUE;
            }
        });

        // The divider is drawn through the overridden drawLine below, which decides row by row
        // whether any divider appears.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 10){

            Paint writePaint = new Paint();

            {
                writePaint.setColor(Color.WHITE);
            }

            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
                // A divider is drawn only for a contact row directly after another contact, so the
                // first row of each section gets none; contacts always follow the three header
                // entries, so position - 1 is never negative.
                Object obj = dataList.get(position);
                if(obj instanceof DUserModel){
                    Object preObj = dataList.get(position - 1);
                    if(!(preObj instanceof String)){
                        // A white strip is painted across the full width from x = 0 first, and the
                        // base line is then drawn over it.
                        c.drawRect(0,top,right,bottom,writePaint);
                        super.drawLine(c, left, top, right, bottom, paint, position);
                    }
                }
            }
        });
    }

    protected void createOrganHead(){
        // Inflated once; later refreshes only rebind the views inside it through setOrganViews.
        headOrganView = inflater.inflate(R.layout.contact_main_organ_head_view, null);
        setOrganViews();
    }

    protected void setOrganViews(){
        // Called from onFragmentResume and the user-context receiver, which can run before
        // createOrganHead, so a null header is skipped.
        if(headOrganView == null) return;
        View organizationLayout = headOrganView.findViewById(R.id.organization_layout);
        TextView organizationNameView = (TextView) headOrganView.findViewById(R.id.organization_name_view);
        View manageOrganButton = headOrganView.findViewById(R.id.manage_organ_button);
        View myOrganizationLayout = headOrganView.findViewById(R.id.my_organization_layout);
        TextView myOrganizationNameView = (TextView) headOrganView.findViewById(R.id.my_organization_name_view);
        ImageView organIconView = (ImageView) headOrganView.findViewById(R.id.iv_organization_icon_contact_main);
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        // Without a logged-in user model, none of the header's text, visibility or listeners are
        // updated.
        if(self == null) return;

        if(self != null){
            String eCode = self.getECode();
            // The enterprise logo is looked up from the user's enterprise code and loaded only if
            // that enterprise has a non-empty logo value.
            DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(eCode);
            if (model != null) {
                String logo = model.getLogo();
                if (!TextUtils.isEmpty(logo))
                    ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(logo), organIconView, CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
            }
        }

        organizationNameView.setText(self.getEShortName());
        // One listener serves the four clickable views and chooses the action from the clicked
        // view's id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if(viewId == R.id.organization_layout){
                    Intent intent = ModuleApiManager.getContactApi().makeContactOrganizationListIntent(getActivity());
                    startActivity(intent);
                }
                else if(viewId == R.id.my_organization_layout){
                    // Opens the organization list with the user's own organization, looked up by
                    // its id and passed as the "model" extra.
                    DOrganizationModel myOrganModel = DOrganizationModel.getById(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
                    Intent intent = ModuleApiManager.getContactApi().makeContactOrganizationListIntent(getActivity());
                    intent.putExtra("model", myOrganModel);
                    getActivity().startActivity(intent);

                }
                else if(viewId == R.id.manage_organ_button){
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), EnterpriseManageMainFragment.class);
                    startActivity(intent);
                } else if(viewId == R.id.iv_organization_icon_contact_main){
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactEnterpriseCardFragment.class);
                    // Passes the current user's enterprise code under "intent_ecode_flag" for the
                    // enterprise card screen.
                    intent.putExtra("intent_ecode_flag"
                            , ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getECode());
                    startActivity(intent);
                }
            }
        };
        organIconView.setOnClickListener(clickListener);
        organizationLayout.setOnClickListener(clickListener);

        // The "my organization" row is shown, and gets a listener, only when both organization id
        // and name are non-empty.
        if(TextUtils.isEmpty(self.getOrgId())) {
            myOrganizationLayout.setVisibility(View.GONE);
        } else if(TextUtils.isEmpty(self.getOrgName())){
            myOrganizationLayout.setVisibility(View.GONE);
        } else {
            myOrganizationNameView.setText(self.getOrgName());
            myOrganizationLayout.setVisibility(View.VISIBLE);
            myOrganizationLayout.setOnClickListener(clickListener);
        }

        // The manage button is shown only to admins; for others its listener is also cleared, so a
        // hidden button cannot start the manage screen.
        if(ModuleApiManager.getAuthApi().getLoginInfo().isAdmin()){
            manageOrganButton.setVisibility(View.VISIBLE);
            manageOrganButton.setOnClickListener(clickListener);
        } else {
            manageOrganButton.setVisibility(View.GONE);
            manageOrganButton.setOnClickListener(null);
        }

        ViewUtil.setItemStyle(new View[]{organizationLayout, myOrganizationLayout}, ViewUtil.BG_RES, true);
    }

    /**
     * Header shown as row 1: a frame holding a vertical group whose content comes from the XML
     * menu config; built-in rows inside it are found by tag.
     */
    class HeadView extends FrameLayout {
        public View groupLayout;
        public View organizationLayout;
        public View officialLayout;
        public View companyLayout;
        public LinearLayout extendGroup;

        public HeadView(Context context) {
            super(context);
            initialize();
        }

        public HeadView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize();
        }

        private void initialize() {
            // initExtendLayout must fill extendGroup before bindView runs, because bindView looks
            // up the built-in rows by tag inside it.
            extendGroup = new LinearLayout(getActivity());
            extendGroup.setOrientation(LinearLayout.VERTICAL);
            initExtendLayout();
            addView(extendGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bindView();
            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Every view with the arrow id in the header is hidden.
            for(View view : ViewUtil.findViewsById(this,R.id.arrow_view))
                view.setVisibility(GONE);
        }

        protected void initExtendLayout(){
            Node configNode = XmlConfig.getConfig();
            // Looks for a Menu node with type "main" and key "contact"; with no such node the
            // header stays empty.
            Node node = XmlUtil.getNode(configNode, "Menu", new String[]{"type", "key"}, new String[]{"main","contact"});
            if(node != null){//添加有效的扩展项
                EMenuView menuView = new EMenuView(getContext(), node);
                setItemPadding(menuView);
                extendGroup.addView(menuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }

        protected void setItemPadding(ViewGroup viewGroup){
            // Padding is derived from 10dp in pixels: if that is 20 px, each child gets left 16,
            // top 20, right 30 and bottom 20; only direct children of the menu view are padded.
            int top = UnitConverter.dip2px(getContext(), 10);
            int left = (int)(0.8 * top);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                view.setPadding(left, top, 3 * top / 2, top);
            }
        }

        private void bindView() {
            // Built-in rows are found by tag, "OpenBuiltIn->" plus a list name; any row the config
            // does not contain stays null and is skipped below.
            String tag = "OpenBuiltIn->";
            groupLayout = extendGroup.findViewWithTag(tag + "GroupList");
            organizationLayout = extendGroup.findViewWithTag(tag + "OrganizationList");
            officialLayout = extendGroup.findViewWithTag(tag + "ServiceAccountList");
            companyLayout = extendGroup.findViewWithTag(tag + "CompanyList");
            if(organizationLayout != null)
                organizationLayout.setVisibility(ATCompileUtil.ATContact.HAS_ORGANIZATION ? View.VISIBLE : View.GONE);
            if(officialLayout != null)
                officialLayout.setVisibility(ATCompileUtil.ATContact.HAS_ACCOUNT ? View.VISIBLE : View.GONE);
            // This flag overrides the two flags above and hides both the organization and the
            // service-account rows.
            if (ATCompileUtil.IS_GZMTR_EXTERNAL) {
                if (organizationLayout != null)
                    organizationLayout.setVisibility(View.GONE);
                if (officialLayout != null)
                    officialLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void setVisibility(int visibility) {
            // Visibility is applied to the inner group only, so the frame itself keeps its own
            // visibility.
            extendGroup.setVisibility(visibility);
        }
    }

    private BroadcastReceiver mUserContextChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setOrganViews();
        }
    };

    private LinearLayout rightLaouyt;
    private void initExtendHead() {
        rightLaouyt = (LinearLayout) findViewById(R.id.right_layout);
        // Reads the "headbar" node under the Contact menu config; only element children named
        // "rightItem" become items in the right side of the title bar.
        Node headNode = XmlUtil.getNodeByName(XmlConfig.getMenuNode("Contact"), "headbar");
        if(headNode != null) {//添加有效的扩展项
            NodeList list = headNode.getChildNodes();
            int len = list.getLength();
            for(int i = 0; i < len; ++i){
                Node childNode = list.item(i);
                if(childNode.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                if("rightItem".equals(childNode.getNodeName())) {
                    addHeadItem(childNode);
                }
            }
        }
    }

    private void addHeadItem(Node node) {
        NamedNodeMap map = node.getAttributes();
        View view = null;
        // A "text" attribute takes precedence over "icon", and a node with neither produces no
        // view and is not added.
        if (map.getNamedItem("text") != null)
            view = getTextItem(map);
        else if (map.getNamedItem("icon") != null)
            view = getImageItem(map);
        // The action string is captured by the click listener and passed to the discovery module;
        // failures during the call are printed and do not reach the caller.
        String actionParams = map.getNamedItem("actionParams").getNodeValue();
        if (view != null) {
            int padding = UnitConverter.dip2px(getActivity(), 10);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ModuleApiManager.getDiscoveryApi().invoke(ContactMainFragment.this.getActivity(), actionParams, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The third argument is the layout weight, here 16, given to each added item.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 16);
            rightLaouyt.addView(view, llp);
        }
    }

    private View getTextItem(NamedNodeMap map) {
        String text = map.getNamedItem("text").getNodeValue();
        int fontColor = getResources().getColor(R.color.head_title_color);
        // getDimensionPixelSize already returns pixels, so the size is applied with
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        float fontSize = getResources().getDimensionPixelSize(R.dimen.head_title_size);
        TextView rightItem = new TextView(getActivity());
        rightItem.setText(text);
        rightItem.setTextColor(fontColor);
        rightItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        return rightItem;
    }

    private View getImageItem(NamedNodeMap map) {
        String image = map.getNamedItem("icon").getNodeValue();
        // The icon attribute is a drawable resource name looked up in the app package;
        // getIdentifier returns 0 when no drawable has that name, so null is returned and
        // addHeadItem adds nothing.
        int imageResId = getResources().getIdentifier(image, "drawable", AppGlobal.packageName);
        ImageView rightItem = null;
        if (imageResId > 0) {
            rightItem = new ImageView(getActivity());
            rightItem.setImageResource(imageResId);
        }

        return rightItem;
    }
}
