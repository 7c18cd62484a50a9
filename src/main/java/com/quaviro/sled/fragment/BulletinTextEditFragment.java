/*
 * Text variant of the bulletin edit screen: a rich text field with an expression panel, its
 * validation, and posting the text as message type 1. initViews and initListeners extend the
 * BulletinEditFragment setup. The face button swaps the panel and the soft keyboard. A tapped face
 * is spliced into the text at the cursor, and the text is re-rendered through ExpressionsFactory.
 * sendMessageInThread adds the text to the inherited contactParams and posts them to the
 * announcement endpoint.
 */
package com.quaviro.sled.fragment;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LauncherSync;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.ProgressDialog;

public class BulletinTextEditFragment extends BulletinEditFragment {

    protected EditText richContent;
    protected ExpressionsLayout expressionsView;
    protected View faceView, expressionsLayout;

    @Override
    protected int getResId() {
        return R.layout.leader_bulletin_text_edit_activity;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // titleView here is inherited header text and is set to the screen's label.
        titleView.setText("文字");

        faceView = findViewById(R.id.face_view);
        richContent = (EditText) findViewById(R.id.rich_content);
        expressionsLayout = findViewById(R.id.expressions_layout);
        expressionsView = (ExpressionsLayout) findViewById(R.id.expressions_view);
        // Type 2 matches the type passed to parseExpressionsOfContent below. The panel height
        // comes from the chat bottom menu dimension.
        expressionsView.setExpressionType(2, (int)getResources().getDimension(R.dimen.chat_bottom_menu_height));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the panel hides the keyboard, and hiding the panel shows the keyboard,
                // so only one of them is on screen at a time.
                if(expressionsLayout.getVisibility() == View.GONE){
                    expressionsLayout.setVisibility(View.VISIBLE);
                    InputMethodManager.hideSoftInputFromWindow();
                }else{
                    expressionsLayout.setVisibility(View.GONE);
                    InputMethodManager.showSoftInput(richContent);
                }
            }
        });

        expressionsView.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String face) {
                if (!TextUtils.isEmpty(face)) {
                    // The cursor and the length before the edit are kept so the cursor can be
                    // moved by the change in length afterwards.
                    int cursorPostion = richContent
                            .getSelectionEnd();

                    String richContentStr = richContent.getText().toString();
                    int contentLen = richContentStr.length();
                    // The "delete" face sends a DEL key press to the field, so removal follows the
                    // field's own backspace handling. The text is then read again.
                    if (face.equals("delete")) {
                        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        richContent.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);

                        richContentStr = richContent.getText().toString();
                    } else {
                        // Any other face code is inserted at the selection end.
                        richContentStr = richContentStr.substring(0, richContent
                                .getSelectionEnd())
                                + face
                                + richContentStr.substring(
                                richContent.getSelectionEnd(),
                                richContentStr.length());
                    }

                    // 这里用了一个现成的工具类，将UBB编码转为内容
                    SpannableStringBuilder sb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, richContentStr);

                    if (sb != null) {
                        int sbLen = richContentStr.length();
                        // The cursor moves by the change in length. For example, with length 10
                        // and the cursor at 4, inserting a 4-character code gives length 14, so
                        // the cursor moves to 8. A deletion shrinks the length and moves the
                        // cursor back.
                        cursorPostion = (sbLen - contentLen) + cursorPostion;
                        richContent.setText(sb);
                        richContent.setSelection(cursorPostion);
                    }
                }
            }
        });

        richContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A touch on the text field closes the panel. Returning false lets the field
                    // still handle the touch for focus and cursor placement.
                    expressionsLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    @Override
    protected boolean isEmpty() {
        // Whitespace-only text counts as empty.
        return StringUtil.isNullOrWhiteSpace(richContent.getText().toString());
    }

    @Override
    protected String validate() {
        // The checks run in order: empty text, then more than 300 characters of untrimmed text,
        // then the base class validation.
        return isEmpty() ? "消息内容不能为空" : richContent.getText().length()>300? "文本消息已超出限制": super.validate();
    }

    @Override
    protected boolean sendMessageInThread() {
        boolean success = true;
        try {
            // Type 1 marks a text message. The content is put as the field's Editable rather than
            // a String.
            contactParams.put("msgType", 1);
            contactParams.put("content", richContent.getText());
            DataResult<String> dataResult = new DataResult<>();
            // A default failure message is set before init parses the response.
            dataResult.setM("操作失败！");
            // The text is POSTed to the OData endpoint, and the result is read from the
            // "sendAnnouncementWithType" field of the JSON reply.
            dataResult.init(HttpRequestClient.doRequest("odata/sendAnnouncementWithType?$format=json", HttpRequest.HttpType.POST, contactParams, null).getString("sendAnnouncementWithType"));
            if(!dataResult.isS()) {
                throw  new CustomException(dataResult.getM());
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Shows a progress dialog and runs LauncherSync.syncLauncherImage on a worker thread. Any
     * failure is only logged, and the method then reports success on the UI thread with an empty
     * action in every case.
     */
    private void testSYnc() {
        final ProgressDialog progressDialog = new  ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    LauncherSync.syncLauncherImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.success("提交成功！", new Method.Action() {
                            @Override
                            public void invoke() {
                            }
                        });
                    }
                });
            }
        }.start();
    }
}
