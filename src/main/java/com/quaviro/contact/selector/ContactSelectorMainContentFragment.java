/*
 * Main screen of a contact picker: a keyboard-aware layout holding a search bar, an alphabet bar
 * and a list whose rows come from the inherited dataList. That list mixes four kinds of entries:
 * the header view, letter strings, DUserModel rows and the loader view. The adapter chooses a row
 * type by checking each entry's identity or class. loadData rebuilds dataList on view creation and
 * on every search edit. It cancels the previous load, queries users off the main thread, groups
 * them by initial letter with "#" last, and appends rows on the main thread. The adapter must
 * exist before loadData runs, so onViewCreated calls setAdapter first.
 */
package com.quaviro.contact.selector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AlphabetBar;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.UserSelectorListItemView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

public class ContactSelectorMainContentFragment extends ContactSelectorBaseContentFragment {
    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected SearchBarView searchBarView;
    protected AlphabetBar alphabetBar;
    /**
     * Raw adapter created in setAdapter; every callback reads dataList, so any change to dataList
     * must be followed by a notify call.
     */
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    protected TextView letterDialog;
    protected RecyclerView recyclerView;
    /**
     * Built once in initListView and reused as the single type-1 row; loadData adds it to dataList
     * only when there is no keyword.
     */
    protected View headView;

