/*
 * Form item for a date or date-time value, picked in a dialog that wraps a DatetimePickerView. The
 * picker's format comes from the typed model, and its starting date is the model's value or the
 * current time when there is none. OK stores the picked Date, Clear stores an empty string, and
 * Cancel cancels the dialog. A cancelled dialog runs tUnFocus. A read-only item only opens a
 * full-text dialog, and only when its shown text is truncated.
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
import com.quaviro.sled.model.form.DatetimeFormItemModel;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.DatetimePickerView;
import com.quaviro.sled.view.ViewUtil;

import java.util.Date;

public class DatetimeFormItemView extends BaseFormItemView {
    protected TextView textView;
    /**
     * Holds the same object as the base model, typed as DatetimeFormItemModel so the picker can
     * read the date value and format.
     */
    protected DatetimeFormItemModel dateFormItemView;

    public DatetimeFormItemView(Context context) {
        super(context);
    }

    @Override
    public View createContentView() {
        View contentView = layoutInflater.inflate(R.layout.form_item_date_view, null);
        textView = contentView.findViewById(R.id.text_view);
        setOnClickListener(showDatePickerListener);

        return contentView;
    }

    @Override
    public void setting(BaseFormItemModel model) throws Exception
    {
        // The typed reference is stored before the base setting runs, so it is already set for
        // anything that setting triggers.
        dateFormItemView = (DatetimeFormItemModel) model;
        super.setting(model);

        if (!TextUtils.isEmpty(model.getSummary())) {
            textView.setHint(model.getSummary());
        }
    }

    @Override
    public void setViews() {
        // A null or blank display value empties the text, so an empty field shows the hint.
        if (!StringUtil.isNullOrWhiteSpace(model.getDisplayValue())) {
            textView.setText(model.getDisplayValue());
        } else {
            textView.setText("");
        }
    }

    protected void showDatePicker() {
        InputMethodManager.hideSoftInputFromWindow();

        Date date = null;
        String dateText = textView.getText().toString();
        // The starting date comes from the model rather than the displayed text; when the model
        // holds no date, the picker opens on the current date and time.
        date = dateFormItemView.getValue();
        if (date == null) date = new Date();

        final DatetimePickerView datetimePickerView = new DatetimePickerView(getContext(), date, dateFormItemView.getDateFormat());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Date selectedDate = datetimePickerView.getSelectedDate();
                setValue(selectedDate);
            }
        }).setNeutralButton("清除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear stores an empty string rather than null, leaving setValue to treat it as
                // no date.
                setValue("");
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // The cancel listener runs when the Cancel button cancels the dialog, and also for
            // other cancellations such as the back key, so focus is released on all of them.
            @Override
            public void onCancel(DialogInterface dialog) {
                tUnFocus();
            }
        }).setView(datetimePickerView)
            .setTitle(model.getDisplayName()).create().show();
    }

    @Override
    public void readOnly() {
        super.readOnly();
        // Removing focusability and the touch and key listeners stops the text view from reacting
        // directly, so the click listener's read-only branch handles taps.
        textView.setFocusable(false);
        textView.setOnTouchListener(null);
        textView.setOnKeyListener(null);
    }

    protected View.OnClickListener showDatePickerListener = new View.OnClickListener() {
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
                showDatePicker();
            }
        }
    };
}
