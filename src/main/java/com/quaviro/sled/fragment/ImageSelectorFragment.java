/*
 * Builds its whole screen in code: a header with back, title and OK button above a three-column
 * grid of the device's images. loadImages fills paths once, before the adapter is set. checked
 * holds the picked paths in the order they were ticked, and both the OK label and the grid's check
 * boxes are redrawn from it after each tap. returnResult turns checked into the result extras and
 * closes the screen.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.quaviro.sled.model.FileModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks pictures from the device's image library (newest first). With the "isMulit" extra any
 * number can be ticked, otherwise a tap picks one at once. The result carries the paths joined by
 * commas ("pathData"), the same as FileModels ("fileData") and the "imageDefinition" it was
 * given (default 2).
 */
public class ImageSelectorFragment extends CMBaseFragment {

	protected boolean isMulti;
	protected int imageDefinition;
	protected final ArrayList<String> paths = new ArrayList<String>();
	protected final ArrayList<String> checked = new ArrayList<String>();
	protected GridView gridView;
	protected Button okButton;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = getIntent();
		isMulti = intent.getBooleanExtra("isMulit", false);
		// Used nowhere else here. It is only handed back in the result.
		imageDefinition = intent.getIntExtra("imageDefinition", 2);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout head = new LinearLayout(getActivity());
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.setBackgroundColor(Color.rgb(0x3d, 0x8b, 0xe8));
		Button back = new Button(getActivity());
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		head.addView(back);
		TextView title = new TextView(getActivity());
		title.setText("选择图片");
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setGravity(Gravity.CENTER);
		// Zero width with weight 1 lets the title take the space left between the two buttons.
		head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		okButton = new Button(getActivity());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		okButton.setVisibility(isMulti ? View.VISIBLE : View.GONE);
		head.addView(okButton);
		root.addView(head);

		gridView = new GridView(getActivity());
		gridView.setNumColumns(3);
		root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// Runs before the adapter is set, so the grid's first layout already has every path. The
		// query runs on the thread that creates the view.
		loadImages();
		gridView.setAdapter(new ImageAdapter());
		refreshOkButton();
		return root;
	}

	protected void loadImages() {
		paths.clear();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows with no path, or whose file no longer exists, are skipped.
				if (path != null && new File(path).exists())
					paths.add(path);
			}
		} catch (RuntimeException e) {
			// no readable image library: the grid stays empty
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	protected void refreshOkButton() {
		// For example, three ticks show 确定(3). With none ticked the button reads 确定 and is
		// disabled, so OK cannot return an empty pick.
		okButton.setText(checked.isEmpty() ? "确定" : "确定(" + checked.size() + ")");
		okButton.setEnabled(!checked.isEmpty());
	}

	protected void onImageClick(String path) {
		if (!isMulti) {
			// In single mode a tap replaces any pick and returns it at once.
			checked.clear();
			checked.add(path);
			returnResult();
			return;
		}
		// remove returns false when the path was not ticked, so this one line toggles: a second
		// tap on the same image unticks it.
		if (!checked.remove(path))
			checked.add(path);
		refreshOkButton();
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}

	protected void returnResult() {
		StringBuilder pathData = new StringBuilder();
		ArrayList<FileModel> fileData = new ArrayList<FileModel>();
		for (String path : checked) {
			if (pathData.length() > 0)
				pathData.append(',');
			pathData.append(path);
			// One FileModel per path, in the same order as pathData.
			fileData.add(FileModel.loadFromFile(new File(path)));
		}
		Intent data = new Intent();
		data.putExtra("pathData", pathData.toString());
		data.putExtra("fileData", fileData);
		data.putExtra("imageDefinition", imageDefinition);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	protected class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell;
			ImageView imageView;
			CheckBox checkBox;
			if (convertView == null) {
				// The cell height is a third of the grid width so cells come out near square, for
				// example 720 gives 240. Before the grid is measured its width is 0, and 200 is
				// used.
				int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 200;
				cell = new FrameLayout(getActivity());
				cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				checkBox = new CheckBox(getActivity());
				// Not clickable, so taps go to the cell and all toggling happens in onImageClick.
				checkBox.setClickable(false);
				cell.addView(checkBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
			} else {
				cell = (FrameLayout) convertView;
			}
			// Children are read by index: the image was added first and the check box second, both
			// for new cells and for reused ones.
			imageView = (ImageView) cell.getChildAt(0);
			checkBox = (CheckBox) cell.getChildAt(1);
			final String path = paths.get(position);
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView);
			checkBox.setVisibility(isMulti ? View.VISIBLE : View.GONE);
			checkBox.setChecked(checked.contains(path));
			// The listener is set on every bind because a reused cell may have held another path.
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onImageClick(path);
				}
			});
			return cell;
		}
	}
}
