/*
 * Builds a labelled input row by inflating one of two layouts into this RelativeLayout and wiring
 * up a label, an EditText, a read-only TextView, a quick-delete icon, an arrow and top and bottom
 * divider lines. Styled attributes are read first, because inputSingleLine picks the layout before
 * anything is inflated. initView then inflates the layout, looks up each child by id and hands off
 * to initData, which applies colours, text, length limit, line mode, editable mode and dividers.
 * The fields filled from attributes are shared state that initData, the listeners and any later
 * re-inflation all read. In editable mode the EditText is shown; otherwise the TextView is shown
 * with the same text.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;

/**
 * 通用标签输入视图
 */
public class LabelInputView extends RelativeLayout {

    /**
     * Values of the topDivideType and bottomDivideType attributes, compared as strings by
     * setTopLineType and setBottomLineType; any other value, including null, leaves divider
     * visibility as inflated.
     */
    public static final String HIDE = "0";
    public static final String MATCH = "1";
    public static final String ALIGN = "2";

    /**
     * -1 means no layout has been chosen yet. initView falls back to the single-line layout only
     * in that case, so a layout picked by initWithAttr or checkInputViewLine survives
     * re-inflation.
     */
    private int mCurLayoutId = -1;
    private Context mContext;

    private int mInputTextColor;
    private int mLabelTextColor;
    private boolean mInputSingleLine;
    private String mInputHint;

    private String mTopLineType;
    private String mBottomLineType;
    private String mInputStr;
    private boolean mEditable;
    private String mLabelStr;

    /**
     * Minimum label width in ems; 0 keeps the layout's own width.
     */
    private int mLabelLen = 0;

    /**
     * Maximum input length for both text views; 0 or less applies no LengthFilter.
     */
    private int mLargestInputNum;

    private ImageView mDelContentView;
    private TextView mInputTextView;
    private View mTopMatchLineView;
    private View mTopAlignLineView;
    private View mBottomMatchLineView;
    private View mBottomAlignLineView;
    private TextView mLabelView;
    private EditText mInputView;
    private ImageView mNextIndicatorView;


    /**
     * No attributes are parsed on this path, so the defaults that initWithAttr would otherwise
     * supply are set here before initView runs.
     */
    public LabelInputView(Context context) {
        super(context);
        this.mLabelTextColor = getResources().getColor(R.color.nomal_gray_color);
        this.mInputTextColor = 0xFF000000;
        this.mInputSingleLine = true;
        this.mEditable = true;
        initView(context, null);
    }

