/*
 * Base for form items whose value is chosen outside the item, through a dialog or another screen
 * that each subclass opens in onChoice. Tapping anywhere on the item either shows the full text in
 * a dialog when the item is read-only and its text is truncated, or focuses the item, hides the
 * soft keyboard and calls onChoice. After each value change, the value's width is adjusted to the
 * name label's line count.
 */
package com.quaviro.sled.form.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ViewUtil;

public abstract class ChoiceFormItemView extends BaseFormItemView {
    protected TextView textView;

    public ChoiceFormItemView(Context context) {
        super(context);
    }

    @Override
    public View createContentView() {
        View contentView = layoutInflater.inflate(R.layout.form_item_choice_view, null);
        textView = contentView.findViewById(R.id.text_view);
        // The listener goes on the whole item view, not only the text view, so the entire row is
        // tappable.
        setOnClickListener(choiceListener);

        return contentView;
    }

    @Override
    public void setting(BaseFormItemModel model) throws Exception
    {
        super.setting(model);

        if (!TextUtils.isEmpty(model.getSummary())) {
            textView.setHint(model.getSummary());
        }
    }

    @Override
    public void readOnly() {
        super.readOnly();
        textView.setFocusable(false);
        textView.setOnTouchListener(null);
        textView.setOnKeyListener(null);
    }

    @Override
    protected void afterSetValue() {
        super.afterSetValue();
        // The 1 ms post lets layout run first, so nameView's line count reflects the new text. If
        // the name wraps onto two or more lines, the value is capped at 100dp wide so both fit
        // side by side; otherwise the cap is lifted.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nameView.getLineCount() > 1) {
                    textView.setMaxWidth(UnitConverter.dip2px(getContext(), 100));
                } else {
                    textView.setMaxWidth(Integer.MAX_VALUE);
                }
            }
        }, 1);
    }

    abstract void onChoice();

    protected View.OnClickListener choiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isReadOnly) {
                if (ViewUtil.isElipsized(textView)) {
                    new AlertDialog.Builder(getContext()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle("全显示")
                    .setMessage(textView.getText().toString())
                    .show();
                }
            } else {
                // Focus is taken and the keyboard hidden before onChoice, so an open text field
                // elsewhere in the form does not cover the chooser.
                tFocus();

                InputMethodManager.hideSoftInputFromWindow();
                onChoice();
            }
        }
    };
}
