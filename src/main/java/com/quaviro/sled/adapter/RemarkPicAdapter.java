/*
 * Feeds a grid of remark picture thumbnails loaded from local file paths, and appends one
 * add-picture button cell while fewer than nine pictures are present. Each cell is a new square
 * ImageView whose tag holds the file path, or null for the button.
 */
package com.quaviro.sled.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RemarkPicAdapter extends BaseAdapter {

	ArrayList<String> remarkPicList;
	int imgWidth;
	
	public RemarkPicAdapter(ArrayList<String> remarkPicList, int imgWdith) {
		this.remarkPicList = remarkPicList;
		this.imgWidth = imgWdith;
	}
	
	public void updatePicList(ArrayList<String> remarkPicList){
		this.remarkPicList = remarkPicList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, 3 paths give 4 cells, the last being the add button, while 9 or more paths
		// give exactly 9 cells, all of them pictures.
		return remarkPicList == null ? 0 : (remarkPicList.size() < 9 ? remarkPicList.size() + 1 : 9);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootView = new ImageView(parent.getContext());
		AbsListView.LayoutParams alvLp = new AbsListView.LayoutParams(imgWidth, imgWidth);
		rootView.setLayoutParams(alvLp);
		
		((ImageView)rootView).setScaleType(ScaleType.FIT_XY);
		int padding = (int) UnitConverter.applyDimension(parent.getContext(), TypedValue.COMPLEX_UNIT_DIP, 4);
		rootView.setPadding(padding, padding, padding, padding);
		
		String path = null;
		try{
			// For the extra last position the lookup throws and the exception is swallowed,
			// leaving path null so the add button is chosen.
			path = remarkPicList.get(position);
		}catch(Exception e){
		}
		if(path == null){ //最后一个，+按钮
			((ImageView)rootView).setImageResource(R.drawable.signin_btn_add_pic_selector);
			rootView.setTag(null);
		}else{
			ImageLoader.getInstance().displayImage("file://" + path.trim(), (ImageView) rootView);
			rootView.setTag(path);
		}
		return rootView;
	}

}
