/*
 * Runs a one-to-one chat screen: it binds the chat layout, reads the conversation partner from the
 * host Intent, and lets the user compose text, voice, picture, photo, file and location messages.
 * Every compose path builds a DMessageModel from the partner fields and hands it to sendMessage,
 * which stores it, sends it through the MessageService client and appends it to the message list.
 * One toggle panel holds either the grid menu or the expression picker, and several listeners
 * close it. When the partner's account has a menu, an account menu bar replaces the input bar and
 * two toggle views slide between the two bars.
 */
package com.quaviro.message.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.message.view.ChatGridMenu;
import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.message.view.ChatVoicePromptLayout;
import com.quaviro.message.view.ChatVoiceRecorderView;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BDLocationSelectorActivity;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.PictureBrowserActivity;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.NewAccountMenuModel;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.model.message.LocationMessageContent;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatDiskFileLoader;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.ui.ChatAccountMenuView;
import com.quaviro.sled.ui.ChatEditText;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UriUtil;
import com.quaviro.sled.view.ChatMenuItemView;
import com.quaviro.sled.view.DurationToast;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.ViewUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Fields and most helpers are protected, so a subclass can reuse the views, the partner fields and
 * sendMessage; the partner fields stay unset until onViewCreated reads them.
 */
public class ChatFragment extends CMBaseFragment {
    /**
     * Bar of account menu buttons shown in place of the input bar when the partner's account has a
     * menu; its toggleView switches back to the text input bar.
     */
    private ChatAccountMenuView accountMenuView;
    /**
     * Partner identity, copied from Intent extras in onViewCreated and passed unchanged into every
     * message created here.
     */
    protected String talkWithId;
    protected String talkWithName;
    /**
     * Defaults to 1 when the Intent has no "talkWithType" extra; the value 5 alone makes
     * initButtonMenu look up an account menu.
     */
    protected int talkWithType;
    /**
     * 用户所属单位
     * **/
    protected String talkWithCompany;
    protected TextView headBarTitleView;
    protected View backView;
    protected Toolbar toolbar;
    protected ChatGridMenu chatGridMenu;
    protected ChatEditText chatEditText;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ChatRecycleView chatRecycleView;
    protected View chatToggleLayout;
    protected ExpressionsLayout chatExpressionsLayout;
    protected View chatBtnToggleFaceView;
    protected View chatBtnToggleGridMenuView;
    protected View chatBtnSendView;
    protected ChatVoiceRecorderView chatVoiceRecorderView;
    protected View chatInputBarLayout;
    protected View chatBtnToggleButtonMenuView;
    protected ImageView chatBtnToggleVoiceToggle;
    protected ChatVoicePromptLayout chatVoicePromptLayout;
    /**
     * Static, so one toast built from the application context is shared by every ChatFragment
     * instance; its third argument is 10 * 1000 = 10000. It is shown only after an account menu
     * action whose parameters start with "[Message]".
     */
    protected static final DurationToast waitEventMessageResultToast = DurationToast.makeText(CMBaseApplication.Instance, "获取中...", 10 * 1000);

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout_* attributes are not applied
        // against the container.
        return inflater.inflate(R.layout.chat_fragment, null);
    }

    @Override
    protected void initViews() {
        // Base setup runs first; the lookups below fill the fields that initListeners and
        // onViewCreated later read, so those would hit null fields if the lookups were skipped.
        super.initViews();
        toolbar = (Toolbar)findViewById(R.id.head_bar_layout);
        backView = findViewById(R.id.back_view);
        headBarTitleView = (TextView)findViewById(R.id.head_bar_title_view);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        // Styling is applied right after lookup, before the recycler view is given this layout in
        // onViewCreated.
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        chatRecycleView = (ChatRecycleView)findViewById(R.id.chat_recycler_view);
        chatVoicePromptLayout = (ChatVoicePromptLayout)findViewById(R.id.chat_voice_prompt_layout);
        accountMenuView = (ChatAccountMenuView) findViewById(R.id.account_menu_view);
        chatInputBarLayout = findViewById(R.id.chat_input_bar_layout);
        chatBtnToggleButtonMenuView = findViewById(R.id.chat_btn_toggle_button_menu_view);
        chatBtnToggleVoiceToggle = (ImageView)findViewById(R.id.chat_btn_toggle_voice_view);
        chatVoiceRecorderView = (ChatVoiceRecorderView) findViewById(R.id.chat_voice_recorder_view);
        chatEditText = (ChatEditText) findViewById(R.id.chat_edit_text);
        chatBtnToggleFaceView = findViewById(R.id.chat_btn_toggle_face_view);
        chatBtnSendView = findViewById(R.id.chat_btn_send_view);
        chatBtnToggleGridMenuView = findViewById(R.id.chat_btn_toggle_grid_menu_view);
        chatToggleLayout = findViewById(R.id.chat_toggle_layout);
        chatGridMenu = (ChatGridMenu)findViewById(R.id.chat_grid_menu);
        chatExpressionsLayout = (ExpressionsLayout)findViewById(R.id.chat_expressions_layout);
        // Makes the toolbar the host activity's action bar, which needs the host to be a
        // BaseActivity.
        getBaseActivity().setSupportActionBar(toolbar);
    }

    @Override
    protected void initListeners() {
        // Every listener below dereferences views bound in initViews, so that binding must already
        // have happened.
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow in the toolbar goes through the same onBackPressed path as the
                // fragment's back action.
                onBackPressed();
            }
        });
        chatBtnToggleFaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: a second tap on the face button closes the whole panel, and a
                // first tap opens the expressions, which also hides the grid menu.
                if(chatExpressionsLayout.getVisibility() == View.VISIBLE)
                    hideToggleLayout();
                else {
                    showExpressionsLayout();
                }
            }
        });
        chatBtnToggleGridMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the grid menu: open switches the panel to the menu, a second tap
                // closes the panel.
                if(chatGridMenu.getVisibility() == View.VISIBLE)
                    hideToggleLayout();
                else {
                    showChatGridMenu();
                }
            }
        });

        // Taps on an expression are handled by a listener built around chatEditText, so the chosen
        // face goes into the text field.
        chatExpressionsLayout.setOnFaceClickListener(new ExpressionsLayout.EditTextFaceClickListener(chatEditText));
        chatRecycleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging over the message list closes the panel; returning false lets the list
                // still handle the touch, so scrolling keeps working.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    hideToggleLayout();
                }
                return false;
            }
        });
        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Swaps the send button and the grid menu button: "" shows the grid button, while
                // typing "a" shows send and hides the grid button. A single space is not empty, so
                // it also shows send.
                if(TextUtils.isEmpty(s.toString())){
                    chatBtnSendView.setVisibility(View.GONE);
                    chatBtnToggleGridMenuView.setVisibility(View.VISIBLE);
                }
                else{
                    chatBtnSendView.setVisibility(View.VISIBLE);
                    chatBtnToggleGridMenuView.setVisibility(View.GONE);
                }
            }
        });
        // The send button is visible only while the text is non-empty, so a normal tap never sends
        // an empty text message.
        chatBtnSendView.setOnClickListener(onTextSendClick);
        chatBtnToggleVoiceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is closed first, so voice mode never shows together with an open grid
                // or expression panel.
                hideToggleLayout();

                // Entering voice mode replaces the text field with the recorder, switches the icon
                // to a keyboard and hides the keyboard; leaving reverses this and focuses the
                // field before showing the keyboard, so input lands in chatEditText.
                if(chatVoiceRecorderView.getVisibility() == View.GONE) {
                    chatVoiceRecorderView.setVisibility(View.VISIBLE);
                    chatEditText.setVisibility(View.GONE);
                    chatBtnToggleVoiceToggle.setImageResource(R.drawable.chat_btn_keyboard_nor);
                    InputMethodManager.hideSoftInputFromWindow();
                }
                else{
                    chatVoiceRecorderView.setVisibility(View.GONE);
                    chatEditText.setVisibility(View.VISIBLE);
                    chatEditText.requestFocus();
                    chatBtnToggleVoiceToggle.setImageResource(R.drawable.chat_btn_voice_nor);
                    InputMethodManager.showSoftInput(chatEditText);
                }
            }
        });
        // Both listeners are fields initialised with the object, so they exist before this call.
        chatVoiceRecorderView.setOnRecordListener(chatVoiceRecorderListener);
        chatVoiceRecorderView.setOnMicRealTimeListener(micRealTimeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Partner fields must be read before the recycler and menus are set up below, since all
        // three use them.
        Intent intent = getIntent();
        talkWithCompany = intent.getStringExtra("talkWithCompany");
        talkWithType = intent.getIntExtra("talkWithType", 1);
        talkWithId = intent.getStringExtra("talkWithId");
        talkWithName = intent.getStringExtra("talkWithName");

        headBarTitleView.setText(talkWithName);

        // The recycler view gets the refresh layout and the conversation identity, so message
        // loading and pull-to-refresh work on this partner.
        chatRecycleView.init(swipeRefreshLayout, talkWithCompany, talkWithType, talkWithId);
        // Both menu builders read talkWithType and talkWithId, so they must run after the extras
        // are copied.
        initGridMenu();
        initButtonMenu();
    }

    @Override
    public boolean onBackPressedIntercept() {
        // With the panel open, back only closes it and reports the event as consumed; otherwise
        // the base class decides.
        if(chatToggleLayout.getVisibility() == View.VISIBLE){
            hideToggleLayout();
            return true;
        }
        return super.onBackPressedIntercept();
    }

    /**
     * Receives recorder events and drives the on-screen voice prompt; a finished, long enough
     * recording becomes a voice message.
     */
    ChatVoiceRecorderView.RecordListener chatVoiceRecorderListener = new ChatVoiceRecorderView.RecordListener() {
        @Override
        public void recordeFinish(boolean isSuccess, String path, int duration) {
            // Worked cases: success with duration 3 and a path sends a voice message and hides the
            // prompt; duration 0 shows the "too short" error; a negative duration or a failed
            // recording only hides the prompt.
            if(isSuccess){
                if(duration >= 1) {
                    if(!TextUtils.isEmpty(path)){
                        // Message kind 6 is paired here with a VoiceMessageContent cast, so the
                        // created model must carry that content class.
                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId, talkWithName, talkWithType, 6).toDModel();
                        VoiceMessageContent messageContent = (VoiceMessageContent)msgEntity.getMessageContent();
                        messageContent.setSendFile(new File(path));
                        // Called after the content is changed, so the model is refreshed from the
                        // new file; every builder in this class does this before sending.
                        msgEntity.refreshByMessageContent();
                        sendMessage(msgEntity);
                    }
                    // The prompt is hidden after any successful recording of at least 1, even when
                    // the path is empty and nothing is sent.
                    chatVoicePromptLayout.setVisibility(View.INVISIBLE);
                }else if(duration >= 0){
                    // The error goes through recordeError, so the prompt stays visible with the
                    // message and hides 1000 ms later.
                    recordeError(getResources().getString(R.string.msgctr_chat_too_short_to_send));
                }else{
                    chatVoicePromptLayout.setVisibility(View.INVISIBLE);
                }
            }else{
                chatVoicePromptLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void recordeError(String error) {
            chatVoicePromptLayout.recordeError(error);
            // The hide is posted to the prompt view, so it runs on the UI thread a second after
            // the error text appears.
            chatVoicePromptLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatVoicePromptLayout.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }

        @Override
        public void recordeCancel() {
            chatVoicePromptLayout.recordeCancel();
        }

        @Override
        public void recordeBegin() {
            // The prompt is made visible before its recording state is started, so the first state
            // change is on screen.
            chatVoicePromptLayout.setVisibility(View.VISIBLE);
            chatVoicePromptLayout.recordeBegin();
        }

        @Override
        public void recording() {
            chatVoicePromptLayout.recording();
        }
    };
    
    ChatVoiceRecorderView.MicRealTimeListener micRealTimeListener = new ChatVoiceRecorderView.MicRealTimeListener() {
        @Override
        public void getMicRealTimeSize(float wave) {
            // Each microphone level reading is passed straight to the prompt to draw its wave.
            chatVoicePromptLayout.setWave(wave);
        }
    };
    
    /**
     * Only calls the base class; there is nothing to stop here.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The panel holds one visible child at a time: each show method makes the container VISIBLE
     * and swaps which child is VISIBLE or INVISIBLE.
     */
    protected void showChatGridMenu(){
        chatToggleLayout.setVisibility(View.VISIBLE);
        chatGridMenu.setVisibility(View.VISIBLE);
        chatExpressionsLayout.setVisibility(View.INVISIBLE);
    }

    protected void showExpressionsLayout(){
        chatToggleLayout.setVisibility(View.VISIBLE);
        chatGridMenu.setVisibility(View.INVISIBLE);
        chatExpressionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The container goes GONE so it takes no space, while both children go INVISIBLE, so the next
     * show method sets exactly one child visible.
     */
    protected void hideToggleLayout(){
        chatToggleLayout.setVisibility(View.GONE);
        chatGridMenu.setVisibility(View.INVISIBLE);
        chatExpressionsLayout.setVisibility(View.INVISIBLE);
    }

    protected void initGridMenu(){
        // The partner is set before items are added, and ready() is called once after all four
        // picture, photo, file and location items are in.
        chatGridMenu.setTalkWith(talkWithType, talkWithId, talkWithName);
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_local_pic_selector", "图片", null, onMenuPicClick));
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_take_photo_selector", "拍照", null, onMenuTakePhotoClick));
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_local_file_selector", "文件", null, onMenuFileClick));
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_location_selector", "位置", null, onMenuLocationClick));
        chatGridMenu.ready();
    }

    protected void initButtonMenu(){
        // toggleInputView switches from the account menu to the input bar; toggleMenuView switches
        // back.
        View toggleInputView = accountMenuView.toggleView;
        View toggleMenuView = chatBtnToggleButtonMenuView;
        boolean hasMenu = false;
        // Only partner type 5 looks up an account; a missing account model leaves hasMenu false,
        // and the plain input bar is used.
        if(talkWithType == 5) {
            DAccountModel accountModel = DAccountModel.getById(talkWithId);
            if(accountModel != null)
                hasMenu = accountModel.hasMenu();
        }
        // With a menu, the account menu bar starts visible and the text input bar is hidden.
        if(hasMenu) {
            accountMenuView.setVisibility(View.VISIBLE);
            chatInputBarLayout.setVisibility(View.GONE);
            accountMenuView.setAccountId(talkWithId);
            toggleInputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the panel and hides the keyboard through the system input service,
                    // using the edit text's window token.
                    hideToggleLayout();
                    ((android.view.inputmethod.InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(chatEditText.getWindowToken(),
                                    android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);

                    // Y goes from 0 to 1.0 of the view's own height, so a bar 48 px tall slides 48
                    // px down over 200 ms; the menu bar is kept visible while it slides out.
                    TranslateAnimation animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                    animation.setDuration(200);
                    accountMenuView.setVisibility(View.VISIBLE);
                    chatInputBarLayout.setVisibility(View.GONE);
                    // Clearing first stops any slide still running from an earlier tap. The
                    // listener is attached right after starting, still before the first frame, so
                    // onAnimationEnd still fires.
                    accountMenuView.clearAnimation();
                    accountMenuView.startAnimation(animation);
                    animation.setAnimationListener(new EmptyAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            // At the end of the slide-out, visibility swaps and the input bar
                            // slides in from 1.0 back to 0 of its height, another 200 ms.
                            TranslateAnimation animation2 = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                            animation2.setDuration(200);
                            accountMenuView.setVisibility(View.GONE);
                            chatInputBarLayout.setVisibility(View.VISIBLE);
                            chatInputBarLayout.clearAnimation();
                            chatInputBarLayout.startAnimation(animation2);
                        }
                    });
                }
            });

            // Mirror of the toggle above: the input bar slides down out of view, then the account
            // menu slides up into place.
            toggleMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideToggleLayout();
                    TranslateAnimation animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                    animation.setDuration(200);
                    // The input bar stays visible during its slide-out, and is hidden only when
                    // the animation ends.
                    chatInputBarLayout.setVisibility(View.VISIBLE);
                    accountMenuView.setVisibility(View.GONE);
                    chatInputBarLayout.clearAnimation();
                    chatInputBarLayout.startAnimation(animation);
                    animation.setAnimationListener(new EmptyAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            TranslateAnimation animation2 = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                            animation2.setDuration(200);
                            chatInputBarLayout.setVisibility(View.GONE);
                            accountMenuView.setVisibility(View.VISIBLE);
                            accountMenuView.clearAnimation();
                            accountMenuView.startAnimation(animation2);
                        }
                    });
                }
            });

            // Runs a tapped account menu item through the discovery module, passing the menu title
            // and the partner name as default parameters.
            accountMenuView.setOnMenuClickListener(new Method.Action1<NewAccountMenuModel>() {
                @Override
                public void invoke(NewAccountMenuModel newAccountMenuModel) {
                    try {
                        // An item with no action parameters only shows a "menu not set" toast and
                        // invokes nothing.
                        if(TextUtils.isEmpty(newAccountMenuModel.getActionParams())){
                            Toast.makeText(getContext(), "菜单未设置", Toast.LENGTH_LONG).show();
                        }else{
                            Map<String, String> defaultParams = new HashMap<String, String>();
                            defaultParams.put("title", newAccountMenuModel.getMenuTitle());
                            defaultParams.put("accountName", talkWithName);
                            ModuleApiManager.getDiscoveryApi().invoke(getContext(), newAccountMenuModel.getActionParams(), defaultParams);
                            // Only actions whose parameters start with "[Message]" show the shared
                            // waiting toast, which then stays up for its set duration.
                            if(newAccountMenuModel.getActionParams().startsWith("[Message]"))
                                waitEventMessageResultToast.show();
                        }
                    } catch (Exception e) {
                        // Any exception from the module call or the model is printed and dropped,
                        // so a bad menu item never ends the screen.
                        e.printStackTrace();
                    }
                }
            });
        }else{
            // Without a menu, the input bar is shown and the toggle button is hidden, so the user
            // cannot switch bars.
            accountMenuView.setVisibility(View.GONE);
            chatInputBarLayout.setVisibility(View.VISIBLE);
            toggleMenuView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a kind 1 message from the current text and sends it.
     */
    View.OnClickListener onTextSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId, talkWithName, talkWithType, 1, chatEditText.getText().toString()).toDModel();
            sendMessage(msgEntity);
            // Clearing the field fires the text watcher, which swaps the send button back to the
            // grid menu button.
            chatEditText.setText("");
        }
    };


    /**
     * Opens the picture picker in multi-select mode with image definition 2; the chosen files come
     * back in one "pathData" string.
     */
    Method.Action onMenuPicClick = new Method.Action() {
        @Override
        public void invoke() {
            final BaseActivity activity = getBaseActivity();
            Intent intent = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
            intent.putExtra("imageDefinition", 2);
            intent.putExtra("isMulit", true);
            // The result is handled by this callback object through the activity's
            // startActivityForResult rather than by an onActivityResult override.
            activity.startActivityForResult(intent, activity.new ActivityResultAction(){
                @Override
                public void run(Integer requestCode, Integer resultCode, final Intent data) {
                    if(resultCode == Activity.RESULT_OK){
                        if(data != null) {
                            String pathString = data.getStringExtra("pathData");
                            int imageDefinition = data.getIntExtra("imageDefinition",2);
                            // Paths are comma-separated: "a.jpg,,b.jpg" splits into three parts,
                            // and the empty one is skipped below.
                            String[] pathList = pathString.split(",");
                            Queue<MessageModel> msgList = new LinkedList<>();
                            int sentCount = 0;
                            for (String path : pathList) {
                                // Empty entries and files that no longer exist are skipped; each
                                // remaining file is sent as its own kind 2 image message carrying
                                // the returned definition.
                                if(!TextUtils.isEmpty(path)) {
                                    File file = new File(path);
                                    if(file.exists()) {
                                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId, talkWithName, talkWithType, 2).toDModel();
                                        ImageMessageContent imageMessageContent = (ImageMessageContent)msgEntity.getMessageContent();
                                        imageMessageContent.setImageDefinition(imageDefinition);
                                        imageMessageContent.setSendFile(file);
                                        msgEntity.refreshByMessageContent();
                                        sendMessage(msgEntity);
                                        sentCount++;
                                    }
                                }
                            }
                            // When no listed file could be used, the user is asked to choose a
                            // picture again.
                            if(sentCount == 0){
                                Toast.makeText(getContext(),"请选择图片！",Toast.LENGTH_LONG).show();
                            } else {
                                // Sends the queued messages one after another
                                Runnable sendMessageRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageModel msgModel = msgList.poll();
                                        if(msgModel != null) {
                                            APNSManager.getInstance(getContext()).sendMessage(msgModel, new NewChatDiskFileLoader.OnFileLoaderListener() {
                                                @Override
                                                public void loadStarted(MessageModel message, boolean isOrigin) {
                                                }

                                                @Override
                                                public void loadProgress(MessageModel message, int progress, boolean isOrigin) {
                                                }

                                                @Override
                                                public void loadSuccess(MessageModel message, String localPath, boolean isOrigin) {
                                                    run();
                                                }

                                                @Override
                                                public void loadFailed(MessageModel message, String error, boolean isOrigin) {
                                                    run();
                                                }
                                            });
                                        }
                                    }
                                };
                                sendMessageRunnable.run();
                            }
                        }
                        else{
                            // A result of OK without data counts as a failure; a cancelled picker
                            // shows nothing.
                            Toast.makeText(getContext(),"获取图片失败！",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    };

    Method.Action onMenuFileClick = new Method.Action() {
        @Override
        public void invoke() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "请选择文件"), getBaseActivity().new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if(resultCode == Activity.RESULT_OK){
                        Uri result = data.getData();
                        // The returned content URI is turned into a file path, which goes into a
                        // kind 3 message with FileMessageContent.
                        String filePath = UriUtil.getPath(getActivity(), result);
                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId, talkWithName, talkWithType, 3).toDModel();
                        FileMessageContent messageContent = (FileMessageContent)msgEntity.getMessageContent();
                        messageContent.setSendFile(new File(filePath));
                        msgEntity.refreshByMessageContent();
                        sendMessage(msgEntity);
                    }
                }
            });
        }
    };

    Method.Action onMenuTakePhotoClick = new Method.Action() {
        // One temporary capture path, computed once when this action object is created and reused
        // for every photo.
        final String PATH_TAKE_PHOTO = DirectoryUtil.getMsgFileDir(2) + "/tempfile";
        @Override
        public void invoke() {
            File takePhotoFile = new File(PATH_TAKE_PHOTO);
            // An earlier capture is deleted, so the camera writes a fresh file to the same path.
            if(takePhotoFile.exists())
                takePhotoFile.delete();
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
            // The camera writes the full photo to the temp file given as MediaStore.EXTRA_OUTPUT.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePhotoFile));
            startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Only a completed capture is processed; a cancelled camera leaves the
                        // temp file unused.
                        imageProcess(takePhotoFile);
                    }
                }
            });
        }

        // Copies the capture to a unique UUID-named .png, so the next capture can reuse the temp
        // path, then opens it in the picture browser in edit mode.
        protected void imageProcess(File takePhotoFile){
            final BaseActivity baseActivity = getBaseActivity();
            String savePath = DirectoryUtil.getMsgFileDir(2) + "/" + UUID.randomUUID().toString() + ".png";

            FileUtil.copyFile(getContext(), takePhotoFile.getAbsolutePath(), savePath);

            Intent intent;
            intent = new Intent();
            intent.setClass(getContext(), PictureBrowserActivity.class);
            intent.putExtra("path", savePath);
            intent.putExtra("isEdit", true);
            baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if(resultCode == Activity.RESULT_OK){
                        if(data != null) {
                            String path = data.getStringExtra("path");
                            // The browser returns the path to send, which may differ from
                            // savePath; it goes out as a kind 2 image message.
                            if(!TextUtils.isEmpty(path)){
                                File file = new File(path);
                                DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId, talkWithName, talkWithType, 2).toDModel();
                                ImageMessageContent messageContent = (ImageMessageContent)msgEntity.getMessageContent();
                                messageContent.setSendFile(file);
                                msgEntity.refreshByMessageContent();
                                sendMessage(msgEntity);
                                // Returning here skips the failure toast, which covers OK results
                                // with no data or an empty path.
                                return;
                            }
                        }
                        Toast.makeText(getContext(),"获取图片失败！",Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    Method.Action onMenuLocationClick = new Method.Action() {
        @Override
        public void invoke() {
            final BaseActivity baseActivity = getBaseActivity();
            Intent intent = new Intent();
            intent.setClass(getContext(), BDLocationSelectorActivity.class);
            intent.putExtra("title", "位置信息");
            // Whether the location pin can be dragged is set by a compile-time flag.
            intent.putExtra("canDrag", ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE);
            baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if(resultCode == Activity.RESULT_OK){
                        // Coordinates fall back to 0 when an extra is missing; the address may be
                        // null.
                        double longitude = data.getDoubleExtra("longitude", 0);
                        double latitude = data.getDoubleExtra("latitude", 0);
                        String addr = data.getStringExtra("addr");

                        // Kind 7 is paired with a LocationMessageContent cast, filled with the
                        // picked coordinates and address.
                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId, talkWithName, talkWithType, 7).toDModel();
                        LocationMessageContent messageContent = (LocationMessageContent)msgEntity.getMessageContent();
                        messageContent.setLongitude(longitude);
                        messageContent.setLatitude(latitude);
                        messageContent.setAddr(addr);
                        msgEntity.refreshByMessageContent();
                        sendMessage(msgEntity);
                    }
                }
            });
        }
    };

    /**
     * All compose paths end here: the message is saved first, then sent through the client with no
     * callbacks, then added to the on-screen list.
     */
    protected void sendMessage(DMessageModel msg) {
        msg.save();
        MessageService.getClient().sendDMessage(msg, null, null);
        chatRecycleView.addMessage(msg);
    }

}
