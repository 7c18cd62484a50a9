/*
 * Runs a remark-editing screen inside a host Activity: it binds views from the activity's layout,
 * fills them from a RemarkSignInModel, and writes the user's text, pictures and chosen receivers
 * back into that same model. Callers must use the constructor, then initData, then initListener,
 * because the listeners read the model, adapter and photo path that initData sets. Picture and
 * contact flows start other activities, so the host has to pass its results to onActivityResult
 * and its back action to finishActivity. A RemarkShadow snapshot taken in initData lets
 * finishActivity ask for confirmation only when the model differs from its starting state.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.PictureBrowserActivity;
import com.quaviro.sled.adapter.RemarkPicAdapter;
import com.quaviro.sled.dynamic.picture.MicroblogEditorPictureActivity;
import com.quaviro.sled.model.RemarkSignInModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.SignInRemarkGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener once and dispatches on view id, so each view that initListener
 * registers shares the single onClick method.
 */
public class SignInRemarkViewHolder implements View.OnClickListener{

    /**
     * Result code for the picture preview screen; both the camera and gallery paths route through
     * it before a picture is added.
     */
    private static final int REQUEST_CODE_GET_IMAGE = 0;
    private static final int REQUEST_CODE_GET_SEND_MSG = 21;
    private static final int REQUEST_CODE_GET_SHARE_TO = 20;



    /**
     * Host activity; every view lookup, system service, dialog and started activity goes through
     * it.
     */
    Activity activity;
    /**
     * File that the camera writes to. It is set in initData and reused by the result handler, so
     * each new capture overwrites the previous temporary file.
     */
    public String PATH_TAKE_PHOTO;
    private static final int REQUEST_CODE_EDIT_PICTURE = 22;


    /**
     * The model being edited; list setters called here replace the model's lists, and the text
     * watcher keeps its description current.
     */
    RemarkSignInModel remarkModel;
    RemarkPicAdapter remarkPicAdapter;
    /**
     * Snapshot of the model as it was when initData ran, compared against the live model on exit.
     */
    RemarkShadow remarkShadow;

    protected View itemSendMsg;
    protected SignInRemarkGridView picGv;
    protected EditText remarkEt;

    protected TextView locInfo;
    protected View expressionsLayout;
    protected ExpressionsLayout expressions;
    /**
     * Screen width in pixels, read once; initData divides it by six to size grid pictures.
     */
    public final int SCREEN_WIDTH;


    /**
     * Looks up all views immediately, so the activity's content view must already be set when this
     * runs.
     */
    public SignInRemarkViewHolder(Activity activity) {
        this.activity = activity;

        itemSendMsg = activity.findViewById(R.id.signin_remark_item_send_msg);
        picGv = (SignInRemarkGridView) activity.findViewById(R.id.signin_remark_pic_gv);
        remarkEt = (EditText) activity.findViewById(R.id.signin_remark_et);
        locInfo = (TextView)activity.findViewById(R.id.signin_remark_loc_info);
        expressionsLayout = activity.findViewById(R.id.signin_expressions_layout);
        expressions = (ExpressionsLayout) activity.findViewById(R.id.signin_expressions);

        SCREEN_WIDTH =  activity.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Must run before initListener, because the listeners dereference remarkModel,
     * remarkPicAdapter and PATH_TAKE_PHOTO.
     */
    public void initData(RemarkSignInModel signInModel){
        this.remarkModel = signInModel;
        // The shadow copies the model's lists here, so later edits to the model do not change the
        // baseline used by hasEdit.
        this.remarkShadow = new RemarkShadow(remarkModel);
        PATH_TAKE_PHOTO = DirectoryUtil.getMsgFileDir(2) + "/tempfile";

        int expHeight = (int) activity.getResources().getDimension(
                R.dimen.chat_bottom_menu_height);
        expressions.setExpressionType(2, expHeight);

        // Each picture cell gets a sixth of the screen width; on a 1080-pixel-wide screen that is
        // 180.
        remarkPicAdapter = new RemarkPicAdapter(signInModel.getRemarkPicList(), SCREEN_WIDTH / 6);
        picGv.setAdapter(remarkPicAdapter);

        String content = signInModel.getDescription();
        if(content != null) {
            // Expression codes in the saved text are turned into spans, using the same type 2 that
            // the expressions panel and faceClick use.
            SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, content);
            remarkEt.setText(ssb);
            // Puts the cursor at the end of the restored text.
            remarkEt.setSelection(content.length());
        }

        locInfo.setText(remarkModel.getAddress());
    }

