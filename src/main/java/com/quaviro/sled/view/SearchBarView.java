/*
 * Wraps a text box, a clear control and an optional search button into one search bar inflated
 * from a layout. Typing shows or hides the clear control. The keyboard's search action or the
 * search button passes the trimmed text to a registered OnSearchListener. A separate key-search
 * callback, when set, takes over the keyboard action instead. The hint can come from XML
 * attributes, which are read only after initialize() has created the text box.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.R;

public class SearchBarView extends RelativeLayout
{
	protected OnSearchListener mOnSearchListener;
	protected EditText textboxView;
	protected Context mContext;
	protected View delView;
	
	/**
	 * When non-null, this callback handles the keyboard search action on its own, and
	 * mOnSearchListener is then not called from that path.
	 */
	protected Method.Func<Boolean> onKeySearchListener;
	protected OnClickListener onDelClickListener;
	protected View mSearchBtn;
	public SearchBarView(Context context)
	{
		super(context);
		mContext = context;
		initialize();
	}
	
	public SearchBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		initialize();
		initFromAttributes(context, attrs);
	}
	
	public SearchBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		initialize();
		initFromAttributes(context, attrs);
	}
	
	protected void initialize()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.searchbar, this);
		textboxView = (EditText)findViewById(R.id.search_bar_textbox_view);
		delView = findViewById(R.id.search_bar_del_view);
		mSearchBtn = findViewById(R.id.search_button_view);
		// The search button starts hidden, and setSearchBtnViewable can show it later.
		if (mSearchBtn != null) mSearchBtn.setVisibility(GONE);
		textboxView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		textboxView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		textboxView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		delView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The delete listener runs before the text is cleared, so it can still read the
				// old text through getText().
				if(onDelClickListener != null)
					onDelClickListener.onClick(SearchBarView.this);
				textboxView.setText("");
			}
		});
		textboxView.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// INVISIBLE rather than GONE keeps the clear control's space in the layout. For
				// example, typing "a" shows it and deleting back to "" hides it.
				delView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
			}
		});
		
		textboxView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any other action id skips this block and returns false, leaving the event to the
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					InputMethodManager.hideSoftInputFromWindow();
					// The key-search callback wins: its result is returned, and the trimmed text
					// is never read or passed on.
					if(onKeySearchListener != null)
						return onKeySearchListener.invoke();
					String text = textboxView.getText().toString().trim();
					// With neither listener set, the method falls through to return false.
					if(mOnSearchListener != null)
						return  mOnSearchListener.onSearch(text);
				}
				
				return false;
			}
		});
		
		if (mSearchBtn != null) {
			mSearchBtn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view) {
					if (textboxView != null) {
						String text = textboxView.getText().toString().trim();
						// Unlike the keyboard path, this ignores onKeySearchListener and the
						// listener's return value, and it hides the keyboard through this view's
						// own window token.
						hideSoftInputWindow();
						if(mOnSearchListener != null)
							 mOnSearchListener.onSearch(text);
					}
				}
			});
		}

	}
	
	protected void initFromAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SearchBar
				);
		
		String hint = a.getString(R.styleable.SearchBar_hint);
		// The typed array is recycled right after reading. An unset hint yields null, which leaves
		// the text box with no hint.
		a.recycle();
		textboxView.setHint(hint);
	}
	
	public void setOnKeySearch(Method.Func<Boolean> listener) {
		this.onKeySearchListener = listener;
	}
	
	public EditText getTextboxView()
	{
		return textboxView;
	}
	
	public View getDelView()
	{
		return delView;
	}
	
	public void setHint(CharSequence hint) {
		textboxView.setHint(hint);
	}
	
	public Editable getText() {
		return textboxView.getText();
	}
	
	public void setText(CharSequence text) {
		textboxView.setText(text);
	}
	
	public void addTextChangedListener(TextWatcher watcher) {
		textboxView.addTextChangedListener(watcher);
	}
	
	public void removeTextChangedListener(TextWatcher watcher) {
		textboxView.removeTextChangedListener(watcher);
	}
	
	public void setOnDelClickListener(OnClickListener listener) {
		this.onDelClickListener = listener;
	}
	
	public void setOnSearchListener(OnSearchListener searchListener) {
		this.mOnSearchListener = searchListener;
	}
	
	public void setSearchBtnViewable(boolean viewable) {
		if (mSearchBtn != null) {
			mSearchBtn.setVisibility(viewable ? VISIBLE : GONE);
		}
	}

	public void clearSearchWord() {
		if (textboxView != null) {
			textboxView.setText("");
		}
	}

	public void hideSoftInputWindow() {
		// Uses the context saved by the constructors to reach the system input method service.
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	/**
	 * Implementations return whether the search was handled, and only the keyboard path passes
	 * that value on.
	 */
	public interface OnSearchListener {
		boolean onSearch(String text);
	}
}
