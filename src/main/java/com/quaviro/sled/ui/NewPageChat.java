/*
 * Chat screen view for one conversation. It inflates the chat layout, shows the message list in a
 * pull-to-refresh scroll view, and drives the bottom bar of text, voice, emoji and attachment menu
 * that turns user input into messages. The constructor inflates views, wires listeners and
 * registers a local broadcast receiver. initPageChat must run next: it sets the conversation id
 * and type, creates msgAdapter, and builds the bottom bar, the attachment grid and the group
 * bulletin header that most other methods use. Outgoing messages go from generateMsg through
 * addMessage to the chat manager's saveAndSendMessage. Incoming broadcasts are handled on one
 * background thread that all instances share, and the host activity forwards onResume, onPause,
 * onActivityResult and onBackPressed.
 */
package com.quaviro.sled.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.LocationActivity;
import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.activity.PictureBrowserActivity;
import com.quaviro.sled.activity.VideoSelectorActivity;
import com.quaviro.sled.adapter.MenuAdapter;
import com.quaviro.sled.adapter.NewChatMsgAdapter;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.LinkExtendModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.NewAccountMenuModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ContactSelectorSimpleExtraView;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatDiskFileLoader;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.msgctr.chatview.ChatBaseView;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.AutoAnswerManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AbstractTopMessagesView;
import com.quaviro.sled.view.ChatMenuItemView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.DragGridView;
import com.quaviro.sled.view.DurationToast;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.IndicatorView;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.TopMessagesView;
import com.quaviro.sled.view.TopMessagesView2;
import com.quaviro.sled.view.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Extends KeyboardListenFrameLayout, whose hasKeyboard() decides whether onClick toggles a bottom
 * panel at once or waits for the next layout pass after the soft keyboard closes.
 */