    /**
     * Text is filled in initData before the watcher is attached below, so restoring the
     * description does not trigger afterTextChanged.
     */
    public void initListener(){
        activity.findViewById(R.id.signin_remark_item_send_msg).setOnClickListener(this);
        activity.findViewById(R.id.signin_remark_btn_expressions).setOnClickListener(this);
        locInfo.setOnClickListener(this);

        // Any touch on the picture grid closes both the keyboard and the expressions panel.
        picGv.setGvTouchListener(new Method.Action() {
            @Override
            public void invoke() {
                closeKeyboardAndFace();
            }
        });

        picGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object viewObj = view.getTag();
                // A cell with no tag is treated as the add cell and opens the two-item sheet; a
                // tagged cell opens the editor for existing pictures instead.
                if(viewObj == null){
                    final String[] menuItems = {"拍照", "从手机相册选择"};
                    final ActionSheet actionSheet = new ActionSheet(activity);
                    actionSheet.show(menuItems,
                            new Method.Action1<Integer>(){
                                @Override
                                public void invoke(Integer selIndex) {
                                    actionSheet.hide();
                                    // Index 0 starts the camera and index 1 the gallery picker;
                                    // the literal request codes 2 and 4 are matched by the cases
                                    // of the same number in onActivityResult.
                                    if(selIndex == 0) {
                                        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                                        // The camera writes its image straight to PATH_TAKE_PHOTO,
                                        // which is why the result handler reads that path and not
                                        // the returned intent.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PATH_TAKE_PHOTO)));
                                        activity.startActivityForResult(intent, 2);
                                    }
                                    else if(selIndex == 1){
                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        activity.startActivityForResult(intent, 4);
                                    }
                                }
                            }
                    );
                }
                else{
                    Intent intent = new Intent();
                    intent.putExtra("is_view", false);
                    intent.putExtra("index", position);
                    // The editor gets the current list and the tapped index; it returns the whole
                    // edited list under "sel_pics", which replaces the model's list.
                    intent.putStringArrayListExtra("orig_imgs", remarkModel.getRemarkPicList());
                    intent.setClass(activity, MicroblogEditorPictureActivity.class);
                    activity.startActivityForResult(intent, REQUEST_CODE_EDIT_PICTURE);
                }

            }
        });

        expressions.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String faceId) {
                // Empty or null ids are ignored; the special id "delete" acts as a backspace.
                if(faceId == null || faceId.equals(""))
                    return;
                // The cursor position is captured before the text changes so it can be shifted by
                // the change in length afterwards.
                int selStart = remarkEt.getSelectionEnd();

                int originCount = remarkEt.getText().toString().length();
                String newcontent = remarkEt.getText().toString();

                // Deletion is done by sending a DEL key to the field, so the field's own backspace
                // handling decides how much is removed.
                if(faceId.equals("delete")){
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL);
                    remarkEt.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                    newcontent = remarkEt.getText().toString();
                }
                else{
                    // The face code is inserted at the cursor, keeping the text on both sides.
                    newcontent = newcontent.substring(0, remarkEt.getSelectionEnd())
                            + faceId
                            + newcontent.substring(
                            remarkEt.getSelectionEnd(), newcontent.length());
                }

                // The whole text is parsed again so every expression code, old and new, is shown
                // as a span after setText.
                SpannableStringBuilder spannableString = ExpressionsFactory
                        .getInstance().parseExpressionsOfContent(2, newcontent);
                if (spannableString != null) {
                    int newCount = newcontent.length();
                    // The cursor moves by the change in length. Inserting a 7-character code into
                    // "hi" with the cursor at 2 gives 9 - 2 = 7, so the cursor goes to 9, just
                    // after the code; after a delete the delta is negative.
                    selStart = selStart + (newCount - originCount);
                    // Replacing the text also fires afterTextChanged, so the model's description
                    // follows.
                    remarkEt.setText(spannableString);
                    remarkEt.setSelection(selStart);
                }
            }
        });


        remarkEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the model's description in step with every edit, including the
                // programmatic ones from faceClick.
                remarkModel.setDescription(s.toString());
            }
        });


        // Pressing the text field hides the expressions panel so it does not show alongside the
        // keyboard.
        remarkEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    expressionsLayout.setVisibility(View.GONE);
                }
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // moves the cursor.
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_back){
           finishActivity();
        }
        else if(view.getId() == R.id.signin_remark_item_send_msg) {
            // The keyboard and panel are closed before leaving for the contact selector.
            closeKeyboardAndFace();

            // The current message receiver lists are passed in. The chosen users and groups come
            // back as REQUEST_CODE_GET_SEND_MSG and replace those lists.
            ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(activity,
                    REQUEST_CODE_GET_SEND_MSG, "选择对象", 3, null, remarkModel.getMessageUserReceivers(),
                    remarkModel.getMessageGroupReceivers(), null, null, null, null, null, null);
        }
        else if(view.getId() == R.id.signin_remark_item_share_to){
            closeKeyboardAndFace();
            // Same flow as the send-message item, but it works on the check-in receiver lists and
            // returns under REQUEST_CODE_GET_SHARE_TO.
            ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(activity,
                    REQUEST_CODE_GET_SHARE_TO, "选择私密对象", 3, null, remarkModel.getCheckinUserReceivers(),
                    remarkModel.getCheckinGroupReceivers(), null, null, null, null, null, null);
        }
        else if(view.getId() == R.id.btn_tick){
            Intent intent = new Intent();
            // Copies the field into the model once more before the model is returned to the
            // caller.
            remarkModel.setDescription(remarkEt.getText().toString());
            // The edited model goes back to the caller as the "model" extra, with RESULT_OK.
            intent.putExtra("model", remarkModel);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        else if(view.getId() == R.id.signin_remark_loc_info){
            closeKeyboardAndFace();
        }
        else if(view.getId() == R.id.signin_remark_main_layout){
            closeKeyboardAndFace();
        }
        else if(view.getId() == R.id.signin_remark_btn_expressions){
            // The button toggles the panel. When it is hidden, the keyboard is hidden first and
            // the panel is shown 50 ms later, so the two swap places rather than both showing at
            // once.
            if (expressionsLayout.getVisibility() == View.GONE) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(expressions.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                expressionsLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expressionsLayout.setVisibility(View.VISIBLE);
                    }
                }, 50);
            }
            else if (expressionsLayout.getVisibility() == View.VISIBLE) {
                expressionsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the expressions view, then hides the
     * expressions panel.
     */
    public void closeKeyboardAndFace(){
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(expressions.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        expressionsLayout.setVisibility(View.GONE);
    }

    /**
     * Handles results for activities started by this holder. Any result other than RESULT_OK is
     * ignored for every request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            // Each returned list of SelectorModel is reduced to its ids. A list is replaced only
            // when its extra is present, so a missing "user" or "group" extra leaves that list
            // unchanged.
            case REQUEST_CODE_GET_SEND_MSG:
                if(data == null) break;
                if(data.hasExtra("user")){
                    ArrayList<String> ids = new ArrayList<String>();
                    List<SelectorModel> users = (List<SelectorModel>) data.getSerializableExtra("user");
                    for (SelectorModel user : users) {
                        ids.add(user.getId());
                    }
                    remarkModel.setMessageUserReceivers(ids);
                }
                if(data.hasExtra("group")){
                    ArrayList<String> tribeList = new ArrayList<>();
                    List<SelectorModel> tribes = (List<SelectorModel>) data.getSerializableExtra("group");
                    for (SelectorModel tribe : tribes) {
                        tribeList.add(tribe.getId());
                    }
                    remarkModel.setMessageGroupReceivers(tribeList);
                }
                break;
            // Same mapping as above, applied to the check-in receiver lists.
            case REQUEST_CODE_GET_SHARE_TO:
                if(data == null) break;
                if(data.hasExtra("user")){
                    ArrayList<String> ids = new ArrayList<String>();
                    List<SelectorModel> users = (List<SelectorModel>) data.getSerializableExtra("user");
                    for (SelectorModel user : users) {
                        ids.add(user.getId());
                    }
                    remarkModel.setCheckinUserReceivers(ids);
                }
                if(data.hasExtra("group")){
                    ArrayList<String> tribeList = new ArrayList<>();
                    List<SelectorModel> tribes = (List<SelectorModel>) data.getSerializableExtra("group");
                    for (SelectorModel tribe : tribes) {
                        tribeList.add(tribe.getId());
                    }
                    remarkModel.setCheckinGroupReceivers(tribeList);
                }
                break;
            // Camera result: the photo is already at PATH_TAKE_PHOTO, so it is sent to the preview
            // screen with is_view false, and the preview's answer returns under
            // REQUEST_CODE_GET_IMAGE.
            case 2:
                    Intent intent = new Intent();
                    intent.setClass(activity, PictureBrowserActivity.class);
                    intent.putExtra("path", PATH_TAKE_PHOTO);
                    intent.putExtra("is_view", false);
                    activity.startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
                break;
            case 4:
                // Gallery result: the picked content Uri is resolved to a file path through the
                // MediaStore DATA column.
                if(data == null) return;
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = activity.getContentResolver()
                        .query(selectedImage, filePathColumn, null, null, null);
                // Only the first row is read. The cursor is closed whether or not a row exists,
                // and no preview opens if the path is null.
                if(cursor != null && cursor.moveToNext()){
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    if(picturePath != null){
                        intent = new Intent();
                        intent.setClass(activity, PictureBrowserActivity.class);
                        intent.putExtra("path", picturePath);
                        activity.startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
                    }
                } else if(cursor != null){
                    cursor.close();
                }
                break;
            // The preview returns the path it accepted; an empty or missing path adds nothing.
            case REQUEST_CODE_GET_IMAGE:
                if(data == null) return;
                String path = data.getStringExtra("path");
                if(path == null || path.equals(""))
                    return;

                // The model's list is changed first and then handed to the adapter, so the grid
                // shows the model's current list.
                remarkModel.addPic(path);
                remarkPicAdapter.updatePicList(remarkModel.getRemarkPicList());
                break;
            // The picture editor's list replaces the model's list outright; when "sel_pics" is
            // absent, the pictures stay as they were.
            case REQUEST_CODE_EDIT_PICTURE:
                if(data != null && data.hasExtra("sel_pics")){
                    List<String> newList = data.getStringArrayListExtra("sel_pics");
                    remarkModel.setRemarkPicList((ArrayList<String>) newList);
                    remarkPicAdapter.updatePicList(remarkModel.getRemarkPicList());
                }
                break;
            default:
                break;
        }
    }


    /**
     * Back handling has three outcomes in order: close an open expressions panel, ask before
     * discarding changes, or finish right away.
     */
    public void finishActivity(){
        // While the panel is visible, back only closes it and the screen stays open.
        if(expressionsLayout.getVisibility() == View.VISIBLE){
            expressionsLayout.setVisibility(View.GONE);
        }
        else if(existAlert()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("确定放弃本次编辑？");
            builder.setTitle("提示");
            builder.setPositiveButton("是",
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("否",
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
        else{
            activity.finish();
        }
    }

    /**
     * True when the live model differs from the snapshot taken in initData.
     */
    private boolean existAlert(){
        return remarkShadow.hasEdit(remarkModel);
    }

    /**
     * Holds copies of the model's lists, its needTweetWb flag and its description as they were at
     * creation. This gives a fixed baseline for the exit check.
     */
    private class RemarkShadow{
        ArrayList<String> remarkPicList;
        boolean needTweetWb = false;
        ArrayList<String> checkinUserReceivers = new ArrayList<String>();

        ArrayList<String> messageGroupReceivers;
        ArrayList<String> messageUserReceivers;

        String description;


        /**
         * Each list is copied element by element. An exception while copying, such as iterating a
         * null list, is swallowed and leaves that copy empty, or partly filled if it failed
         * midway.
         */
        public RemarkShadow(RemarkSignInModel remarkModel) {
            try {
                for (String id : remarkModel.getCheckinUserReceivers()) {
                    checkinUserReceivers.add(id);
                }
            }catch (Exception e){}

            messageGroupReceivers = new ArrayList<String>();
            try {
                for (String id : remarkModel.getMessageGroupReceivers()) {
                    messageGroupReceivers.add(id);
                }
            }catch (Exception e){}

            messageUserReceivers = new ArrayList<String>();
            try {
                for (String id : remarkModel.getMessageUserReceivers()) {
                    messageUserReceivers.add(id);
                }
            }catch (Exception e){}

            remarkPicList = new ArrayList<String>();
            try {
                for (String pic : remarkModel.getRemarkPicList()) {
                    remarkPicList.add(pic);
                }
            }catch (Exception e){}

            // The flag and description are copied by value, so later setters on the model do not
            // affect them.
            needTweetWb = remarkModel.isNeedTweetWb();
            description = remarkModel.getDescription();
        }

        /**
         * Reports a change as soon as any part differs, checking the flag, then the check-in
         * users, message users, message groups, pictures and description. A null model also counts
         * as changed.
         */
        public boolean hasEdit(RemarkSignInModel remarkModel) {
            if (remarkModel == null)
                return true;

            if (needTweetWb != remarkModel.isNeedTweetWb()) {
                return true;
            }

            // Each list is compared by joining its trimmed items into one string, so order
            // matters, a null list equals an empty one, and only the joined text counts: ["
            // 12","3"] and ["1","23"] both give "123".
            String checkinUserKey = "";
            if (checkinUserReceivers != null) {
                for (String id : checkinUserReceivers)
                    checkinUserKey += id.trim();
            }
            String checkinUserKeyNew = "";
            if (remarkModel.getCheckinUserReceivers() != null) {
                for (String id : remarkModel.getCheckinUserReceivers())
                    checkinUserKeyNew += id.trim();
            }
            if (!checkinUserKey.equals(checkinUserKeyNew)) {
                return true;
            }

            String messageUserKey = "";
            if (messageUserReceivers != null) {
                for (String id : messageUserReceivers)
                    messageUserKey += id.trim();
            }
            String messageUserKeyNew = "";
            if (remarkModel.getMessageUserReceivers() != null) {
                for (String id : remarkModel.getMessageUserReceivers())
                    messageUserKeyNew += id.trim();
            }
            if (!messageUserKey.equals(messageUserKeyNew)) {
                return true;
            }

            String messageGroupKey = "";
            if (messageGroupReceivers != null) {
                for (String id : messageGroupReceivers)
                    messageGroupKey += id.trim();
            }
            String messageGroupKeyNew = "";
            if (remarkModel.getMessageGroupReceivers() != null) {
                for (String id : remarkModel.getMessageGroupReceivers())
                    messageGroupKeyNew += id.trim();
            }
            if (!messageGroupKey.equals(messageGroupKeyNew)) {
                return true;
            }

            String remarkPicKey = "";
            if (remarkPicList != null) {
                for (String pic : remarkPicList)
                    remarkPicKey += pic.trim();
            }
            String remarkPicKeyNew = "";
            if (remarkModel.getRemarkPicList() != null) {
                for (String pic : remarkModel.getRemarkPicList())
                    remarkPicKeyNew += pic.trim();
            }
            if (!remarkPicKey.equals(remarkPicKeyNew)) {
                return true;
            }
            // The description is compared after trimming, with null treated as empty, so adding
            // only spaces at either end does not count as an edit.
            String strKey = description == null ? "" : description.trim();
            String strKeyNew = remarkModel.getDescription() == null ? "" : remarkModel.getDescription().trim();
            if (!strKey.equals(strKeyNew)) {
                return true;
            }
            // Every part matched, so finishActivity closes the screen without asking.
            return false;
        }
    }

}
