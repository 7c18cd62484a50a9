/*
 * Edits and sends a microblog post or a forward, built around one TweetInfo object read from the
 * launching intent. initData loads that object before the layout is inflated. setView then fills
 * the editor with its text, pictures, location and resource cards. The toolbar handlers add
 * mentions, topics, files and links both to the editor and to tweetInfo's resource list.
 * selectedFile and selectedLink keep the addresses already added, for duplicate checks and count
 * limits. On send, bindPics rebuilds the image and video resources from the media field, the
 * location is checked and the content validated. sendBlog then hands tweetInfo to
 * MicroblogTweetManager and returns the server's blog JSON to the caller.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.blog.TweetBlogHelper;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.microblog.tweet.MicroblogEditText;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.MapLocationService;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.MultiMediaFieldView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwitchButton1;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title：微博编辑Fragment
 * @describe：微博编辑功能
 * <pre>
 *     - 转发微博
 *     - 发送微博
 * </pre>
 */
public class BlogEditFragment extends CMBaseFragment {

    /**工具栏**/
    protected View btnFace, btnTopic, btnAt, btnDisk, btnLink;
    /**
     * Emoji panel under the editor; it and the soft keyboard are kept from showing together by the
     * face button, the scroll view touch and the edit text click handlers.
     */
    protected ExpressionsLayout expressionsLayout;
    /**基础UI布局**/
    protected View backView;
    protected View sendView;
    protected TextView titleView;
    /**文本编辑框**/
    private MicroblogEditText microblogEdittext;
    /**地址定位**/
    protected View locationLlyt;//所在地区的View
    protected ImageView locationImage;//所在地区的图标
    protected TextView locationTextView;//显示位置信息
    protected SwitchButton1 locationSwitch;//定位的Switch
    /**所属信息：用于指定微博的归属**/
    protected TweetInfo tweetInfo;
    /**
     * Group whose members limit the @ selector; when it is null or blank, initSelectorParamContext
     * adds no member filter.
     */
    protected String GroupId;

    /**
     * Addresses of file resources (type 3) now attached, as stored in each resource's URL: a local
     * path or a wrapped disk id. clickFile uses the size for its limit of 5 and contains() to
     * reject a second add of the same address.
     */
    protected List<String> selectedFile = new ArrayList<>();
    /**
     * Addresses of link resources (type 4) now attached. clickLink allows at most one. Its size is
     * also passed as the position when file cards are inserted.
     */
    protected List<String> selectedLink = new ArrayList<>();
    /**
     * Set by the editor's topic callback and cleared in onResume; while true, clickTopic's result
     * deletes one character before the cursor before inserting the topic.
     */
    private boolean isTopicInput;
    /**
     * Set when the editor reports an @ being typed; cleared in onResume like isTopicInput.
     */
    private boolean isAtInput;

    /**
     * initData runs before inflating, so tweetInfo is loaded, or the screen already finishing, by
     * the time onViewCreated checks it.
     */
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initData();
        return inflater.inflate(R.layout.fragment_blog_edit, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setView needs both the views found by the base class and a tweet with an account; a
        // missing account would fail at getAccountModel().getAccountType().
        super.onViewCreated(view, savedInstanceState);

        // Without a tweet (a draft that can't be read) or its account, initData has already
        // finished the screen.
        if (tweetInfo != null && tweetInfo.getAccountModel() != null)
            setView();
    }

