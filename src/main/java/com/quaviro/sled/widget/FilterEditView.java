/*
 * A labelled text input row for a filter page, with an optional required-field marker, built by
 * inflating a layout into this RelativeLayout. Every constructor goes through initView, which
 * inflates the layout, finds the three child views and applies XML attributes only when they are
 * present. After that, getText, setText and setEditable act directly on the inner EditText.
 */
package com.quaviro.sled.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.businesscenter.R;

public class FilterEditView  extends RelativeLayout {

    private static final String TAG = "FilterEditView";

    private Context mContext;

    private TextView mLabelView;
    private TextView mNecessaryView;
    private EditText mInputView;

    public FilterEditView(Context context) {
        super(context);
        initView(context, null);
    }

    public FilterEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FilterEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        // The layout is inflated with no parent, so addView supplies explicit params: full width,
        // with height wrapping the content.
        View rootView = LayoutInflater.from(context).inflate(R.layout.filter_page_edit_view_layout,null);
        addView(rootView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mLabelView = (TextView)rootView.findViewById(R.id.tv_key_word_filter_page);
        mNecessaryView = (TextView)rootView.findViewById(R.id.tv_necessary_filter_page);
        mInputView = (EditText)rootView.findViewById(R.id.et_key_word_filter_page);
        // When created from code with no attributes, the label, the marker and the input keep
        // whatever the layout defines.
        if (attrs != null){
            initWithAttr(attrs);
        }
    }

    private void initWithAttr(AttributeSet attrs) {
        // Attribute defaults are marker hidden and input enabled; a string attribute that is not
        // set comes back null.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.FilterEditViewStyleable);
        boolean necessaryViewShow = typedArray.getBoolean(R.styleable.FilterEditViewStyleable_necessaryViewShow,false);
        boolean editAble = typedArray.getBoolean(R.styleable.FilterEditViewStyleable_editAble,true);
        String labelStr = typedArray.getString(R.styleable.FilterEditViewStyleable_labelStr);
        String inputHint = typedArray.getString(R.styleable.FilterEditViewStyleable_inputHin);
        String inputStr = typedArray.getString(R.styleable.FilterEditViewStyleable_inputStr);

        mNecessaryView.setVisibility((necessaryViewShow == false)? View.GONE : View.VISIBLE);
        mLabelView.setText(labelStr);

        // The hint is only shown when no initial text is given
        if (!TextUtils.isEmpty(inputStr)){

        }else if (!TextUtils.isEmpty(inputHint)){
            mInputView.setHint(inputHint);

        }
        // The initial text is applied only when it is non-empty, so a missing attribute leaves the
        // layout's own text and the hint set above stays visible.
        if (!TextUtils.isEmpty(inputStr)){
            mInputView.setText(inputStr);
        }
        mInputView.setEnabled(editAble);

        // All attribute reads must finish before recycle, because a recycled TypedArray must not
        // be read again.
        typedArray.recycle();
    }

    public String getText() {
        return mInputView.getText().toString();
    }

    public void setText(String msg) {
        mInputView.setText(msg);
    }

    /**
     * This only enables or disables the inner input; the label and the marker are unaffected, and
     * getText still returns the current content.
     */
    public void setEditable(boolean editable){
        mInputView.setEnabled(editable);
    }
}