public class NewPageChat extends KeyboardListenFrameLayout implements
        View.OnClickListener{

    /**
     * Page dots for the attachment grid. initMenuIndicator makes it visible and gives it an
     * adapter only when the grid has more than one page.
     */
    private IndicatorView menuIndicatorView;

    /**
     * Bottom panel container. The more and face buttons show it together with exactly one of
     * uiExpressionsLayout or menuGridLayout, and many actions hide it to close whichever panel is
     * open.
     */
    private View                    menuLayout;
    /**
     * Prompt text over the recording overlay, switched between the scroll-up-to-cancel and
     * release-to-cancel strings by recordListener.
     */
    private TextView                promptRecordContent;
    /**
     * Overlay shown while voice is recorded. recordListener keeps at most one of the recording,
     * failed and cancel children visible inside it.
     */
    private View                    promptLayoutMain;
    private View                    promptLayoutRecording;
    private View                    promptLayoutRecordFailed;
    private View                    promptLayoutRecordCancel;
    /**
     * Toggles between the voice recorder and the text row, and swaps its own icon to show the mode
     * the next tap will switch to.
     */
    private ImageView inputToggle;
    private ChatEditText uiChatEditText;
    private ChatRecorderView uiVoiceRecord;
    private View contentLayout;
    private NewRefreshScrollView uiRefreshScrollView;
    /**
     * Null until initPageChat runs with a non-null conversation id, so lifecycle callbacks check
     * it before use.
     */
    private NewChatMsgAdapter msgAdapter;

    private ExpressionsLayout uiExpressionsLayout;
    private ChatMicWave uiMicWave;
    private View bottomBarLayout;
    private ChatAccountMenuView accountMenuView;
    private View bottomBarInputLayout;
    private DragGridView menuGrid;
    private View menuGridLayout;
    /**
     * Header container that initPageChat clears on every call and fills with a bulletin view only
     * for group chats.
     */
    protected ViewGroup topMessagesLayout;

    /**
     * Created only for group chats and null otherwise, which is why every use below checks for
     * null first.
     */
    protected AbstractTopMessagesView topMessagesView;
    /**
     * Static, so one thread serves every chat page in the process. It is started in the static
     * block and never quit.
     */
    protected static HandlerThread messageChatThread = new HandlerThread("MessageChat");
    protected static Looper messageChatLooper;
    /**
     * Handler on the shared thread. msgSendResponseBr posts all broadcast handling here, so
     * broadcast work for every open page runs one item at a time off the main thread.
     */
    protected static Handler messageChatHandler;

    // 所有聊天页共用一个后台线程处理广播
    static {
        // The thread must be started before getLooper, because HandlerThread.getLooper waits for a
        // started thread's looper and returns null for one that was never started.
        messageChatThread.start();
        messageChatLooper = messageChatThread.getLooper();
        messageChatHandler  = new Handler(messageChatLooper);
    }


    /**
     * Instance field initializers such as msgSendResponseBr and recordListener run before this
     * body, so initListener and the receiver registration below get non-null objects. The order
     * initView, initData, initListener matters because each later step reads views found by
     * initView. The host activity must be a BaseActivity, or the cast fails.
     */
    public NewPageChat(Context context, NewChatManager chatMgr) {
        super(context);
        this.chatMgr = chatMgr;

        initView(context);
        initData();
        initListener();

        //添加接收消息的广播
        IntentFilter iFilter = new IntentFilter();
        // Each of these five actions has its own branch in msgSendResponseBr. An action added here
        // without a branch there is received and ignored.
        iFilter.addAction(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        iFilter.addAction(CommonStatic.ACTION_SEND_MSG_RESPONSE);
        iFilter.addAction(CommonStatic.ACTION_BULLETIN_DELETE);
        iFilter.addAction(CommonStatic.ACTION_BULLETIN_READED);
        iFilter.addAction(CommonStatic.ACTION_REFRESH_ONE_MSG);

        ((BaseActivity)chatMgr.getActivityInstance()).registerLocalBroadcastReceiver(msgSendResponseBr, iFilter);
    }


    /**
     * Hides the input row when a compile-time flag turns off chat for the current conversation
     * type. INVISIBLE keeps the row's space, so the message list does not grow into it.
     * initPageChat calls this last, after initBottomBar, so it overrides the visibility set there.
     */
    private void checkView() {
        if ((targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP && !ATCompileUtil.ATContact.HAS_GROUP_CHAT) ||
                (targetType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE && !ATCompileUtil.ATContact.HAS_USER_CHAT) ||
                (targetType == BaseMessageModel.TALK_WITH_TYPE_ORG && !ATCompileUtil.ATContact.HAS_ORG_CHAT)) {
            bottomBarInputLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * For group chats, turns each bulletin message into a TopMessageModel for the header view.
     * Other types and other message types are skipped. It runs on the shared message thread from
     * msgSendResponseBr.
     */
    protected void processReceiveMsgs(List<MessageModel> msgList) {
        try {
            if(targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {

                for(MessageModel msg : msgList) {
                    if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN) {

                        // The content must be JSON holding bulletinId and title. A parse error or
                        // a missing key throws into the catch below, which also ends the loop, so
                        // later bulletins in the same list are not added.
                        JSONObject jsonObject = new JSONObject(msg.getContent());
                        final String bulletinId = jsonObject.getString("bulletinId");
                        final String title = jsonObject.getString("title");

                        final TopMessageModel topMessageModel = new TopMessageModel();
                        topMessageModel.setMsgId(msg.getMsgId());
                        topMessageModel.setRefId(bulletinId);
                        topMessageModel.setTitle(title);
                        if(topMessagesView != null) {
                            // Posted to the view because this method runs on messageChatHandler's
                            // thread, while the header view must be changed on the UI thread.
                            NewPageChat.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    topMessagesView.addTopMessage(topMessageModel);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Outside the try, so the waiting toast is cancelled after every received batch, for any
        // chat type and even when parsing failed.
        waitEventMessageResultToast.cancel();
    }

    /**
     * One static toast for all pages, built with the application context. initBottomBar shows it
     * for account menu actions starting with "[Message]". A received message or onPause cancels
     * it, or it ends after the duration passed here.
     */
    protected static final DurationToast  waitEventMessageResultToast = DurationToast.makeText(CMBaseApplication.Instance, "获取中...", 10000);

    public void onDestroy() {
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // A StackOverflowError thrown while drawing children is printed and drawing goes on,
            // so an over-deep view tree does not crash the page.
            super.onDraw(canvas);
        } catch(StackOverflowError ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Both members may still be null if the activity resumes before initPageChat has set up the
     * conversation.
     */
    public void onResume() {
        if(msgAdapter != null) {
            msgAdapter.onResume();
        }

        if(topMessagesView != null)
            topMessagesView.onResume();
    }


    public void onPause() {
        if(msgAdapter != null) {
            msgAdapter.onPause();
        }

        // The current text, even an empty one, is stored as the draft, so clearing the field also
        // clears an older draft. Only a conversation that ChatConversationManager already knows
        // keeps a draft.
        String newDraft = uiChatEditText.getText().toString();
        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(currTalkWithId);
        if(chatConversationModel != null) {
            chatConversationModel.setDraft(newDraft);
        }
        // Removes this conversation's auto-read tags while the page is not in front.
        ChatConversationManager.getInstance().removeAutoReadTags(currTalkWithId);

        if(topMessagesView != null) {
            topMessagesView.onPause();

        }

        waitEventMessageResultToast.cancel();
    }

    /**
     * Key for drafts, message loading, broadcast filtering and every outgoing action. It stays
     * null until initPageChat runs.
     */
    private String currTalkWithId = null;
    private String currTalkWithName = null;

    /**
     * Fixed temporary file that each camera capture overwrites. onActivityResult copies it to a
     * unique name before use.
     */
    public String PATH_TAKE_PHOTO;
    private NewChatManager chatMgr;
    /**
     * Starts as private and is replaced by initPageChat. Menus, bulletin handling and the
     * checkCanChat test all branch on it.
     */
    private int targetType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;



    @SuppressWarnings("deprecation")
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to this frame,
        // so findViewById below can find them.
        inflater.inflate(R.layout.new_ui_page_chat, this);

        topMessagesLayout = (ViewGroup)findViewById(R.id.top_messages_layout);

        menuLayout = findViewById(R.id.chat_menu_layout);

        bottomBarLayout = findViewById(R.id.chat_bottom_bar_layout);

        promptLayoutMain        = findViewById(R.id.chat_prompt_layout_main);
        promptLayoutRecording   = findViewById(R.id.chat_prompt_layout_recording);
        promptLayoutRecordFailed = findViewById(R.id.chat_prompt_layout_record_failed);
        promptLayoutRecordCancel = findViewById(R.id.chat_prompt_layout_record_cancel);

        promptRecordContent = (TextView) findViewById(R.id.chat_prompt_record_content);
        
        menuGridLayout = findViewById(R.id.chat_menu_grid_layout);
        menuGrid = (DragGridView) findViewById(R.id.chat_menu_grid);
        menuIndicatorView = (IndicatorView) findViewById(R.id.chat_menu_indicator_view);
        
        
        uiMicWave = (ChatMicWave) findViewById(R.id.chat_mic_wave);
        inputToggle = (ImageView)findViewById(R.id.chat_input_toggle);
        uiChatEditText = (ChatEditText)findViewById(R.id.chat_msg_edit);
        uiVoiceRecord = (ChatRecorderView) findViewById(R.id.chat_voice_recorde);
        contentLayout = findViewById(R.id.content_layout);

        uiRefreshScrollView = (NewRefreshScrollView) findViewById(R.id.chat_refreshview);

        uiExpressionsLayout = (ExpressionsLayout) findViewById(R.id.chat_expressions_layout);
        
        accountMenuView = (ChatAccountMenuView) findViewById(R.id.chat_bottom_bar_menu_layout);
        bottomBarInputLayout = findViewById(R.id.chat_bottom_bar_input_layout);
        // Each page of the attachment grid holds two rows. The page count, and so whether the
        // indicator dots show, follows from this and the number of menu items.
        menuGrid.setPageRowCount(2);
    }

    private void initData() {
        // Photo capture target inside the image message directory. The camera menu deletes it
        // first, and the TAKE_PHOTO result copies it away.
        PATH_TAKE_PHOTO = DirectoryUtil.getMsgFileDir(BaseMessageModel.MSG_TYPE_IMAGE)+"/tempfile";
        // The emoji panel gets the same height as the bottom menu, so switching between the two
        // panels keeps the bar's height.
        int expHeight = (int) this.getResources().getDimension(R.dimen.chat_bottom_menu_height);
        uiExpressionsLayout.setExpressionType(2, expHeight);
    }

    private void initListener() {
        findViewById(R.id.chat_btn_more).setOnClickListener(this);
        findViewById(R.id.chat_btn_face).setOnClickListener(this);
        findViewById(R.id.chat_btn_send).setOnClickListener(this);
        inputToggle.setOnClickListener(this);
        uiVoiceRecord.setOnRecordListener(recordListener);

        // Tapping the message list closes the bottom panel and the soft keyboard together.
        uiRefreshScrollView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(uiRefreshScrollView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });


        uiVoiceRecord.setOnMicRealTimeListener(new ChatRecorderView.MicRealTimeListener() {
            @Override
            public void getMicRealTimeSize(float size) {
                // Each level from the recorder goes straight to the wave view, so the wave follows
                // the microphone while recording.
                uiMicWave.setWave(size);
            }
        });

        uiExpressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String name) {
                LogPrint.debug("Face: " + name);
                // In voice mode the text field is hidden. The page switches back to text mode and
                // focuses the field first, so the chosen face lands where the user can see it.
                if(uiChatEditText.getVisibility() == GONE || uiChatEditText.getVisibility() == View.INVISIBLE) {
                    uiVoiceRecord.setVisibility(GONE);
                    uiChatEditText.setVisibility(VISIBLE);
                    uiChatEditText.requestFocus();
                }

                uiChatEditText.addFace(name);
            }
        });

        // Pull-to-refresh first tries older messages from local storage and then falls back to the
        // network. Results reach the scroll view only through callback, and the int returned here
        // is not used to report them.
        uiRefreshScrollView.setOnRefreshListener(new NewRefreshScrollView.OnRefreshListener() {
            @Override
            public int refreshData(final NewRefreshScrollView.LoadFinishCallback callback) {

                // Read before the pull tip is removed. If the first item is that tip, its send
                // time becomes the cutoff for the local query.
                MessageModel msg = msgAdapter.getFirstMsg();

                delPullToLoadNetworkMsgTips();

                // With no messages at all, the local query is skipped and loading goes straight to
                // the network, if that is allowed.
                if(msg != null) {
                    long beforeTime = msg.getSendTime();

                    chatMgr.loadLocalHistoryMsgs(currTalkWithId, beforeTime, new NewChatManager.OnLoadMessagesListener() {
                        @Override
                        public void loadFinish(List<MessageModel> msgList, int loadState) {
                            // A loadState of 2 hands the older messages to the adapter. Any other
                            // state tries the network, except for service accounts when network
                            // loading is switched off; then refresh ends with 0 items and pulling
                            // is disabled.
                            if(loadState == 2) {
                                msgAdapter.loadMsgs(msgList, callback);
                            }
                            else {
                                if(!ATCompileUtil.MSG_LOAD_FROM_NETWORK_ENABLE && targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                                        callback.loadFinish(0);
                                        uiRefreshScrollView.setMoreData(false);
                                }
                                else {
                                    loadNetworkHistoryMsgs(callback);
                                }
                            }
                        }
                    });
                }

                else {
                    if(!ATCompileUtil.MSG_LOAD_FROM_NETWORK_ENABLE && targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                        callback.loadFinish(0);
                        uiRefreshScrollView.setMoreData(false);
                    } else {
                        loadNetworkHistoryMsgs(callback);
                    }
                }

                return 0;
            }
        });

        // A pasted image is sent as an image message with a disk content of extension jpeg and the
        // local file's name and size. A null or empty path only shows an error toast.
        uiChatEditText.setOnPasteImgListener(new ChatEditText.OnPasteImgListener() {
            @Override
            public void imgPaste(String path) {
                if(path != null && !path.equals("")) {
                    File file = new File(path);
                    String content = NewChatManager.generateMsgDiskContent("jpeg", null, file.getName(), file.length());

                    generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_IMAGE, path);
                }
                else {
                    Toast.makeText(getContext(), "粘贴的图片有问题", Toast.LENGTH_LONG).show();
                }
            }
        });

        setFocusable(true);

        uiChatEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                // The soft keyboard is shown only when it is not already up, so a tap while typing
                // just closes the bottom panel.
                if(!NewPageChat.this.hasKeyboard()) {
                    uiChatEditText.setVisibility(View.VISIBLE);
                    com.quaviro.sled.util.InputMethodManager.showSoftInput(uiChatEditText);
                }
            }
        });

        uiChatEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the edit text still handle the touch for focus and cursor
                // placement. This only closes the bottom panel while the input method is active.
                if(com.quaviro.sled.util.InputMethodManager.getInputMethodManager().isActive()) {
                    menuLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        uiChatEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // One-shot flag: set true before a programmatic insert or draft restore, it makes
                // the next text change return at once and clears itself, so that change cannot
                // open the member picker.
                if(skipTextChanged) {
                    skipTextChanged = false;
                    return;
                }
                // Fires only when the newly inserted characters are exactly "@". For example,
                // typing @ after "hi " gives start 3 and count 1, so the substring is "@" and the
                // picker opens; pasting "a@" gives "a@" and does not.
                if(targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP && s.toString().substring(start,start+count).equals("@")){
                    DGroupModel groupModel = DGroupModel.getById(currTalkWithId);
                    if (groupModel != null) {
                        List<DGroupUserRelationModel> users = groupModel.getUsers();
                        ArrayList<String> userIdList = new ArrayList<>();
                        // The logged-in user is left out of the list. If no other member remains,
                        // the picker does not open.
                        String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                        for(DGroupUserRelationModel m : users)
                        {
                            if (!m.getUserId().equals(loginUserId))
                            {
                                userIdList.add(m.getUserId());
                            }
                        }
                        if(userIdList.size() != 0) {
                            IContactApi contactApi = ModuleApiManager.getContactApi();
                            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                            paramContext.setTitle("选择@对象");
                            paramContext.setUserInList(userIdList);

                            BaseActivity activity = (BaseActivity) chatMgr.getActivityInstance();
                            Intent contactSelectorIntent = contactApi.makeContactGroupUserSingleSelectorIntent(activity, currTalkWithId, paramContext, new IContactApi.OnSingleSelectedListener() {
                                @Override
                                public View getExtraView(BaseActivity activity) {
                                    ContactSelectorSimpleExtraView extraView = new ContactSelectorSimpleExtraView(activity);
                                    // Adds a fixed "全体成员" entry above the member list. Choosing it
                                    // returns its text in the "extra" extra, not a user name.
                                    extraView.setDatas(activity, new int[]{R.drawable.contact_ic_all_users}, new String[]{"全体成员"}, new String[]{"全体成员"});

                                    return extraView;
                                }
                            });
                            activity.startActivityForResult(contactSelectorIntent, activity.new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    if(resultCode==BaseActivity.RESULT_OK){
                                        // A non-empty "extra" means the all-members entry was
                                        // picked, and its text is inserted with a trailing space.
                                        // Otherwise the chosen user's name is inserted, with
                                        // skipTextChanged set first so the insert cannot trigger
                                        // the picker again.
                                        String alltext = data.getStringExtra("extra");
                                        if (!TextUtils.isEmpty(alltext))
                                        {
                                            ViewUtil.insertText(uiChatEditText, alltext + " ");
                                        }
                                        else
                                        {
                                            String userName = data.getStringExtra("name");
                                            skipTextChanged = true;
                                            ViewUtil.insertText(uiChatEditText, userName + " ");
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // Text that is only whitespace counts as empty, so the send button shows only when
                // there is something sendable. Otherwise the more button takes its place.
                if (!TextUtils.isEmpty(uiChatEditText.getText().toString().trim())) {
                    findViewById(R.id.chat_btn_send).setVisibility(View.VISIBLE);
                    findViewById(R.id.chat_btn_more).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.chat_btn_more).setVisibility(View.VISIBLE);
                    findViewById(R.id.chat_btn_send).setVisibility(View.GONE);
                }
            }

        });

    }
    protected boolean skipTextChanged = false;

    /**
     * Puts a no-more-data tip at the top of the list. It adds nothing when the list is empty or
     * already starts with that tip, so repeated failed pulls do not stack tips.
     */
    private void showNoMoreMsgTips() {
        MessageModel msg = msgAdapter.getFirstMsg();
        if(msg != null && msg.getMsgType() != BaseMessageModel.MSG_TYPE_PULL_LOAD_DATA_END) {
            MessageModel tipsMsg = NewChatManager.getPullToLoadNetworkHistoryMsgsTips(
                    BaseMessageModel.MSG_TYPE_PULL_LOAD_DATA_END, currTalkWithId, targetType, "已无更多数据");

            msgAdapter.addMsg(tipsMsg, 0);
        }
    }

    /**
     * Removes the top item only when it is the pull-to-load tip, so real messages are never
     * deleted here.
     */
    public void delPullToLoadNetworkMsgTips() {
        MessageModel firstMsg = msgAdapter.getFirstMsg();
        if(firstMsg != null && firstMsg.getMsgType() == BaseMessageModel.MSG_TYPE_PULL_LOAD_DATA) {
            msgAdapter.delMsg(firstMsg);
        }
    }

    /**
     * Asks the chat manager for network history older than the first message, using -1 as the
     * cutoff when the list is empty. A loadState other than 2 ends the refresh with 0 items, shows
     * the no-more tip and turns off further pulling.
     */
    private void loadNetworkHistoryMsgs(final NewRefreshScrollView.LoadFinishCallback callback) {
        MessageModel msg = msgAdapter.getFirstMsg();
        long beforeTime;
        if(msg != null) {
            beforeTime = msg.getSendTime();
        }
        else {
            beforeTime = -1L;
        }

        chatMgr.loadNetworkHistoryMsgs(currTalkWithId, targetType, beforeTime, new NewChatManager.OnLoadMessagesListener() {
            @Override
            public void loadFinish(List<MessageModel> msgList, int loadState) {
                if (loadState == 2) {
                    msgAdapter.loadMsgs(msgList, callback);
                } else {
                    showNoMoreMsgTips();
                    callback.loadFinish(0);
                    uiRefreshScrollView.setMoreData(false);
                }
            }
        });
    }

    public void showBottomBar() {
        bottomBarLayout.setVisibility(View.VISIBLE);
    }

    public void hideBottomBar() {
        bottomBarLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);
    }


    /**
     * Keeps the local name used in menu clicks, events and dialogs in step with the chat manager.
     */
    public void updateTalkWithName(String name){
        currTalkWithName = name;
        chatMgr.updateTalkWithName(name);
    }


    /**
     * Forwards a send result to the adapter. Needs msgAdapter, so it must not be called before
     * initPageChat.
     */
    public void updateSendStatus(String msgId, int status, long sendTime) {
        msgAdapter.updateSendStatus(msgId, status, sendTime);
    }

    public void updateFileProgress(MessageModel newMsg, int progress, boolean isDownload) {
        msgAdapter.updateFileProgress(newMsg, progress, isDownload);
    }

    /**
     * Registered in the constructor. onReceive only posts to messageChatHandler and returns, so
     * all parsing and database lookups run on the shared background thread.
     */
    private BroadcastReceiver msgSendResponseBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            messageChatHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(intent.getAction().equals(CommonStatic.ACTION_SEND_MSG_RESPONSE))
                    {
                        String msgId = intent.getStringExtra("msgId");
                        // A missing sendTime gives 0 and a missing result gives 2. The adapter
                        // receives these defaults as they are.
                        long sendTime = intent.getLongExtra("sendTime", 0);
                        int status = intent.getIntExtra("result", 2);
                        LogPrint.debug("id: " + msgId + "; status: " + status);
                        updateSendStatus(msgId, status,sendTime);
                    }
                    else if(intent.getAction().equals(CommonStatic.ACTION_RECEIVE_ONE_MSG)) {
                        // 接收到单条消息情况
                        if(intent.hasExtra("msg")) {
                            MessageModel msg = intent.getParcelableExtra("msg");
                            // Messages for other conversations are dropped. The message's
                            // talkWithId must be non-null, since equals is called on it.
                            if(msg != null && msg.getTalkWithId().equals(currTalkWithId)) {
                                msgAdapter.addMsg(msg);
                                uiRefreshScrollView.scrollToBottom();

                                // The page is open on this conversation, so new messages are
                                // marked read at once.
                                chatMgr.setTargetTalkWithIdDataReaded();

                                // Handles the unregistered-user case for this message before the
                                // bulletin processing.
                                popDialog(msg);

                                // Wrapped in a one-item list so both single and batch deliveries
                                // share processReceiveMsgs.
                                List<MessageModel> msgList = new ArrayList<MessageModel>();
                                msgList.add(msg);
                                processReceiveMsgs(msgList);
                            }
                        }

                        else {
                            // 接收到多条消息时
                            String[] idList = intent.getStringArrayExtra("msg_list");
                            boolean isScrollBottom = intent.getBooleanExtra("isScrollBottom", false);
                            if(idList != null && idList.length > 0) {
                                List<MessageModel> msgList = new ArrayList<MessageModel>();
                                for(int i = 0; i < idList.length; i++) {
                                    // Batch broadcasts carry only ids, so each message is read
                                    // back from local storage. Ids that are not found, and
                                    // messages for other conversations, are skipped.
                                    MessageModel msg = MessageOperateApi.getMessageByMsgId(idList[i]);
                                    if(msg != null && msg.getTalkWithId().equals(currTalkWithId)) {
                                        msgList.add(msg);
                                        popDialog(msg);
                                    }
                                }

                                // Marks read, adds and scrolls only when at least one message
                                // belongs to this conversation. An empty or foreign batch changes
                                // nothing.
                                if (msgList.size() > 0) {
                                    chatMgr.setTargetTalkWithIdDataReaded();
                                    msgAdapter.addMsgs(msgList);
                                    processReceiveMsgs(msgList);
                                    if (isScrollBottom) {
                                        uiRefreshScrollView.scrollToBottom(500);
                                    }
                                }
                            }
                        }
                    }
                    else if(intent.getAction().equals(CommonStatic.ACTION_BULLETIN_DELETE)) {
                        String bulletinId = intent.getStringExtra("id");

                        if(topMessagesView != null) {
                            // The header view exists only for group chats, so bulletin broadcasts
                            // on other pages are ignored.
                            topMessagesView.deleteTopMessage(bulletinId);
                        }
                    } else if(intent.getAction().equals(CommonStatic.ACTION_BULLETIN_READED)) {
                        String bulletinId = intent.getStringExtra("id");

                        if(topMessagesView != null) {
                            topMessagesView.readed(bulletinId);
                        }
                    } else if(intent.getAction().equals(CommonStatic.ACTION_REFRESH_ONE_MSG)) {
                        String msgId = intent.getStringExtra("msgId");

                        // Re-renders one existing message by id, for instance after its stored
                        // content changed.
                        msgAdapter.refreshMsg(msgId);
                    }
                }
            });
        }
    };

    /**
     * Maps the recorder's states to the overlay. recordeBegin shows it, recording and
     * recordeCancel swap the inner prompt, and recordeFinish hides it or shows the too-short
     * prompt.
     */
    ChatRecorderView.RecordListener recordListener = new ChatRecorderView.RecordListener() {

        @Override
        public void recording() {
            promptRecordContent.setText(R.string.msgctr_chat_finger_scroll_up_to_cancel_msg);
            // Clears the cancel background that recordeCancel may have set, so sliding back from
            // cancel restores the plain prompt.
            promptRecordContent.setBackgroundDrawable(null);
            promptLayoutRecordCancel.setVisibility(View.GONE);
            promptLayoutRecordFailed.setVisibility(View.GONE);
            promptLayoutRecording.setVisibility(View.VISIBLE);
        }

        @Override
        public void recordeFinish(boolean isSuccess, String path, int duration) {
            LogPrint.debug("Is success: " + isSuccess + "; path: " + path);
            if(isSuccess) {
                // Whole durations: 1 or more sends a voice message with extension amr when the
                // path is non-empty, 0 shows the too-short prompt for 1000 ms, and a negative
                // value just hides the overlay. For example, a 0-second tap shows the warning and
                // nothing is sent.
                if(duration >= 1) {
                    if(path != null && !path.equals("")) {
                        File file = new File(path);
                        String content = NewChatManager.generateMsgDiskContent("amr", null, file.getName(), file.length());

                        generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_VOICE, path);

                    }

                    promptLayoutMain.setVisibility(View.GONE);
                }
                else if(duration >= 0) {
                    promptRecordContent.setText(R.string.msgctr_chat_too_short_to_send);

                    promptLayoutRecording.setVisibility(View.GONE);
                    promptLayoutRecordCancel.setVisibility(View.GONE);
                    promptLayoutRecordFailed.setVisibility(View.VISIBLE);
                    promptLayoutMain.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            promptLayoutMain.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
                else {
                    promptLayoutMain.setVisibility(View.GONE);
                }
            }
            else {
                promptLayoutMain.setVisibility(View.GONE);
            }
        }

        @Override
        public void recordeError(String error) {
            // On a recorder error only the prompt text is reset. The overlay's visibility is left
            // as it was.
            promptRecordContent.setText(R.string.msgctr_chat_finger_scroll_up_to_cancel_msg);
        }

        @Override
        public void recordeCancel() {
            promptRecordContent.setText(R.string.msgctr_chat_release_finger_to_cancel_msg);
            // The cancel background marks the release-to-cancel state and is cleared again by
            // recording and recordeBegin.
            promptRecordContent.setBackgroundResource(R.drawable.chat_recorder_prompt_content_bg);
            promptLayoutRecording.setVisibility(View.GONE);
            promptLayoutRecordFailed.setVisibility(View.GONE);
            promptLayoutRecordCancel.setVisibility(View.VISIBLE);
        }

        @Override
        public void recordeBegin() {
            // Begins from a known state by showing the overlay and resetting text, background and
            // the three inner prompts.
            promptLayoutMain.setVisibility(View.VISIBLE);
            promptRecordContent.setText(R.string.msgctr_chat_finger_scroll_up_to_cancel_msg);
            promptRecordContent.setBackgroundDrawable(null);
            promptLayoutRecordCancel.setVisibility(View.GONE);
            promptLayoutRecordFailed.setVisibility(View.GONE);
            promptLayoutRecording.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Builds the attachment grid. The order of the addAction calls is the order of the grid cells,
     * and conditional items depend on compile flags and targetType, so this must run after
     * initPageChat has set them.
     */
    private void initMenuGrid() {
        ArrayList<ChatMenuItemView.ChatMenuModel> dataList = new ArrayList<>();
        Method.Func4<Boolean, String, String, Method.Action, ChatMenuItemView.ChatMenuModel> addAction = new Method.Func4<Boolean, String, String, Method.Action, ChatMenuItemView.ChatMenuModel>() {
            // One check object shared by every item. It runs checkCanChat, which shows a toast
            // when a private chat is not allowed, and returns the negation of that result.
            Method.Func<Boolean> preformAction = new Method.Func<Boolean>() {
                @Override
                public Boolean invoke() {
                    if(checkCanChat()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };

            @Override
            public ChatMenuItemView.ChatMenuModel invoke(Boolean showActionLoading, String icon, String title, Method.Action action) {
                ChatMenuItemView.ChatMenuModel model = new ChatMenuItemView.ChatMenuModel();
                model.icon = HttpRequestClient.getFileUrl(icon);
                model.title = title;
                model.preformAction = preformAction;
                model.action = action;
                dataList.add(model);
                return model;
            }
        };
        // 图片
        addAction.invoke(true,"drawable://chat_menu_item_local_pic_selector", "图片", new Method.Action() {
            @Override
            public void invoke() {
                onMenuPicClick();
            }
        });

        // 拍照
        addAction.invoke(true,"drawable://chat_menu_item_take_photo_selector", "拍照", new Method.Action() {
            @Override
            public void invoke() {
                // The old capture is deleted first, so a leftover file cannot be taken for a new
                // photo.
                File file = new File(PATH_TAKE_PHOTO);
                if(file.exists()) {
                    file.delete();
                }

                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE, null);
                // The camera writes the full image to PATH_TAKE_PHOTO. onActivityResult picks it
                // up under REQUEST_CODE_TAKE_PHOTO.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(file));
                chatMgr.getActivityInstance().startActivityForResult(intent, CommonStatic.REQUEST_CODE_TAKE_PHOTO);
            }
        });

        // 视频
        if(targetType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
            // Short video is offered in every chat except service accounts.
            addAction.invoke(true,"drawable://chat_menu_item_video_nor", "小视频", new Method.Action() {
                @Override
                public void invoke() {
                    onMenuVideoClick();
                }
            });
        }

        boolean hasDiskMenu = ATCompileUtil.DISK_ENABLED;

        if(hasDiskMenu) {
            // 网盘
            addAction.invoke(true,"drawable://chat_menu_item_disk_selector", getResources().getString(R.string._str_disk_name), new Method.Action() {
                @Override
                public void invoke() {
                    onDiskMenuClick();
                }
            });
        }


        // 本地文件
        addAction.invoke(true,"drawable://chat_menu_item_local_file_selector", "文件", new Method.Action() {
            @Override
            public void invoke() {
                // File sending is handed to the disk module with the activity, the conversation id
                // and the target type.
                ModuleApiManager.getDiskApi().goLocalSendMsg(chatMgr.getActivityInstance(), chatMgr.getActivityInstance(), 1, currTalkWithId, targetType);
            }
        });

        if(ATCompileUtil.ATMessageCenter.HAS_QTH) {
            // 位置
            addAction.invoke(true,"drawable://chat_menu_item_location_selector", "位置", new Method.Action() {
                @Override
                public void invoke() {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), LocationActivity.class);
                    // The result is handled in onActivityResult, which sends a non-blank
                    // "location" as a location message.
                    chatMgr.getActivityInstance().startActivityForResult(intent, CommonStatic.REQUEST_CODE_GET_LOCATON);

                }
            });
        }

        if (ATCompileUtil.SIGNIN_ENABLED) {
            Method.Action action = new Method.Action() {
                @Override
                public void invoke() {
                    // Private chats pass the other user as recipient and no group. Group chats
                    // pass the group both as origin and as recipient.
                    ArrayList<String> toUser = null, toGroup = null;
                    if (targetType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
                        toUser = new ArrayList<>();
                        toUser.add(currTalkWithId);
                        startSignIn(getContext(), null, false, toUser, toGroup);
                    } else if (targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                        toGroup = new ArrayList<>();
                        toGroup.add(currTalkWithId);
                        startSignIn(getContext(), currTalkWithId, false, toUser, toGroup);
                    }
                }
            };

            if (targetType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE || targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP || targetType == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                // Offered in private, group and org chats. The first argument is false only for
                // private chats.
                addAction.invoke(targetType != BaseMessageModel.TALK_WITH_TYPE_PRIVATE,"drawable://chat_menu_item_signin_selector", "签到", action);
            }
        }

        if(ATCompileUtil.ATMessageCenter.CHAT_HAS_INVIVATION_MENU) {
            addAction.invoke(targetType != BaseMessageModel.TALK_WITH_TYPE_PRIVATE,"drawable://chat_menu_item_invitation", "邀约", new Method.Action() {
                @Override
                public void invoke() {
                    ModuleApiManager.getDiscoveryApi().startServiceSelectorActivity(getContext(), "选择服务", new Method.Action2<BaseActivity, ServiceModel>() {

                        @Override
                        public void invoke(BaseActivity activity, ServiceModel model) {
                            try {
                                // The service becomes a MSG_TYPE_COMMON_1 message whose JSON
                                // carries the icon URL, name, description, brief text and the
                                // service's action parameters.
                                JSONObject content = new JSONObject();
                                content.put("icon", HttpRequestClient.getFileUrl(model.getIcon()));
                                content.put("title", model.getName());
                                content.put("desc", "点击发起此服务");
                                content.put("brief", "[发起服务]");
                                content.put("action_params", model.getActionParams());
                                MessageModel msgModel = chatMgr.generateMsg(content.toString(), BaseMessageModel.MSG_TYPE_COMMON_1);
                                addAndSendMessage(msgModel);
                                uiRefreshScrollView.scrollToBottom(500);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }

                            // The selector activity is finished whether or not building the
                            // message threw.
                            activity.finish();
                        }
                    });
                }
            });
        }

        if(targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
            // Extra group menu items are read by owner type "GroupChatMenu". They have no action;
            // the attached extendModel lets ChatMenuItemView handle the click.
            List<LinkExtendModel> linkExtendModelList = LinkExtendModel.getListByOwnerType("GroupChatMenu");
            for(LinkExtendModel extendModel : linkExtendModelList) {
                ChatMenuItemView.ChatMenuModel model = addAction.invoke(true, extendModel.getIcon(), extendModel.getTitle(), null);
                model.extendModel = extendModel;
            }
        }

        MenuAdapter adapter = new MenuAdapter(dataList);
        menuGrid.setAdapter(adapter);

        menuGrid.setOnDragGridViewListener(new DragGridView.DragGridViewListener() {
            @Override
            protected void click(DragGridView.ItemMeta clickMeta) {
                ChatMenuItemView itemView = (ChatMenuItemView) clickMeta.itemView;
                // A click is handled by the item view itself, given the conversation id, name and
                // type.
                itemView.onClick(currTalkWithId, currTalkWithName, targetType);
            }

            @Override
            protected boolean ignoreItem(DragGridView.ItemMeta itemMeta) {
                // Returns true for every item, so every cell is left out of dragging.
                return true;
            }

            @Override
            protected void pageChanged(int oldIndex, int newIndex) {
                // The indicator only has an adapter when there is more than one page, so
                // single-page grids skip the update.
                if(menuIndicatorView.getAdapter() != null) {
                    menuIndicatorView.setIndex(newIndex);
                }
            }
        });

        // Called after setAdapter, so getPageCount reflects the items just added.
        initMenuIndicator();
    }



    /**
     * With the new disk module, a picked file becomes a share message. Otherwise the older disk
     * module's send screen takes over.
     */
    protected void onDiskMenuClick() {
        if(ATCompileUtil.IS_NEW_DISK) {
            Intent intent = ModuleApiManager.getDisk2Api().makeSelectIntent(getContext());
            final BaseActivity activity = (BaseActivity) chatMgr.getActivityInstance();
            activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if(resultCode == BaseActivity.RESULT_OK) {
                        final DiskModel diskModel = (DiskModel) data.getSerializableExtra("model");
                        // Not cancelable, so the user waits until the share is created or fails.
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("正在创建分享...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // Creating the share runs off the UI thread. ex records any failure for
                        // the result dialog posted at the end.
                        new Thread() {
                            Exception ex;
                            public void run() {
                                try {
                                    final List<DiskShareModel> data = DiskSdkClient.getInstance().sendFile(diskModel, null);
                                    final JSONObject content = new JSONObject();

                                    // Only the first share is used. An empty list throws here; the
                                    // catch records it and the dialog shows the failure text.
                                    final DiskShareModel diskSendFileModel = data.get(0);
                                    content.put("shareId", diskSendFileModel.getShareId());
                                    content.put("shareName", diskSendFileModel.getShareName());
                                    content.put("baseUrl", diskSendFileModel.getBaseUrl());
                                    content.put("password", diskSendFileModel.getPassword());
                                    content.put("shareHref", diskSendFileModel.getShareHref());
                                    // The message is built and sent through this view's post, on
                                    // the UI thread, and only when every JSON field was set.
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            generateMsgAndSend(content.toString(), BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE);
                                        }
                                    });
                                } catch(Exception e) {
                                    ex = e;
                                    e.printStackTrace();
                                }
                                // Always posted after the try, so the progress dialog is closed
                                // with success or the formatted error either way.
                                BaseApplication.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ex == null) {
                                            progressDialog.success("创建成功！", null);
                                        } else {
                                            progressDialog.error(CustomException.formatMessage(ex, "创建失败！"), null);
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                }
            });
        } else {
            ModuleApiManager.getDiskApi().goDiskSendMsg(chatMgr.getActivityInstance(), chatMgr.getActivityInstance(), 1, currTalkWithId, targetType);
        }
    }

    protected void initMenuIndicator() {
        if(menuGrid.getPageCount()> 1) {
            menuIndicatorView.setVisibility(View.VISIBLE);
            menuIndicatorView.setAdapter(new IndicatorView.Adapter() {
                // Dot margins of 3 dp left and right, 5 dp on top and 10 dp at the bottom,
                // converted to pixels once when the adapter is made.
                int margin1 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 3);
                int margin2 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 5);
                int margin3 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each page gets an inactive dot. getIndicatorView returns the single active
                    // dot that marks the current page.
                    ImageView iv = new ImageView(getContext());
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    llp.setMargins(margin1, margin2, margin1, margin3);
                    iv.setLayoutParams(llp);
                    iv.setImageResource(R.drawable.msg_ctr_dot_unabled);
                    return iv;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public int getCount() {
                    return menuGrid.getPageCount();
                }

                @Override
                public View getIndicatorView() {
                    ImageView indicatorView = new ImageView(getContext());

                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indicatorView.setLayoutParams(lp);
                    indicatorView.setImageResource(R.drawable.msg_ctr_dot_abled);

                    return indicatorView;
                }
            });
        }
        else {
            // INVISIBLE keeps the indicator's height, so the grid area is the same size with one
            // page or many.
            menuIndicatorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the page to one conversation and must run before sending, receiving or menu use. It
     * can run again; the message list and header are cleared, not appended to.
     */
    public void initPageChat(final int targetType, final String talkWithId, final String talkWithName, final NewChatActivity.MenuInitCompleteListener listener) {
        LogPrint.debug("menu chat set data");
        currTalkWithId = talkWithId;
        currTalkWithName = talkWithName;
        this.targetType = targetType;

        // A null id finishes the activity and skips all setup, leaving msgAdapter null.
        if(currTalkWithId == null) {
            chatMgr.getActivityInstance().finish();
        }
        else {
            msgAdapter = new NewChatMsgAdapter(getContext(), chatMgr, uiRefreshScrollView) {
                @Override
                public ChatBaseView getView(MessageModel msg) {
                    final ChatBaseView chatBaseView = super.getView(msg);
                    if(chatBaseView.userImg != null) {
                        chatBaseView.userImg.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                boolean consumed = false;
                                // In group chats a long press on a sender's avatar inserts "@name
                                // " into the input. Other chats return false so the long press is
                                // not consumed.
                                if(targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                                    MessageModel msgModel = chatBaseView.getMsgModel();
                                    ViewUtil.insertText(uiChatEditText, "@" + msgModel.getFromName() + " ");
                                    consumed = true;
                                }
                                return consumed;
                            }
                        });
                    }
                    return chatBaseView;
                }


            };


            msgAdapter.setNotify(new NewChatMsgAdapter.OnNotifyDataSetChanged() {
                @Override
                public void notifyDataSetChange() {
                    // After each data change the disk file loader starts its download list, so
                    // files of newly shown messages begin loading.
                    NewChatDiskFileLoader.getInstance().startDownloadList();
                }
            });

            // The first page of messages is read off the UI thread, and the adapter is filled on
            // the UI thread through uiHandler.
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    List<MessageModel> list = MessageOperateApi.getInitiateMessage(currTalkWithId);
                    if(list == null) list = new ArrayList<>();

                    final List<MessageModel> finalList = list;
                    BaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty local history for a service account with network loading on
                            // gets a "下拉获取漫游历史记录" tip, so the user knows pulling fetches remote
                            // history.
                            if(finalList.size() == 0 && ATCompileUtil.MSG_LOAD_FROM_NETWORK_ENABLE && targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                                MessageModel tipsMsg = NewChatManager.getPullToLoadNetworkHistoryMsgsTips(
                                        BaseMessageModel.MSG_TYPE_PULL_LOAD_DATA, talkWithId, targetType, "下拉获取漫游历史记录");
                                if(tipsMsg != null) {
                                    finalList.add(tipsMsg);
                                }
                            }

                            if(finalList != null) {
                                for(int i = 0; i < finalList.size(); i++) {
                                    LogPrint.debug(finalList.get(i));
                                }
                                // Cleared first, so calling initPageChat again replaces the list
                                // and does not duplicate it. The listener is given to addMsgs and
                                // is notified there.
                                msgAdapter.clearMsg();
                                msgAdapter.addMsgs(finalList, listener);
                                uiRefreshScrollView.scrollToBottom();
                            }
                        }
                    });
                }
            }.start();


            //当前用户已不在群中时隐藏底部栏，无法发消息
            if(SharedPrefManager.getInstance(getContext()).isGroupIdInvalid(currTalkWithId)) {
                // A group id marked invalid in preferences hides the whole bottom bar, so nothing
                // can be typed or sent.
                bottomBarLayout.setVisibility(View.GONE);
            }
            if(targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                uiRefreshScrollView.scrollToBottom(1000);
                uiRefreshScrollView.scrollToBottom(2000);
                uiRefreshScrollView.scrollToBottom(2500);
            }
            // 底部菜单输入选项初始化
            initBottomBar();
            // 底部菜单图片选项初始化
            initMenuGrid();

            // 头部信息初始化
            topMessagesLayout.removeAllViews();

            if(targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {

                DGroupModel.isNoDisturbing(talkWithId);

                // Missing group data leaves the show type at 0. Only a value of 1 picks
                // TopMessagesView2.
                int bulletinShowType = 0;
                DGroupModel gModel = DGroupModel.getById(talkWithId);
                if(gModel != null) bulletinShowType = gModel.getBulletinShowType();
                if(bulletinShowType == 1) {
                    topMessagesView = new TopMessagesView2(getContext());
                } else {
                    topMessagesView = new TopMessagesView(getContext());
                }

                topMessagesLayout.addView(topMessagesView);
                topMessagesView.load(talkWithId);
            }

            DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(currTalkWithId);
            if(chatConversationModel != null) {
                String draft = chatConversationModel.getDraft();
                if(!TextUtils.isEmpty(draft)) {
                    // Set before setText so restoring a draft such as "@" does not open the member
                    // picker.
                    skipTextChanged = true;
                    uiChatEditText.setText(draft);
                    CharSequence text = uiChatEditText.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable)text;
                        // Places the cursor after the restored draft, so typing continues at its
                        // end.
                        Selection.setSelection(spanText, text.length());
                    }
                }
            }

            checkView();
        }
    }



    @Override
    public void onClick(View v) {
        // Send checks the invalid-group flag before sendMsgBtnPress, which runs its own checks
        // again.
        if (v.getId() == R.id.chat_btn_send) {
            boolean isDebug = false;
            if(isDebug && "ok".equals(uiChatEditText.getText().toString())) {
                new Thread() {
                    int i = 1;
                    public void run() {
                        try {
                            for(i=1;i<96;i++){
                                final int finalI = i;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        generateMsgAndSend("测试" + finalI, BaseMessageModel.MSG_TYPE_TEXT);
                                    }
                                });
                                sleep(50);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            else if (targetType == BaseMessageModel.TALK_WITH_TYPE_GROUP && SharedPrefManager.getInstance(getContext()).isGroupIdInvalid(currTalkWithId)) {
                Toast.makeText(getContext(), "消息未发送，该群已解散或您已不属于该群。", Toast.LENGTH_LONG).show();
            }
            else {
                sendMsgBtnPress();
            }
        } else if (v.getId() == R.id.chat_btn_more) {
            Method.Action action = new Method.Action() {
                @Override
                public void invoke() {
                    // Three cases: a closed panel opens on the grid; an open panel showing emoji
                    // switches to the grid; an open panel already showing the grid closes.
                    if(menuLayout.getVisibility() == View.GONE) {
                        menuLayout.setVisibility(View.VISIBLE);
                        uiExpressionsLayout.setVisibility(View.GONE);
                        menuGridLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (menuGridLayout.getVisibility() == View.GONE) {
                            uiExpressionsLayout.setVisibility(View.GONE);
                            menuGridLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            menuLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };

            // While the keyboard is up, the toggle waits for the next global layout, after
            // hideSoftInputFromWindow below takes effect, so the panel does not open under a
            // closing keyboard. The listener removes itself first, so the toggle runs once.
            if(hasKeyboard()) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        NewPageChat.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        action.invoke();
                    }
                });
            }
            else {
                action.invoke();
            }

            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(inputToggle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (v.getId() == inputToggle.getId()) {
            menuLayout.setVisibility(View.GONE);
            // A hidden recorder means text mode, so the tap switches to voice; otherwise it goes
            // back to the keyboard.
            if (uiVoiceRecord.getVisibility() == View.GONE) {
                showVoiceMenu();
            } else {
                showKeyboardMenu();
            }

        } else if (v.getId() == R.id.chat_btn_face) {
            // In voice mode the text row is shown first, so picked faces have a visible field.
            if (findViewById(R.id.chat_llyt).getVisibility() == View.GONE) {
                showChatEdit();
            }

            Method.Action action = new Method.Action() {
                @Override
                public void invoke() {
                    // The same three cases as the more button, with the emoji layout taking the
                    // grid's place.
                    if(menuLayout.getVisibility() == View.GONE) {
                        menuLayout.setVisibility(View.VISIBLE);
                        uiExpressionsLayout.setVisibility(View.VISIBLE);
                        menuGridLayout.setVisibility(View.GONE);
                    } else {
                        if (uiExpressionsLayout.getVisibility() == View.GONE) {
                            uiExpressionsLayout.setVisibility(View.VISIBLE);
                            menuGridLayout.setVisibility(View.GONE);
                        }
                        else {
                            menuLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };

            if(hasKeyboard()) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        NewPageChat.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        action.invoke();
                    }
                });
            }
            else {
                action.invoke();
            }


            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(inputToggle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Sends the typed text once checkCanChat passes. Empty or whitespace-only text is ignored, and
     * text over the limit stays in the field with a warning.
     */
    private void sendMsgBtnPress() {
        if(checkCanChat()) {
            String content = uiChatEditText.getText().toString();
            if (content != null && !content.trim().equals("")) {
                // The limit is on trimmed length. For example, 5001 characters after trimming are
                // refused; 5000 are sent.
                if (content.trim().length() > 5000) {
                    Toast.makeText(getContext(), "发送内容过长，请分开发送", Toast.LENGTH_LONG).show();
                } else {
                    // The field is cleared before the group check, so text entered into an invalid
                    // group is discarded along with the toast.
                    uiChatEditText.setText("");

                    if(SharedPrefManager.getInstance(getContext()).isGroupIdInvalid(currTalkWithId)) {
                        Toast.makeText(getContext(), R.string.msgctr_chat_group_invalid, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            HashMap<String, String> qs = null;
                            // Auto-answer is an exact match of the whole untrimmed text against
                            // this conversation's question keys. A hit answers locally and returns
                            // before any normal send.
                            qs = AutoAnswerManager.getInstance().get(currTalkWithId);
                            if (qs != null) {
                                String params = qs.get(content);
                                if(!TextUtils.isEmpty(params)) {
                                    // The matched key and its params are put into a
                                    // "[RequestAnswer]" action string for the discovery module.
                                    String actionParams = String.format("[RequestAnswer]\r\n key=%s \r\n params=%s \r\n withUI=1", content, params);

                                    // The returned message is only added to the list and scrolled
                                    // to. It is not passed to chatMgr for sending. Any exception
                                    // falls through to a normal text send.
                                    MessageModel msgModel = (MessageModel) ModuleApiManager.getDiscoveryApi().invoke(getContext(), actionParams, null);
                                    msgAdapter.addMsg(msgModel);
                                    uiRefreshScrollView.scrollToBottom();
                                    return;
                                }
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_TEXT);

                        if(targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                            // Text sent to a service account is also logged as an analytics event
                            // with the account's id and name.
                            EventLogHelper.onEvent(Event.ModuleCategory.ServiceAccount, currTalkWithName, "自动回复", "消息中心", content, currTalkWithId, currTalkWithName);
                        }
                    }
                }
            }
        }
    }

    private void generateMsgAndSend(String content, int contentType) {
        generateMsgAndSend(content, contentType, null);
    }

    /**
     * The shared path for sending one message: generateMsg builds it, and addAndSendMessage shows
     * it before sending.
     */
    private void generateMsgAndSend(String content, int msgType, String localPath) {
        MessageModel msg = generateMsg(content, msgType, localPath);
        addAndSendMessage(msg);
    }
    private MessageModel generateMsg(String content, int msgType, String localPath) {
        return generateMsg(content, msgType, localPath, 0);
    }

    /**
     * Any non-null localPath marks the message as uploading and records the file. Images also use
     * that file as their thumbnail, so they show before the upload ends. Callers without a
     * definition pass 0.
     */
    private MessageModel generateMsg(String content, int msgType, String localPath, int imageDefinition) {
        MessageModel msg = chatMgr.generateMsg(content, msgType, imageDefinition);
        LogPrint.debug("send msg: " + msg);
        if(localPath != null) {
            msg.setFileStatus(BaseMessageModel.FILE_STATUS_UPLOADING);
            msg.setFilePath(localPath);

            if(msgType == BaseMessageModel.MSG_TYPE_IMAGE) {
                msg.setThumbnailPath(localPath);
            }
        }

        return msg;
    }

    public void addAndSendMessage(MessageModel msg) {
        // Shown first, so the message appears at once; chatMgr then stores and sends it.
        addMessage(msg);
        chatMgr.saveAndSendMessage(msg);
    }

    public void addMessage(MessageModel msg) {
        msgAdapter.addMsg(msg);
        uiRefreshScrollView.scrollToBottom();
    }

    public void deleMessage(MessageModel msg) {
        msgAdapter.delMsg(msg);
    }

    private void showVoiceMenu(){
        uiVoiceRecord.setVisibility(View.VISIBLE);
        // The text row is hidden and the keyboard closed, so the recorder takes the whole input
        // area.
        findViewById(R.id.chat_llyt).setVisibility(View.GONE);
        inputToggle.setImageResource(R.drawable.chat_btn_keyboard_nor);

        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(inputToggle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showKeyboardMenu(){
        showChatEdit();
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(uiChatEditText, 0);
    }

    private void showChatEdit(){
        uiVoiceRecord.setVisibility(View.GONE);
        findViewById(R.id.chat_llyt).setVisibility(View.VISIBLE);
        // Focus returns to the text field, and the toggle shows the voice icon for the next
        // switch.
        uiChatEditText.requestFocus();
        inputToggle.setImageResource(R.drawable.chat_btn_voice_nor);
    }


    protected void onMenuPicClick() {
        final BaseActivity activity = (BaseActivity) chatMgr.getActivityInstance();
        Intent intent = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
        // The picker is asked for definition 2 with multiple selection. A result without the extra
        // also falls back to 2.
        intent.putExtra("imageDefinition", 2);
        intent.putExtra("isMulit", true);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == BaseActivity.RESULT_OK) {
                    if(data != null) {
                        ArrayList<FileModel> fileData = (ArrayList<FileModel>) data
                                .getSerializableExtra("fileData");
                        int imageDefinition = data.getIntExtra("imageDefinition", 2);
                        final Queue<MessageModel> msgList = new LinkedList<>();
                        for(FileModel fileModel : fileData) {
                            File file = new File(fileModel.getFilePath());
                            // Selected files that no longer exist are skipped. If none remain, the
                            // toast below appears.
                            if(file.exists()) {
                                String content = NewChatManager.generateMsgDiskContent("jpeg", null, file.getName(), file.length());
                                MessageModel msgModel = generateMsg(content, BaseMessageModel.MSG_TYPE_IMAGE, file.getAbsolutePath(), imageDefinition);
                                msgList.offer(msgModel);
                                addMessage(msgModel);
                                // Each image is shown and saved right away, but not sent yet.
                                // Sending is done by the queue below.
                                ModuleApiManager.getMsgCenterApi().saveMessage(msgModel);
                            }
                        }
                        if(msgList.size() == 0) {
                            Toast.makeText(getContext(), "请选择图片！", Toast.LENGTH_LONG).show();
                        } else {
                            // 逐条发送，上一条结束后再发下一条
                            Runnable sendMessageRunnable = new Runnable() {
                                public void run() {
                                    MessageModel msgModel = msgList.poll();
                                    if(msgModel != null) {
                                        APNSManager.getInstance(getContext()).sendMessage(msgModel, new NewChatDiskFileLoader.OnFileLoaderListener() {
                                            @Override
                                            public void loadSuccess(MessageModel msg, String localPath, boolean finalIsSmallFile) {
                                                run();
                                            }

                                            @Override
                                            public void loadStarted(MessageModel msg, boolean isDownload) {

                                            }

                                            @Override
                                            public void loadProgress(MessageModel msg, int progress, boolean isDownload) {

                                            }

                                            @Override
                                            public void loadFailed(MessageModel msg, String errMsg, boolean isSmallFile) {
                                                run();
                                            }
                                        });
                                    }


                                }
                            };
                            sendMessageRunnable.run();

                        }
                    } else {
                        Toast.makeText(getContext(), "获取图片失败！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    protected void onMenuVideoClick() {
        final BaseActivity activity = (BaseActivity) chatMgr.getActivityInstance();
        Intent intent = new Intent(activity, VideoSelectorActivity.class);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == BaseActivity.RESULT_OK) {
                    // The chosen video is sent with an mp4 disk content from the file's name and
                    // size, and its absolute path as the upload source.
                    String path = data.getStringExtra("path");
                    File file = new File(path);
                    String content = NewChatManager.generateMsgDiskContent("mp4", null, file.getName(), file.length());

                    generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_VIDEO, file.getAbsolutePath());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only RESULT_OK results are handled. Cancelled or failed results do nothing.
         if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 从摄像头照相返回
                case CommonStatic.REQUEST_CODE_TAKE_PHOTO:
                    // The capture is copied to a unique png name, so the next capture overwriting
                    // PATH_TAKE_PHOTO cannot change a photo still being edited or sent.
                    String savePath =  DirectoryUtil.getMsgFileDir(BaseMessageModel.MSG_TYPE_IMAGE) + "/"
                            + UUID.randomUUID().toString() + ".png";
                    FileUtil.copyFile(getContext(), PATH_TAKE_PHOTO, savePath);

                    Intent intent = new Intent();
                    intent.setClass(getContext() , PictureBrowserActivity.class);
                    intent.putExtra("path", savePath);
                    intent.putExtra("isEdit", true);
                    // Request code 0 brings the edited photo back through case 0 below.
                    chatMgr.getActivityInstance().startActivityForResult(intent, 0);
                    break;
                // 图片浏览确认返回
                case 0:
                    if(data != null) {
                        String path = data.getStringExtra("path");
                        int imageDefinition = data.getIntExtra("imageDefinition", 2);
                        if(path != null && !path.equals("")) {
                            File file = new File(path);
                            String content = NewChatManager.generateMsgDiskContent("jpeg", null, file.getName(), file.length());
                            MessageModel msgModel = generateMsg(content, BaseMessageModel.MSG_TYPE_IMAGE, file.getAbsolutePath(), imageDefinition);
                            addAndSendMessage(msgModel);
                            // A usable path sends the image and breaks here. A missing intent or
                            // an empty path falls through to the failure toast.
                            break;
                        }
                    }
                    Toast.makeText(getContext(), "获取图片失败！", Toast.LENGTH_LONG).show();
                    break;
                case CommonStatic.REQUEST_CODE_GET_LOCATON:
                    // 处理位置类信息返回
                    if(data != null){
                        String addr = data.getStringExtra("location");
                        // A null or blank location is dropped silently.
                        if(addr!=null && !addr.trim().equals("")){
                            generateMsgAndSend(addr, BaseMessageModel.MSG_TYPE_LOCATION);
                        }
                    }
                    break;
                case 6: {
                    if(data != null) {
                        // Stores the returned intent as the activity's current intent.
                        chatMgr.getActivityInstance().setIntent(data);
                    }
                    break;
                }
                case CommonStatic.REQUEST_CODE_SELECT_DISK_URL: {
                    if(data != null) {
                        String extension = data.getStringExtra("extension");
                        String diskUrl = data.getStringExtra("disk_url");
                        String fileName = data.getStringExtra("name");
                        long size = data.getLongExtra("size", 0);

                        // A blank disk URL only shows an error. Otherwise a file message is sent
                        // that points to the disk URL with no local path.
                        if(diskUrl == null || diskUrl.trim().equals("")) {
                            Toast.makeText(getContext(), "获取" +
                                    getContext().getString(R.string._str_disk_name) + "盘路径出错", Toast.LENGTH_LONG).show();
                        } else {
                            String content = NewChatManager.generateMsgDiskContent(extension, diskUrl, fileName, size);
                            generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_FILE);
                        }
                    }
                    break;
                }
                case CommonStatic.REQUEST_CODE_SELECT_LOCAL_FILE: {
                    if(data != null) {
                        String extension = data.getStringExtra("extension");
                        String path = data.getStringExtra("path");
                        String fileName = data.getStringExtra("name");
                        long size = data.getLongExtra("size", 0);

                        String content;
                        // Names ending with a configured image extension are sent as images with
                        // content extension jpeg. All others are sent as files with the reported
                        // extension. Both upload from the given path.
                        if(FileUtil.checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingImage))){
                            content = NewChatManager.generateMsgDiskContent("jpeg", null, fileName, size);
                            generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_IMAGE, path);
                        } else {
                            content = NewChatManager.generateMsgDiskContent(extension, null, fileName, size);
                            generateMsgAndSend(content, BaseMessageModel.MSG_TYPE_FILE, path);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 打开发起签到界面，成功返回后滚动到底部
     */
    public void startSignIn(Context context, String fromGroupId, boolean gotoListAfterSendSuccess, ArrayList<String> toUser, ArrayList<String> toGroup) {
        // The sign-in screen is built with getContext(). A RESULT_OK from it scrolls the list to
        // the bottom.
        Intent intent = ModuleApiManager.getSignInApi().makeSignInStartIntent(getContext(), fromGroupId, gotoListAfterSendSuccess, toUser, toGroup);
        final BaseActivity activity = (BaseActivity) chatMgr.getActivityInstance();
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if (BaseActivity.RESULT_OK == resultCode) {
                    uiRefreshScrollView.scrollToBottom();
                }
            }
        });
        // Logged when the screen is launched, before any result is known.
        EventLogHelper.onEvent(Event.ModuleCategory.SignIn, "签到", "发起签到", "消息中心", currTalkWithId, currTalkWithName);
    }

    private void popDialog(MessageModel msg) {
        // Only messages whose whole content equals the unregistered-user string start the invite
        // flow.
        if(msg.getContent().equals(getResources().getString(R.string._str_target_user_unregist))){

            // The user is fetched on an io thread and handled on the main thread. Errors are
            // ignored, so no dialog appears then.
            ModuleApiManager.getContactApi().rxGetUserById(msg.getTalkWithId()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DUserModel>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(DUserModel userOther) {
                            //展示可分享信息
                            if (userOther != null ) {
                                String name= ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
                                final String tel = userOther.getMobile();

                                // Null, blank, "-1" or masked numbers containing "*" cannot
                                // receive an SMS, so no invite is offered.
                                if (tel == null || tel.trim().equals("") || tel.equals("-1") || tel.contains("*"))
                                {
                                    // 没有电话 ，无法邀请
                                }
                                else {
                                    String inviteStr = getResources().getString(R.string._str_link_invite_msg);
                                    final String appLink = ATCompileUtil.APP_UPGRADE;
                                    final String content = String.format(inviteStr, name, appLink);
                                    // Skipped when the activity is finishing, since a dialog
                                    // cannot be shown for it.
                                    if(!chatMgr.getActivityInstance().isFinishing()) {
                                        new CommonDialog(chatMgr.getActivityInstance()).showCommonDialog("邀请好友", msg.getContent(), new Method.Action1<String>() {
                                            @Override
                                            public void invoke(String selected) {
                                                try {

                                                    // An smsto: URI opens a messaging app to this number
                                                    // with the invite text as the body. Without such an
                                                    // app, the catch shows a toast.
                                                    Uri uri = Uri.parse("smsto:" + tel);
                                                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                                    intent.putExtra("sms_body", content);
                                                    getContext().startActivity(intent);

                                                } catch (ActivityNotFoundException e2) {

                                                    Toast.makeText(getContext(), "该设备无法发送短信", Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        } );
                                    }
                                }

                            }
                        }
                    });
        }

    }


    /**
     * Returns false when the press only closed the bottom panel, and true when no panel was open.
     */
    public boolean onBackPressed() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
            return false;
        }else{
            return true;
        }

    }

    /**
     * Service accounts that have a menu start on the account menu with the input row hidden, and
     * get toggle views that slide between the two. All other chats show the input row and hide the
     * menu toggle.
     */
    protected void initBottomBar() {
        View toggleInputView = accountMenuView.toggleView;
        final View toggleMenuView = findViewById(R.id.toggle_menu_view);

        boolean hasMenu = false;
        if(targetType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
        {
            DAccountModel accountModel = DAccountModel.getById(currTalkWithId);
            if(accountModel != null) {
                hasMenu = accountModel.hasMenu();
            }
        }

        if(hasMenu)
        {
            accountMenuView.setVisibility(VISIBLE);
            bottomBarInputLayout.setVisibility(GONE);
            accountMenuView.setAccountId(currTalkWithId);
            toggleInputView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuLayout.setVisibility(GONE);

                    uiExpressionsLayout.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputToggle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Slides the current bar down by its own height in 200 ms. When that ends, the
                    // other bar slides up from one height below, so a switch takes 400 ms.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 1);
                    animation.setDuration(200);

                    accountMenuView.setVisibility(VISIBLE);
                    bottomBarInputLayout.setVisibility(GONE);
                    accountMenuView.clearAnimation();
                    accountMenuView.startAnimation(animation);
                    animation.setAnimationListener(new EmptyAnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                    1, Animation.RELATIVE_TO_SELF, 0);
                            animation2.setDuration(200);

                            accountMenuView.setVisibility(GONE);
                            bottomBarInputLayout.setVisibility(VISIBLE);
                            bottomBarInputLayout.clearAnimation();
                            bottomBarInputLayout.startAnimation(animation2);
                        }
                    });

                }
            });

            toggleMenuView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuLayout.setVisibility(GONE);

                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 1);
                    animation.setDuration(200);

                    bottomBarInputLayout.setVisibility(VISIBLE);
                    accountMenuView.setVisibility(GONE);
                    bottomBarInputLayout.clearAnimation();
                    bottomBarInputLayout.startAnimation(animation);
                    animation.setAnimationListener(new EmptyAnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                                    1, Animation.RELATIVE_TO_SELF, 0);
                            animation2.setDuration(200);

                            bottomBarInputLayout.setVisibility(GONE);
                            accountMenuView.setVisibility(VISIBLE);
                            accountMenuView.clearAnimation();
                            accountMenuView.startAnimation(animation2);
                        }
                    });

                }
            });

            accountMenuView.setOnMenuClickListener(new Method.Action1<NewAccountMenuModel>() {
                @Override
                public void invoke(NewAccountMenuModel menuModel) {
                    try
                    {
                        // A menu with no action params only shows "菜单未设置".
                        if(TextUtils.isEmpty(menuModel.getActionParams())) {
                            Toast.makeText(getContext(), "菜单未设置", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Map<String, String> defaultParams = new HashMap<>();
                        defaultParams.put("title", menuModel.getMenuTitle());
                        defaultParams.put("accountName", currTalkWithName);
                        // The menu title and account name go to the discovery module as default
                        // params for the action.
                        ModuleApiManager.getDiscoveryApi().invoke(getContext(), menuModel.getActionParams(), defaultParams);

                        EventLogHelper.onEvent(Event.ModuleCategory.ServiceAccount, currTalkWithName, "菜单点击", "消息中心", menuModel.getActionParams(), currTalkWithId, currTalkWithName);

                        // Actions starting with "[Message]" show the waiting toast until a reply
                        // arrives, the page pauses, or the toast's time runs out.
                        if(menuModel.getActionParams().startsWith("[Message]")) {
                            waitEventMessageResultToast.show();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // Without an account menu the toggle back to the menu is also hidden, so the user
            // cannot leave the input row.
            accountMenuView.setVisibility(GONE);
            bottomBarInputLayout.setVisibility(VISIBLE);
            toggleMenuView.setVisibility(GONE);
        }
    }

    protected boolean checkCanChat() {
        // Only a private chat is checked. Every other type may always chat.
        if(targetType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
            DUserModel targetUser = DUserModel.getUserById(currTalkWithId);
            // The target is read from local storage by id. When the check fails, a toast naming
            // the other user appears and false is returned.
            if(!LoginInfo.isSameCompanyOrIsFriend(targetUser, true)) {
                BaseApplication.Instance.postToast(getResources().getString(R.string.we_are_not_friend_can_not_chat, currTalkWithName), 0);
                return false;
            }
        }
        return true;
    }

}
