/*
 * Builds a row that shows a label, a value text, a trailing arrow and optional top and bottom
 * divider lines, all taken from an inflated layout. Construction inflates the layout. When XML
 * attributes are given, it then applies colors, texts, a minimum label width and divider styles
 * from them. Afterwards the value text and label width can be read or changed through the
 * accessors.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;

public class SelectInputView extends RelativeLayout{

    private Context mContext;

    private View mTopMatchLineView;

    private View mTopAlignLineView;

    private View mBottomMatchLineView;

    private View mBottomAlignLineView;

    private TextView mLabelView;

    private TextView mInputView;

    private ImageView mNextIndicatorView;

    /**
     * Holds the label text as read from XML, or null when no attribute was given.
     */
    private String mLabelStr;

    private String mInputHint;

    private int mInputTextColor;

    private int mLabelTextColor;

    /**
     * Minimum label width in ems, where 0 means no minimum is applied.
     */
    private int mLabelLen = 0;

    public SelectInputView(Context context){
        super(context);
        initView(context, null);
    }

    public SelectInputView(Context context, AttributeSet attrs){
        super(context, attrs);
        initView(context, attrs);
    }

    public SelectInputView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs){
        mContext = context;
        // The layout is inflated without a parent, so the root's own layout params are dropped,
        // and addView supplies full width and wrap-content height instead.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.select_input_view_layout, null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTopMatchLineView = findViewById(R.id.line_top_match_parent_select_input_view);
        mTopAlignLineView = findViewById(R.id.line_top_align_select_input_view);
        mBottomMatchLineView = findViewById(R.id.line_bottom_match_select_input_view);
        mBottomAlignLineView = findViewById(R.id.line_bottom_align_select_input_view);
        mLabelView = (TextView)findViewById(R.id.tv_label_select_input_view);
        mInputView = (TextView)findViewById(R.id.tv_input_text_select_input_view);
        mNextIndicatorView = (ImageView) findViewById(R.id.iv_arrow_icon_select_input_view);
        // Without attributes, as with the one-argument constructor, the layout's own defaults stay
        // as they are.
        if(attrs != null){
            initWithAttr(attrs);
        }
    }

    private void initWithAttr(AttributeSet attrs){
        TypedArray a = mContext.obtainStyledAttributes(
                attrs,
                R.styleable.SelectInputViewStyleable);
        // Defaults apply when an attribute is absent: the arrow is shown, the label uses the gray
        // color resource, the value text is black and there is no minimum label width.
        boolean IsNextIndicatorViewShow = a.getBoolean(R.styleable.SelectInputViewStyleable_nextIndicatorShow, true);
        mLabelTextColor = a.getColor(R.styleable.SelectInputViewStyleable_labelTextColor, getResources().getColor(R.color.nomal_gray_color));
        mInputTextColor = a.getColor(R.styleable.SelectInputViewStyleable_inputTextColor, Color.BLACK);
        mInputHint = a.getString(R.styleable.SelectInputViewStyleable_inputHint);
        mLabelStr = a.getString(R.styleable.SelectInputViewStyleable_labelText);
        String inputStr =  a.getString(R.styleable.SelectInputViewStyleable_inputText);
        mLabelLen = a.getInt(R.styleable.SelectInputViewStyleable_labelMinEms, 0);
        String topLineType = a.getString(R.styleable.SelectInputViewStyleable_topDivideType);
        String bottomLineType = a.getString(R.styleable.SelectInputViewStyleable_bottomDivideType);
        if(!IsNextIndicatorViewShow){
            mNextIndicatorView.setVisibility(View.INVISIBLE);
        }
        mLabelView.setTextColor(mLabelTextColor);
        mInputView.setTextColor(mInputTextColor);
        // Empty or missing strings leave whatever text the layout defines rather than clearing it.
        if(!TextUtils.isEmpty(mLabelStr)) mLabelView.setText(mLabelStr);
        if(!TextUtils.isEmpty(mInputHint)) mInputView.setHint(mInputHint);
        if(!TextUtils.isEmpty(inputStr)) mInputView.setText(inputStr);
        if(mLabelLen > 0) mLabelView.setMinEms(mLabelLen);

        //topLineType: 0没有分割线 1 top和parent对齐 2 top和label对齐
        if ("0".equals(topLineType)) {
            mTopMatchLineView.setVisibility(GONE);
            mTopAlignLineView.setVisibility(GONE);
        } else if ("1".equals(topLineType)) {
            mTopMatchLineView.setVisibility(VISIBLE);
            mTopAlignLineView.setVisibility(GONE);
        } else if ("2".equals(topLineType)) {
            mTopMatchLineView.setVisibility(GONE);
            mTopAlignLineView.setVisibility(VISIBLE);
        }

        // Uses the same scheme as the top divider: "0" hides both bottom lines, "1" shows only
        // mBottomMatchLineView and "2" shows only mBottomAlignLineView. A missing or other value
        // keeps the layout's own visibility.
        if ("0".equals(bottomLineType)) {
            mBottomMatchLineView.setVisibility(GONE);
            mBottomAlignLineView.setVisibility(GONE);
        } else if ("1".equals(bottomLineType)) {
            mBottomMatchLineView.setVisibility(VISIBLE);
            mBottomAlignLineView.setVisibility(GONE);
        } else if ("2".equals(bottomLineType)) {
            mBottomMatchLineView.setVisibility(GONE);
            mBottomAlignLineView.setVisibility(VISIBLE);
        }
        // The array is recycled only after every attribute has been read, since a typed array
        // can't be used after recycle.
        a.recycle();
    }

    public String getLabelStr() {
        return mLabelStr;
    }

    /**
     * Only stores the value returned by getLabelStr, and the label view's text is not touched
     * here.
     */
    public void setLabelStr(String labelStr) {
        this.mLabelStr = labelStr;
    }

    public int getLabelLen() {
        return mLabelLen;
    }

    /**
     * A value of 0 skips the view update, so an earlier minimum stays on the view. For example,
     * setLabelLen(4) then setLabelLen(0) keeps a 4-em minimum while getLabelLen returns 0.
     */
    public void setLabelLen(int labelLen) {
        this.mLabelLen = labelLen;
        if(mLabelLen != 0 && mLabelView != null){
            mLabelView.setMinEms(mLabelLen);
        }
    }

    public String getText() {
        // Returns the trimmed value, so " abc " becomes "abc" and an empty view gives "".
        return mInputView == null ? null : mInputView.getText().toString().trim() ;
    }

    public void setText(String text) {
        if(mInputView != null){
            mInputView.setText(text);
        }
    }
}
