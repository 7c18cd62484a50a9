/*
 * Text editor screen that returns its text as an activity result. toTextView starts it with a
 * title, the TextView's current text and an optional length limit. When the result is RESULT_OK,
 * toTextView copies the edited text back into that TextView. The screen focuses the field and
 * opens the keyboard after a short delay, and the OK button finishes only when the text fits the
 * limit.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.InputMethodManager;

public class EditActivity extends CMBaseActivity {
    protected TextView titleView;
    protected View backView, okView;
    protected EditText editView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = (TextView)findViewById(R.id.head_bar_title_view);
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        editView = (EditText)findViewById(R.id.edit_view);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        titleView.setText(title);
        editView.setText(text);
        // Runs 200 ms later on the view's queue; the selection is set to the text length, so the
        // cursor lands after the existing text, for example after the fifth character of "hello".
        editView.postDelayed(new Runnable() {
            @Override
            public void run() {
                editView.setFocusable(true);
                editView.setFocusableInTouchMode(true);
                editView.requestFocus();
                InputMethodManager.showSoftInput(editView);
                Editable ea = editView.getText();
                if ( ea instanceof Spannable) {
                    Spannable spanText = (Spannable)ea;
                    Selection.setSelection(spanText , ea.length());
                }
            }
        }, 200);


    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editView.getText().toString();
                // -1 means no limit; the value is read from this activity's own launch intent on
                // each click.
                int len = getIntent().getIntExtra("maxLength", -1);
                if(validate(text, len)) {
                    Intent intent = new Intent();
                    intent.putExtra("text", text);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else {
                    Toast.makeText(getActivity(), "您已超出"+ len +"字数限制，请重新编辑!", Toast.LENGTH_SHORT ).show();
                }
            }
        });
    }

    /**
     * Passes when there is no limit (-1) or the length is within it: with len 10, a 10-character
     * text passes and an 11-character text fails; a limit of 0 accepts only empty text.
     */
    protected boolean validate(String text, int len) {
        return len == -1 || text.length() <= len;
    }

    /**
     * Same as the four-argument form with maxLength -1, so no length check is applied.
     */
    public static void toTextView(final BaseActivity activity, final TextView textView, String title) {
        toTextView(activity, textView, title, -1);
    }

    public static void toTextView(final BaseActivity activity, final TextView textView, String title, int maxLength) {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("text", textView.getText().toString());
        intent.putExtra("maxLength", maxLength);
        // Only a RESULT_OK result changes the TextView; the back button finishes without setting a
        // result, so the old text stays.
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK) {
                    String text = data.getStringExtra("text");
                    textView.setText(text);
                }
            }
        });
    }
}
