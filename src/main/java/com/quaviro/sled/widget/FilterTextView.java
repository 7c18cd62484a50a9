/*
 * A filter-page row that shows a label, a display-only value and a required marker, with
 * configurable top and bottom divider lines. Every constructor calls initView, which inflates the
 * layout, locates the children and applies XML attributes when they are supplied. Because the
 * value is a plain TextView, callers react to taps through setOnClickListener, which is routed to
 * the value view, and write results back with setInputText. setTag and getTag keep an object in a
 * field of this class rather than in the View's own tag.
 */
package com.quaviro.sled.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.businesscenter.R;

public class FilterTextView extends RelativeLayout {

    private static final String TAG = "FilterTextView";

    private Context mContext;
    private View mLineTopMatch;
    private View mLineTopAlign;
    private View mLineBottomMatch;
    private View mLineBottomAlign;

    private TextView mLabelView;
    private TextView mNecessaryView;
    private TextView mInputView;
    private Object mTag;

    public FilterTextView(Context context) {
        super(context);
        initView(context, null);
    }

    public FilterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FilterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        View rootView = LayoutInflater.from(mContext)
                .inflate(R.layout.filter_page_text_view_layout,null);
        addView(rootView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Lookups go through this container after addView, so they search the inflated subtree.
        mLineTopMatch = findViewById(R.id.line_top_match_parent_filter_page_text_view);
        mLineTopAlign = findViewById(R.id.line_top_align_filter_page_text_view);
        mLineBottomMatch = findViewById(R.id.line_bottom_match_parent_filter_page_text_view);
        mLineBottomAlign = findViewById(R.id.line_bottom_align_filter_page_text_view);

        mLabelView = (TextView)findViewById(R.id.tv_label_time_filter_page);
        mInputView = (TextView)findViewById(R.id.tv_input_text);
        mNecessaryView = (TextView)findViewById(R.id.tv_necessary_filter_page);

        if (attrs != null){
            initWithAttr(attrs);
        }
    }

    private void initWithAttr(AttributeSet attrs) {
        // Reuses the edit view's styleable, so both widgets accept the same attribute names.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.FilterEditViewStyleable);
        boolean necessaryViewShow = typedArray.getBoolean(R.styleable.FilterEditViewStyleable_necessaryViewShow,false);
        String labelStr = typedArray.getString(R.styleable.FilterEditViewStyleable_labelStr);
        String inputHint = typedArray.getString(R.styleable.FilterEditViewStyleable_inputHin);
        String inputStr = typedArray.getString(R.styleable.FilterEditViewStyleable_inputStr);
        boolean editAble = typedArray.getBoolean(R.styleable.FilterEditViewStyleable_editAble,true);

        // Line types are read as strings: "0" hides both top lines, "1" shows only the full-width
        // line and "2" shows only the aligned line; any other value, or none, keeps the layout's
        // visibility.
        String topLineType = typedArray.getString(R.styleable.FilterEditViewStyleable_topLineType);
        String bottomLineType = typedArray.getString(R.styleable.FilterEditViewStyleable_bottomLineType);

        // 设置上下线
        if ("0".equals(topLineType)){
            mLineTopMatch.setVisibility(View.GONE);
            mLineTopAlign.setVisibility(View.GONE);
        }else if ("1".equals(topLineType)){
            mLineTopMatch.setVisibility(View.VISIBLE);
            mLineTopAlign.setVisibility(View.GONE);
        }else if ("2".equals(topLineType)){
            mLineTopMatch.setVisibility(View.GONE);
            mLineTopAlign.setVisibility(View.VISIBLE);
        }
        // The same mapping applies to the bottom lines; for example, bottomLineType "2" hides
        // mLineBottomMatch and shows mLineBottomAlign.
        if ("0".equals(bottomLineType)){
            mLineBottomMatch.setVisibility(GONE);
            mLineBottomAlign.setVisibility(View.GONE);
        }else if ("1".equals(bottomLineType)){
            mLineBottomMatch.setVisibility(View.VISIBLE);
            mLineBottomAlign.setVisibility(View.GONE);
        }else if ("2".equals(bottomLineType)){
            mLineBottomMatch.setVisibility(View.GONE);
            mLineBottomAlign.setVisibility(View.VISIBLE);
        }

        // 设置内容
        mNecessaryView.setVisibility((necessaryViewShow == false)? View.GONE : View.VISIBLE);
        mLabelView.setText(labelStr);
        // Unlike the edit view, the text is set unconditionally, so a missing inputStr attribute
        // gives null here and the value shows as empty.
        mInputView.setText(inputStr);

        // Recycled only after every attribute has been read, since a recycled TypedArray must not
        // be used.
        typedArray.recycle();
    }
    public void setInputText(String inputText){
        mInputView.setText(inputText);
    }

    public String getInputText(){
        return mInputView.getText().toString();
    }

    public TextView getInputVeiw(){
        return mInputView;
    }

    public void setLabel(String labelStr){
        mLabelView.setText(labelStr);
    }

    public String getLabelStr(){
        return mLabelView.getText().toString();
    }

    /**
     * Overrides the single-argument View tag with a private field, so getTag returns only what was
     * stored here; the keyed tag methods are unaffected.
     */
    public void setTag(Object object){
        mTag = object;
    }

    public Object getTag(){
        return mTag;
    }

    /**
     * Overridden so the listener goes to the value view only; taps on the label or elsewhere in
     * the row do not reach it.
     */
    public void setOnClickListener(OnClickListener onClickListener){
        mInputView.setOnClickListener(onClickListener);
    }
}
