/*
 * Shows a paged feed of blog posts in a RecyclerView with pull-to-refresh, endless loading,
 * praise, favourites and an inline comment box that supports @-mentions and emoticons. dataList
 * feeds the adapter and holds an optional head view first, then BlogModel rows, then the shared
 * loader view last; the adapter picks a row type from each object's identity or class. loadData
 * resets the paging cursor and calls loadDataMore, which fetches on a background thread, may show
 * cached rows first, and hands results back on the UI thread to loadDataAfter and bindView. The
 * loadCount generation number lets only the latest load touch the list, and lastQueryTime carries
 * the publish time of the last shown post as the cursor for the next page.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.model.BlogFilterModel;
import com.quaviro.link.model.BlogProjectCategoryModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogPraiseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.CompatibleUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NotifyUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.ui.ChatEditText;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ScrollTopRefreshView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogListFragment extends CMBaseFragment {

    /**
     * Preference key under which bindView stores the newest post's publish time after a first-page
     * load, in a preferences file named by the logged-in user's id.
     */
    public static final String LAST_PUBLISH_TIME_KEY = "LastPublish";

    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected SwipeRefreshLayout refreshView;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected LoaderView loader;
    protected View headView;
    protected DUserModel authorModel;
    protected MicroblogBusiness.DisplayType displayType;
    protected LinearLayoutManager layoutManager;
    protected BlogFilterModel blogFilterModel;

    /**
     * Adapter position of the post whose comment box is open, or -1 when none; together with
     * fixedPositionOffset it tells scrollToFixedPositionView where to park the list.
     */
    protected int fixedPosition = -1;
    /**
     * Pixels from the bottom of the tapped comment view to the bottom of its post row; 0 when
     * commenting on the post itself.
     */
    protected int fixedPositionOffset = 0;
    protected View inputLayout;
    protected ChatEditText inputView;
    protected View sendCommentView;
    protected View faceView;
    protected ExpressionsLayout expressionsLayout;
    /**
     * Target of the comment being typed: the post, its row view and, for a reply, the comment
     * replied to (null for a top-level comment). The send handler copies all three into locals
     * before using them.
     */
    protected BlogModel currBlogModel;
    protected BlogItemView currBlogItem;
    protected BlogCommentModel replyModel;
    /**
     * Backing list for the adapter, mixing the head view, zero or more BlogModel rows and the
     * loader view; indexes here are adapter positions.
     */
    protected ArrayList<Object> dataList = new ArrayList<Object>();
    protected OnBlogListListener listener;
    /**
     * When true, a first-page load writes its parsed posts to the shared-preferences list cache
     * through saveCache.
     */
    protected boolean enableCache;
    protected View mGoTopView;

    /**
     * Generation counter raised by each loadDataMore; a background load compares its captured
     * value with it and drops its result once a newer load has started.
     */
    protected int loadCount = 0;
    /**
     * Requested page size; a page that returns fewer items than this marks the end of the list.
     */
    protected int pageSize = 10;
    /**
     * Paging cursor: null means the next load is a first page that replaces the list; otherwise it
     * is the publish time of the last bound post, sent as lastQueryTime.
     */
    protected Long lastQueryTime = null;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        // The logged-in user is read before the layout is inflated; comment sending, praise
        // toggling and the last-publish-time preferences file all rely on it.
        authorModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();

        keyboardListenFrameLayout = (KeyboardListenFrameLayout) inflater.inflate(R.layout.blog_list_fragment, null);
        return keyboardListenFrameLayout;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAdapter();
        // The first load is posted 100 ms later and skipped if the activity is already finishing,
        // so a fragment torn down right after creation starts no request.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!getBaseActivity().isFinishing()) {
                    loadData();
                }
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Switches the window of the whole hosting activity to a translucent pixel format, not
        // only this fragment's views.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        super.initViews();
        refreshView = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
        ViewUtil.initSwipeRefreshLayoutStyle(refreshView);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setVerticalScrollBarEnabled(true);
        mGoTopView = findViewById(R.id.list_top_view);
        inputLayout = findViewById(R.id.llyt_input);
        inputView = (ChatEditText) findViewById(R.id.input_view);
        sendCommentView = findViewById(R.id.chat_btn_send);
        faceView = findViewById(R.id.chat_btn_face);
        expressionsLayout = (ExpressionsLayout) findViewById(R.id.expressions_layout);
        // The emoticon panel takes the chat bottom-menu dimension as its height, converted to
        // pixels by getDimension and truncated to int.
        int expHeight = (int) getResources().getDimension(R.dimen.chat_bottom_menu_height);
        expressionsLayout.setExpressionType(2, expHeight);

        // The loader is built in code rather than from the layout and is always kept as the last
        // row of dataList. Tapping it retries only in RELOAD state, and does so with loadDataMore,
        // so paging continues from the current cursor instead of restarting.
        loader = new LoaderView(getActivity());
        loader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loader.getStatus() == LoaderView.Status.RELOAD) {
                    loadDataMore();
                }
            }
        });
    }

    /**
     * Clearing the tag along with hiding also cancels a pending restore by the keyboard-hidden
     * branch of the keyboard listener.
     */
    public void hideGoTopView() {
        if (mGoTopView != null) {
            if (mGoTopView.getVisibility() == View.VISIBLE) {
                mGoTopView.setVisibility(View.GONE);
                mGoTopView.setTag(null);
            }
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The keyboard listener is attached here and later detached for a while by the @-mention
        // flow below.
        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);

        mGoTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go-top jumps to row 0 and then reloads the first page, so the button also acts
                // as a refresh.
                recyclerView.getLayoutManager().scrollToPosition(0);
                mGoTopView.setVisibility(View.GONE);
                loadData();
            }
        });
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mGoTopView.setVisibility(View.GONE);
                mGoTopView.setTag(null);
                loadData();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //RecyclerView滑动的三个状态
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Starting a drag closes the comment box, the emoticon panel and the keyboard,
                    // so scrolling always dismisses an open comment.
                    LogPrint.debug("RecyclerViewState", "SCROLL_STATE_DRAGGING");
                    inputLayout.setVisibility(View.GONE);
                    expressionsLayout.setVisibility(View.GONE);
                    InputMethodManager.hideSoftInputFromWindow();

                    refreshGoTopView(recyclerView);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LogPrint.debug("RecyclerViewState", "SCROLL_STATE_IDLE");
                    refreshGoTopView(recyclerView);
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    LogPrint.debug("RecyclerViewState", "SCROLL_STATE_SETTLING");
                    refreshGoTopView(recyclerView);

                }

            }

            private void refreshGoTopView(RecyclerView recyclerView) {
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                LogPrint.debug("RecyclerViewState", "lastItemPosition:" + lastItemPosition);
                // The button appears once the last visible row index passes 5: index 6 (the
                // seventh row, head view included) shows it, index 5 hides it.
                if (lastItemPosition > 5) {
                    mGoTopView.setVisibility(View.VISIBLE);
                } else {
                    mGoTopView.setVisibility(View.GONE);
                }
            }
        });

        inputView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the field brings the keyboard back and closes the emoticon panel, so the
                // two are not shown together.
                InputMethodManager.showSoftInput(inputView);
                if (expressionsLayout.isShown()) {
                    expressionsLayout.setVisibility(View.GONE);
                }
            }
        });

        inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts only when exactly "@" was inserted without replacing anything; typing "@"
                // after "hi" gives start 2, count 1, before 0, so addedStr is "@" and the picker
                // opens.
                String inputStr = s.toString();
                String addedStr = inputStr.substring(start, start + count);
                if (addedStr.equals("@") && before <= 0) {
                    // The keyboard listener is detached while the contact picker is open, so the
                    // keyboard hiding does not close the comment box and clear the pinned
                    // position; it is reattached 500 ms after the picker returns.
                    keyboardListenFrameLayout.setOnKeyboardStateChangedListener(null);
                    InputMethodManager.hideSoftInputFromWindow();
                    final BaseActivity activity = (BaseActivity) getActivity();
                    IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                    // Both users and accounts can be picked; the two data-type flags are combined
                    // with a bitwise OR.
                    paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ACCOUNT);
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(activity, paramContext, null);
                    intent.putExtra("title", "选择@对象");
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                // On success a DEL key event first deletes the typed "@" that
                                // opened the picker, because every inserted token carries its own
                                // "@".
                                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                                inputView.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                                if (data.hasExtra("user")) {
                                    ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                    for (SelectorModel selectorModel : userList) {
                                        // Users become tokens of type 0 and accounts of type 3,
                                        // inserted at the cursor in the order the picker returned
                                        // them.
                                        insertAt(selectorModel.getId(), selectorModel.getName(), 0);
                                    }
                                }
                                if (data.hasExtra("account")) {
                                    ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>) data.getSerializableExtra("account");
                                    for (SelectorModel selectorModel : accountList) {
                                        insertAt(selectorModel.getId(), selectorModel.getName(), 3);

                                    }
                                }
                                // The keyboard is reopened only after the next layout pass and one
                                // more post; the layout listener removes itself so it fires a
                                // single time.
                                keyboardListenFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        CompatibleUtil.removeOnGlobalLayoutListener(keyboardListenFrameLayout.getViewTreeObserver(), this);
                                        keyboardListenFrameLayout.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                inputView.requestFocus();
                                                InputMethodManager.showSoftInput(inputView);
                                            }
                                        }, 1);
                                    }
                                });
                            }

                            // Runs whether or not the picker returned OK, so the keyboard listener
                            // is restored in every case.
                            keyboardListenFrameLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);
                                }
                            }, 500);
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the trimmed text is non-empty; whitespace
                // alone keeps it hidden.
                sendCommentView.setVisibility(TextUtils.isEmpty(inputView.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            }
        });
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel is closed only if the keyboard request reports success; returning
                // false leaves the touch to the edit text's own handling, such as cursor
                // placement.
                boolean showResult = InputMethodManager.getInputMethodManager().showSoftInput(v, 2);
                if (showResult) {
                    expressionsLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The face button toggles between the emoticon panel and the keyboard. Opening the
                // panel hides the keyboard and, 200 ms later, scrolls the pinned post into place
                // for the panel's height.
                if (!expressionsLayout.isShown()) {
                    InputMethodManager.hideSoftInputFromWindow();
                    expressionsLayout.setVisibility(View.VISIBLE);
                    inputView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToFixedPositionView();
                        }
                    }, 200);
                } else {
                    expressionsLayout.setVisibility(View.GONE);
                    inputView.requestFocus();
                    InputMethodManager.showSoftInput(inputView);
                }
            }
        });
        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String face) {
                LogPrint.debug("Face: " + face);
                // A face tap reveals and focuses the input if it was hidden, so the face always
                // lands in a visible field.
                if (inputView.getVisibility() == View.GONE || inputView.getVisibility() == View.INVISIBLE) {
                    inputView.setVisibility(View.VISIBLE);
                    inputView.requestFocus();
                }
                // addFace passes a text builder to this callback, which gives every @ token in it
                // an image span showing the name and returns the same builder.
                inputView.addFace(face, new Method.Func1<SpannableStringBuilder, SpannableStringBuilder>() {

                    @Override
                    public SpannableStringBuilder invoke(
                            SpannableStringBuilder ssb) {
                        findAt(ssb);
                        return ssb;
                    }

                    protected void findAt(SpannableStringBuilder ssb) {
                        // Each match's first group is the token's JSON, and its name is drawn as a
                        // chip spanning the whole token. A token whose JSON fails to parse stays
                        // plain text and the loop continues with the next match.
                        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb.toString());
                        while (matcher.find()) {
                            MatchResult result = matcher.toMatchResult();
                            int start = result.start();
                            int end = result.end();
                            try {
                                String json = result.group(1);
                                String name = new JSONObject(json).getString("name");
                                Drawable drawable = BlogHelper.createAtDrawable(getContext(), name, 0xFF5691BD, inputView.getTextSize());
                                ImageSpan span = new ImageSpan(drawable);
                                ssb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        sendCommentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String content = inputView.getText().toString().trim();
                // Content longer than 1000 by BlogHelper's text-length measure is refused with a
                // toast and kept in the box; otherwise the box is cleared and the input row, pin,
                // panel and keyboard are all closed before sending.
                if (BlogHelper.getBlogTextLength(content) > 1000) {
                    Toast.makeText(activity, "不能超过1000个字", Toast.LENGTH_LONG).show();
                    return;
                }
                inputView.setText("");
                inputLayout.setVisibility(View.GONE);
                setFixedPosition(-1, 0);
                expressionsLayout.setVisibility(View.GONE);
                InputMethodManager.hideSoftInputFromWindow();
                // The new comment gets a fresh random UUID as its blog id and the current user as
                // author; a reply also records the replied comment's author.
                BlogCommentModel commentModel = new BlogCommentModel();
                commentModel.setBlogId(UUID.randomUUID().toString());
                commentModel.setAuthorId(authorModel.getUserId());
                commentModel.setAuthorName(authorModel.getName());
                commentModel.setContent(content);
                commentModel.setSrcBlogId(currBlogModel.getBlogId());
                if (replyModel != null) {
                    commentModel.setRepliedUserId(replyModel.getAuthorId());
                    commentModel.setRepliedUserName(replyModel.getAuthorName());
                }
                // The current target fields are copied into finals because tapping another post
                // can change them before the background task runs.
                final BlogModel operateModel = currBlogModel;
                final BlogItemView oprateBlogItem = currBlogItem;
                final BlogCommentModel operateReplyModel = replyModel;
                // The comment is added to the post and the row redrawn at once, before the request
                // is made.
                operateModel.getCommentList().add(commentModel);
                oprateBlogItem.refreshComment();
                BlogHelper.doTask(activity, null, new Method.Func<Boolean>() {

                    @Override
                    public Boolean invoke() {
                        String replayblogId = null;
                        if (operateReplyModel != null) {
                            // A reply passes the replied comment's blog id to BlogHelper.comment;
                            // a top-level comment passes null.
                            replayblogId = operateReplyModel.getBlogId();
                        }
                        BlogHelper.comment(ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel(), operateModel, commentModel, replayblogId, new Method.Action1<String>() {

                            @Override
                            public void invoke(String p) {
                            }
                        });
                        return true;
                    }
                }, null);

            }
        });
    }

    protected void setAdapter() {
        // The layout manager is kept in a field because the scroll listener and
        // scrollToFixedPositionView read visible positions and scroll through it.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                // View types come from getItemViewType: 0 wraps the head view, 1 a new
                // BlogItemView, 2 the loader. The head and loader are single view instances used
                // directly as their row.
                switch (viewType) {
                    case 0:
                        viewHolder = new RecyclerView.ViewHolder(headView) {

                        };
                        break;
                    case 1:
                        final BlogItemView itemView = new BlogItemView(getActivity());
                        viewHolder = new RecyclerView.ViewHolder(itemView) {

                        };
                        break;
                    case 2:
                        viewHolder = new RecyclerView.ViewHolder(loader) {

                        };
                        break;
                }
                // Views without layout parameters get full width and wrapped height.
                if (viewHolder.itemView.getLayoutParams() == null) {
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                switch (holder.getItemViewType()) {
                    case 1:
                        final BlogModel blogModel = (BlogModel) dataList.get(position);
                        final BlogItemView blogItemView = (BlogItemView) holder.itemView;
                        // startCardCheckr supplies an optional check that is handed to the item
                        // view; in this class it is null.
                        blogItemView.setModel(blogModel, startCardCheckr());
                        if (blogModel != null) {
                            blogItemView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    MicroblogBusiness.showBlogLongClickOperations(blogItemView, blogModel);
                                    return true;
                                }
                            });
                        }
                        // Rows open the detail screen only when canClickItem is true, which it is
                        // not here; a tapped post then becomes the current comment target.
                        if (canClickItem()) {
                            blogItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BlogModel blogModel = blogItemView.getModel();
                                    ModuleApiManager.getMicroblogApi().startBlogDetail(activity, blogModel);
                                    currBlogModel = blogModel;
                                    currBlogItem = blogItemView;
                                }
                            });
                        }
                        blogItemView.setOnBlogItemListener(new BlogItemView.SimpleOnBlogItemListener() {

                            @Override
                            public void onPraiseClick() {
                                BlogModel blogModel = blogItemView.getModel();
                                // isPraised is the new state, the opposite of the stored flag
                                // where 1 means praised. The old praised-id string is kept so a
                                // failed request can restore it.
                                final boolean isPraised = !(blogModel.getIsPraised() == 1);
                                final String oldPraisedStr = blogModel.getPraisedStr();
                                final BlogPraiseModel blogPraiseModel = isPraised ? BlogPraiseModel.loadfromUserModel(authorModel) : null;
                                if (isPraised) {
                                    blogModel.getPraiseList().add(blogPraiseModel);
                                    // Praising prepends the user's id to the comma list, so
                                    // "u2,u3" becomes "u1,u2,u3".
                                    blogModel.setPraisedStr(authorModel.getUserId() + "," + blogModel.getPraisedStr());
                                    blogModel.setIsPraised(1);
                                } else {
                                    blogModel.setIsPraised(0);
                                    // Unpraising wraps the list in commas, swaps ",u1," for ","
                                    // and trims edge commas: "u2,u1,u3" → ",u2,u1,u3," → ",u2,u3,"
                                    // → "u2,u3". The wrapping commas keep an id such as "u11" from
                                    // matching.
                                    blogModel.setPraisedStr(("," + blogModel.getPraisedStr() + ",").replace("," + authorModel.getUserId() + ",", ",").replaceAll("^,|,$", ""));
                                    // Iterates over a copy so praises by this user can be removed
                                    // from the live list during the loop.
                                    for (BlogPraiseModel p : new ArrayList<BlogPraiseModel>(blogModel.getPraiseList())) {
                                        if (authorModel.getUserId().equals(p.getUserId())) blogModel.getPraiseList().remove(p);
                                    }
                                }
                                blogItemView.refreshPraise();
                                final BlogModel finalBlogModel = blogModel;
                                // The row is updated first and the request runs through
                                // BlogHelper.doTask. On success the flag is confirmed and the post
                                // saved to the cache for this display type; on failure the flag,
                                // id string and praise list are put back and the row redrawn.
                                BlogHelper.doTask(activity, null, new Method.Func<Boolean>() {
                                    @Override
                                    public Boolean invoke() {
                                        return BlogHelper.praise(isPraised, finalBlogModel);
                                    }
                                }, new Method.Action1<Boolean>() {
                                    @Override
                                    public void invoke(Boolean p) {
                                        if (p) {
                                            finalBlogModel.setIsPraised(isPraised ? 1 : 0);
                                            BlogHelper.saveBlogToCache(displayType, finalBlogModel);
                                        } else {
                                            finalBlogModel.setIsPraised(isPraised ? 0 : 1);
                                            finalBlogModel.setPraisedStr(oldPraisedStr);
                                            if (blogPraiseModel != null) {
                                                finalBlogModel.getPraiseList().remove(blogPraiseModel);
                                            } else {
                                                finalBlogModel.getPraiseList().add(BlogPraiseModel.loadfromUserModel(authorModel));
                                            }
                                            blogItemView.refreshPraise();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onForwardClick() {
                                BlogHelper.startForwardActivity(activity, blogItemView.getModel());
                            }

                            @Override
                            public void onCommentClick() {
                                // Commenting on the post clears any reply target, opens the input,
                                // and pins this row with offset 0 before the keyboard callback
                                // scrolls to it.
                                replyModel = null;
                                currBlogModel = blogItemView.getModel();
                                currBlogItem = blogItemView;
                                showInputWithFixedPositioonView();
                                setFixedPosition(position, 0);
                            }

                            @Override
                            public void onReplyCommentClick(
                                    BlogCommentModel comment,
                                    View view) {
                                // Tapping one's own comment does nothing.
                                if (authorModel.getUserId().equals(comment.getAuthorId())) {
                                    return;
                                }
                                replyModel = comment;
                                currBlogModel = blogItemView.getModel();
                                currBlogItem = blogItemView;
                                showInputWithFixedPositioonView();
                                int[] locationInWindow = new int[2];
                                view.getLocationInWindow(locationInWindow);
                                int[] locationInWindow2 = new int[2];
                                blogItemView.getLocationInWindow(locationInWindow2);
                                // The offset is the distance from the tapped comment's bottom to
                                // the row's bottom, from window coordinates: row height 600,
                                // comment top 400 below the row top, comment height 50 gives 600 -
                                // 400 - 50 = 150.
                                int offset = blogItemView.getHeight() - (locationInWindow[1] - locationInWindow2[1]) - view.getHeight();
                                setFixedPosition(position, offset);
                            }

                            @Override
                            public void onDeleteClick() {
                                // A successful delete reloads the whole list from the first page
                                // rather than removing the row.
                                BlogHelper.delete(activity, blogItemView.getModel(), new Method.Action1<Boolean>() {

                                    @Override
                                    public void invoke(Boolean p) {
                                        if (p) {
                                            loadData();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onShared() {
                                BlogHelper.shareBlogToChat(getBaseActivity(), blogItemView.getModel());
                            }

                            @Override
                            public void onFavorBlog() {
                                if (blogModel != null) {
                                    // Only in the favourites view does unfavouriting remove the
                                    // row from the list at once.
                                    if (!blogModel.getIsFavor() && displayType == MicroblogBusiness.DisplayType.FAVOR) {
                                        dataList.remove(blogModel);
                                        adapter.notifyDataSetChanged();
                                        // Reloads when no blog rows are left, whatever View rows
                                        // (head or loader) remain.
                                        if (isEmpty()) {
                                            loadData();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onExpandContentView(int type, boolean isExpaned) {
                                // Expanding type 1 is ignored. Collapsing type 0 scrolls back to
                                // the row when its top has moved above the list, so the shortened
                                // row is not left off screen.
                                if (type == 1 && isExpaned) {
                                    return;
                                }
                                if (type == 0 && !isExpaned) {
                                    RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(blogItemView);
                                    if (vh.itemView.getY() < 0) {
                                        recyclerView.getLayoutManager().scrollToPosition(recyclerView.getChildAdapterPosition(blogItemView));
                                    }
                                }
                            }
                        });
                        break;
                    case 2:
                        // Binding the loader row drives endless scrolling: when it comes into view
                        // in NORMAL state the next page is requested, while LOADING, END, EMPTY
                        // and RELOAD start nothing.
                        if (loader.getStatus() == LoaderView.Status.NORMAL) {
                            loadDataMore();
                        }
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Row type is decided by identity for the head and loader and by class for posts;
                // any other object yields -1.
                Object obj = dataList.get(position);
                if (obj == headView) {
                    return 0;
                } else if (obj instanceof BlogModel) {
                    return 1;
                } else if (obj == loader) {
                    return 2;
                }
                return -1;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 0));
    }

    protected void scrollToFixedPositionView() {
        if (fixedPosition != -1) {
            // Scrolls so the row after the pinned one starts at list height plus offset, which
            // puts the pinned row's bottom that many pixels below the visible bottom. With height
            // 800 and offset 150 the next row's top lands at 950 and the tapped comment's bottom
            // at 800, the list's bottom edge.
            layoutManager.scrollToPositionWithOffset(fixedPosition + 1, recyclerView.getHeight() + fixedPositionOffset);
        }
    }

    /**
     * Inserts an @ token at the cursor: "@", a JSON object with id, name and type, and a trailing
     * space, spanned by findSsb so it shows as a name chip. Braces in the name are swapped for
     * full-width braces before it goes into the JSON; errors are printed and nothing is inserted.
     */
    protected void insertAt(String id, String name, int type) {
        try {
            if (name != null && !TextUtils.isEmpty(name)) {
                name = name.replace("{", "｛").replace("}", "｝");
            }
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            json.put("type", type);
            Spannable span = findSsb("@" + json.toString() + " ");
            ViewUtil.insertText(inputView, span);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SpannableStringBuilder findSsb(String exp) {
        // Emoticon codes are parsed first (type 2, scale 0.8), then @ tokens get AtSpan chips and
        // topic matches get a colour span.
        SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, exp, 0.8f);
        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            int start = result.start();
            int end = result.end();
            try {
                String json = matcher.group(1);
                String name = new JSONObject(json).getString("name");
                AtSpan span = new AtSpan(name);
                ssb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Matcher topicMatcher = PatternUtil.TOPIC_PATTERN.matcher(ssb);

        while (topicMatcher.find()) {
            MatchResult result = topicMatcher.toMatchResult();
            int start = result.start();
            int end = result.end();
            // Topic spans are inclusive at both ends while @ chips are exclusive, so text typed
            // right at a topic's edge takes on its colour.
            ssb.setSpan(new ForegroundColorSpan(0xFF576B95), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return ssb;
    }

    /**
     * Image span that draws an @ name as a chip sized to the input's text size.
     */
    protected class AtSpan extends ImageSpan {

        public AtSpan(String name) {
            super(BlogHelper.createAtDrawable(getActivity(), name, inputView.getTextSize()));
        }
    }

    /**
     * Uses a reply hint with the author's name for replies, otherwise sets the input colour and a
     * plain comment hint. The focus and keyboard request is posted so it runs after the input row
     * becomes visible.
     */
    protected void showInputWithFixedPositioonView() {
        if (replyModel != null) {
            inputView.setHint(String.format("回复%s", replyModel.getAuthorName()));
        } else {
            inputView.setTextColor(getResources().getColor(R.color.input_view));
            inputView.setHint("输入评论内容");
        }
        inputLayout.setVisibility(View.VISIBLE);

        inputView.postDelayed(new Runnable() {

            @Override
            public void run() {
                inputView.requestFocus();
                if (expressionsLayout.isShown()) {
                    expressionsLayout.setVisibility(View.GONE);
                }

                InputMethodManager.showSoftInput(inputView);
            }
        }, 1);
    }

    /**
     * Position -1 clears the pin; it is reset whenever the comment box is closed by sending or by
     * the keyboard hiding.
     */
    protected void setFixedPosition(int position, int offset) {
        fixedPosition = position;
        fixedPositionOffset = offset;
    }

    /**
     * activity拦截返回键处理事件
     *
     * @return 是否处理
     */
    @Override
    public boolean onBackPressedIntercept() {
        // Back closes the comment box first, then the emoticon panel, each consuming the press;
        // only when both are hidden is the decision left to the base class.
        if (inputLayout.getVisibility() == View.VISIBLE) {
            inputLayout.setVisibility(View.GONE);
        } else if (expressionsLayout.getVisibility() == View.VISIBLE) {
            expressionsLayout.setVisibility(View.GONE);
        } else {
            return super.onBackPressedIntercept();
        }
        return true;
    }

    public void setHeadView(View headView) {
        // A head view set before (BlogRemoteListFragment sets it in initViews and onViewCreated) is replaced.
        dataList.remove(this.headView);
        this.headView = headView;
        // A null argument only removes the old head and leaves the adapter unnotified; with no
        // adapter yet, notifying waits for setAdapter.
        if (headView != null) {
            dataList.add(0, headView);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setDisplayType(MicroblogBusiness.DisplayType displayType) {
        setDisplayType(displayType, null);
    }

    /**
     * Switching type or filter empties the list except for the head view but fetches nothing; the
     * list stays empty until loadData runs.
     */
    public void setDisplayType(MicroblogBusiness.DisplayType displayType, BlogFilterModel blogFilterModel) {
        this.displayType = displayType;
        this.blogFilterModel = blogFilterModel;
        resetDataList();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void loadData() {
        // Clearing the cursor makes the next load a first page that replaces the list; the loader
        // gets 140 dp of top padding for the empty state.
        lastQueryTime = null;
        refreshView.setRefreshing(true);
        loader.setTopPadding(UnitConverter.dip2px(getActivity(), 140));
        loadDataMore();
    }


    public void loadDataMore() {
        // Raises the generation first and captures it as loadId; every later step checks loadId ==
        // loadCount and abandons its work once a newer load has begun, so a pull-to-refresh during
        // paging makes the older thread's result be dropped.
        loadCount++;
        loader.setStatus(LoaderView.Status.LOADING);
        loadDataBefore();
        final int loadId = loadCount;
        new Thread() {
            public void run() {
                if (loadId == loadCount) {
                    List<BlogModel> data = null;
                    // For an unfiltered first page a non-empty cached list is shown first;
                    // bindView runs with lastQueryTime still null, so the network result replaces
                    // it later.
                    if (lastQueryTime == null && blogFilterModel == null) {
                        try {
                            final List<BlogModel> tmpData = loadCache();
                            if (tmpData.size() > 0) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (ModuleApiManager.getAuthApi().isLogin() && loadId == loadCount) {

                                            bindView(tmpData);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    final OObject<Exception> exObject = new OObject<Exception>();

                    try {
                        // clearOldest runs only for first pages, before the generation is checked
                        // again and the request is made.
                        if (lastQueryTime == null) {
                            BlogHelper.clearOldest();
                        }
                        if (loadId != loadCount) {
                            return;
                        }
                        data = loadDataing(loadId);
                    } catch (Exception e) {
                        exObject.set(e);
                        e.printStackTrace();
                    }
                    // UI updates run only if this load is still current and the user is still
                    // logged in. Errors toast only on a first page, and a successful first page of
                    // the ALL type also calls NotifyUtil.refreshDcDynamicText.
                    if (loadId == loadCount) {
                        final List<BlogModel> finalData = data;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (ModuleApiManager.getAuthApi().isLogin() && loadId == loadCount) {
                                    if (lastQueryTime == null) {
                                        if (exObject.get() != null) {
                                            BaseApplication.Instance.postToast(CustomException.formatMessage(exObject.get(), "加载失败，请检查网络！"), Toast.LENGTH_SHORT);
                                        } else {
                                            if (displayType == MicroblogBusiness.DisplayType.ALL) {
                                                NotifyUtil.refreshDcDynamicText("");
                                            }
                                        }
                                    }
                                    // The listener hears about every current load, successful or
                                    // not, before the list is updated.
                                    if (listener != null) {
                                        listener.onLoadDataAfter();
                                    }
                                    loadDataAfter(finalData, exObject.get());
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Hook called synchronously by loadDataMore after the loader enters LOADING and before the
     * thread starts; empty here.
     */
    protected void loadDataBefore() {

    }

    protected String whosList() {
        return authorModel.getUserId();
    }

    /**
     * One-shot flag set by loadDataing when an ATTENTION response reports a count of 0.
     */
    private boolean isBlogNone = false;

    /**
     * Reading returns true once and resets the flag, so a second call returns false until another
     * zero-count response arrives.
     */
    public boolean isBlogNone() {
        boolean flag = false;
        if (isBlogNone == true) {
            isBlogNone = false;
            flag = true;
        }
        return flag;
    }

    /**
     * Runs on the loader thread: builds request parameters, calls the display type's URL and
     * parses the posts; returns null if a newer load started during the request.
     */
    protected List<BlogModel> loadDataing(int loadId) throws Exception {
        JSONObject params = new JSONObject();
        initParams(params);
        // top carries the page size as a string, such as "10"; lastQueryTime is added only when
        // paging.
        params.put("top", String.valueOf(pageSize));
        if (lastQueryTime != null) {
            params.put("lastQueryTime", String.valueOf(lastQueryTime));
        }
        // Filter fields are added only when set; start and end times go as epoch milliseconds, and
        // the ALL category adds no entity name.
        if (blogFilterModel != null) {
            if (!TextUtils.isEmpty(blogFilterModel.getKeyword())) {
                params.put("keyword", blogFilterModel.getKeyword());
            }
            if (blogFilterModel.getStartTime() != null) {
                params.put("startTime", blogFilterModel.getStartTime().getTime());
            }
            if (blogFilterModel.getEndTime() != null) {
                params.put("endTime", blogFilterModel.getEndTime().getTime());
            }
            if (blogFilterModel.getProjectCategoryModel() != null && blogFilterModel.getProjectCategoryModel() != BlogProjectCategoryModel.ALL) {
                params.put("entityName", blogFilterModel.getProjectCategoryModel().getEntityName());
            }
        }
        JSONObject backO = HttpRequestClient.doRequest(displayType.getUrl(), displayType.getHttpType(), params, null);

        if (loadId != loadCount) {
            return null;
        }
        // The response is read under the display type's data key and wrapped in DataResult; an
        // unsuccessful result throws CustomException with the server message, which loadDataAfter
        // then shows on the loader.
        String back = backO.getString(displayType.getDataKey());
        DataResult<JSONArray> dataResult = new DataResult<JSONArray>(back);


        if (!dataResult.isS()) {
            throw new CustomException(dataResult.getM());
        } else {
            JSONObject json = new JSONObject(back);
            if (displayType == MicroblogBusiness.DisplayType.ATTENTION) {
                if (json.has("count")) {
                    int dataCount = json.getInt("count");
                    if (dataCount == 0) {
                        isBlogNone = true;
                    }
                }
            }
            JSONArray r = dataResult.getR();
            List<BlogModel> data = new ArrayList<BlogModel>();
            // On a first page the cached blogs tagged with this display type are cleared, and the
            // user's own blog account is marked as self and saved.
            if (lastQueryTime == null) {
                BlogHelper.clearBlogWithTag(displayType);
            }
            if (lastQueryTime == null) {
                BlogAccountModel blogAccountModel = MicroblogBusiness.getBlogAccountModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                if (blogAccountModel != null) {
                    blogAccountModel.setIsSelf(1);
                    blogAccountModel.save();
                }
            }
            int len = r.length();
            for (int i = 0; i < len; i++) {
                JSONObject jo = r.getJSONObject(i);
                // A post that fails to parse is added as null; it still counts toward the
                // page-size check in bindView, which otherwise drops it.
                try{
                    BlogModel model = BlogHelper.parseJsonToBlog(jo);
                    // Each post is cached per display type only for unfiltered first pages.
                    if (lastQueryTime == null && blogFilterModel == null) {
                        BlogHelper.saveBlogToCache(displayType, model);
                    }
                    data.add(model);
                }catch(Exception e){
                    e.printStackTrace();
                    data.add(null);
                }
            }

            // The whole first page, nulls included, goes to the list cache when caching is
            // enabled, whether or not a filter is set.
            if (lastQueryTime == null && isEnableCache()) {
                saveCache(data);
            }
            return data;
        }
    }

    /**
     * Hook for extra request parameters; it runs first, so standard keys put afterwards replace
     * any same-named entries.
     */
    protected void initParams(JSONObject params) throws JSONException {

    }

    protected void gotoSendBlog() {
        BlogHelper.startTweetActivity(activity);
    }

    /**
     * Optional card check handed to each BlogItemView; null in this class.
     */
    protected Method.Func1<String, Boolean> startCardCheckr() {
        return null;
    }

    /**
     * A null result means failure: the loader switches to RELOAD with the CustomException's
     * message or a generic retry message for other errors. Otherwise bindView updates the rows and
     * the cursor moves to the last new post's publish time; if every post was a duplicate or null
     * the cursor stays put. The refresh spinner stops in both cases.
     */
    protected void loadDataAfter(List<BlogModel> data, Exception e) {
        if (data == null) {
            String errorMessage = "加载失败，点击重新加载！";
            if (e != null) {
                if (e instanceof CustomException) {
                    errorMessage = e.getMessage();
                }
            }
            loader.setStatus(LoaderView.Status.RELOAD, errorMessage);
        } else {
            List<BlogModel> realDataList = bindView(data);
            if (realDataList.size() > 0) {
                lastQueryTime = realDataList.get(realDataList.size() - 1).getPublishTime();
            }
        }
        refreshView.setRefreshing(false);
    }

    /**
     * True when dataList holds no BlogModel rows, even though the head and loader may remain.
     */
    protected boolean isEmpty() {
        for (Object obj : dataList) {
            if (obj instanceof BlogModel) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the head view at index 0 so it survives refreshes and type changes.
     */
    protected void resetDataList() {
        dataList.clear();
        if (headView != null) {
            dataList.add(headView);
        }
    }

    /**
     * Turns a page into rows: a first page resets the list, and nulls and posts already in the
     * list are skipped. The loader is removed and re-added so it always stays last.
     */
    protected List<BlogModel> bindView(List<BlogModel> tmp) {
        if (lastQueryTime == null) {
            resetDataList();
        }
        List<BlogModel> data = new ArrayList<BlogModel>();
        for (BlogModel tmpModel : tmp) {
            if (tmpModel != null && !checkDuplicate(tmpModel.getBlogId())) {
                data.add(tmpModel);
            }
        }
        // Only a first page records a publish time, taken from its first surviving post.
        if (lastQueryTime == null && data.size() > 0) {
            BlogModel firstModel = data.get(0);
            CMBaseApplication.Instance.getSharedPreferences(authorModel.getUserId() + "", Activity.MODE_PRIVATE)
                    .edit()
                    .putLong(LAST_PUBLISH_TIME_KEY, firstModel.getPublishTime())
                    .commit();
        }

        dataList.remove(loader);
        // Loader state is EMPTY when no posts exist at all, END when this page added nothing or
        // was shorter than pageSize, NORMAL otherwise. With pageSize 10, a page of 10 with 2
        // duplicates still gives NORMAL because the raw count is compared; a page of 7 gives END.
        if (data.size() == 0) {
            if (isEmpty()) {
                loader.setStatus(LoaderView.Status.EMPTY, "没有相关内容");
            } else {
                loader.setStatus(LoaderView.Status.END);
            }
        } else {
            dataList.addAll(data);
            if (tmp.size() < pageSize) {
                loader.setStatus(LoaderView.Status.END);
            } else {
                loader.setStatus(LoaderView.Status.NORMAL);
            }
        }

        // The 140 dp top padding stays only for a first page that added nothing, moving the
        // loader's message down; any other result uses 0.
        if (lastQueryTime == null && data.isEmpty()) {
            loader.setTopPadding(UnitConverter.dip2px(getActivity(), 140));
        } else {
            loader.setTopPadding(UnitConverter.dip2px(getActivity(), 0));
        }
        dataList.add(loader);

        adapter.notifyDataSetChanged();

        return data;
    }

    protected void onDelete() {

    }

    /**
     * Linear scan of dataList by blog id, so each bindView costs about rows times page size
     * comparisons.
     */
    protected boolean checkDuplicate(String blogId) {
        boolean r = false;
        for (Object obj : dataList) {
            if (obj instanceof BlogModel) {
                BlogModel model = (BlogModel) obj;
                if (blogId.equals(model.getBlogId())) {
                    r = true;
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Rows are not clickable for opening details in this class.
     */
    protected boolean canClickItem() {
        return false;
    }

    /**
     * 键盘监听类：用于处理键盘弹出或者收缩的监听事件
     */
    protected KeyboardListenFrameLayout.IOnKeyboardStateChangedListener keyboardStateChangedListener = new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {

        @Override
        public void onKeyboardStateChanged(final int state) {
            // Handling is posted 1 ms later instead of running inside the layout's callback.
            keyboardListenFrameLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Shown and hidden are the two keyboard states this listener acts on. Both are
                    // skipped while the expression panel is shown, because that panel stands in
                    // for the keyboard then.
                    if (KeyboardListenFrameLayout.KEYBOARD_STATE_SHOW == state && !expressionsLayout.isShown()) {

                        // No-op when no post is pinned (position -1).
                        scrollToFixedPositionView();
                        if (mGoTopView.getVisibility() == View.VISIBLE) {
                            mGoTopView.setVisibility(View.GONE);
                            // The "hide" tag records that the go-top button was hidden here, so
                            // the hidden-keyboard branch restores it only in that case.
                            mGoTopView.setTag("hide");
                        }

                    } else if (KeyboardListenFrameLayout.KEYBOARD_STATE_HIDE == state && !expressionsLayout.isShown()) {
                        //隐藏聊天区控件
                        inputLayout.setVisibility(View.GONE);
                        // Closing the keyboard also unpins the post.
                        setFixedPosition(-1, 0);

                        // Restores the button only if it is still hidden and still tagged; the tag
                        // is dropped on restore and by hideGoTopView and pull-to-refresh.
                        if (mGoTopView != null && mGoTopView.getVisibility() == View.GONE && mGoTopView.getTag() instanceof String) {
                            mGoTopView.setVisibility(View.VISIBLE);
                            mGoTopView.setTag(null);
                        }
                    }
                }
            }, 1);
        }
    };

    public void setListener(OnBlogListListener listener) {
        this.listener = listener;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    /**
     * Stored in the "blogListCache" preferences under the display type's name, one list per type;
     * loadCache reads the same slot and casts it unchecked.
     */
    protected void saveCache(List<BlogModel> data) {
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, "blogListCache", displayType.getName(), data);
    }

    protected List<BlogModel> loadCache() {
        return (List<BlogModel>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, "blogListCache", displayType.getName());
    }

    /**
     * Scrolls to the top only when the user has unread blog messages and the layout manager is
     * linear; no load is started.
     */
    protected void goListTopAndTryRefresh() {
        int num = BlogMessageModel.getUnreadMessageCount(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        if (num > 0) {
            LinearLayoutManager linearLayoutManager = null;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                linearLayoutManager = (LinearLayoutManager) layoutManager;
                int endPosition = linearLayoutManager.findLastVisibleItemPosition();
                int startPosition = linearLayoutManager.findFirstVisibleItemPosition();
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    /**
     * Callbacks for the host: the scroll-top pair from ScrollTopRefreshView's listener, plus
     * onLoadDataAfter after each current load and onScrollAway.
     */
    public interface OnBlogListListener extends ScrollTopRefreshView.OnScrollTopRefreshListener {
        @Override
        void onScrollTop(int dy);

        @Override
        void onRelease();

        public void onLoadDataAfter();

        public void onScrollAway(boolean away);
    }

    /**
     * Empty-state view with a link to compose a new post and, for the ATTENTION type only, a
     * second link; it reads the outer displayType once, when built.
     */
    class EmptyView extends LinearLayout {

        public EmptyView(Context context) {
            super(context);
            initalize(context);

        }

        private void initalize(Context context) {
            final int dp5 = UnitConverter.dip2px(context, 5);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(dp5, dp5, dp5, dp5);
            TextView textView1 = new TextView(context);
            textView1.setText("没有相关内容");
            LinearLayout.LayoutParams llp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp1.topMargin = UnitConverter.dip2px(context, dp5 * 8);
            addView(textView1, llp1);

            newView = new TextView(context);
            newView.setText("新建动态");
            newView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
            newView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            newView.setPadding(dp5 * 2, dp5 * 2, dp5 * 2, dp5 * 2);
            LinearLayout.LayoutParams llp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp3.topMargin = dp5 * 2;
            addView(newView, llp3);

            casualView = new TextView(context);
            // casualView is always created and given the click listener, but added to the layout
            // only for ATTENTION.
            if (displayType == MicroblogBusiness.DisplayType.ATTENTION) {
                casualView.setText("随便逛逛");
                casualView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                casualView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
                casualView.setPadding(dp5 * 2, dp5 * 2, dp5 * 2, dp5 * 2);
                LinearLayout.LayoutParams llp4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                llp4.topMargin = dp5;
                addView(casualView, llp4);
            }

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The compose link opens the send screen; the second link hides this view,
                    // switches the list to ALL and reloads.
                    if (v == newView) {
                        gotoSendBlog();
                    } else if (v == casualView) {
                        EmptyView.this.setVisibility(View.GONE);
                        setDisplayType(MicroblogBusiness.DisplayType.ALL);
                        loadData();
                    }
                }
            };
            newView.setOnClickListener(listener);
            casualView.setOnClickListener(listener);
        }

        public TextView casualView;
        public TextView newView;
    }
}
