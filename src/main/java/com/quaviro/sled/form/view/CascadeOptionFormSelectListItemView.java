/*
 * Draws one option row with its title and a check mark, and toggles the shared form item model's
 * selection when tapped. A row counts as checked when its id field equals the model's ref id.
 * setCascadeOptionFormItemModel must be called before setModel, because setModel reads the field
 * names and the ref id from that model.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.form.CascadeOptionFormItemModel;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.KeyValuePair;

import org.json.JSONObject;

public class CascadeOptionFormSelectListItemView extends FrameLayout {
    protected TextView textView;
    protected View checkedView;

    protected JSONObject model;
    protected CascadeOptionFormItemModel formItemModel;

    public CascadeOptionFormSelectListItemView(Context context) {
        super(context);
        initialize();
    }

    public CascadeOptionFormSelectListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CascadeOptionFormSelectListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected void initialize() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_single_choice_select_list_item_view, this);
        checkedView = findViewById(R.id.checked_view);
        textView = findViewById(R.id.text_view);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CascadeOptionFormSelectListItemView.this.onClick();
            }
        });
    }

    public void setCascadeOptionFormItemModel(CascadeOptionFormItemModel formItemModel) {
        this.formItemModel = formItemModel;
    }

    public void setModel(JSONObject model) {
        this.model = model;

        String text = JsonUtil.getString(model, formItemModel.getRefEntityTitleField());
        textView.setText(text);

        setCheckedUI();
    }

    protected void onClick() {
        String selectedId = formItemModel.getRefId();
        // A row without an id field gets "" here, so the comparison below gives a plain boolean.
        String id = JsonUtil.getString(model, formItemModel.getRefEntityIdField(), "");

        // Tapping the selected row clears the model's value, and tapping any other row selects it.
        // Only this row's look changes here, so other rows need redrawing by the list.
        if (id.equals(selectedId)) {
            formItemModel.setValue(null);
            setCheckedUI(false);
        } else {
            formItemModel.setValue(model);
            setCheckedUI(true);
        }
    }

    protected void setCheckedUI() {
        String selectedId = formItemModel.getRefId();
        String id = JsonUtil.getString(model, formItemModel.getRefEntityIdField(), "");

        setCheckedUI(id.equals(selectedId));
    }

    protected void setCheckedUI(boolean checked) {
        if (checked) {
            // The checked state uses a highlight color and a visible mark; the unchecked state
            // below uses INVISIBLE rather than GONE, so the row keeps its width either way.
            textView.setTextColor(0xFF0072C6);
            checkedView.setVisibility(View.VISIBLE);
        } else {
            textView.setTextColor(0xFF000000);
            checkedView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A key-value pair of strings with a public mutable isChecked flag for recording a selection
     * state.
     */
    public static class CheckKeyValuePair extends KeyValuePair<String, String> {
        public boolean isChecked;
        public CheckKeyValuePair(String key, String value)
        {
            super(key, value);
        }
    }
}
