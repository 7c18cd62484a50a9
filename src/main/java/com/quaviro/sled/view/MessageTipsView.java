/*
 * Builds, in code, a centred tip badge: a user photo beside a white unread-count text on a
 * background drawable, with a one-dp divider below it. setData fills the text and the photo. The
 * click and visibility overrides act on the inner views instead of this layout.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;

public class MessageTipsView extends LinearLayout{
	private FrameLayout mFrameLayout;
	private ImageView mTipImageview;
	private TextView mTipTextView;
	private int dp1;
	private Context mContext;
	private View divider;
	
	public MessageTipsView(Context context){
		super(context);
		mContext = context;
		initalize();
	}
	
	private void initalize(){
		setOrientation(VERTICAL);
		// dp1 is one dp in pixels, and every size below is a multiple of it, e.g. the badge is 163
		// x 37 dp with a 30 dp photo.
		dp1 = UnitConverter.dip2px(mContext, 1);
		
		mFrameLayout = new FrameLayout(mContext);
		mFrameLayout.setBackgroundResource(R.drawable.blog_tips_bg);
		mTipImageview = new ImageView(mContext);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(30 * dp1, 30 * dp1);
		flp.setMargins(3 * dp1, 3 * dp1, 0, 3 * dp1);
		mFrameLayout.addView(mTipImageview,flp);
		mTipTextView = new TextView(mContext);
		mTipTextView.setGravity(Gravity.CENTER);
		mTipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		mTipTextView.setTextColor(Color.WHITE);
		// The text fills the whole frame, so it sits over the photo, and its click area covers the
		// entire badge.
		mFrameLayout.addView(mTipTextView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams llp = new LayoutParams(163 * dp1, 37 * dp1);
		llp.topMargin = llp.bottomMargin = 19 * dp1;
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(mFrameLayout,llp);
		divider = new View(mContext);
		divider.setBackgroundColor(mContext.getResources().getColor(R.color.split_line_color));
		addView(divider,LayoutParams.MATCH_PARENT,dp1 * 1);
	}
	
	public void setData(String userId,int unReadsize){
		mTipTextView.setText(String.format("%s条新消息", unReadsize));
		ModuleApiManager.getContactApi().setUserPhoto(mTipImageview, userId);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		mTipTextView.setOnClickListener(l);
	}
	
	@Override
	public void setVisibility(int visibility) {
		mFrameLayout.setVisibility(visibility);
		divider.setVisibility(visibility);
	}
}
