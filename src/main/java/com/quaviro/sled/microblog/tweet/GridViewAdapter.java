package com.quaviro.sled.microblog.tweet;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Square picture cells for the picture picker. A cell is marked when its path is in the current
 * selection; pictures load asynchronously and a recycled cell drops a late bitmap of another path.
 */
public class GridViewAdapter extends BaseAdapter {

	private final List<String> pics;
	private final List<String> selPics;
	private final int itemSize;
	private final boolean readOnly;

	/**
	 * @param pics     paths shown, in order
	 * @param selPics  the live selection; cells read their mark from it
	 * @param itemSize cell width and height in pixels
	 * @param readOnly true shows the pictures without selection marks
	 */
	public GridViewAdapter(List<String> pics, List<String> selPics, int itemSize, boolean readOnly) {
		this.pics = pics;
		this.selPics = selPics;
		this.itemSize = itemSize;
		this.readOnly = readOnly;
	}

	@Override
	public int getCount() {
		return pics == null ? 0 : pics.size();
	}

	@Override
	public Object getItem(int position) {
		return pics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MicroblogImageView view;
		if (convertView == null) {
			view = new MicroblogImageView(parent.getContext());
			view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
		} else {
			view = (MicroblogImageView) convertView;
		}
		final String path = pics.get(position);
		view.setPath(path);
		view.setImageBitmap(null);
		view.setSel(!readOnly && selPics != null && selPics.contains(path));
		MicroblogCommom.getInstance().getBitmapAsync(path, itemSize, new MicroblogCommom.BitmapLoaderListener() {
			@Override
			public void loadSuccess(Bitmap bm, String loadedPath) {
				if (loadedPath.equals(view.getPath())) {
					view.setImageBitmap(bm);
				}
			}

			@Override
			public void loadFailed() {
			}
		});
		return view;
	}
}
