/*
 * Lets the user pick phone contacts from the device address book. They are shown as a list grouped
 * under A–Z and "#" headers, with an alphabet bar for jumping and a search box for filtering.
 * loadData reads the contacts once through the ContentResolver, caches them in allData, then
 * filters, groups and sorts them on a computation thread and fills dataList on the main thread.
 * The adapter draws dataList as a mix of String headers and PhoneContactModel rows; tapping a row
 * toggles it in selectedData and adds or removes a chip in the horizontal selected area. A
 * caller's listener reaches the fragment through a static stack that makeIntent pushes and
 * onCreate pops, so the push must happen before the fragment is created.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.PhoneContactModel;
import com.quaviro.sled.util.CharacterParser;
import com.quaviro.sled.util.FontBitmap;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AlphabetBar;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.viewholder.PhoneContactViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

public class PhoneContactFragment extends CMBaseFragment {
    protected View backView;
    protected SearchBarView searchBarView;
    protected RecyclerView recyclerView;
    protected AlphabetBar alphabetBar;
    protected TextView letterDialog;
    protected CharacterParser characterParser;
    protected HorizontalScrollView selectedAreaScrollview;
    protected ViewGroup selectedAreaLayout;
    protected TextView okView;
    protected KeyboardListenFrameLayout keyboardListenFrameLayout;

    /**
     * Holds both String group keys and PhoneContactModel rows in display order; getItemViewType
     * tells them apart only by runtime type, so each header must sit directly before its own
     * contacts.
     */
    protected List<Object> dataList;
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * Contacts the user has ticked, in tap order; each entry has a matching chip in
     * selectedAreaLayout that is tagged with the same model object.
     */
    protected ArrayList<PhoneContactModel> selectedData = new ArrayList();

    /**
     * Full, unfiltered contact list, read from the provider on the first complete load and reused
     * by every later search; it stays null until a read finishes without being cancelled.
     */
    protected List<PhoneContactModel> allData;
    /**
     * The running load, kept so that a new search can cancel the previous one before starting.
     */
    protected Subscription subscription;

    /**
     * Static handoff between makeIntent and onCreate, because a listener object cannot be carried
     * inside an Intent; it is shared by every instance, so each push is meant to be matched by
     * exactly one fragment creation that pops it.
     */
    public static Stack<OnPhoneContactListener> onListenerStack = new Stack<>();
    protected OnPhoneContactListener listener;
    // 是否是多选或单选模式
    protected boolean isMulitSelectMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the top listener only when one is waiting; with an empty stack listener stays null
        // and the selection goes back through setResult instead.
        if (onListenerStack.size() > 0) {
            listener = onListenerStack.pop();
        }
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phone_contact_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        characterParser = new CharacterParser();
        // Loads with no filter so every contact is shown; characterParser has to exist first
        // because the load converts each name to pinyin.
        loadData(null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        keyboardListenFrameLayout = (KeyboardListenFrameLayout) rootView;
        backView = findViewById(R.id.back_view);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        alphabetBar = (AlphabetBar) findViewById(R.id.alphabetBar);
        letterDialog = (TextView) findViewById(R.id.letter_dialog);
        selectedAreaScrollview = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view);
        selectedAreaLayout = (ViewGroup) rootView.findViewById(R.id.selected_area_layout);
        okView = (TextView) rootView.findViewById(R.id.ok_view);

        // These labels match the group keys produced in loadData, which is what lets the touch
        // handler find a header by string equality.
        alphabetBar.setAlphabetBarData(new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"});
        alphabetBar.setTextView(letterDialog);
        searchBarView.setHint("搜索联系人");

        initListView();

        // 是否多选模式，默认是
        isMulitSelectMode = getIntent().getBooleanExtra("isMulitSelectMode", true);
        // In single-select mode the ll_selected_data container is hidden, because a tap on a row
        // returns the contact directly.
        if (!isMulitSelectMode)
            findViewById(R.id.ll_selected_data).setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // The alphabet bar hides while the soft keyboard is shown and comes back when the
                // keyboard closes.
                if (keyboardListenFrameLayout.hasKeyboard())
                    alphabetBar.setVisibility(View.INVISIBLE);
                else
                    alphabetBar.setVisibility(View.VISIBLE);
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the load with the new text; clearing the box shows all
                // contacts again, because loadData treats an empty string like null.
                loadData(s.toString());
            }
        });

        alphabetBar.setOnTouchingLetterChangedListener(new AlphabetBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Linear scan for the String header equal to the touched letter, which is then
                // scrolled to the top; if no contact falls under that letter there is no header
                // and the list does not move.
                int len = dataList.size();
                for (int i = 0; i < len; i++) {
                    Object obj = dataList.get(i);
                    if (s.equals(obj)) {
                        layoutManager.scrollToPositionWithOffset(i, 0);
                        break;
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state closes the soft keyboard.
                InputMethodManager.hideSoftInputFromWindow();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts chips rather than selectedData; addChoose and removeChoose keep the two
                // in step.
                if (selectedAreaLayout.getChildCount() == 0)
                    BaseApplication.Instance.postToast("请选择...", Toast.LENGTH_SHORT);
                else if (listener == null || !listener.onSelected(getContext(), selectedData)) {
                    Intent intent = new Intent();
                    intent.putExtra("results", selectedData);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    protected void initListView() {
        // The layout manager is kept in a field because the alphabet bar scrolls through it.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        setAdapter();
    }

    /**
     * Cancels any earlier load, starts dataList over and builds the pipeline: emit each contact
     * that matches searchValue, group the contacts by initial letter, sort the groups, flatten
     * them, then append each header and its members on the main thread. Without the cancel, a
     * slower earlier load could still append rows, because onNext writes to whatever list the
     * dataList field holds.
     */
    protected void loadData(final String searchValue) {
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();

        dataList = new ArrayList<>();
        recyclerView.scrollToPosition(0);
        subscription = Observable.create(new Observable.OnSubscribe<PhoneContactModel>() {
            @Override
            public void call(Subscriber<? super PhoneContactModel> subscriber) {
                try {
                    subscriber.onStart();
                    // The provider is queried only while allData is null; later searches filter
                    // the cached list.
                    if (allData == null) {
                        List<PhoneContactModel> tmpList = new ArrayList<>();
                        //得到ContentResolver对象
                        ContentResolver resolver = getContext().getContentResolver();
                        //取得电话本中开始一项的光标
                        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                        try {
                        //向下移动光标
                        while (cursor.moveToNext()) {
                            PhoneContactModel phoneContactModel = new PhoneContactModel();
                            //取得联系人名字
                            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                            phoneContactModel.setName(cursor.getString(nameFieldColumnIndex));
                            //取得电话号码
                            int numberFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            phoneContactModel.setMobile(cursor.getString(numberFieldColumnIndex));
                            // The pinyin spelling is what the groupBy step below uses to pick the
                            // letter group.
                            phoneContactModel.setNamePinYin(characterParser.getSelling(phoneContactModel.getName()));
                            tmpList.add(phoneContactModel);

                            // Stops reading if the load was cancelled part-way; allData then stays
                            // null, so the next load reads the provider again.
                            if (subscriber.isUnsubscribed())
                                return;
                        }
                        } finally {
                            cursor.close();
                        }
                        // Assigned only after a full read, so a partial list from a cancelled scan
                        // is never cached.
                        allData = tmpList;
                    }
                    for (PhoneContactModel model : allData) {
                        if (subscriber.isUnsubscribed())
                            return;
                        // With a null or empty search every contact is emitted; otherwise
                        // model.match decides.
                        if (TextUtils.isEmpty(searchValue) || model.match(searchValue))
                            subscriber.onNext(model);
                    }
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    // Fatal JVM errors are rethrown here; every other failure goes to onError,
                    // which only prints the stack trace and leaves the list as it stood.
                    Exceptions.throwIfFatal(e);
                    subscriber.onError(e);
                }
            }
        })
                .groupBy(new Func1<PhoneContactModel, String>() {
                    @Override
                    public String call(PhoneContactModel userModel) {

                        String letter;
                        // Worked example: pinyin "zhangsan" gives key "Z"; an empty pinyin, or one
                        // starting with a digit such as "3abc", goes under "#".
                        if (TextUtils.isEmpty(userModel.getNamePinYin())) {
                            letter = "#";
                        } else {
                            letter = userModel.getNamePinYin().substring(0, 1).toUpperCase();
                            if (!letter.matches("[A-Z]"))
                                letter = "#";
                        }
                        return letter;
                    }
                })
                .toSortedList(new Func2<GroupedObservable<String, PhoneContactModel>, GroupedObservable<String, PhoneContactModel>, Integer>() {
                    @Override
                    public Integer call(GroupedObservable<String, PhoneContactModel> stringContactModelGroupedObservable, GroupedObservable<String, PhoneContactModel> stringContactModelGroupedObservable2) {
                        // Sorts groups alphabetically with "#" placed after the letters, e.g. keys
                        // "Z", "#", "A" end up as "A", "Z", "#".
                        String o1 = stringContactModelGroupedObservable.getKey();
                        String o2 = stringContactModelGroupedObservable2.getKey();
                        if (o2.equals("#"))
                            return -1;
                        else if (o1.equals("#"))
                            return 1;
                        else
                            return o1.compareTo(o2);
                    }
                })
                .flatMap(new Func1<List<GroupedObservable<String, PhoneContactModel>>, Observable<GroupedObservable<String, PhoneContactModel>>>() {
                    @Override
                    public Observable<GroupedObservable<String, PhoneContactModel>> call(List<GroupedObservable<String, PhoneContactModel>> groupedObservables) {
                        // toSortedList waits for every group and emits one list; flatMap turns
                        // that list back into one emission per group, in sorted order.
                        return Observable.from(groupedObservables);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GroupedObservable<String, PhoneContactModel>>() {
                    @Override
                    public void onCompleted() {
                        // The adapter is notified once, after every group has been appended.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(GroupedObservable<String, PhoneContactModel> stringContactModelGroupedObservable) {
                        final String key = stringContactModelGroupedObservable.getKey();
                        // The header key goes in first, and the group's contacts are appended
                        // after it as they are delivered, giving the header-then-rows order the
                        // adapter expects.
                        dataList.add(key);
                        stringContactModelGroupedObservable.subscribe(new Action1<PhoneContactModel>() {
                            @Override
                            public void call(PhoneContactModel letterUserModel) {
                                dataList.add(letterUserModel);
                            }
                        });
                    }
                });
    }

    protected void setAdapter() {
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {

            // View type 2 marks header rows; contact rows use type 1.
            public static final int ITEM_TYPE_GROUP = 2;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (i) {
                    case 1:
                        viewHolder = new PhoneContactViewHolder(getContext());
                        break;
                    case ITEM_TYPE_GROUP:
                        TextView groupView = (TextView) inflater.inflate(R.layout.list_group_head, null);
                        viewHolder = new RecyclerView.ViewHolder(groupView) {
                        };
                        break;
                }
                // Inflating with a null parent leaves no layout params, so rows are given full
                // width and wrap-content height here.
                if (viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case 1:
                        final PhoneContactModel model = (PhoneContactModel) dataList.get(position);
                        final PhoneContactViewHolder phoneContactViewHolder = (PhoneContactViewHolder) holder;
                        phoneContactViewHolder.setModel(model);
                        // The check state is taken from selectedData on every bind, because row
                        // views are recycled between contacts.
                        phoneContactViewHolder.setChecked(selectedData.contains(model));
                        phoneContactViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Flips the check box and keeps selectedData and the chip strip in
                                // step with it.
                                boolean isChecked = !phoneContactViewHolder.checkedView.isChecked();
                                phoneContactViewHolder.checkedView.setChecked(isChecked);
                                if (isChecked)
                                    addChoose(model);
                                else
                                    removeChoose(model);

                                // 是否为单选模式
                                if (!isMulitSelectMode) {
                                    ArrayList<PhoneContactModel> sData = new ArrayList<PhoneContactModel>();
                                    sData.add(model);
                                    if (listener == null || !listener.onSelected(getContext(), sData)) {
                                        Intent intent = new Intent();
                                        intent.putExtra("results", sData);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    finish();
                                }
                            }
                        });
                        break;
                    case ITEM_TYPE_GROUP:
                        // Header rows hold the letter key that loadData stored in dataList.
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
                Object d = dataList.get(position);
                if (d instanceof PhoneContactModel)
                    return 1;
                else if (d instanceof String)
                    return ITEM_TYPE_GROUP;
                return Integer.MIN_VALUE;
            }
        });

        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 40));
    }

    /**
     * Records the contact and adds a chip: a 30dp avatar drawn from one character of the name,
     * above a 10dp single-line name that is cut with an ellipsis at the avatar's width. The chip
     * is tagged with the model so that removeChoose can find it.
     */
    public void addChoose(PhoneContactModel model) {
        selectedData.add(model);

        int padding = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 5);
        LinearLayout itemView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(llp);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER);
        itemView.setTag(model);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        int imageSize = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 30);
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Uses the last character of the name, e.g. "Li Ming" gives "g"; a null or empty name uses
        // a space.
        String s = TextUtils.isEmpty(model.getName()) ? " " : model.getName().substring(model.getName().length() - 1);
        imageView.setImageBitmap(FontBitmap.getInstance().getFontBitmap(imageView, s));
        itemView.addView(imageView);

        TextView textView = new TextView(getActivity());
        textView.setSingleLine(true);
        textView.setTextColor(Color.BLACK);
        textView.setMaxWidth(imageSize);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 2);
        llp.gravity = Gravity.CENTER;
        itemView.addView(textView, llp);
        textView.setText(model.getName());

        selectedAreaLayout.addView(itemView);
        // Waits 200 ms so the strip has laid out the new chip and getWidth includes it; scrolling
        // by the full width pins the view to its right end, bringing the newest chip into view.
        selectedAreaScrollview.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedAreaScrollview.scrollTo(selectedAreaLayout.getWidth(), 0);
            }
        }, 200);
        setOkText();
    }

    public void removeChoose(PhoneContactModel phoneContactModel) {
        selectedData.remove(phoneContactModel);
        // The chip is found by its tag, the same model object; the OK count is refreshed only when
        // a chip was actually removed.
        View itemView = selectedAreaLayout.findViewWithTag(phoneContactModel);
        if (itemView != null) {
            selectedAreaLayout.removeView(itemView);
            setOkText();
        }
    }

    protected void setOkText() {
        // For example, three chips give the text 确定(3).
        okView.setText(String.format("确定(%s)", selectedAreaLayout.getChildCount()));
    }

    /**
     * Must run before the fragment is created so that onCreate can pop the listener; a null
     * listener pushes nothing.
     */
    public static Intent makeIntent(Context context, OnPhoneContactListener listener) {
        if (listener != null) {
            onListenerStack.push(listener);
        }

        return ResizeNormalFragmentActivity.makeIntent(context, PhoneContactFragment.class);
    }

    /**
     * Same intent plus the flag that initViews reads to switch to single-select mode.
     */
    public static Intent makeSingleSelectorIntent(Context context, OnPhoneContactListener listener) {
        Intent intent = makeIntent(context, listener);
        intent.putExtra("isMulitSelectMode", false);
        return intent;
    }

    /**
     * Returning true claims the selection; returning false, or passing no listener at all, makes
     * the fragment return the selection through setResult.
     */
    public static interface OnPhoneContactListener {
        public boolean onSelected(Context context, List<PhoneContactModel> selectedData);
    }
}