    @Override
    public void onAttach(Activity activity) {
        // Resize mode is set before super.onAttach so the window shrinks above the keyboard and
        // the toolbar at the bottom stays reachable while typing.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the screen, for example from the contact, topic or file pickers, starts
        // with the emoji panel closed, the editor reloaded from tweetInfo with mode 0, and both
        // typed-trigger flags reset.
        expressionsLayout.setVisibility(View.GONE);
        microblogEdittext.setData(tweetInfo, 0);
        isTopicInput = false;
        isAtInput = false;
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.btn_back);
        sendView = findViewById(R.id.btn_send);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        microblogEdittext = (MicroblogEditText) findViewById(R.id.microblog_edittext);
        // Caps the visible height of the text box at four lines so the media field and resource
        // cards below it stay on screen.
        microblogEdittext.getEditText().setMaxLines(4);
        locationLlyt = findViewById(R.id.llyt_location);
        locationImage = (ImageView) findViewById(R.id.img_location);
        locationTextView = (TextView) findViewById(R.id.text_location);
        locationSwitch = (SwitchButton1) findViewById(R.id.switch_location);
        btnFace = findViewById(R.id.microblog_btn_face);
        btnTopic = findViewById(R.id.microblog_btn_topic);
        btnAt = findViewById(R.id.microblog_btn_at);
        btnDisk = findViewById(R.id.microblog_btn_disk);
        btnLink = findViewById(R.id.microblog_btn_link);
        expressionsLayout = (ExpressionsLayout) findViewById(R.id.expressions_layout);
        // The panel height comes from a dimension resource, so it matches the bottom menu height;
        // type 2 is the panel style passed to ExpressionsLayout.
        int expHeight = (int)getResources().getDimension(R.dimen.wb_bottom_menu_height);
        expressionsLayout.setExpressionType(2, expHeight);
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
        // Order matters on send. bindPics first rebuilds the picture and video resources from the
        // media field, so validation and sending see what is on screen. A disabled location switch
        // clears any stored location. An enabled switch without a stored location stops the send
        // until locating finishes. Only content that passes TweetBlogHelper.invalidateContent is
        // sent.
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bindPics();
                if (!locationSwitch.isToggleOn()) {
                    tweetInfo.setLocation(null);
                } else if (StringUtil.isNullOrWhiteSpace(tweetInfo.getLocation())) {
                    Toast.makeText(activity, "请等待定位完成！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TweetBlogHelper.invalidateContent(tweetInfo)){
                    sendBlog();
                }
            }
        });
        // A tap anywhere on the location row is forwarded to the switch, so the toggle listener
        // below handles both ways of switching.
        locationLlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSwitch.performClick();
            }
        });
        locationSwitch.setOnToggleChanged(new SwitchButton1.OnToggleChanged() {
            @Override
            public void onToggle(boolean b) {
                clickLocation(b);
            }
        });
        // Toolbar @ passes no callback, so nothing is deleted from the text when contacts are
        // picked, unlike the typed @ path below.
        btnAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAt(null);
            }
        });
        btnFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the panel hides the keyboard first so the two never stack; a second tap
                // only hides the panel, and the keyboard returns when the text is tapped.
                if(expressionsLayout.getVisibility() != View.VISIBLE){
                    InputMethodManager.hideSoftInputFromWindow();
                    expressionsLayout.setVisibility(View.VISIBLE);
                }
                else {
                    expressionsLayout.setVisibility(View.GONE);
                }
            }
        });
        btnTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTopic();
            }
        });
        btnDisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFile();
            }
        });
        btnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickLink();
            }
        });

        // Each tapped emoji value goes to the editor through addFace.
        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String value) {

                microblogEdittext.addFace(value);
            }
        });
        microblogEdittext.setOnMicroblogEditCallback(new MicroblogEditText.MicroblogEditCallback() {
            @Override
            public void onTopicInput() {
                isTopicInput = true;
            }
            @Override
            public void onAtInput() {
                isAtInput = true;
                // On a typed @, the callback runs only after the selector returns OK. It sends one
                // delete key press to the input box before the picked names are inserted, so the
                // typed character is removed. On cancel it is left in place.
                clickAt(new Method.Action() {
                    @Override
                    public void invoke() {

                        KeyEvent keyEvent = new KeyEvent(MotionEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        microblogEdittext.inputBox.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
                    }
                });
            }
            @Override
            public void onLinkInput() {}
            @Override
            public void onEditTextClick() {
                InputMethodManager.showSoftInput(microblogEdittext);
                expressionsLayout.setVisibility(View.GONE);
            }
            @Override
            public void onEditInput(String content) {}
        });
        // Tapping the media field hides both the keyboard and the emoji panel.
        microblogEdittext.getFieldView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager.hideSoftInputFromWindow();
                expressionsLayout.setVisibility(View.GONE);
            }
        });
        // Any touch on the scroll area dismisses the keyboard and panel. Returning false leaves
        // the event unconsumed, so the view still scrolls.
        findViewById(R.id.scroll_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager.hideSoftInputFromWindow();
                if(expressionsLayout.getVisibility() == View.VISIBLE){
                    expressionsLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    protected void initData(){

        // The tweet comes from the launching intent. Without it or its account, a long toast asks
        // the user to sync the account and the screen finishes; onViewCreated then skips setView.
        tweetInfo = TweetBlogHelper.getInfoFromIntent(getIntent());
        if(tweetInfo == null || tweetInfo.getAccountModel() == null){
            BaseApplication.Instance.postToast("请同步动态账户信息", Toast.LENGTH_LONG);
            finish();
        }
    }

    public void setView() {

        // editType 0 is a forward. The title changes, the file and link buttons are hidden but
        // still take space, and the tweet is marked as a forward. The media field is hidden, so no
        // pictures can be added. Other edit types set the title only for the private and common
        // account types shown; group accounts keep the layout's title.
        if (tweetInfo.editType == 0) {
            titleView.setText("转发动态");
            btnDisk.setVisibility(View.INVISIBLE);
            btnLink.setVisibility(View.INVISIBLE);
            tweetInfo.setForward(1);
            microblogEdittext.setData(tweetInfo, 0);
            microblogEdittext.getFieldView().setVisibility(View.GONE);
        }
        else {

            switch (tweetInfo.getAccountModel().getAccountType()){
                case BlogAccountModel.ACCOUNT_TYPE_PRIVATE:
                    if(TweetInfo.PRIVATE_TYPE_PRIVATE == tweetInfo.getPrivateType() || TweetInfo.PRIVATE_TYPE_PUBLIC == tweetInfo.getPrivateType()) {
                        titleView.setText("发表动态");
                    }
                    break;
                case BlogAccountModel.ACCOUNT_TYPE_GROUP:
                    break;
                case BlogAccountModel.ACCOUNT_TYPE_COMMON:
                    titleView.setText(tweetInfo.getAccountModel().getAccountName());
                    break;
            }
        }
        microblogEdittext.getEditText().setTextColor(getResources().getColor(R.color.input_view));
        microblogEdittext.getEditText().setHint("说点什么吧...");
        microblogEdittext.getFieldView().setImageDefinition(2);
        // Existing content, location and pictures are restored into the editor. A picture path
        // that exists on disk becomes a File; any other path becomes a FileModel marked
        // FILE_INTERNET. bindPics later turns both back into paths.
        microblogEdittext.insertContent(tweetInfo.getContent());
        setLocation();
        if (tweetInfo.getTweetPics() != null) {
            List<Object> fileList = new ArrayList<>();
            for (String path: tweetInfo.getTweetPics()) {
                File file = new File(path);
                if (file.exists()){
                    fileList.add(file);
                }
                else {
                    FileModel model = new FileModel();
                    model.setFilePath(path);
                    model.setLocatedType(FileModel.FILE_INTERNET);
                    fileList.add(model);
                }
            }
            microblogEdittext.getFieldView().setValue(fileList);
        }

        // Rebuilds a card for each stored file (type 3), link (type 4) and action (type 5)
        // resource, and refills selectedFile and selectedLink. Every delete button removes the
        // resource from tweetInfo and the card from the editor; file and link cards also drop
        // their address from the matching list. Other types, such as pictures, get no card.
        for (BlogResourceModel resourceModel: tweetInfo.getResource()) {

            switch (resourceModel.getResourceType()){

                case 3:
                    final BlogItem item = new BlogItem(activity);
                    // Stored files show only the name part of their URL, with the stored size as
                    // the second line.
                    item.SetData(R.drawable.blog_ic_res_disk, FileUtil.getFileName(resourceModel.getResourceUrl()), resourceModel.getResourceSize());
                    item.delView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tweetInfo.getResource().remove(resourceModel);
                            microblogEdittext.removeItem(item);
                            selectedFile.remove(resourceModel.getResourceUrl());
                        }
                    });
                    selectedFile.add(resourceModel.getResourceUrl());
                    microblogEdittext.insertItem(item, selectedLink.size());
                    break;
                case 4:
                    final BlogItem linkItem = new BlogItem(activity);
                    String description = resourceModel.getResourceDescription();
                    // A link or action without a description shows its raw URL instead.
                    if (StringUtil.isNullOrWhiteSpace(description)){
                        description = resourceModel.getResourceUrl();
                    }
                    linkItem.SetData(R.drawable.blog_ic_res_href, description, null);
                    linkItem.delView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tweetInfo.getResource().remove(resourceModel);
                            microblogEdittext.removeItem(linkItem);
                            selectedLink.remove(resourceModel.getResourceUrl());
                        }
                    });
                    selectedLink.add(resourceModel.getResourceUrl());
                    microblogEdittext.insertItem(linkItem);
                    break;
                case 5:
                    final BlogItem actionItem = new BlogItem(activity);
                    String title = resourceModel.getResourceDescription();
                    if (StringUtil.isNullOrWhiteSpace(title)){
                        title = resourceModel.getResourceUrl();
                    }
                    actionItem.SetData(R.drawable.blog_ic_res_action, title, null);
                    actionItem.delView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tweetInfo.getResource().remove(resourceModel);
                            microblogEdittext.removeItem(actionItem);
                        }
                    });
                    actionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Tapping an action card opens its URL through the discovery
                                // module; any exception is printed and the tap does nothing else.
                                ModuleApiManager.getDiscoveryApi().invoke(activity, resourceModel.getResourceUrl(), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    microblogEdittext.insertItem(actionItem);
                    break;
            }
        }
    }

    /**********************地址定位（start）**********************/

    protected void clickLocation(boolean b) {
        // Turning the switch on reuses a location already held by tweetInfo, or starts a new fix.
        // Turning it off only resets the label; the stored location stays until the send handler
        // clears it.
        if (b) {
            String result = tweetInfo.getLocation();
            if (!StringUtil.isNullOrWhiteSpace(result)) {
                setLocation();
            } else {
                getLocation();
            }
        } else {
            locationTextView.setText("插入位置");
        }
    }

    protected void getLocation() {

        // The switch is forced on while locating, so a send during this time hits the "wait for
        // location" check in the send handler.
        locationTextView.setText("正在定位...");
        locationSwitch.setToggleOn();
        MapLocationService.startLoacationInBackGround(activity, new Method.Func1<BDLocation, Boolean>() {

            @Override
            public Boolean invoke(BDLocation bdLocation) {
                try {
                    JSONObject localJson = new JSONObject();
                    double latitude = bdLocation.getLatitude();
                    double longitude = bdLocation.getLongitude();
                    // Coordinates are kept to two decimals as text. For example, 31.2304 and
                    // 121.4737 become "31.23" and "121.47". A fix with no address string gets a
                    // fallback text built from these two values.
                    DecimalFormat df = new DecimalFormat("#.00");
                    String longitudeStr = df.format(longitude);
                    String latitudeStr = df.format(latitude);
                    String addr = bdLocation.getAddrStr();
                    if (addr == null || addr.trim().equals("")) {
                        addr = "未获取到地名(经度:" + longitudeStr + ", 纬度:" + latitudeStr + ")";
                    }
                    localJson.put("addr", addr);
                    localJson.put("latitude", latitudeStr);
                    localJson.put("longitude", longitudeStr);

                    // The location is stored as a JSON string with addr, latitude and longitude;
                    // setLocation parses the same three keys back. The callback returns true on
                    // success and false after a JSON error, which also switches the toggle off.
                    String result = localJson.toString();
                    locationTextView.setText(addr);
                    tweetInfo.setLocation(result);
                    if(!locationSwitch.isToggleOn()){
                        locationSwitch.setToggleOn();
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    locationFailed();
                }
                return false;
            }

            private void locationFailed() {
                locationSwitch.setToggleOff();
                locationTextView.setText("插入位置");
            }
        });
    }

    public void setLocation(){

        // Shows a stored location and turns the switch on; a null location leaves the row
        // unchanged. A missing addr key or non-numeric coordinates raise JSONException, which is
        // only printed. A blank addr is replaced by the same coordinate fallback text that
        // getLocation builds.
        String result = tweetInfo.getLocation();
        try {
            if (result != null) {
                JSONObject localJson = new JSONObject(result);
                String addr = localJson.getString("addr");
                if(addr == null || addr.trim().equals("")){
                    double latitude = localJson.getDouble("latitude");
                    double longitude = localJson.getDouble("longitude");
                    DecimalFormat df = new DecimalFormat("#.00");
                    String longitudeStr = df.format(longitude);
                    String latitudeStr = df.format(latitude);
                    addr = "未获取到地名(经度:" + longitudeStr + ", 纬度:" + latitudeStr + ")";
                }
                locationTextView.setText(addr);
                locationSwitch.setToggleOn();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**********************地址定位（end）**********************/

    /**********************@选择对象（start）**********************/

    /**
     * 选择联系人
     */
    protected void clickAt(final Method.Action successCallback) {

        // Opens the multi-select contact picker for both users and accounts, filtered to GroupId's
        // members when set. Each picked user is inserted as a mention with type 0 and each account
        // with type 3. Entries whose raw model is null are skipped.
        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(activity, initSelectorParamContext(GroupId), null);
        intent.putExtra("title", "选择@对象");
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if (resultCode == activity.RESULT_OK) {

                    if (successCallback != null){
                        successCallback.invoke();
                    }
                    if (data.hasExtra("user")) {
                        ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                        for (int i = 0; i < userList.size(); i++) {
                            DUserModel user = (DUserModel) userList.get(i).getRaw();
                            if(user != null) {//检查该User是否存在
                                microblogEdittext.insertAt(user.getUserId(), user.getName(), 0);
                            }
                        }
                    }
                    if (data.hasExtra("account")) {
                        ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>) data.getSerializableExtra("account");
                        for (int i = 0; i < accountList.size(); i++) {
                            DAccountModel account = (DAccountModel) accountList.get(i).getRaw();
                            if(account != null) {//检查该Account是否存在
                                microblogEdittext.insertAt(account.getAccountId(), account.getName(), 3);
                            }
                        }
                    }
                }
            }
        });
    }
    /**********************@选择对象（end）**********************/

    /**********************Topic选择（start）**********************/

    protected void clickTopic() {

        // Opens the topic list and inserts the returned topic wrapped in #. For "news", the text "
        // #news# " is built and then " #news#  " is inserted. A topic already starting and ending
        // with # is inserted as is, plus one space. If a # was typed first (isTopicInput), one
        // character before the cursor is cut. For example, "hi#" with the cursor at 3 becomes "hi"
        // with the cursor at 2.
        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogProjectTopicListFragment.class);
        intent.putExtra("type", 1);
        intent.putExtra("from", 1);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {

                if (resultCode == activity.RESULT_OK) {
                    String topic = data.getStringExtra("topic");
                    if (topic != null) {
                        if (isTopicInput) {
                            String txt = microblogEdittext.getText();
                            int selectionStart = microblogEdittext.getSelectionStart();
                            String txt1 = txt.substring(0, selectionStart > 0 ? selectionStart - 1 : 0);
                            String txt2 = txt.substring(selectionStart);
                            microblogEdittext.setText(txt1 + txt2);
                            microblogEdittext.setSelection(selectionStart > 0 ? selectionStart - 1 : 0);
                        }
                        if(!topic.startsWith("#")){
                            topic = " #" + topic;
                        }
                        if(!topic.endsWith("#")){
                            topic += "# ";
                        }
                        microblogEdittext.insertContent(topic + " ");
                    }
                }
            }
        });
    }
    /**********************Topic选择（end）**********************/

    /*************************文件选择（start）**********************************/

    protected void clickFile() {
        // At most five file attachments; the sixth attempt only shows a toast. The sheet offers
        // local files and disk files, and the second entry's flag depends on DISK_ENABLED.
        if (selectedFile.size() >= 5) {
            Toast.makeText(activity, String.format("最多只能插入%s个附件!", 5), Toast.LENGTH_SHORT).show();
        } else {
            final ActionSheet actionSheet = new ActionSheet(activity);
            actionSheet.show(new String[]{"本地文件", getResources().getString(R.string._str_disk_name) + "文件"}, new boolean[]{false, !ATCompileUtil.DISK_ENABLED}, new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer position) {

                    Intent intent = null;
                    switch (position){
                        case 0:
                            // Local pick: the returned path serves as both local path and URL, and
                            // is tagged with source storage. The size comes from the file's
                            // current length on disk. A path already in selectedFile is refused
                            // with a toast.
                            intent = ModuleApiManager.getDiskApi().generateGoLocalIntent(activity, 1, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
                            activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    if (resultCode == activity.RESULT_OK) {
                                        final String path = data.getStringExtra("path");
                                        if (path != null) {
                                            if (selectedFile.contains(path)) {
                                                Toast.makeText(activity, "您已添加了该文件！", Toast.LENGTH_SHORT).show();
                                            } else {
                                                String name = FileUtil.fileName(path);
                                                String size = FileUtil.getFileSize(new File(path).length());
                                                final BlogResourceModel resourceModel = new BlogResourceModel();
                                                resourceModel.setBlogId(tweetInfo.getBlogId());
                                                resourceModel.setResourceType(3);
                                                resourceModel.setResourceLocal(path);
                                                resourceModel.setResourceUrl(path);
                                                resourceModel.setResourceDescription(name);
                                                resourceModel.setResourceSize(size);
                                                resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                                                tweetInfo.getResource().add(resourceModel);

                                                final BlogItem item = new BlogItem(activity);
                                                item.SetData(R.drawable.blog_ic_res_disk, name, size);
                                                item.delView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tweetInfo.getResource().remove(resourceModel);
                                                        microblogEdittext.removeItem(item);
                                                        selectedFile.remove(path);
                                                    }
                                                });
                                                selectedFile.add(path);
                                                microblogEdittext.insertItem(item, selectedLink.size());
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        case 1:
                        default:
                            // Disk pick, in one of two flows. The new-disk flow wraps the model id
                            // with the NEW_DISK scheme. The older flow wraps disk_url with the
                            // DISK scheme. The wrapped string is the address used for duplicate
                            // checks and as the resource URL, tagged with source netDisk.
                            if (ATCompileUtil.IS_NEW_DISK){
                                intent = ModuleApiManager.getDisk2Api().makeSelectIntent(activity);
                                activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == activity.RESULT_OK) {
                                            DiskModel diskModel = (DiskModel) data.getSerializableExtra("model");
                                            String path = ImageDownloader.Scheme.NEW_DISK.wrap(diskModel.getId());
                                            if (selectedFile.contains(path)) {
                                                Toast.makeText(activity, "您已添加了该文件！", Toast.LENGTH_SHORT).show();
                                            } else {
                                                String size = FileUtil.getFileSize(diskModel.getSize());
                                                final BlogResourceModel resourceModel = new BlogResourceModel();
                                                resourceModel.setBlogId(tweetInfo.getBlogId());
                                                resourceModel.setResourceType(3);
                                                resourceModel.setResourceDescription(diskModel.getName());
                                                resourceModel.setResourceSize(size);
                                                resourceModel.setResourceUrl(path);
                                                resourceModel.setExtraInfo("{\"source\": \"netDisk\"}");
                                                tweetInfo.getResource().add(resourceModel);

                                                insertResModel(resourceModel);
                                            }
                                        }
                                    }
                                });
                            }
                            else {

                                intent = ModuleApiManager.getDiskApi().generateGoDiskIntent(activity, 1, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
                                activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == activity.RESULT_OK) {
                                            try {
                                                // Both flags default to true when the extra is
                                                // missing, so only a result that says it is neither
                                                // an error nor local is used. Any exception while
                                                // reading it is printed and the pick is dropped.
                                                boolean isException = data.getBooleanExtra("exception", true);
                                                boolean isLocal = data.getBooleanExtra("is_local", true);
                                                if(!isException && !isLocal){
                                                    String path = data.getStringExtra("disk_url");
                                                    String name = data.getStringExtra("name");
                                                    long fileSize = data.getLongExtra("size", 0);
                                                    if (path != null) {
                                                        path = ImageDownloader.Scheme.DISK.wrap(path);
                                                        if (selectedFile.contains(path)) {
                                                            Toast.makeText(activity, "您已添加了该文件！", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            String size = FileUtil.getFileSize(fileSize);
                                                            final BlogResourceModel resourceModel = new BlogResourceModel();
                                                            resourceModel.setBlogId(tweetInfo.getBlogId());
                                                            resourceModel.setResourceType(3);
                                                            resourceModel.setResourceDescription(name);
                                                            resourceModel.setResourceSize(size);
                                                            resourceModel.setResourceUrl(path);
                                                            resourceModel.setExtraInfo("{\"source\": \"netDisk\"}");
                                                            tweetInfo.getResource().add(resourceModel);

                                                            insertResModel(resourceModel);
                                                        }
                                                    }
                                                }
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                    }
                    // The sheet is hidden right after the picker is launched, not when its result
                    // comes back.
                    actionSheet.hide();
                }
            }, null, true);
        }
    }

    /**
     * Adds a card for a disk resource already put in tweetInfo. It registers the URL in
     * selectedFile and inserts at the current link count, the same as local files. Delete undoes
     * the resource, the card and the list entry.
     */
    protected void insertResModel(BlogResourceModel resourceModel) {

        final BlogItem item = new BlogItem(activity);
        item.SetData(R.drawable.blog_ic_res_disk, resourceModel.getResourceDescription(), resourceModel.getResourceSize());
        item.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweetInfo.getResource().remove(resourceModel);
                microblogEdittext.removeItem(item);
                selectedFile.remove(resourceModel.getResourceUrl());
            }
        });
        selectedFile.add(resourceModel.getResourceUrl());
        microblogEdittext.insertItem(item, selectedLink.size());
    }

    /*************************链接选择（start）**********************************/

    protected void clickLink() {

        // Only one link is allowed; more attempts show a toast.
        if (selectedLink.size() >= 1) {
            Toast.makeText(activity, String.format("最多只能添加%s个链接!", 1), Toast.LENGTH_SHORT).show();
        }
        else {
            final CommonDialog dialog = new CommonDialog(activity);
            dialog.setHint("http://").showCommonDialog("输入链接地址", true, new Method.Action1<String>() {
                @Override
                public void invoke(String param) {
                    // The dialog text is reduced to the address found by findLink. No match shows
                    // an error inside the dialog. An address already in selectedLink is refused.
                    // Otherwise a type 4 resource and a card are added, and tapping the card
                    // reopens the dialog to edit that address.
                    final String url = findLink(param);
                    if (!TextUtils.isEmpty(url)) {
                        if (selectedLink.contains(url)) {
                            Toast.makeText(activity, "您已选添加过改链接！", Toast.LENGTH_SHORT).show();
                        } else {
                            final BlogResourceModel resourceModel = new BlogResourceModel();
                            resourceModel.setBlogId(tweetInfo.getBlogId());
                            resourceModel.setResourceType(4);
                            resourceModel.setResourceUrl(url);
                            tweetInfo.getResource().add(resourceModel);

                            final BlogItem item = new BlogItem(activity);
                            item.SetData(R.drawable.blog_ic_res_href, url, null);
                            item.delView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tweetInfo.getResource().remove(resourceModel);
                                    microblogEdittext.removeItem(item);
                                    selectedLink.remove(resourceModel.getResourceUrl());
                                }
                            });
                            final String finalUrl = url;
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clickLink(item, resourceModel, finalUrl);
                                }
                            });
                            microblogEdittext.insertItem(item);
                            selectedLink.add(resourceModel.getResourceUrl());
                        }
                    } else {
                        dialog.showError("您输入的地址错误，请以http://或者https://开头");
                    }
                }
            });
        }
    }

    /**
     * Returns the last match of LINK_PATTERN in the text, or null when nothing matches. If the
     * text holds two matching addresses, the second one is returned. The pattern is compiled again
     * from its source on every call.
     */
    protected String findLink(String string) {
        String result = null;
        String regex = PatternUtil.LINK_PATTERN.pattern();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            result = matcher.toMatchResult().group(0);
        }
        return result;
    }

    /**
     * Edits an existing link card in place. The resource, the list entry and the card text all
     * move to the new address, so the duplicate check and the next edit see it.
     */
    protected void clickLink(final BlogItem item, final BlogResourceModel resourceModel, String text) {

        final CommonDialog dialog = new CommonDialog(activity);
        dialog.setText(text).showCommonDialog("输入链接地址", true, new Method.Action1<String>() {
            @Override
            public void invoke(String param) {

                String url = findLink(param);
                if (!TextUtils.isEmpty(url)) {
                    // 保持已选链接列表与资源地址一致
                    selectedLink.remove(resourceModel.getResourceUrl());
                    resourceModel.setResourceUrl(url);
                    selectedLink.add(url);
                    item.SetData(R.drawable.blog_ic_res_href, url, null);
                    // The listener is bound again so the next edit starts from the newly entered
                    // address instead of the first address.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickLink(item, resourceModel, url);
                        }
                    });
                } else {
                    dialog.showError("请输入正确的链接地址(http://..)");
                }
            }
        });
    }

    /*************************联系人选择（start）**********************************/

    /**选择联系人参数设置上下文**/
    protected IContactApi.SelectorParamContext initSelectorParamContext(String groupId){

        // The data type is a bit mask, so the selector offers both users and accounts. A member
        // filter is added only for a non-blank group id.
        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ACCOUNT);
        if (!StringUtil.isNullOrWhiteSpace(groupId)){
            paramContext.setUserInList(getGroupUsers(groupId));
        }
        return paramContext;
    }

    /**群组成员**/
    protected ArrayList<String> getGroupUsers(String groupId){

        // Collects the user ids of the group's member relations, in the order the group returns
        // them.
        ArrayList<String> userList = new ArrayList<>();
        DGroupModel group = DGroupModel.getById(groupId);
        for (DGroupUserRelationModel relation: group.getUsers()) {
            userList.add(relation.getUserId());
        }
        return userList;
    }

    /*************************联系人选择（end）**********************************/

    protected Drawable getDrawable2(int resId) {
        // Bounds are set to the bitmap's pixel size, so the drawable can be drawn at that size
        // without its own layout.
        Drawable drawable = getResources().getDrawable(resId); // 根据图片的ID获取图片并设置边界
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * 绑定图片
     */
    protected void bindPics(){

        // Image (type 0) and video (type 1) resources are rebuilt from scratch on each send, so
        // removed pictures do not linger. The iterator's remove is used so the list can be changed
        // while walking it. File, link and action resources are left as they are.
        tweetInfo.clearTweetPics();
        for (Iterator<BlogResourceModel> iterator = tweetInfo.getResource().iterator(); iterator.hasNext();){
            BlogResourceModel resModel = iterator.next();
            if(resModel.getResourceType() == 1 || resModel.getResourceType() == 0) {
                iterator.remove();
            }
        }
        // Only objects whose class is exactly File or FileModel give a path; others are skipped.
        // Videos become type 1. Everything else becomes type 0 and is also added to tweetPics. The
        // order is the picture count after this step: image, video, image gives orders 1, 1, 2.
        for (Object object : microblogEdittext.getFieldView().getData()) {
            String filePath = null;
            if (object.getClass().equals(File.class)) {
                File file = (File) object;
                filePath = file.getAbsolutePath();
            } else if (object.getClass().equals(FileModel.class)) {
                FileModel fileModel = (FileModel) object;
                filePath = fileModel.getFilePath();
            }
            if (!StringUtil.isNullOrWhiteSpace(filePath)) {
                BlogResourceModel BlogResourceModel = new BlogResourceModel();
                BlogResourceModel.setBlogId(tweetInfo.getBlogId());
                if (MultiMediaFieldView.isVideo(object)) {
                    BlogResourceModel.setResourceType(1);
                } else {
                    BlogResourceModel.setResourceType(0);
                    tweetInfo.getTweetPics().add(filePath);
                }
                BlogResourceModel.setResourceOrder(tweetInfo.getTweetPics().size());
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(filePath);
                // http and https paths are already remote, so they are marked uploaded with the
                // path as URL. Other paths are local, tagged with source storage, and left for the
                // upload.
                if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS){
                    BlogResourceModel.setResourceUrl(filePath);
                    BlogResourceModel.setIsUploaded(true);
                }
                else {
                    BlogResourceModel.setExtraInfo("{\"source\": \"storage\"}");
                    BlogResourceModel.setResourceLocal(filePath);
                }

                tweetInfo.getResource().add(BlogResourceModel);
            }
        }
    }

    /**
     * 发送动态
     */
    public void sendBlog() {

        // The progress dialog cannot be cancelled, so the screen stays until the send result
        // arrives. editType is copied first so both callbacks use the value from when sending
        // started.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        final int editType = tweetInfo.editType;
        progressDialog.setMessage("动态发送中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        MicroblogTweetManager.getInstance(activity).tweetMicroblog(tweetInfo, microblogEdittext.getFieldView().getImageDefinition(), new MicroblogTweetManager.MicroblogTweetListener() {
            @Override
            public void onTweetSuccess(String blogId, String blogJson, List<BlogResourceModel> resList) {

                // On success, a blog model is generated from tweetInfo and registered. It then
                // gets the content and any returned resources. A new post (editType 2) also gets
                // the server id and is reported as sent; a forward (editType 0) is reported with
                // its source blog. After the success dialog, blogJson is returned with RESULT_OK
                // and the screen finishes.
                BlogModel blog = MicroblogTweetManager.getInstance(activity).generateBlog(tweetInfo);
                BlogHelper.addNewBlogModel(blog);
                blog.setContent(tweetInfo.getContent());
                if(resList != null && resList.size() > 0) {
                    blog.setResourceList(resList);
                }
                if(editType == 2){
                    blog.setBlogId(blogId);
                    BlogHelper.sendBlogSuccess(null, null, blog);
                }
                else if(editType == 0){
                    BlogHelper.sendForwardSuccess(blog, tweetInfo.getSrcBlog());
                }
                String content = "动态发送成功！";
                progressDialog.success(content, new Method.Action() {
                    @Override
                    public void invoke() {

                        Intent intent = new Intent();
                        intent.putExtra("blogJson", blogJson);
                        setResult(activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }

            @Override
            public void onTweetFailed(int err, String errorMessage) {

                // The server message is shown when present. Otherwise error 6 means the project
                // already exists. Other codes give a post failure for editType 2 or 0 and a
                // comment failure for editType 1; any other editType leaves the message empty.
                String content = errorMessage;
                if(TextUtils.isEmpty(content)) {
                    switch (err){
                        case 6:
                            content = "发送失败，项目已存在!";
                            break;
                        default:
                            if (editType == 2 || editType == 0) {
                                content = "动态发送失败!";
                            }
                            else if (editType == 1) {
                                content = "评论发送失败!";
                            }
                            break;
                    }
                }
                progressDialog.error(content, null);
            }
        });
    }

    /**
     * Card for a file, link or action resource, showing an icon, a title and an optional second
     * line. The outer fragment uses delView directly for its delete handlers.
     */
    class BlogItem extends FrameLayout {

        private ImageView iconImage;
        private TextView titleTextView, contentTextView;
        private View delView;

        public BlogItem(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.blog_res_item_layout, this);
            iconImage = (ImageView) findViewById(R.id.mb_et_card_img);
            titleTextView = (TextView) findViewById(R.id.mb_et_card_author);
            contentTextView = (TextView) findViewById(R.id.mb_et_card_content);
            delView = findViewById(R.id.del_view);
        }

        public void SetData(int icon, String title) {
            SetData(icon, title, null);
        }

        /**
         * A null or blank content hides the second line; otherwise the text is set.
         */
        public void SetData(int icon, String title, String content) {
            iconImage.setImageResource(icon);
            titleTextView.setText(title);
            if (StringUtil.isNullOrWhiteSpace(content)) {
                contentTextView.setVisibility(View.GONE);
            } else {
                contentTextView.setText(content);
            }
        }
    }
}
