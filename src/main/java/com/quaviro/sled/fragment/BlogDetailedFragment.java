/*
 * Shows one blog post on a detail screen, with its praise, forward and comment sections and an
 * inline bar for writing comments and replies. initData reads the intent before the layout is
 * inflated. setView then binds whatever BlogHelper holds for the id in short mode and replaces it
 * with the loaded detail. The inner BlogDetailItemView builds the praise, forward and comment
 * sections under the post, and CommentItemView renders each comment row. Praise and comment
 * actions change the shared blogModel and commentModelList at once, refresh the view, and only
 * then run the server call through BlogHelper.doTask. Keyboard callbacks, the expressions panel
 * and fixedPositionView together decide when the input bar stays open and where the scroll view
 * rests.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.BGLinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogPraiseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.CompatibleUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.BlogTextView;
import com.quaviro.sled.ui.ChatEditText;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Also serves as the listener for the embedded BlogDetailItemView, so praise, forward, comment,
 * reply, delete and share taps on the post land in the callbacks below.
 */
public class BlogDetailedFragment extends CMBaseFragment implements BlogItemView.OnBlogItemListener{
    protected BlogModel blogModel;
    /**
     * Set from blogModel.getCommentList() each time BlogDetailItemView.setModel binds a model. The
     * send handler appends new comments here before the server call.
     */
    protected List<BlogCommentModel> commentModelList;
    protected String blogId;
    protected ScrollView container;
    protected BlogDetailItemView blogItemView;
    protected View inputLayout;
    protected ChatEditText inputView;
    protected View faceView;
    protected View sendCommentView;
    protected ExpressionsLayout expressionsLayout;
    protected DUserModel currUserModel;
    /**
     * True unless the intent extra isFromForward is true; it is only assigned in initData.
     */
    protected boolean isCompleteModel = true;
    /**
     * Comment currently being answered, or null for a plain comment on the post.
     * onReplyCommentClick sets it and onCommentClick clears it. The send handler reads it to fill
     * the replied user and the reply blog id.
     */
    private BlogCommentModel replyModel;
    /**
     * View whose bottom edge the scroll view should line up with when the keyboard opens. It is
     * set for replies and dropped to null when the keyboard hides.
     */
    protected View fixedPositionView;
    private View backView;
    private View moreView;
    private View processView;
    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    /**
     * Kept in a field so it can be detached while the contact selector is open and attached again
     * when that screen returns.
     */
    private KeyboardListenFrameLayout.IOnKeyboardStateChangedListener keyboardStateChangedListener;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation because it only needs the intent and the login info, and setView
        // later depends on blogId being known.
        initData();
        keyboardListenFrameLayout = (KeyboardListenFrameLayout) inflater.inflate(R.layout.blog_detailed_fragment, null);
        return keyboardListenFrameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setView();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Resizing instead of panning the window when the soft keyboard opens is what changes the
        // layout height that the keyboard listener below reacts to.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initData(){
        Intent intent = getIntent();
        blogModel = (BlogModel) intent.getSerializableExtra("model");
        blogId = intent.getStringExtra("blogId");
        // The flag is the inverse of the forward extra: a post opened from a forward is marked
        // incomplete.
        isCompleteModel = !intent.getBooleanExtra("isFromForward", false);
        currUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();

        // When a model was passed, its own id takes precedence over any blogId extra.
        if(blogModel != null) blogId = blogModel.getBlogId();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        moreView = findViewById(R.id.more_view);
        processView = findViewById(R.id.progressbar);
        // The post view is built in code and becomes the single child of the ScrollView container.
        blogItemView = new BlogDetailItemView(activity);
        blogItemView.setOpenContentView(true);

