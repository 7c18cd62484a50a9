/*
 * Shows one square photo per picked account. getView reuses an ImageView when one is handed back,
 * sizes it to 40 dp with a margin of an eighth of that on every side, and lets MicroblogPhotoUtil
 * put the account's picture into it.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.util.MicroblogPhotoUtil;

import java.util.List;

/**
 * Photos of the accounts picked so far, in the strip at the bottom of the account picker.
 */
public class SelectPhotoAdapter extends android.widget.BaseAdapter {
	protected Context context;
	protected List<BlogAccountModel> data;

	public SelectPhotoAdapter(Context context, List<BlogAccountModel> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView photoIv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		// At a density of 2 the side is 80 px and each margin is 80 / 8 = 10 px, so each photo
		// takes 100 px along the strip.
		lp.setMargins(size / 8, size / 8, size / 8, size / 8);
		photoIv.setLayoutParams(lp);
		photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		MicroblogPhotoUtil.setMicroblogPhoto(data.get(position), photoIv);
		return photoIv;
	}
}
