/*
 * Full-screen editor for text with inline expressions plus an image list. It starts from optional
 * "text", "hint" and "imageList" extras and returns "text" and "imageList" with RESULT_OK. The
 * starting text and images are kept so hasChanged can decide whether leaving needs a discard
 * confirmation. The face button toggles an expressions panel, which hides whenever the soft
 * keyboard shows; clicks in the panel insert or delete at the cursor, and the whole text is
 * reparsed into expression spans.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.ImagesFieldView;
import com.quaviro.sled.view.RichMainLayout;

import java.util.ArrayList;

public class RichActivity extends CMBaseActivity {

    protected RichMainLayout richMainLayout;
    protected View backView;
    protected View okView;
    protected EditText editText;
    protected ImagesFieldView imagesFieldView;
    protected View toolFaceView;
    protected View expressionsLayout;
    protected ExpressionsLayout expressionsView;
    protected String rawText;
    /**
     * Starting images as passed in; hasChanged uses only their count.
     */
    protected ArrayList<Object> rawImageList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rich_activity);
    }

    @Override
    public void onBackPressed() {
        // Back works in order: it first closes the expressions panel if open, then asks to confirm
        // the discard if anything changed, and only otherwise does the default back.
        if (expressionsLayout.getVisibility() == View.VISIBLE) {
            expressionsLayout.setVisibility(View.GONE);
        } else if (hasChanged()) {
            new CommonDialog(this).showCommonDialog("返回提示", "确定放弃本次编辑？", new Method.Action1<String>() {

                @Override
                public void invoke(String result) {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Hides the soft keyboard on every way out, including the discard confirmation and the ok
        // button.
        InputMethodManager.hideSoftInputFromWindow();
        super.finish();
    }

    @Override
    protected void initViews() {
        super.initViews();
        
        richMainLayout = (RichMainLayout) findViewById(R.id.rich_main_layout);
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        editText = (EditText) findViewById(R.id.edit_text);
        imagesFieldView = (ImagesFieldView) findViewById(R.id.images_field_view);
        toolFaceView = findViewById(R.id.tool_face_view);
        expressionsLayout = findViewById(R.id.expressions_layout);
        expressionsView = (ExpressionsLayout) findViewById(R.id.expressions_view);
        // Panel height comes from the chat bottom-menu dimension; 2 is the same expression type
        // used for parsing below.
        int expHeight = (int)getResources().getDimension(R.dimen.chat_bottom_menu_height);
        expressionsView.setExpressionType(2, expHeight);
        
        Intent intent = getIntent();
        rawText = intent.getStringExtra("text");
        String hint = intent.getStringExtra("hint");
        editText.setHint(hint);
        // Unchecked cast of the serialized extra; a missing extra gives null, which the checks
        // below and hasChanged treat as no images.
        rawImageList = (ArrayList<Object>) intent.getSerializableExtra("imageList");
        if (!TextUtils.isEmpty(rawText)) {
            // The raw text is parsed into expression spans for display, and the cursor is placed
            // at the raw text's length, the end of the loaded text.
            SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, rawText);
            editText.setText(ssb);
            editText.setSelection(rawText.length());
        }
        if (rawImageList != null && rawImageList.size() > 0)
            imagesFieldView.setValue(rawImageList);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Showing the keyboard hides the panel, so the two are not open at the same time.
        richMainLayout.setOnSoftkeyboardShowListener(new RichMainLayout.OnSoftkeyboardShowListener() {

            @Override
            public void keyboardShow() {
                expressionsLayout.setVisibility(View.GONE);
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        okView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager.hideSoftInputFromWindow();
                Intent intent = new Intent();
                String text = "";
                // Empty text is returned as "" rather than left out, so the caller always gets a
                // text extra.
                if(editText.getText().toString() != null && !editText.getText().toString().equals("")){
                    text = editText.getText().toString();
                }
                intent.putExtra("text", text);
                intent.putExtra("imageList", imagesFieldView.getValue());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        toolFaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (expressionsLayout.getVisibility() == View.GONE) {
                    InputMethodManager.hideSoftInputFromWindow();
                    // The panel is shown 50 ms after the keyboard-hide request instead of at once.
                    expressionsLayout.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            expressionsLayout.setVisibility(View.VISIBLE);
                        }
                    }, 50);
                } else if (expressionsLayout.getVisibility() == View.VISIBLE) {
                    expressionsLayout.setVisibility(View.GONE);
                }
            }
        });

        expressionsView.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {

            @Override
            public void faceClick(String text) {
                if (text != null && !text.equals("")) {
                    // Cursor position before the change; after reparsing it is shifted by the
                    // change in length.
                    int index = editText.getSelectionEnd();
                    String str = editText.getText().toString();
                    int orgLength = str.length();
                    // The "delete" item sends a DEL key press to the field, so it removes what a
                    // backspace would; any other item is inserted as text at the cursor.
                    if (text.equals("delete")) {
                        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        editText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                        str = editText.getText().toString();
                    } else {
                        str = str.substring(0, editText.getSelectionEnd()) + text
                                + str.substring(editText.getSelectionEnd(), str.length());
                    }
                    SpannableStringBuilder spannableString = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, str);
                    // If parsing yields null, the field is not rewritten and the cursor is not
                    // moved.
                    if (spannableString != null) {
                        int newLength = str.length();
                        // Example: with the cursor at 3 in "abcde" (length 5), inserting a
                        // 7-character item gives length 12 and moves the cursor to 10, just after
                        // the insert; a delete that removes one character moves it from 3 to 2.
                        index = index + (newLength - orgLength);
                        editText.setText(spannableString);
                        editText.setSelection(index);
                    }
                }
            }
        });
    }

    protected boolean hasChanged() {
        boolean hasChanged = false;
        // Text is compared with the raw text, with null counting as empty; images are compared by
        // count only.
        if (!editText.getText().toString().equals(rawText == null ? "" : rawText))
            hasChanged = true;
        int imageListCount = rawImageList == null ? 0 : rawImageList.size();
        if (imagesFieldView.getValue().size() != imageListCount)
            hasChanged = true;
        return hasChanged;
    }
    
    /**
     * Sets no "hint" extra, so the hint read in initViews is null.
     */
    public static Intent makeIntent(Context context, String text, ArrayList<Object> imageList) {
        Intent intent = new Intent(context, RichActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("imageList", imageList);
        return intent;
    }
}