        container = (ScrollView)findViewById(R.id.container);
        container.addView(blogItemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        inputLayout = findViewById(R.id.llyt_input);
        inputView = (ChatEditText) findViewById(R.id.input_view);
        sendCommentView = findViewById(R.id.chat_btn_send);
        faceView = findViewById(R.id.chat_btn_face);
        expressionsLayout = (ExpressionsLayout) findViewById(R.id.expressions_layout);
        int bottomMenuHeight = (int)getResources().getDimension(R.dimen.chat_bottom_menu_height);
        expressionsLayout.setExpressionType(2, bottomMenuHeight);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        blogItemView.setOnBlogItemListener(this);

        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener = new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(final int state) {
                // The 1 ms delay moves the check to a later pass of the message loop, after the
                // resize that triggered the callback has been handled.
                keyboardListenFrameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The expressions panel check matters because tapping the face button
                        // hides the keyboard on purpose. Without it, the hide event would collapse
                        // the input bar while the user is picking a face.
                        if(KeyboardListenFrameLayout.KEYBOARD_STATE_SHOW == state && !expressionsLayout.isShown()){
                            scrollToFixedPositionView();
                        }else if(KeyboardListenFrameLayout.KEYBOARD_STATE_HIDE == state && !expressionsLayout.isShown()){
                            inputLayout.setVisibility(View.GONE);
                            fixedPositionView = null;
                        }
                    }
                }, 1);
            }
        });

        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager.showSoftInput(inputView);
            }
        });
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                // Typing "@" opens the contact selector to pick mentioned users
                if(value.substring(start, start + count).equals("@") && before <= 0){
                    // Detached so that hiding the keyboard for the selector does not trigger the
                    // hide branch and close the input bar.
                    keyboardListenFrameLayout.setOnKeyboardStateChangedListener(null);
                    InputMethodManager.hideSoftInputFromWindow();

                    BaseActivity activity = (BaseActivity) BlogDetailedFragment.this.getActivity();
                    IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                    paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ACCOUNT);
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(activity, paramContext, null);
                    intent.putExtra("title", "选择@对象");
                    activity.startActivityForResult(intent, activity.new ActivityResultAction(){
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // Reattached on every result, including cancel, so keyboard tracking
                            // resumes whether or not contacts were picked.
                            keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);
                            if(resultCode == BaseActivity.RESULT_OK){
                                // A synthetic delete key removes the character before the cursor,
                                // which is the typed "@" as long as the cursor has not moved. The
                                // mentions inserted below then stand in its place.
                                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                                inputView.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                                if (data.hasExtra("user")){
                                    ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>)data.getSerializableExtra("user");
                                    for(SelectorModel selectorModel : userList){
                                        // Selected users are inserted as mentions of type 0;
                                        // accounts use type 3 below.
                                        insertAt(selectorModel.getId(), selectorModel.getName(), 0);
                                    }
                                }
                                if (data.hasExtra("account")){
                                    ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>)data.getSerializableExtra("account");
                                    for(SelectorModel selectorModel : accountList){
                                        insertAt(selectorModel.getId(), selectorModel.getName(), 3);
                                    }
                                }

                                // Waits for the next layout pass after the selector closes,
                                // removes itself so it fires only once, and then refocuses the
                                // field and reopens the keyboard.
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
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is shown only when the text contains something besides
                // whitespace; for example, "  " keeps it hidden.
                sendCommentView.setVisibility(TextUtils.isEmpty(inputView.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            }
        });
        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the expressions panel and the soft keyboard so that the two are
                // not open together.
                if(expressionsLayout.getVisibility() != View.VISIBLE){
                    InputMethodManager.hideSoftInputFromWindow();
                    expressionsLayout.setVisibility(View.VISIBLE);
                }else{
                    expressionsLayout.setVisibility(View.GONE);
                    inputView.requestFocus();
                    InputMethodManager.showSoftInput(inputView);
                }
            }
        });
        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String faceName) {
                LogPrint.debug("Face: " + faceName);
                // The field is made visible and focused before the face is added, so the face
                // lands in a field the user can see.
                if ((inputView.getVisibility() == View.GONE || inputView.getVisibility() == View.INVISIBLE)){
                    inputView.setVisibility(View.VISIBLE);
                    inputView.requestFocus();
                }
                inputView.addFace(faceName);
            }
        });
        sendCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String content = inputView.getText().toString();
                // Length is measured by BlogHelper.getBlogTextLength rather than String.length.
                // Over 1000, the text is kept in the field and nothing is sent.
                if(BlogHelper.getBlogTextLength(content) > 1000){
                    Toast.makeText(activity, "不能超过1000个字", Toast.LENGTH_LONG).show();
                    return;
                }
                // The field is cleared and the input UI hidden before the model is built; content
                // was already captured above.
                inputView.setText("");
                inputLayout.setVisibility(View.GONE);
                expressionsLayout.setVisibility(View.GONE);
                InputMethodManager.hideSoftInputFromWindow();
                final BlogCommentModel commentModel = new BlogCommentModel();
                // A random UUID acts as the new comment's own id until the server knows it.
                commentModel.setBlogId(UUID.randomUUID().toString());
                commentModel.setAuthorId(currUserModel.getUserId());
                commentModel.setAuthorName(currUserModel.getName());
                commentModel.setContent(content);
                commentModel.setSrcBlogId(blogModel.getBlogId());
                commentModel.setPublishTime(System.currentTimeMillis());
                if(replyModel != null){
                    commentModel.setRepliedUserId(replyModel.getAuthorId());
                    commentModel.setRepliedUserName(replyModel.getAuthorName());
                }
                // The comment is added and rendered before the request runs, so it appears at
                // once.
                commentModelList.add(commentModel);
                blogItemView.refreshComment();
                blogItemView.refreshExtendsView();
                BlogHelper.doTask(activity, null, new Method.Func<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        // replyModel is read when the background task runs, not when the button is
                        // tapped.
                        String replyBlogId = replyModel != null ? replyModel.getBlogId() : null;
                        // The result callback handed to comment ignores its argument, and doTask
                        // gets no completion action.
                        BlogHelper.comment(
                                ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel(),
                                blogModel, commentModel, replyBlogId, new Method.Action1<String>() {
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

    /**
     * Builds a mention as "@" + a JSON object with id, name and type + a space. It passes that
     * through findSsb so the JSON is drawn as an image of the name, then inserts the result at the
     * cursor with ViewUtil.insertText.
     */
    protected void insertAt(String id, String name, int type){
        try {
            if(!TextUtils.isEmpty(name)){
                // Literal braces in the name are swapped for full-width braces, so the name never
                // adds raw "{" or "}" to the embedded JSON text.
                name = name.replace("{", "｛").replace("}", "｝");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("type", type);
            Spannable span = findSsb("@" + jsonObject.toString() + " ");
            ViewUtil.insertText(inputView, span);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses expressions first, then finds each LINK_AT_PATTERN match and turns it into an AtSpan
     * showing the JSON's name, covering the whole match. Topic matches get a color span
     * afterwards.
     */
    private SpannableStringBuilder findSsb(String str){
        SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, str, 0.8F);
        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            int start = result.start();
            int end = result.end();
            try {
                // Group 1 of the pattern must be JSON with a "name" key; if parsing fails, that
                // match keeps its raw text and the loop goes on to the next match.
                String jsonString = matcher.group(1);
                JSONObject jsonObject = new JSONObject(jsonString);
                String name = jsonObject.getString("name");
                AtSpan span = new AtSpan(name);
                ssb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        matcher = PatternUtil.TOPIC_PATTERN.matcher(ssb);
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            int start = result.start();
            int end = result.end();
            // Topic colors use an inclusive span, so text typed right at either edge of a topic
            // takes on its color, unlike the exclusive mention spans.
            ssb.setSpan(new ForegroundColorSpan(0xFF576B95), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return ssb;
    }

    protected void setView(){
        // Replaces any model from the intent with the one BlogHelper returns for blogId, which may
        // be null. The container stays invisible until a model is present.
        blogModel = BlogHelper.getBlogModelById(blogId);
        container.setVisibility(View.INVISIBLE);
        if(blogModel != null){
            container.setVisibility(View.VISIBLE);
            // Short mode hides the comment section (see initCommentLayout) while only this first
            // copy is shown.
            blogItemView.isShortMode = true;
            blogItemView.setModel(blogModel);
            blogItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MicroblogBusiness.showBlogLongClickOperations(blogItemView, blogModel);
                    return true;
                }
            });
        }

        // Runs whenever blogId is not blank, even if a model is already shown, so the loaded
        // detail always replaces it.
        if(!StringUtil.isNullOrWhiteSpace(blogId)){
            processView.setVisibility(View.VISIBLE);
            BlogHelper.loadBlogDetail(activity, blogId, new Method.Action1<BlogModel>() {
                @Override
                public void invoke(BlogModel p) {
                    // A null result means the post is gone: a toast is shown and the container
                    // hidden, while the spinner is removed in both cases.
                    if(p != null){
                        container.setVisibility(View.VISIBLE);
                        blogModel = p;
                        // Short mode is switched off before setModel so that the full comment list
                        // is rendered.
                        blogItemView.isShortMode = false;
                        blogItemView.setModel(p);
                    }else{
                        Toast.makeText(activity, "该动态已被删除！", Toast.LENGTH_SHORT).show();
                        container.setVisibility(View.INVISIBLE);
                    }
                    processView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPraiseClick() {
        // isPraised is the new state after the tap: true when the post was not yet praised by the
        // current user.
        final boolean isPraised = blogModel.getIsPraised() != 1;
        final String oldPraisedStr = blogModel.getPraisedStr();
        if(isPraised){
            BlogPraiseModel praiseModel = BlogPraiseModel.loadfromUserModel(currUserModel);
            List<BlogPraiseModel> praiseModelList = blogModel.getPraiseList();
            praiseModelList.add(praiseModel);
            // The praised string is a comma-separated list of user ids, and the current user's id
            // is put in front of it.
            blogModel.setPraisedStr(currUserModel.getUserId() + "," + blogModel.getPraisedStr());
            blogModel.setIsPraised(1);
        }else{
            blogModel.setIsPraised(0);
            // Wrapping in commas lets each id match whole. For example, "a,me,b" becomes
            // ",a,me,b,", then ",a,b," after the replace, and "a,b" once the edge commas are
            // stripped. For "me" alone, the result is "".
            blogModel.setPraisedStr(("," + blogModel.getPraisedStr() + ",").replace("," + currUserModel.getUserId() + ",", ",").replaceAll("^,|,$", ""));
        }

        blogItemView.refreshPraise();
        blogItemView.refreshExtendsView();
        // The UI is updated first; the praise call then runs through doTask, and the action below
        // gets its Boolean result.
        BlogHelper.doTask(activity, null, new Method.Func<Boolean>() {
            @Override
            public Boolean invoke() {
                return BlogHelper.praise(isPraised, blogModel);
            }
        }, new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean p) {
                if(p){
                    // On success the flag is set again and the model is written to the ATTENTION
                    // cache.
                    blogModel.setIsPraised(isPraised ? 1 : 0);
                    BlogHelper.saveBlogToCache(MicroblogBusiness.DisplayType.ATTENTION, blogModel);
                }else{
                    // On failure the flag and the praised string return to their earlier values.
                    // When an un-praise failed, the user's praise entry is added back, because
                    // initPraiseLayout drops that entry whenever isPraised is not 1.
                    blogModel.setIsPraised(isPraised ? 0 : 1);
                    blogModel.setPraisedStr(oldPraisedStr);
                    if(!isPraised) blogModel.getPraiseList().add(BlogPraiseModel.loadfromUserModel(currUserModel));
                    blogItemView.refreshPraise();
                    blogItemView.refreshExtendsView();
                }
            }
        });
    }

    @Override
    public void onForwardClick() {
        BlogHelper.startForwardActivity(activity, blogModel);
    }

    @Override
    public void onCommentClick() {
        // A plain comment on the post, so any earlier reply target is cleared.
        replyModel = null;
        showInputWithFixedPositioonView();
    }

    @Override
    public void onReplyCommentClick(BlogCommentModel commentModel, View v) {
        // Tapping your own comment does nothing; replies go only to other users' comments.
        if (!currUserModel.getUserId().equals(commentModel.getAuthorId())) {
            replyModel = commentModel;
            showInputWithFixedPositioonView();
            // The anchor is set after showInputWithFixedPositioonView starts its smooth scroll.
            // The 50 ms delayed scroll then lines up the tapped row with the bottom of the
            // container.
            fixedPositionView = v;
            fixedPositionView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToFixedPositionView();
                }
            }, 50);
        }
    }

    @Override
    public void onDeleteClick() {
        // The screen closes only when BlogHelper reports that the delete succeeded; the model's
        // own delete is called first.
        BlogHelper.delete(activity, blogModel, new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean p) {
                if(p){
                    blogModel.delete();
                    finish();
                }
            }
        });
    }

    @Override
    public void onFavorBlog() {
    }

    @Override
    public void onShared() {
        BlogHelper.shareBlogToChat(getBaseActivity(), blogModel);
    }

    @Override
    public void onSetEssential() {

    }

    @Override
    public void onExpandContentView(int line, boolean isExpand) {

    }

    /**
     * Post view for the detail screen. It hides the base extend area and appends its own section
     * for praise names, forward names and the comment list, with dividers that follow which parts
     * are visible.
     */
    class BlogDetailItemView extends BlogItemView{
        private ViewGroup listView;
        private TextView praiseView;
        private TextView forwardView;
        private LinearLayout extendLinLayout;
        private View commentLayoutView;
        private View praiseLayoutView;
        private View mForwardLayoutView;
        private View extendsView;
        private View mForwardCommentLine;
        private View mPraiseForwardLine;
        private String userId;
        /**
         * While true, the comment section stays hidden; setView sets it to false once the loaded
         * detail arrives.
         */
        private boolean isShortMode = true;
        private final int dp30 = UnitConverter.dip2px(BaseApplication.Instance, 30);

        public BlogDetailItemView(Context context) {
            super(context);
            // The login user's id is cached at construction and used by initPraiseLayout to find
            // the current user's praise entry.
            userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
        }

        @Override
        protected void initViews() {
            super.initViews();
            extendLinLayout = (LinearLayout) findViewById(R.id.llyt_blog_extend);
            // The base class's extend area is emptied and hidden, and a separately inflated
            // blog_extends_detail view is appended with 16 dp margins on the left, right and
            // bottom.
            extendLinLayout.removeAllViews();
            extendLinLayout.setVisibility(View.GONE);
            LayoutInflater inflater = BlogDetailedFragment.this.inflater;
            extendsView = LayoutInflater.from(getContext()).inflate(R.layout.blog_extends_detail, null);
            mPraiseForwardLine = extendsView.findViewById(R.id.praise_forward_line_blog_extends_detail);
            mForwardCommentLine = extendsView.findViewById(R.id.forward_comment_line_blog_extends_detail);
            praiseLayoutView= extendsView.findViewById(R.id.llyt_prasie);
            praiseView = (TextView) extendsView.findViewById(R.id.praise_view);
            mForwardLayoutView= extendsView.findViewById(R.id.llyt_forward);
            forwardView = (TextView) extendsView.findViewById(R.id.forward_view);
            commentLayoutView= extendsView.findViewById(R.id.llyt_comment);

            listView = (ViewGroup) extendsView.findViewById(R.id.list_comment);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int dip2px = UnitConverter.dip2px(BlogDetailedFragment.this.activity, 16);
            lp.bottomMargin = dip2px;
            lp.rightMargin = dip2px;
            lp.leftMargin = dip2px;
            addView(extendsView, lp);
        }

        @Override
        public void setModel(BlogModel blogModel) {
            // Assigned before super.setModel, so that any comment section built during binding
            // uses this model's list.
            commentModelList = blogModel.getCommentList();
            super.setModel(blogModel);
            publishTimeView.setText(DateUtil.displayTime2(new Date(blogModel.getPublishTime())));
            // Refreshed explicitly, and refreshExtendsView runs last because it reads the
            // visibility that the section builders have just set.
            initForwardLayout();
            refreshExtendsView();
        }

        /**
         * Sets the outer view and two dividers from the three sections. All gone hides everything.
         * The praise divider shows when praise is visible with forward or comments below it. For
         * example, forward plus comments gives the forward divider only, while praise plus
         * comments gives the praise divider only.
         */
        private void refreshExtendsView(){
            if(praiseLayoutView.getVisibility() == View.GONE
                    && mForwardLayoutView.getVisibility() == View.GONE
                    && commentLayoutView.getVisibility() == View.GONE){
                extendsView.setVisibility(View.GONE);
            }else{
                extendsView.setVisibility(View.VISIBLE);
                if(
                        praiseLayoutView.getVisibility() == View.VISIBLE &&
                                (mForwardLayoutView.getVisibility() == View.VISIBLE ||
                                 commentLayoutView.getVisibility() == View.VISIBLE)
                        ) {
                    mPraiseForwardLine.setVisibility(View.VISIBLE);
                }else{
                    mPraiseForwardLine.setVisibility(View.GONE);
                }
                // The forward-comment divider shows when comments are visible and the praise
                // divider is not, or when all three sections are visible.
                if(mPraiseForwardLine.getVisibility() == View.GONE && commentLayoutView.getVisibility() == View.VISIBLE){
                    mForwardCommentLine.setVisibility(View.VISIBLE);
                }else if(
                        praiseLayoutView.getVisibility() == View.VISIBLE &&
                                mForwardLayoutView.getVisibility() == View.VISIBLE &&
                                commentLayoutView.getVisibility() == View.VISIBLE
                        ){
                    mForwardCommentLine.setVisibility(View.VISIBLE);
                }else{
                    mForwardCommentLine.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void initPraiseLayout(){
            // Joins praise names with a full-width comma, each with a color and a ClickableSpan
            // that opens the user's card. Entries with blank names are skipped.
            List<BlogPraiseModel> praiseModelList = blogModel.getPraiseList();
            BlogPraiseModel removeItem = null;
            praiseView.setText("");
            if(praiseModelList != null){
                final SpannableStringBuilder ssb = new SpannableStringBuilder();
                for(final BlogPraiseModel praiseModel : praiseModelList){
                    String uid = praiseModel.getUserId();
                    // The current user's entry is shown only while isPraised is 1; otherwise it is
                    // held in removeItem and taken out of the list after the loop.
                    if(!userId.equals(uid) || blogModel.getIsPraised() == 1){
                        if(!StringUtil.isNullOrWhiteSpace(praiseModel.getUserName())){
                            int index = ssb.length();
                            if(index > 0) ssb.append("，");
                            ssb.append(praiseModel.getUserName());
                            ClickableSpan cs = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    startBlogCardWithId(praiseModel.getUserId());
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setUnderlineText(false);
                                    ds.setColor(0xFF576B95);
                                }
                            };
                            ssb.setSpan(new ForegroundColorSpan(0xFF576B95), index, index + praiseModel.getUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ssb.setSpan(cs, index, index + praiseModel.getUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }else{
                        removeItem = praiseModel;
                    }
                }
                praiseView.setText(ssb);
                // A movement method is set so that the clickable spans respond to touches.
                praiseView.setMovementMethod(BGLinkMovementMethod.getInstance());
            }
            // Removal happens after iteration, because removing inside the for-each loop would
            // make the list iterator throw. If the user appears more than once, only the last
            // match is removed.
            if(removeItem != null) praiseModelList.remove(removeItem);
            praiseLayoutView.setVisibility(TextUtils.isEmpty(praiseView.getText()) ? View.GONE : View.VISIBLE);
            if(praiseLayoutView.getVisibility() == View.VISIBLE){
                // Posted so getLineCount reads the laid-out text. More than one line shows the
                // iv_praise_blog_extends_detail icon; one line shows the variant whose id ends in
                // centerVertical.
                praiseView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(praiseView.getLineCount() > 1){
                            findViewById(R.id.iv_praise_blog_extends_detail).setVisibility(View.VISIBLE);
                            findViewById(R.id.iv_praise_blog_extends_detail_centerVertical).setVisibility(View.INVISIBLE);
                        }else{
                            findViewById(R.id.iv_praise_blog_extends_detail).setVisibility(View.INVISIBLE);
                            findViewById(R.id.iv_praise_blog_extends_detail_centerVertical).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        protected void initForwardLayout(){
            // Same pattern as the praise list, except that no entry is filtered out or removed.
            List<BlogPraiseModel> forwardList = blogModel.getForwardList();
            forwardView.setText("");
            if(forwardList != null){
                final SpannableStringBuilder ssb = new SpannableStringBuilder();
                for(final BlogPraiseModel forwardModel : forwardList){
                    if(!TextUtils.isEmpty(forwardModel.getUserName())){
                        int index = ssb.length();
                        if(index > 0) ssb.append("，");
                        ssb.append(forwardModel.getUserName());
                        ClickableSpan cs = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                startBlogCardWithId(forwardModel.getUserId());
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(0xFF576B95);
                            }
                        };
                        ssb.setSpan(new ForegroundColorSpan(0xFF576B95), index, index + forwardModel.getUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(cs, index, index + forwardModel.getUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                forwardView.setText(ssb);
                forwardView.setMovementMethod(BGLinkMovementMethod.getInstance());
            }
            mForwardLayoutView.setVisibility(TextUtils.isEmpty(forwardView.getText()) ? View.GONE : View.VISIBLE);
            if(mForwardLayoutView.getVisibility() == View.VISIBLE){
                forwardView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Picks the icon variant by line count after layout, like the praise
                        // section.
                        if (forwardView.getLineCount() > 1) {
                            findViewById(R.id.iv_forward_blog_extends_details_centerVertical).setVisibility(View.INVISIBLE);
                            findViewById(R.id.iv_forward_blog_extends_details).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.iv_forward_blog_extends_details_centerVertical).setVisibility(View.VISIBLE);
                            findViewById(R.id.iv_forward_blog_extends_details).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        protected void initCommentLayout(){
            listView.removeAllViews();
            // The section is hidden in short mode or when there are no comments, and the list is
            // rebuilt from scratch on each call.
            if(isShortMode || commentModelList == null || commentModelList.size() <= 0){
                commentLayoutView.setVisibility(View.GONE);
            }else{
                commentLayoutView.setVisibility(View.VISIBLE);
                List<BlogCommentModel> listData = null;
                if(isShortMode){
                    listData = commentModelList.subList(0,10);
                }else{
                    listData = commentModelList;
                }

                for(int i = 0; i < listData.size(); i++){
                    BlogCommentModel commentModel = listData.get(i);
                    CommentItemView itemView = new CommentItemView(BlogDetailedFragment.this.activity);
                    // Each row shows its divider line except the first, so no line appears above
                    // the top comment.
                    if(i == 0){
                        itemView.lineView.setVisibility(View.GONE);
                    }else{
                        itemView.lineView.setVisibility(View.VISIBLE);
                    }
                    itemView.setModel(commentModel);
                    listView.addView(itemView);
                }
            }

        }
    }

    /**
     * One comment row: the author name, the content with an optional reply prefix, the time, and a
     * divider that the parent list toggles.
     */
    class CommentItemView extends FrameLayout{
        private TextView nameView;
        private BlogTextView contentView;
        private TextView timeView;
        private View lineView;
        private BlogCommentModel commentModel;

        public CommentItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.blog_comment_list_item, this);
            nameView = (TextView) findViewById(R.id.tv_name);
            lineView = findViewById(R.id.list_split_line_blog_comment_list_item);
            contentView = (BlogTextView) findViewById(R.id.tv_content);
            timeView = (TextView) findViewById(R.id.tv_time);
        }

        /**
         * Wires the row: the name opens the author's card, and a tap on the row or the content
         * starts a reply to this comment. A context menu offers copy, delete and reply depending
         * on who is logged in.
         */
        public void setModel(final BlogCommentModel commentModel){
            this.commentModel = commentModel;
            final String name = commentModel.getAuthorName();
            final String id = commentModel.getAuthorId();
            nameView.setText(name);
            SpannableStringBuilder ssb = setSpan();
            ssb.append(contentView.setBlogText(commentModel.getContent()));
            contentView.setText(ssb);
            timeView.setText(DateUtil.displayTime2(new Date(commentModel.getPublishTime())));
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBlogCard(name, id);
                }
            };
            nameView.setOnClickListener(clickListener);
            OnClickListener reCommentListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReplyCommentClick(commentModel, v);
                }
            };
            setOnClickListener(reCommentListener);
            // The copied text includes the reply prefix that setSpan builds, not just the raw
            // comment content.
            final String content = ssb.toString();
            contentView.setOnClickListener(reCommentListener);
            contentView.setOnLongClickListener(null);
            setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add("复制").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ClipboardManager cm = (ClipboardManager) CommentItemView.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(content);
                            Toast.makeText(CommentItemView.this.getContext(), "已复制到粘贴板", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                    String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                    // Delete is offered to the comment's author and to the post's author.
                    if(userId.equals(commentModel.getAuthorId()) || userId.equals(blogModel.getAuthorId())){
                        menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                CommonDialog dialog = new CommonDialog((Activity) getContext());
                                dialog.showCommonDialog("提示", "确定删除该评论吗？", new Method.Action1<String>() {
                                    @Override
                                    public void invoke(String p) {
                                        // The row is removed from the list at once. The model
                                        // list, the local record and the cache are updated only
                                        // when the server delete succeeds, but the section refresh
                                        // runs in both cases.
                                        blogItemView.listView.removeView(CommentItemView.this);
                                        BlogHelper.delete(getContext(), commentModel, new Method.Action1<Boolean>() {
                                            @Override
                                            public void invoke(Boolean p) {
                                                if (p) {
                                                    blogModel.getCommentList().remove(commentModel);
                                                    commentModel.delete();
                                                    BlogHelper.saveBlogToCache(MicroblogBusiness.DisplayType.ATTENTION, blogModel);
                                                }
                                                blogItemView.refreshComment();
                                                blogItemView.refreshExtendsView();
                                            }
                                        });
                                    }
                                });
                                return true;
                            }
                        });
                    }
                    // Reply is hidden on your own comments, matching the check in
                    // onReplyCommentClick.
                    if(!userId.equals(commentModel.getAuthorId())){
                        menu.add("回复").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                onReplyCommentClick(commentModel, v);
                                return true;
                            }
                        });
                    }
                }
            });
        }

        public void startBlogCard(String username, String id){
            ModuleApiManager.getMicroblogApi().goMicroblogCardActivity((Activity)getContext(), username, id, 0);
        }

        /**
         * Builds the reply prefix and spans only the replied user's name. For example, with name
         * "Li" the text is "回复Li: " and both spans cover the range from 2 to 4. Without a replied
         * name, the result is empty.
         */
        private SpannableStringBuilder setSpan(){
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if(!TextUtils.isEmpty(commentModel.getRepliedUserName())){
                final String replyStr = "回复";
                int replyLength = replyStr.length();
                ssb.append(replyStr, 0, replyLength);
                ssb.append(commentModel.getRepliedUserName() + ": ");
                final ClickableSpan replyNameSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        CommentItemView.this.startBlogCard(commentModel.getRepliedUserName(), commentModel.getRepliedUserId());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(0xFF576B95);
                    }
                };
                ssb.setSpan(new ForegroundColorSpan(0xFF576B95), replyLength, replyLength + commentModel.getRepliedUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(replyNameSpan, replyLength, replyLength + commentModel.getRepliedUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return ssb;
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        // While the input bar is open, back closes the bar, the panel and the keyboard, and
        // returns true so the screen stays open.
        if(inputLayout.getVisibility() == View.VISIBLE){
            inputLayout.setVisibility(View.GONE);
            expressionsLayout.setVisibility(View.GONE);
            InputMethodManager.hideSoftInputFromWindow();
            return true;
        }
        return super.onBackPressedIntercept();
    }

    protected void showInputWithFixedPositioonView(){
        // Scrolls by the full height of the post view, which is as far down as the scroll view
        // allows.
        container.smoothScrollTo(0, blogItemView.getHeight());
        if(replyModel != null){
            inputView.setHint(String.format("回复%s", replyModel.getAuthorName()));
        }else{
            inputView.setHint("输入评论内容");
        }
        inputLayout.setVisibility(View.VISIBLE);
        // Focus and keyboard are deferred 1 ms, so the input bar is made visible before the
        // keyboard is asked to open.
        inputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputView.requestFocus();
                InputMethodManager.showSoftInput(inputView);
            }
        }, 1);

    }

    // Scrolls the container so the bottom of fixedPositionView lines up with the container's bottom edge
    protected void scrollToFixedPositionView(){
        if(fixedPositionView != null){
            int[] containerLocation = new int[2];
            container.getLocationOnScreen(containerLocation);
            int[] locationView = new int[2];
            fixedPositionView.getLocationOnScreen(locationView);
            // Example: container top 100 on screen, height 800, row top 700, row height 60 gives y
            // = 700 - 100 - 800 + 60 = -140, so the view scrolls up 140 px.
            int y = locationView[1] - containerLocation[1] - container.getHeight() + fixedPositionView.getHeight();
            container.scrollTo(0, container.getScrollY() + y);
        }
    }

    /**
     * Draws a mention as an image from BlogHelper.createAtDrawable, sized to the input field's
     * text size, so the whole JSON match shows only the name.
     */
    protected class AtSpan extends ImageSpan{

        public AtSpan(String name) {
            super(BlogHelper.createAtDrawable(getActivity(), name, inputView.getTextSize()));
        }
    }
}