    /**
     * Serves both as a dataList entry and as the type-4 row's view, so its status text changes
     * what the list shows.
     */
    protected LoaderView loaderView;
    /**
     * The load currently in flight. It is cancelled before each new load and in onDestroyView, so
     * a stale query cannot append rows to dataList.
     */
    protected Subscription subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept as a field because setAlphabetBarStatus later asks it whether
        // the keyboard is shown.
        keyboardListenFrameLayout  = (KeyboardListenFrameLayout) inflater.inflate(R.layout.contact_selector_main_content_fragment, null);
        return keyboardListenFrameLayout;
    }

    @Override
    protected void initViews() {
        super.initViews();

        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        alphabetBar = (AlphabetBar) findViewById(R.id.alphabetBar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        letterDialog = (TextView) findViewById(R.id.letter_dialog);

        loaderView = new LoaderView(getActivity());
        // 28 dp is converted to pixels for the current screen density.
        loaderView.setTopPadding(UnitConverter.dip2px(getContext(), 28));

        setSearchBarView();
        initListView();

        // "↑" jumps to the top. "#" matches the catch-all group key that loadData gives to names
        // not starting with A–Z, so every group key has a letter here.
        alphabetBar.setAlphabetBarData(new String[]{"↑","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"});
        alphabetBar.setTextView(letterDialog);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        alphabetBar.setOnTouchingLetterChangedListener(new AlphabetBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A letter is matched by equality against the String header entries in dataList.
                // Touching "C" with a "C" header at index 5 scrolls index 5 to the top with no
                // offset. A letter with no group matches nothing, and the list stays where it is.
                if(!s.equals("↑")) {
                    int len = dataList.size();
                    for(int i = 0; i < len; i++) {
                        Object obj = dataList.get(i);
                        if(s.equals(obj)) {
                            layoutManager.scrollToPositionWithOffset(i, 0);
                            break;
                        }
                    }
                }
                else {
                    // Position 0 is the header view when no keyword is set.
                    layoutManager.scrollToPosition(0);
                }
            }
        });

        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // The bar is hidden while the keyboard is up and restored when it closes.
                setAlphabetBarStatus();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state, including the start of a drag, dismisses the soft
                // keyboard.
                InputMethodManager.hideSoftInputFromWindow();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a pending load from touching the adapter and dataList after the
        // views are gone.
        if(subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search bar only matters when users are listed, because loadData emits no users
        // without the user bit.
        if((getDataType() & IContactApi.DATATYPE_USER) == IContactApi.DATATYPE_USER)
            searchBarView.setVisibility(View.VISIBLE);
        else
            searchBarView.setVisibility(View.GONE);
        // setAdapter must run before loadData, which calls adapter.notifyDataSetChanged.
        setAdapter();
        // A null keyword gives the full list, with the header and letter group rows.
        loadData(null);
    }

    protected void setSearchBarView() {
        searchBarView.setHint("搜索联系人");
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit starts a new load; loadData cancels the one still running, so only the
                // latest text's results land.
                loadData(editable.toString());
            }
        });
    }

    protected void initListView() {
        headView = createHeadView();
        // The layout manager is kept so the alphabet bar can scroll to a position with an offset.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
    }

    protected void setAdapter() {
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;
                // The view types come from getItemViewType: 1 is the header, 2 a user, 3 a letter
                // header and 4 the loader.
                switch (viewType) {
                    case 1: {
                        holder = new RecyclerView.ViewHolder(headView) {
                        };
                        break;
                    }
                    case 2: {
                        final UserSelectorListItemView userSelectorListItemView = new UserSelectorListItemView(getContext());
                        final CheckedTextView checkedView = userSelectorListItemView.checkedView;
                        holder = new RecyclerView.ViewHolder(userSelectorListItemView) {
                        };

                        // The checkbox visibility is fixed when the holder is created, because the
                        // selection mode is read only here.
                        if(isMulitSelectMode()) {
                            checkedView.setVisibility(View.VISIBLE);
                        }
                        else {
                            checkedView.setVisibility(View.GONE);
                        }

                        userSelectorListItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // onBindViewHolder disables the checkbox for fixed-selected users,
                                // so clicks on them do nothing. When chooseBefore returns true the
                                // toggle is vetoed. Otherwise the view and the model flip together
                                // before choose is called.
                                if(checkedView.isEnabled()) {
                                    SelectorModel selectorModel = new SelectorModel(userSelectorListItemView.getModel());
                                    if (!chooseBefore(selectorModel)) {
                                        boolean checked = !checkedView.isChecked();
                                        checkedView.setChecked(checked);
                                        userSelectorListItemView.getModel().setChecked(checked);
                                        choose(selectorModel);
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case 3: {
                        TextView textView = (TextView) inflater.inflate(R.layout.list_group_head, null);
                        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        holder = new RecyclerView.ViewHolder(textView) {
                        };
                        break;
                    }
                    case 4: {
                        holder = new RecyclerView.ViewHolder(loaderView) {};
                        break;
                    }
                }
                // Rows that came without layout params get full width and wrapped height.
                if(holder.itemView.getLayoutParams() == null) {
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                switch (holder.getItemViewType()) {
                    case 2: {
                        DUserModel model = (DUserModel) dataList.get(position);
                        UserSelectorListItemView userSelectorListItemView = (UserSelectorListItemView) holder.itemView;
                        userSelectorListItemView.setModel(model);
                        // In multi-select mode, users in the fixed-selected list show as checked
                        // and disabled. Other users are re-enabled, because a recycled holder may
                        // have been disabled by an earlier row.
                        if(isMulitSelectMode()) {
                            CheckedTextView checkedView = userSelectorListItemView.checkedView;
                            if (getUserFixSelectedList().contains(model.getUserId())) {
                                checkedView.setEnabled(false);
                                checkedView.setChecked(true);
                            } else {
                                checkedView.setEnabled(true);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Letter header rows hold the group key string itself, such as "A" or "#".
                        String key = (String) dataList.get(position);
                        TextView textView = (TextView) holder.itemView;
                        textView.setText(key);
                        break;
                    }
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object d = dataList.get(position);
                // The header and loader are compared by identity, since they are View objects
                // sharing the list with strings and user models.
                return d == headView ? 1 :
                        d instanceof DUserModel ? 2 :
                                d instanceof String ? 3 :
                                        d == loaderView ? 4 : Integer.MIN_VALUE;
            }
        });
        // The divider's left padding depends on the mode: 40 in multi-select, 8 otherwise.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, isMulitSelectMode() ? 40 : 8){
            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
                // Dividers are drawn only under user rows, and skipped when the previous entry is
                // a letter header. That leaves no line between a header and its first user.
                Object obj = dataList.get(position);
                if(obj instanceof DUserModel) {
                    Object preObj = dataList.get(position - 1);
                    if(preObj instanceof String) {
                        return;
                    }
                    super.drawLine(c, left, top, right, bottom, paint, position);
                }
            }
        });
    }

    protected void loadData(final String keyword) {
        // Cancelling first keeps an older query's callbacks from mixing its rows into the list
        // rebuilt below.
        if(subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The list is reset to the header (only without a keyword) plus the loader in LOADING
        // state. It is scrolled to the top and the alphabet bar visibility is refreshed for the
        // new search text.
        dataList.clear();
        recyclerView.scrollToPosition(0);
        setAlphabetBarStatus();
        if(TextUtils.isEmpty(keyword))
            dataList.add(headView);
        dataList.add(loaderView);
        loaderView.setStatus(LoaderView.Status.LOADING);
        adapter.notifyDataSetChanged();

        // defer puts off building the query until subscription, so with subscribeOn the database
        // read runs on the computation scheduler rather than the main thread.
        subscription = Observable.defer(new Func0<Observable<DUserModel>>() {
            @Override
            public Observable<DUserModel> call() {
                Observable<DUserModel> observable = null;
                // Without the user bit nothing is emitted, so onCompleted runs at once and only
                // the header, or an EMPTY loader, remains.
                if((getDataType() & IContactApi.DATATYPE_USER) == 0)
                    observable = Observable.empty();
                else {
                    Where<DUserModel> query;
                    // An empty keyword lists friends; a keyword runs the default search query with
                    // it.
                    if(TextUtils.isEmpty(keyword))
                        query = DUserModel.getFriendQuery(null);
                    else {
                        query = DUserModel.getDefaultQuery(keyword);
                    }
                    // The NOT IN clause is added only when the ignore list has entries.
                    if(getUserIgnoreList().size() > 0)//忽略固定列表
                        query.and(DUserModel_Table.userId.notIn(getUserIgnoreList()));
                    if(onlySelfEnterpriseUser()) {//限定为本团体内部用户
                        // Restricting to users whose eCode equals the logged-in user's limits
                        // results to that user's own enterprise.
                        String eCode = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getECode();
                        query.and(DUserModel_Table.eCode.eq(eCode));
                    }
                    // The query runs to completion here and the whole result list is then emitted
                    // item by item.
                    List<DUserModel> friendUserList = query.queryList();
                    observable = Observable.from(friendUserList);
                }

                return observable;
            }
        }).groupBy(new Func1<DUserModel, String>() {
            @Override
            public String call(DUserModel userModel) {
                String pinyin = userModel.getNamePinYin();
                if(TextUtils.isEmpty(pinyin))
                    pinyin = userModel.getName();
                // Group key is the first character of the pinyin, or of the name when pinyin is
                // empty, upper-cased. For example "zhang" gives "Z", and "3abc" gives "#". An
                // empty name with empty pinyin gives "#" too.
                String key = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();//取第一个拼音大写值
                if(!key.matches("[A-Z]"))
                    key = "#";
                return key;
            }
        }).toSortedList(new Func2<GroupedObservable<String, DUserModel>, GroupedObservable<String, DUserModel>, Integer>() {
            @Override
            public Integer call(GroupedObservable<String, DUserModel> groupedObservable, GroupedObservable<String, DUserModel> groupedObservable2) {
                String key1 = groupedObservable.getKey();
                String key2 = groupedObservable2.getKey();
                // "#" sorts after every letter and the rest sort alphabetically: keys "Z", "#",
                // "A" end up as A, Z, #. groupBy makes one group per key, so two "#" keys are
                // never compared.
                return key2.equals("#") ? -1 : key1.equals("#") ? 1 : key1.compareTo(key2);
            }
        }).flatMap(new Func1<List<GroupedObservable<String,DUserModel>>, Observable<GroupedObservable<String,DUserModel>>>() {
            @Override
            public Observable<GroupedObservable<String, DUserModel>> call(List<GroupedObservable<String, DUserModel>> groupedObservables) {
                // The sorted list is flattened back into single groups, so onNext receives them in
                // display order.
                return Observable.from(groupedObservables);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GroupedObservable<String, DUserModel>>() {
            @Override
            public void onCompleted() {
                // The loader leaves the list once rows are in. With a keyword and no hits the list
                // is empty, and the loader comes back in EMPTY state with a message naming the
                // keyword. Without a keyword the header keeps the list non-empty.
                dataList.remove(loaderView);
                if(dataList.isEmpty()) {
                    loaderView.setStatus(LoaderView.Status.EMPTY, String.format("没有与\"%s\"相关的联系人", keyword));
                    dataList.add(loaderView);
                }
                else {
                    loaderView.setStatus(LoaderView.Status.COMPLETE);
                }
                // Rows appear all at once here; onNext only appends to dataList and never notifies
                // the adapter.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                // Errors are logged, and the loader then ends as it does on completion.
                e.printStackTrace();
                onCompleted();
            }

            @Override
            public void onNext(GroupedObservable<String, DUserModel> groupedObservable) {
                // Letter header strings are added only without a keyword, so search results form
                // one flat list and the alphabet bar finds no headers.
                if(TextUtils.isEmpty(keyword)) {
                    String key = groupedObservable.getKey();
                    dataList.add(key);
                }
                // Users are appended right after their group's header, in query order within the
                // group, and each one is passed to setDataListChecked as it is added.
                groupedObservable.subscribe(new Action1<DUserModel>() {
                    @Override
                    public void call(DUserModel letterUserModel) {
                        dataList.add(letterUserModel);
                        setDataListChecked(letterUserModel);
                    }
                });
            }
        });

    }

    protected void setAlphabetBarStatus() {
        // The alphabet bar is hidden while the keyboard is up or the search text is non-empty.
        // Otherwise it is shown only when users are being listed.
        if(keyboardListenFrameLayout.hasKeyboard() || !TextUtils.isEmpty(searchBarView.getText()))
            alphabetBar.setVisibility(View.INVISIBLE);
        else if((getDataType() & IContactApi.DATATYPE_USER) == IContactApi.DATATYPE_USER)
            alphabetBar.setVisibility(View.VISIBLE);
        else
            alphabetBar.setVisibility(View.INVISIBLE);
    }

    protected View createHeadView() {
        // Inflated without a parent, so its layout params are set by hand to full width and
        // wrapped height.
        View headView = inflater.inflate(R.layout.contact_selector_main_content_head, null);
        headView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View groupLayout = headView.findViewById(R.id.group_layout);
        View organizationWrapperLayout = headView.findViewById(R.id.organization_wrapper_layout);
        View organizationLayout = headView.findViewById(R.id.organization_layout);
        TextView organizationNameView = (TextView) headView.findViewById(R.id.organization_name_view);
        View myOrganizationLayout = headView.findViewById(R.id.my_organization_layout);
        TextView myOrganizationNameView = (TextView) headView.findViewById(R.id.my_organization_name_view);
        View accountLayout = headView.findViewById(R.id.account_layout);
        ImageView ivOrganizationIcon = (ImageView) headView.findViewById(R.id.iv_organization_icon_contact_main);

        // The group entry shows only with the group bit; tapping it pushes the group selector
        // page.
        if((getDataType() & IContactApi.DATATYPE_GROUP) == 0) {
            groupLayout.setVisibility(View.GONE);
        }
        else {
            groupLayout.setVisibility(View.VISIBLE);
            groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushContentFragment(contactSelectorFragment.createSelectorGroupFragment());
                }
            });
        }

        // The organization section appears when either the user or the organization bit is set.
        if(((getDataType() & IContactApi.DATATYPE_USER) == 0) &&
                (getDataType() & IContactApi.DATATYPE_ORGANIZATION) == 0) {
            organizationWrapperLayout.setVisibility(View.GONE);
        }
        else {
            // The logged-in user's model supplies the enterprise logo, the short name shown and
            // the user's own organization id.
            final DUserModel loginUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            organizationWrapperLayout.setVisibility(View.VISIBLE);

            // The logo is loaded only when the enterprise is found locally and has a non-empty
            // logo path, which is turned into a file URL first.
            DEnterpriseModel enterprise = DEnterpriseModel.getEnterpriseByECode(loginUserModel.getECode());
            if(enterprise != null) {
                String url = enterprise.getLogo();
                if(!TextUtils.isEmpty(url)) {
                    ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(url),
                            ivOrganizationIcon, CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
                }
            }
            organizationNameView.setText(loginUserModel.getEShortName());
            organizationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The organization row opens the tree with null, while the own-organization
                    // row below passes the user's organization model.
                    pushContentFragment(contactSelectorFragment.createSelectorOrganTreeFragment(null));
                }
            });


            final DOrganizationModel orgModel = DOrganizationModel.getById(loginUserModel.getOrgId());
            // The own-organization row is hidden when the user's organization is not found by id.
            if (orgModel == null) {
                myOrganizationLayout.setVisibility(View.GONE);

            }else{
                myOrganizationLayout.setVisibility(View.VISIBLE);
                myOrganizationNameView.setText(orgModel.getName());
                myOrganizationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushContentFragment(contactSelectorFragment.createSelectorOrganTreeFragment(orgModel));
                    }
                });
            }
        }

        // The account entry shows only with the account bit; tapping it pushes the account
        // selector page.
        if((getDataType() & IContactApi.DATATYPE_ACCOUNT) == 0) {
            accountLayout.setVisibility(View.GONE);
        }
        else {
            accountLayout.setVisibility(View.VISIBLE);
            accountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushContentFragment(contactSelectorFragment.createSelectorAccountFragment());
                }
            });
        }



        // Every visible section after the first gets a 6 dp top margin, so spacing appears only
        // between sections. With the group section hidden and both others visible, only the
        // account section gets the margin. The cast assumes these views have margin layout params
        // from their parent layout.
        Observable.just(groupLayout, organizationWrapperLayout, accountLayout)
                .filter(new Func1<View, Boolean>() {
                    @Override
                    public Boolean call(View view) {
                        return view.getVisibility() == View.VISIBLE;
                    }
                })
                .skip(1)
                .subscribe(new Action1<View>() {
                    int topMargin = UnitConverter.dip2px(getContext(), 6);
                    @Override
                    public void call(View view) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        mlp.topMargin = topMargin;
                        view.setLayoutParams(mlp);
                    }
                });

        return headView;
    }

    @Override
    void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }
}
