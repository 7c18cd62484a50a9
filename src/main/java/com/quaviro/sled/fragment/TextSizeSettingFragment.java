/*
 * Lets the logged-in user pick a text size from a list of rows, saves the choice per account and
 * announces it with a local broadcast. onViewCreated reads the account id and the saved size, then
 * builds the rows, checks the row matching the saved size and wires the clicks. onClick clears
 * every check mark, stores 13, 16 or 20 for the clicked row, checks that row and sends
 * ACTION_TEXT_CHANGED. Each row is expected to hold a TextView at child 0 and an ImageView check
 * mark at child 1.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.ViewUtil;

/**
 * <p>设置字体大小界面</p>
 * 
 */
public class TextSizeSettingFragment extends CMBaseFragment implements View.OnClickListener{

	private LinearLayout itemSmall, itemMiddle, itemBig, itemBigger, itemBiggest;
	/**
	 * Id of the row that is currently checked. It stays -1 until setItem runs, so the first click
	 * on any row always goes through.
	 */
	private int lastSelViewId = -1;
	/**
	 * Saved size for this account. Only 13, 16 and 20 match a row; any other value leaves every
	 * row unchecked.
	 */
	private int textSize = -1;
	private String accountId;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_textsize_setting, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// accountId must be set before the size is read here and before onClick writes to
		// SharedPrefManager.
		accountId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
		textSize = SharedPrefManager.getInstance(getApplicationContext()).getTextSize(accountId);
		initView();
		initData();
		initListener();
	}


	private void initView(){
		super.initViews();
		itemSmall = (LinearLayout) findViewById(R.id.textsize_item_small);
		itemMiddle = (LinearLayout) findViewById(R.id.textsize_item_middle);
		itemBig = (LinearLayout) findViewById(R.id.textsize_item_big);
		itemBigger = (LinearLayout) findViewById(R.id.textsize_item_bigger);
		itemBiggest = (LinearLayout) findViewById(R.id.textsize_item_biggest);
		// Only the small, middle and big rows stay visible.
		itemBigger.setVisibility(View.GONE);
		itemBiggest.setVisibility(View.GONE);
		
		ViewUtil.setItemStyle(new View[]{itemSmall, itemMiddle, itemBig, itemBigger, itemBiggest}, ViewUtil.BG_RES2);
	}
	
	private void initData(){
		// Each row's label is drawn at the size it stands for, so the row previews its own
		// setting.
		setItemSize(itemSmall, 13);
		setItemSize(itemMiddle, 16);
		setItemSize(itemBig, 20);
		
		if(textSize == 13){
			setItem(itemSmall);
		} else if(textSize == 16){
			setItem(itemMiddle);
		} else if(textSize == 20){
			setItem(itemBig);
		}
	}
	
	private void initListener(){
		itemSmall.setOnClickListener(this);
		itemMiddle.setOnClickListener(this);
		itemBig.setOnClickListener(this);
		itemBigger.setOnClickListener(this);
		itemBiggest.setOnClickListener(this);
		findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// A second click on the checked row returns early, with no write and no broadcast.
		if(view.getId() == lastSelViewId){
			return;
		} else {
			unselAllItem();
			if(view.getId() == itemSmall.getId()){
				SharedPrefManager.getInstance(getApplicationContext()).setTextSize(accountId, 13);
			} else if(view.getId() == itemMiddle.getId()){
				SharedPrefManager.getInstance(getApplicationContext()).setTextSize(accountId, 16);
			} else if(view.getId() == itemBig.getId()){
				SharedPrefManager.getInstance(getApplicationContext()).setTextSize(accountId, 20);
			} else if(view.getId() == itemBigger.getId()){
			} else if(view.getId() == itemBiggest.getId()){
			}
			setItem((LinearLayout)view);
			// The broadcast is sent after the preference is written, so receivers that read it get
			// the new size.
			CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_TEXT_CHANGED));
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	protected Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}
	
	private void unselAllItem(){
		cancelItem(itemSmall);
		cancelItem(itemMiddle);
		cancelItem(itemBig);
		cancelItem(itemBigger);
		cancelItem(itemBiggest);
	}
	
	private void setItem(LinearLayout item){
		this.lastSelViewId = item.getId();
		// Child 1 of a row is the check-mark image that setItem and cancelItem swap.
		ImageView selTag = (ImageView) item.getChildAt(1);
		selTag.setImageResource(R.drawable.check_select_p);
	}
	
	private void cancelItem(LinearLayout item){
		ImageView selTag = (ImageView) item.getChildAt(1);
		selTag.setImageResource(R.color.transparent);
	}
	
	private void setItemSize(LinearLayout item, int size){
		TextView textView = (TextView) item.getChildAt(0);
		textView.setTextSize(size);
	}
}