    public LabelInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LabelInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs){
        if(mCurLayoutId == -1)
            mCurLayoutId = R.layout.label_input_view_layout;
        mContext = context;
        if(attrs != null)
            initWithAttr(attrs);
        // Clearing the children first lets initView run again after a layout switch without
        // stacking a second row; every child reference below is then looked up afresh in the new
        // layout.
        this.removeAllViews();
        // Inflating with a null root drops the layout's own root params, so explicit full-width,
        // wrap-height params are passed to addView.
        final View rootView = LayoutInflater.from(mContext).inflate(mCurLayoutId, null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mDelContentView = (ImageView)this.findViewById(R.id.iv_quick_del_img_view);
        mTopMatchLineView = findViewById(R.id.line_top_match_parent_label_input_view);
        mTopAlignLineView = findViewById(R.id.line_top_align_label_input_view);
        mBottomMatchLineView = findViewById(R.id.line_bottom_match_label_input_view);
        mBottomAlignLineView = findViewById(R.id.line_bottom_align_label_input_view);
        mLabelView = (TextView)findViewById(R.id.tv_label_label_input_view);
        // Text from the layout XML is cleared so that only initData decides what each view shows.
        mLabelView.setText("");
        mInputView = (EditText)findViewById(R.id.et_input_text_label_input_view);
        mInputView.setText("");
        mInputTextView = (TextView)findViewById(R.id.tv_input_text_label_input_view);
        mInputTextView.setText("");
        mNextIndicatorView = (ImageView)findViewById(R.id.iv_arrow_icon_label_input_view);
        initData();
    }

    /**
     * Defaults are: label colour nomal_gray_color, input colour opaque black, single line and
     * editable both true, and no length limit (0). The one-argument constructor applies the same
     * defaults.
     */
    private void initWithAttr(AttributeSet attrs){
        if(attrs != null){
            TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.SelectInputViewStyleable);
            this.mLabelTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_labelTextColor, getResources().getColor(R.color.nomal_gray_color));
            this.mInputTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_inputTextColor, 0xFF000000);
            this.mInputSingleLine = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_inputSingleLine, true);
            this.mEditable = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_editable, true);

            this.mLabelStr = typedArray.getString(R.styleable.SelectInputViewStyleable_labelText);
            this.mInputStr = typedArray.getString(R.styleable.SelectInputViewStyleable_inputText);
            this.mInputHint = typedArray.getString(R.styleable.SelectInputViewStyleable_inputHint);
            this.mLabelLen = typedArray.getInt(R.styleable.SelectInputViewStyleable_labelMinEms, 0);
            this.mTopLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_topDivideType);
            this.mBottomLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_bottomDivideType);

            this.mLargestInputNum = typedArray.getInt(R.styleable.SelectInputViewStyleable_largestInputNum, 0);
            // The multi-line layout is chosen here, before initView inflates, which is why
            // attributes are read ahead of inflation.
            if(!this.mInputSingleLine){
                mCurLayoutId = R.layout.label_multi_line_input_view_layout;
            }
            typedArray.recycle();
        }
    }

    private void initData(){
        // The TextWatcher is attached before the initial text is set, so setText below already
        // runs afterTextChanged; the delete-icon visibility set later in this method then
        // overrides what the watcher chose.
        initListener();
        mInputTextView.setTextColor(this.mInputTextColor);
        mInputView.setTextColor(this.mInputTextColor);
        mLabelView.setTextColor(this.mLabelTextColor);

        if(!TextUtils.isEmpty(this.mLabelStr)) {
            this.mLabelView.setText(this.mLabelStr);
        }
        if(!TextUtils.isEmpty(this.mInputStr)) {
            this.mInputView.setText(this.mInputStr);
            this.mInputTextView.setText(mInputStr);
        }
        if(!TextUtils.isEmpty(this.mInputHint))
            this.mInputView.setHint(this.mInputHint);
        this.mInputView.setSingleLine(this.mInputSingleLine);
        this.mInputTextView.setSingleLine(mInputSingleLine);
        //设置限制字数
        if(mLargestInputNum > 0){
            // setFilters replaces any earlier filters. Both views get the limit so the read-only
            // view truncates the same way: with a limit of 5, "abcdefg" becomes "abcde".
            mInputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mLargestInputNum) });
            mInputTextView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mLargestInputNum) });
        }
        if(this.mInputSingleLine){
            this.mInputView.setEllipsize(TextUtils.TruncateAt.END);
            this.mInputTextView.setEllipsize(TextUtils.TruncateAt.END);
        }else{
            // Multi-line mode reserves at least two lines and anchors the text at the top left.
            this.mInputView.setMinLines(2);
            this.mInputView.setGravity(Gravity.TOP|Gravity.LEFT);
            this.mInputView.setEllipsize(TextUtils.TruncateAt.END);
            this.mInputTextView.setMinLines(2);
            this.mInputTextView.setGravity(Gravity.TOP|Gravity.LEFT);
            this.mInputTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        this.mInputView.setEnabled(this.mEditable);
        if(!this.mEditable){
            if(mDelContentView != null)
                this.mDelContentView.setVisibility(View.GONE);
            // In read-only mode the EditText is hidden and the TextView shown; the arrow is
            // collapsed by setting its width and height to 0 rather than by changing its
            // visibility.
            this.mInputView.setVisibility(View.GONE);
            this.mInputTextView.setVisibility(View.VISIBLE);
            this.mInputTextView.setEllipsize(TextUtils.TruncateAt.END);
            if(mNextIndicatorView != null){
                ViewGroup.LayoutParams lp = mNextIndicatorView.getLayoutParams();
                lp.width = 0;
                lp.height = 0;
                mNextIndicatorView.setLayoutParams(lp);
            }
        }else{
            if(mDelContentView != null){
                // At this point the icon shows whenever there is initial text, whatever the focus;
                // after this the listeners keep it updated.
                if(!TextUtils.isEmpty(mInputStr)){
                    mDelContentView.setVisibility(View.VISIBLE);
                }else{
                    mDelContentView.setVisibility(View.GONE);
                }
            }
            this.mInputView.setVisibility(View.VISIBLE);
            this.mInputView.setEllipsize(TextUtils.TruncateAt.END);
            this.mInputTextView.setVisibility(View.GONE);
        }
        if(mLabelLen > 0)
            mLabelView.setMinEms(mLabelLen);
        setTopLineType(mTopLineType);
        setBottomLineType(mBottomLineType);
    }

    /**
     * Switches the top divider between hidden, match and align. Both lines are set on each
     * recognised type, so at most one of them shows; unknown or null types change nothing.
     */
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

    /**
     * Same rule as setTopLineType, applied to the two bottom lines.
     */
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
        this.mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field also clears any error shown on the EditText.
                if(TextUtils.isEmpty(editable)){
                    mInputView.setError(null);
                }
                // The icon shows only when all five conditions hold: editable, single-line,
                // non-empty, present in the layout and focused.
                if(mEditable && mInputSingleLine && !TextUtils.isEmpty(editable) && mDelContentView != null && mInputView.hasFocus()){
                    mDelContentView.setVisibility(View.VISIBLE);
                }else{
                    if(mDelContentView != null ){
                        // INVISIBLE keeps the icon's space in the layout while GONE releases it;
                        // read-only mode uses GONE, as initData does.
                        if(mEditable)
                            mDelContentView.setVisibility(View.INVISIBLE);
                        else
                            mDelContentView.setVisibility(View.GONE);
                    }
                }
            }

        });

        this.mInputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On gaining focus the icon shows only if there is text and the view is editable;
                // this path does not check single-line mode. With empty text nothing changes here.
                if(hasFocus){
                    if(mInputView.getText().length() > 0){
                        if(mDelContentView != null && mEditable){
                            mDelContentView.setVisibility(View.VISIBLE);
                        }else if(mDelContentView != null && !mEditable){
                            mDelContentView.setVisibility(View.GONE);
                        }
                    }
                }else{
                    // Losing focus hides the icon, with the same INVISIBLE-or-GONE rule as the
                    // watcher.
                    if(mDelContentView != null && mEditable){
                        mDelContentView.setVisibility(View.INVISIBLE);
                    }else if(mDelContentView != null && !mEditable){
                        mDelContentView.setVisibility(View.GONE);
                    }
                }
            }
        });

        if(mDelContentView != null){
            mDelContentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the EditText runs afterTextChanged, which clears the error and
                    // hides the icon; requesting focus afterwards keeps the cursor in the now
                    // empty field.
                    mInputView.setText("");
                    mInputTextView.setText("");
                    mInputView.requestFocus();
                }
            });
        }
    }

    /**
     * Runs checkInputViewLine when posted to or run on the UI thread.
     */
    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkInputViewLine();
        }
    };

    /**
     * Picks the layout from the EditText's line count and re-inflates through initView with null
     * attributes, so the fields read earlier are reused. For example, 3 lines in the single-line
     * layout switch to the multi-line one. A count of 0, which TextView reports before layout, or
     * a count of 1 switches back to single-line. Re-inflation refills the text from mInputStr, not
     * from what is currently typed.
     */
    private void checkInputViewLine(){
        int count = mInputView.getLineCount();
        if(count > 1 && mCurLayoutId != R.layout.label_multi_line_input_view_layout){
            mCurLayoutId = R.layout.label_multi_line_input_view_layout;
            initView(mContext, null);
        }else if(count <= 1 && mCurLayoutId != R.layout.label_input_view_layout){
            mCurLayoutId = R.layout.label_input_view_layout;
            initView(mContext, null);
        }
    }

    public int getLabelLen() {
        return mLabelLen;
    }

    /**
     * A value of 0 is stored but leaves the label's current minimum width in place.
     */
    public void setLabelLen(int labelLen) {
        this.mLabelLen = labelLen;
        if(this.mLabelLen != 0 && this.mLabelView != null)
            this.mLabelView.setMinEms(this.mLabelLen);
    }

    /**
     * Reads the EditText whenever it exists, which it does after initView, even in read-only mode
     * where the TextView is the one shown. The result is trimmed, so " ab " gives "ab".
     */
    public String getText(){
        if(this.mInputView != null){
            return this.mInputView.getText().toString().trim();
        }else if(this.mInputTextView != null){
            return this.mInputTextView.getText().toString().trim();
        }
        return null;
    }

    /**
     * Sets both views, keeping the editable and read-only modes in step.
     */
    public void setText(String text){
        if(this.mInputView != null){
            this.mInputView.setText(text);
            if(!TextUtils.isEmpty(text))
                this.mInputView.setSelection(this.mLargestInputNum > 0 && text.length() > this.mLargestInputNum ? mLargestInputNum : text.length());
        }
        if(this.mInputTextView != null){
            this.mInputTextView.setText(text);
        }
    }

    /**
     * Set on both views so clicks are handled in either editable or read-only mode.
     */
    public void setOnTextViewClickListener(OnClickListener l){
        this.mInputTextView.setOnClickListener(l);
        this.mInputView.setOnClickListener(l);
    }

    /**
     * The error is attached only to the EditText, which is GONE in read-only mode.
     */
    public void setError(String error){
        this.mInputView.setError(error);
    }

}
