/*
 * Shows a single-choice wheel picker in an AlertDialog over a JSONArray of objects and reports the
 * chosen object through OnSelectCallback. Setters return this, so a caller can chain the
 * configuration and then call show(), which passes the stored fields to showSelectView(). The
 * wheel's listener and the OK button share the currentIndex field: scrolling overwrites it, and OK
 * reads the entry at that index. The initial wheel position is the entry whose "key" string equals
 * the selected key.
 */
package com.quaviro.sled.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import bingo.touch.newcore.plugins.wheel.OnWheelChangedListener;
import bingo.touch.newcore.plugins.wheel.WheelSelectPlugin;
import bingo.touch.newcore.plugins.wheel.WheelView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSelectView {
    /**
	 * 选择数据集合
	 */
	private JSONArray mData;
	/**
	 * 当前选中数据的KEY
	 */
	private String mSelectedKey;
	/**
	 * 当前选中数据的索引
	 */
	private int currentIndex = 0;
	private Context mContext;
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 确定按钮
	 */
	private String sureBtnStr;
	/**
	 * 取消按钮
	 */
	private String cancelBtnStr;
	/**
	 * 回调函数
	 */
	private OnSelectCallback mCallback;

	public int getCurrentIndex() {
		return currentIndex;
	}

	public OneSelectView setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	public Context getContext() {
		return mContext;
	}

	public OneSelectView setContext(Context context) {
		this.mContext = context;
		return this;
	}

	public JSONArray getData() {
		return mData;
	}

	public OneSelectView setData(JSONArray mData) {
		this.mData = mData;
		return this;
	}

	public String getSelectedKey() {
		return mSelectedKey;
	}

	public OneSelectView setSelectedKey(String mSelectedKey) {
		this.mSelectedKey = mSelectedKey;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public OneSelectView setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getSureBtnStr() {
		return sureBtnStr;
	}

	public OneSelectView setSureBtnStr(String sureBtnStr) {
		this.sureBtnStr = sureBtnStr;
		return this;
	}

	public String getCancelBtnStr() {
		return cancelBtnStr;
	}

	public OneSelectView setCancelBtnStr(String cancelBtnStr) {
		this.cancelBtnStr = cancelBtnStr;
		return this;
	}

	public OnSelectCallback getCallback() {
		return mCallback;
	}

	public OneSelectView setCallback(OnSelectCallback mCallback) {
		this.mCallback = mCallback;
		return this;
	}
	
	public OneSelectView(Context context) {
		this.mContext = context;
	}

	public void show() throws JSONException {
		showSelectView(mContext, mData, mSelectedKey, title, sureBtnStr, cancelBtnStr, mCallback);
	}

	/**
	 * Each entry of data must be an object with a "key" string, and selectedKey must be non-null,
	 * since equals() is called on it. Any JSONException from a bad entry is thrown to the caller
	 * before the dialog is built.
	 */
	public void showSelectView(final Context context, final JSONArray data, String selectedKey, String title, String sureBtnStr, String cancelBtnStr, final OnSelectCallback callback) throws JSONException {
		final WheelView view = new WheelView(context);
		view.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	// Records the latest wheel position, which the OK handler reads when the user
            	// confirms.
            	currentIndex = newValue;
            }
        });
		view.setViewAdapter(new WheelSelectPlugin.OneWheelAdapter(context, data));
		// Four rows are shown for up to four items and six rows above that; for example, 5 items
		// give 6 visible rows.
		int viewLength = 4;
		if (data.length() > 4) {
			viewLength = 6;
		}
		view.setVisibleItems(viewLength);
		// The loop does not stop at a match, so with duplicate keys the last match wins. With no
		// match, currentIndex keeps its prior value: 0 by default, or whatever setCurrentIndex()
		// or an earlier wheel change set.
		for(int i=0;i<data.length();i++) {
			if (selectedKey.equals(data.getJSONObject(i).getString("key"))) {
				currentIndex = i;
			}
		}
		view.setCurrentItem(currentIndex);
		
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setTitle(title);
		build.setView(view);
		// A null label falls back to the Chinese word for OK; the cancel button below does the
		// same with the Chinese word for cancel.
		build.setPositiveButton((sureBtnStr == null) ? "确定" : sureBtnStr, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONObject response;
				try {
					// A JSONException here is only printed, and the callback is not called.
					response = data.getJSONObject(currentIndex);
					callback.success(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		build.setNegativeButton((cancelBtnStr == null) ? "取消" : cancelBtnStr, new DialogInterface.OnClickListener() {
			
			// Cancel reports nothing; the dialog just closes.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		build.create();
		build.show();
	}
	

	/**
	 * Receives the JSONObject at the confirmed wheel position.
	 */
	public interface OnSelectCallback {
		public void success(JSONObject data);
	}
}
