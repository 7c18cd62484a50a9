/*
 * A form row that shows an icon, a label, a hint text and an optional next-arrow, with a top and a
 * bottom divider that can each be hidden, full-width or aligned. The constructors inflate the row
 * layout and look up its children; when XML attributes are given they then set the label, its
 * color, the arrow and the dividers. The icon comes either from a bitmap the view holds and
 * recycles itself, or from a URL loaded by ImageLoader, which does not touch the held bitmap.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IconSelectView extends RelativeLayout {
	
	private Context mContext;
	private Bitmap mBitmap;
	private ImageView mIconView,mNextIndicatorView;
	private TextView mLabelView,mSelectView;
	private View mTopMatchLineView,mTopAlignLineView,mBottomMatchLineView,mBottomAlignLineView;
	private int mLabelTextColor;
	
	public IconSelectView(Context context) {
		super(context);
		initView(context,null);
	}
	
	public IconSelectView(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context,attrs);
	}
	
	public IconSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context,attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		mContext = context;
		// Inflating with a null parent drops the layout root's own layout params, so the params
		// passed to addView set its size: full width and the height of its content.
		View rootView = LayoutInflater.from(mContext).inflate(R.layout.icon_select_view_layout, null);
		addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	
		// The lookups must come after addView, since findViewById searches this view's children.
		mIconView = (ImageView)findViewById(R.id.photo_view_icon_select_view);
		mTopMatchLineView = findViewById(R.id.line_top_match_parent_icon_select_view);
		mTopAlignLineView = findViewById(R.id.line_top_align_icon_select_view);
		mBottomMatchLineView = findViewById(R.id.line_bottom_match_icon_select_view);
		mBottomAlignLineView = findViewById(R.id.line_bottom_align_icon_select_view);
		mLabelView = (TextView)findViewById(R.id.tv_label_icon_select_view);
		mNextIndicatorView = (ImageView)findViewById(R.id.iv_next_indicator_icon_select_view);
		mSelectView = (TextView)findViewById(R.id.tv_view_icon_select_view);
		
		// attrs is null only for the one-argument constructor, and then the layout's own defaults
		// stay in place.
		if (attrs != null) {
			initWithAttr(attrs);
		}
		
	}
	
	private void initWithAttr(AttributeSet attrs) {
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.SelectInputViewStyleable);
			
		// Defaults: the arrow is shown and the label is opaque black when the attribute is absent.
		boolean IsNextIndicatorViewShow = typedArray.getBoolean(R.styleable.SelectInputViewStyleable_nextIndicatorShow, true);
		mLabelTextColor = typedArray.getColor(R.styleable.SelectInputViewStyleable_labelTextColor, 0xff000000);
		
		String labelStr = typedArray.getString(R.styleable.SelectInputViewStyleable_labelText);
		String topLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_topDivideType);
		String bottomLineType = typedArray.getString(R.styleable.SelectInputViewStyleable_bottomDivideType);
		
		if (!IsNextIndicatorViewShow) {
			// INVISIBLE rather than GONE keeps the arrow's space, so the rest of the row does not
			// shift.
			mNextIndicatorView.setVisibility(View.INVISIBLE);
		}
		
		if (!TextUtils.isEmpty(labelStr)) {
			mLabelView.setText(labelStr);
		}
		
		mLabelView.setTextColor(mLabelTextColor);
		
		// The divider types are strings: "0" hides both lines, "1" shows only the full-width line,
		// and "2" shows only the aligned line. A null or any other value leaves both lines as the
		// layout declares them.
		if ("0".equals(topLineType)) {
			mTopMatchLineView.setVisibility(View.GONE);
			mTopAlignLineView.setVisibility(View.GONE);
		}else if ("1".equals(topLineType)) {
			mTopMatchLineView.setVisibility(View.VISIBLE);
			mTopAlignLineView.setVisibility(View.GONE);
		}else if ("2".equals(topLineType)) {
			mTopMatchLineView.setVisibility(View.GONE);
			mTopAlignLineView.setVisibility(View.VISIBLE);
		}
		
		if ("0".equals(bottomLineType)) {
			mBottomMatchLineView.setVisibility(View.GONE);
			mBottomAlignLineView.setVisibility(View.GONE);
			
		}else if ("1".equals(bottomLineType)) {
			mBottomMatchLineView.setVisibility(View.VISIBLE);
			mBottomAlignLineView.setVisibility(View.GONE);
			
		}else if ("2".equals(bottomLineType)) {
			mBottomMatchLineView.setVisibility(View.GONE);
			mBottomAlignLineView.setVisibility(View.VISIBLE);
			
		}
		// Recycled only after the last read, since a TypedArray must not be used once it is
		// recycled.
		typedArray.recycle();
	}
	
	
	/**
	 * Afterwards getBitmap returns null; the icon view itself is not cleared here.
	 */
	public void clearBitmap(){
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}
	
	/**
	 * The previously held bitmap is recycled before the new one is stored and shown, so a caller
	 * must not go on using an older bitmap it passed in earlier.
	 */
	public void setImage(Bitmap bitmap){
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = bitmap;
		mIconView.setImageBitmap(mBitmap);
	}
	
	public void showImage(String url) {
		// The URL goes through HttpRequestClient.getFileUrl first. The image loaded here is not
		// stored in mBitmap, so getBitmap does not return it.
		ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(url), mIconView);
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	/**
	 * Unlike clearBitmap, the reference is kept, so getBitmap may afterwards return a recycled
	 * bitmap.
	 */
	public void dispose(){
		if(mBitmap != null && !mBitmap.isRecycled()){
			mBitmap.recycle();
		}
	}
	
	public ImageView getIconView(){
		return mIconView;
	}
	
	public void setHintText(String str) {
		// A null or empty hint is ignored and the earlier hint stays.
		if (!TextUtils.isEmpty(str)) {
			mSelectView.setHint(str);
		}
	}

}
