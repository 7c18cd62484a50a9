/*
 * Shows a label and a read-only value in one row built from a single fixed layout, with top and
 * bottom divider lines. Styled attributes are read into fields, the layout is inflated, and
 * initData applies colours, texts, hint, length limit and dividers. Two label views are kept.
 * After each text change a check is posted that shows mLabelTopView when the value wraps past one
 * line and mLabelCenterView otherwise. The same check re-binds the long-press copy listener to the
 * current text.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.ClipboardManagerUtil;

public class LabelShowView extends RelativeLayout {

    /**
     * Divider types for setTopLineType and setBottomLineType, matched as strings; other values,
     * including null, leave visibility unchanged.
     */
    public static final String HIDE = "0";
    public static final String MATCH = "1";
    public static final String ALIGN = "2";

    /**
     * Only this one layout is used; it is never swapped.
     */
    private int mCurLayoutId = R.layout.label_show_view_layout;
    private Context mContext;

    private int mInputTextColor;
    private int mLabelTextColor;
    private boolean mInputSingleLine;
    private String mInputHint;

    private String mTopLineType;
    private String mBottomLineType;
    private String mInputStr;
    private String mLabelStr;

    /**
     * The attribute default is true, but the one-argument constructor leaves this false because
     * attributes are not read there.
     */
    private boolean mEnableLongClickToClipboard;

    private int mLabelLen = 0;

    /**
     * 0 means no LengthFilter is applied.
     */
    private int mLargestInputNum;

    private TextView mInputTextView;
    private View mTopMatchLineView;
    private View mTopAlignLineView;
    private View mBottomMatchLineView;
    private View mBottomAlignLineView;
    private TextView mLabelTopView;
    private TextView mLabelCenterView;


    /**
     * Only the colours get defaults here; single-line mode stays false, matching its attribute
     * default.
     */
    public LabelShowView(Context context) {
        super(context);
        this.mLabelTextColor = getResources().getColor(R.color.nomal_gray_color);
        this.mInputTextColor = 0xFF000000;
        initView(context, null);
    }

    public LabelShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LabelShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs){
        mContext = context;
        if(attrs != null)
            initWithAttr(attrs);
        this.removeAllViews();
        final View rootView = LayoutInflater.from(mContext).inflate(mCurLayoutId, null);
        // No layout params are passed, so the root gets this RelativeLayout's default params
        // rather than those declared in the layout file.
        addView(rootView);


        mTopMatchLineView = findViewById(R.id.line_top_match_parent_label_input_view);
        mTopAlignLineView = findViewById(R.id.line_top_align_label_input_view);
        mBottomMatchLineView = findViewById(R.id.line_bottom_match_label_input_view);
        mBottomAlignLineView = findViewById(R.id.line_bottom_align_label_input_view);
        mLabelTopView = (TextView)findViewById(R.id.tv_label_label_input_view2);
        mLabelCenterView = (TextView)findViewById(R.id.tv_label_label_input_view);
        mInputTextView = (TextView)findViewById(R.id.tv_input_text_label_input_view);

        initData();
    }

    private void initWithAttr(AttributeSet attrs){
        if(attrs != null){
            TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.SelectInputViewStyleable);
            this.mLabelTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_labelTextColor, getResources().getColor(R.color.nomal_gray_color));
            this.mInputTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_inputTextColor, 0xFF000000);
            // Defaults to false, so the value wraps unless the attribute asks for a single line.
            this.mInputSingleLine = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_inputSingleLine, false);
            this.mEnableLongClickToClipboard = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_enableLongClickToClipboard, true);

            this.mLabelStr = typedArray.getString(R.styleable.SelectInputViewStyleable_labelText);
            this.mInputStr = typedArray.getString(R.styleable.SelectInputViewStyleable_inputText);
            this.mInputHint = typedArray.getString(R.styleable.SelectInputViewStyleable_inputHint);
            this.mLabelLen = typedArray.getInt(R.styleable.SelectInputViewStyleable_labelMinEms, 0);
            this.mTopLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_topDivideType);
            this.mBottomLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_bottomDivideType);

            this.mLargestInputNum = typedArray.getInt(R.styleable.SelectInputViewStyleable_largestInputNum, 0);
            typedArray.recycle();
        }
    }

    private void initData(){
        // The watcher is attached first so that setting the initial text below already posts the
        // line check.
        initListener();
        mInputTextView.setTextColor(this.mInputTextColor);
        mLabelTopView.setTextColor(this.mLabelTextColor);
        mLabelCenterView.setTextColor(this.mLabelTextColor);

        this.mInputTextView.setSingleLine(mInputSingleLine);
        if(this.mInputSingleLine)
            this.mInputTextView.setEllipsize(TextUtils.TruncateAt.END);

        // Both labels get the same minimum width and text, since either one may be the one shown.
        if(mLabelLen > 0) {
            mLabelTopView.setMinEms(mLabelLen);
            mLabelCenterView.setMinEms(mLabelLen);
        }
        if(!TextUtils.isEmpty(this.mLabelStr)) {
            this.mLabelTopView.setText(this.mLabelStr);
            this.mLabelCenterView.setText(this.mLabelStr);
        }
        if(!TextUtils.isEmpty(this.mInputStr))
            this.mInputTextView.setText(mInputStr);
        // The hint is applied only when there is no initial text.
        if(TextUtils.isEmpty(this.mInputStr) && !TextUtils.isEmpty(this.mInputHint))
            this.mInputTextView.setHint(this.mInputHint);
        if(mLargestInputNum > 0)
            mInputTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mLargestInputNum) });
        setTopLineType(mTopLineType);
        setBottomLineType(mBottomLineType);
    }

    public void setTopLineType(String topLineType){
        if(HIDE.equals(topLineType)){
            mTopMatchLineView.setVisibility(View.GONE);
            mTopAlignLineView.setVisibility(View.GONE);
        }else if(MATCH.equals(topLineType)){
            mTopMatchLineView.setVisibility(View.VISIBLE);
            mTopAlignLineView.setVisibility(View.GONE);
        }else if(ALIGN.equals(topLineType)){
            mTopMatchLineView.setVisibility(View.GONE);
            mTopAlignLineView.setVisibility(View.VISIBLE);
        }
    }

    public void setBottomLineType(String bottomLineType){
        if(HIDE.equals(bottomLineType)){
            mBottomMatchLineView.setVisibility(View.GONE);
            mBottomAlignLineView.setVisibility(View.GONE);
        }else if(MATCH.equals(bottomLineType)){
            mBottomMatchLineView.setVisibility(View.VISIBLE);
            mBottomAlignLineView.setVisibility(View.GONE);
        }else if(ALIGN.equals(bottomLineType)){
            mBottomMatchLineView.setVisibility(View.GONE);
            mBottomAlignLineView.setVisibility(View.VISIBLE);
        }
    }

    private void initListener(){
        this.mInputTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // TextView reports line count 0 until it has been laid out, so the check is posted
                // to run later on the UI thread instead of reading the count inside the watcher.
                mInputTextView.post(checkRunnable);
            }

        });
    }

    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkInputViewLine();
        }
    };

    /**
     * Each run replaces the long-press listener, because it is built from the text as a String at
     * that moment; with the option off, a listener set through setOnTextViewLongClickListener
     * stays. A value wrapping to 2 or more lines shows mLabelTopView, and 0 or 1 line shows
     * mLabelCenterView. The other label is INVISIBLE, so it still keeps its space in the layout.
     */
    private void checkInputViewLine(){
        int count = mInputTextView.getLineCount();
        if(mEnableLongClickToClipboard)
            this.setOnTextViewLongClickListener(ClipboardManagerUtil.createSaveToClipboardLongClickListener(mContext,  mInputTextView.getText().toString(), true));
        if(count > 1) {
            mLabelCenterView.setVisibility(INVISIBLE);
            mLabelTopView.setVisibility(VISIBLE);
        }else if(count <= 1){
            mLabelTopView.setVisibility(INVISIBLE);
            mLabelCenterView.setVisibility(VISIBLE);
        }
    }

    public int getLabelLen() {
        return mLabelLen;
    }

    /**
     * Both labels are updated; 0 is stored but leaves their widths as they are.
     */
    public void setLabelLen(int labelLen) {
        this.mLabelLen = labelLen;
        if(this.mLabelLen != 0 && this.mLabelTopView != null)
            this.mLabelTopView.setMinEms(this.mLabelLen);
        if(this.mLabelLen != 0 && this.mLabelCenterView != null)
            this.mLabelCenterView.setMinEms(this.mLabelLen);
    }

    /**
     * Returns the shown text with leading and trailing whitespace trimmed.
     */
    public String getText(){
        if(this.mInputTextView != null){
            return this.mInputTextView.getText().toString().trim();
        }
        return null;
    }

    /**
     * Fires the watcher, so the label choice and the copy listener follow the new text.
     */
    public void setText(String text){
        if(this.mInputTextView != null){
            this.mInputTextView.setText(text);
        }
    }

    public void setOnTextViewClickListener(OnClickListener l){
        this.mInputTextView.setOnClickListener(l);
    }

    /**
     * When long-click copying is enabled, the next text change replaces this listener.
     */
    public void setOnTextViewLongClickListener(OnLongClickListener l){
        this.mInputTextView.setOnLongClickListener(l);
    }
}
