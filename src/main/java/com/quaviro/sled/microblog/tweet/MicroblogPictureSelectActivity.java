/*
 * Lets the user pick up to nine device pictures, starting from the paths passed in under SEL_PICS,
 * and returns the chosen list as the activity result. A background thread scans the media store
 * newest first. It groups files by parent folder name and keeps the first eight paths for a header
 * grid, then a Handler fills the album list on the main thread. Tapping an album swaps the list
 * for a grid of that folder. Grid taps, thumbnail taps in the horizontal strip and back presses
 * each keep tweetPics, the strip's children and the cells' selected marks in step, with the
 * strip's child count driving the nine-picture cap and the confirm label.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.microblog.tweet.MicroblogCommom.BitmapLoaderListener;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.MarqueeTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MicroblogPictureSelectActivity extends CMBaseActivity {
	/**
	 * Intent extra key used both for the incoming preselected paths and for the returned
	 * selection.
	 */
	public static final String SEL_PICS = "sel_pics";
	
	private View loadingPb;
	
	private ListView listView;
	private GridView listViewHeader;
	private GridView gridView;
	
	private LinearLayout hrztLayout;
	
	/**
	 * Chosen paths in selection order; this list is what confirm returns.
	 */
	private ArrayList<String> tweetPics = new ArrayList<String>();
	private List<ListItemBean> listItemBeans;
	
	/**
	 * Only the file path column is read from the media store.
	 */
	private String[] COLOUMS = { MediaStore.Images.Media.DATA };
	/**
	 * Filled on the scan thread before the handler message is sent, so the header adapter sees it
	 * complete; it takes the eight newest rows whether or not their files still exist.
	 */
	private List<String> fir8Pic = new ArrayList<String>();
	
	private MarqueeTextView menuTitle;
	private TextView btnCertain;
	/**
	 * Full display width in pixels; the header is half of it tall and grid cells get a quarter of
	 * it.
	 */
	private int SCREEN_WIDTH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_microblog_pic_sel);
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Must be set before initView, which sizes the header from it.
		SCREEN_WIDTH = dm.widthPixels;
		
		initView();
		initData();
		initListener();
	}
	
	private void initView() {
		loadingPb = findViewById(R.id.mb_pic_sel_pb);
		listView = (ListView) findViewById(R.id.mb_pic_sel_listview);
		gridView = (GridView) findViewById(R.id.mb_pic_sel_gridview);
		menuTitle = (MarqueeTextView) findViewById(R.id.microblog_title);
		btnCertain = (TextView) findViewById(R.id.mb_pic_sel_btn_certain);
		hrztLayout = (LinearLayout) findViewById(R.id.mb_pic_sel_hrzt_ll);
		
		//ListViewHeader
		listViewHeader = new GridView(getApplicationContext());
		// Built in code but attached to the list only after the scan; four columns of
		// quarter-width cells in a view half the width tall leave room for two rows of recent
		// pictures.
		listViewHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, SCREEN_WIDTH / 2));
		listViewHeader.setNumColumns(4);
		listViewHeader.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
		listViewHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		
		int padding = (int) UnitConverter.applyDimension(getApplicationContext(), TypedValue.COMPLEX_UNIT_DIP, 3);
		int paddingBottom = (int) UnitConverter.applyDimension(getApplicationContext(), TypedValue.COMPLEX_UNIT_DIP, 1);
		listViewHeader.setPadding(padding, 0, paddingBottom, paddingBottom);
	}
	
	private void initData() {
		ArrayList<String> pics = getIntent().getStringArrayListExtra(SEL_PICS);
		if (pics != null) {
			for (int i = 0; i < pics.size(); i++) 
				tweetPics.add(pics.get(i));
		}
		
		// Preselected pictures go into the strip first so the button shows a count before the scan
		// ends; if more than nine arrive, only nine get thumbnails while all stay in tweetPics.
		for (int i = 0; i < tweetPics.size(); i++) {
			String path = tweetPics.get(i);
			addSelPicImageView(path);
		}
		updateBtnCertain();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Created on the worker thread and read afterwards by the handler and the album
				// click listener.
				listItemBeans = new ArrayList<ListItemBean>();
				// Newest-first order makes the first path seen in each folder that album's cover.
				Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						COLOUMS, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				HashMap<String, ListItemBean> dirMap = new HashMap<String, ListItemBean>();
				while (mCursor != null && mCursor.moveToNext()) {
					String path = mCursor.getString(0);
					if (fir8Pic.size() < 8)
						fir8Pic.add(path);
					File file = new File(path);
					if (file.exists()) {
						// The grouping key is the folder name alone, so same-named folders in
						// different places merge into one album.
						String dir = file.getParentFile().getName();
						if (!dirMap.containsKey(dir)) {
							ListItemBean itemBean = new ListItemBean(path, dir);
							listItemBeans.add(itemBean);
							dirMap.put(dir, itemBean);
						} else {
							ListItemBean itemBean = dirMap.get(dir);
							itemBean.count++;
							itemBean.childItems.add(path);
						}
					}
				}
				if (mCursor != null)
					mCursor.close();
				// The only handoff to the main thread; the handler ignores the message code.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Runs once per scan on the main thread; the header is added before setAdapter, the order
	 * older ListView releases require.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loadingPb.setVisibility(View.GONE);
			GridViewAdapter gridViewAdapter = new GridViewAdapter(fir8Pic, tweetPics, SCREEN_WIDTH / 4, false);
			listViewHeader.setAdapter(gridViewAdapter);
			
			ListViewAdapter adapter = new ListViewAdapter(listItemBeans);
			listView.addHeaderView(listViewHeader);
			listView.setAdapter(adapter);
		};
	};
	
	private void initListener() {
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dealBackEvent();
			}
		});

		btnCertain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogPrint.debug("tweet pics: " + tweetPics.size());
				// Confirm does nothing while nothing is chosen.
				if (tweetPics.size() > 0) {
					Intent intent = new Intent();
					intent.putStringArrayListExtra(SEL_PICS, tweetPics);
					MicroblogPictureSelectActivity.this.setResult(RESULT_OK, intent);
					MicroblogPictureSelectActivity.this.finish();
				}
				
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header occupies position 0, so album rows start at position 1.
				ListItemBean item = listItemBeans.get(position - 1);
				// Each album gets a new adapter over that folder's paths together with the shared
				// tweetPics list.
				GridViewAdapter gridViewAdapter = new GridViewAdapter(item.childItems, tweetPics, SCREEN_WIDTH / 4, false);
				gridView.setAdapter(gridViewAdapter);
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				menuTitle.setText(item.dir);
			}
		});
		
		listViewHeader.setOnItemClickListener(gridViewItemClickListener);
		gridView.setOnItemClickListener(gridViewItemClickListener);
	}

	/**
	 * Shared by the header grid and the album grid, so both must hold MicroblogImageView cells. A
	 * pick is kept only if the strip accepts it, so a tap with nine already chosen leaves the cell
	 * unmarked and tweetPics unchanged.
	 */
	private OnItemClickListener gridViewItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean isSel = ((MicroblogImageView) view).isSel();
			final String path = ((MicroblogImageView) view).getPath();
			if (isSel) {
				((MicroblogImageView) view).setSel(!isSel);
				removeSelPic(path);
			} else {
				if (addSelPicImageView(path)) {
					((MicroblogImageView) view).setSel(isSel ? false : true);
					tweetPics.add(path);
				}
			}
			updateBtnCertain();
		}
	};
	
	/**
	 * Back from an album grid returns to the album list and re-marks header cells to match the
	 * pictures currently chosen. Otherwise it closes the activity.
	 */
	private void dealBackEvent() {
		if (gridView.getVisibility() == View.VISIBLE) {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Picks made inside an album grid changed tweetPics without touching the header, so
			// each header cell is cleared and re-marked; header child i is taken to show fir8Pic
			// entry i.
			for (int i = 0; i < fir8Pic.size(); i++) {
				((MicroblogImageView) listViewHeader.getChildAt(i)).setSel(false);
				for (int j = 0; j < tweetPics.size(); j++) {
					String path = tweetPics.get(j);
					if (fir8Pic.get(i).equals(path)) {
						MicroblogImageView child = (MicroblogImageView) listViewHeader.getChildAt(i);
						child.setSel(true);
						break;
					}
				}
			}
			menuTitle.setText(R.string.str_microblog_albums);
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled on key down and consumed, so the default finish never runs; other keys
		// are reported unhandled without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			dealBackEvent();
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a 50dp thumbnail of path to the strip and returns true, or adds nothing and returns
	 * false when nine are already there; the grid listener adds to tweetPics only on true. The
	 * bitmap is loaded synchronously on the calling thread.
	 */
	private boolean addSelPicImageView(final String path) {
		final int childCount = hrztLayout.getChildCount();
		if (childCount >= 9)
			return false;
		
		final ImageView img = new ImageView(getApplicationContext());
		int size = (int) UnitConverter.applyDimension(getApplicationContext(), TypedValue.COMPLEX_UNIT_DIP, 50);
		Bitmap bm = MicroblogCommom.getInstance().getBitmapSync(path, size); 
		img.setImageBitmap(bm);
		// The path tag is what removeSelPic matches to find this view again.
		img.setTag(path);
		img.setScaleType(ScaleType.FIT_XY);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
		int margin = (int) UnitConverter.applyDimension(getApplicationContext(), TypedValue.COMPLEX_UNIT_DIP, 10);
		layoutParams.rightMargin = margin;
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a strip thumbnail unselects the path everywhere: in tweetPics, in the
				// strip, on its header cell and on the matching album-grid cell.
				removeTweetPic(path);
				hrztLayout.removeView(v);
				for (int i = 0; i < fir8Pic.size(); i++) {
					if (fir8Pic.get(i).equals(path)) {
						MicroblogImageView child = (MicroblogImageView) listViewHeader.getChildAt(i);
						child.setSel(false);
						break;
					}
				}
				// Only grid cells currently laid out are checked.
				for (int i = 0; i < gridView.getChildCount(); i++) {
					MicroblogImageView child = (MicroblogImageView) gridView.getChildAt(i);
					if (child.getPath().equals(path)) {
						child.setSel(false);
						break;
					}
				}
				updateBtnCertain();
			}
		});
		hrztLayout.addView(img, layoutParams);
		
		// Delayed so the scroll happens after layout has measured the new child; the strip's
		// parent must be a HorizontalScrollView.
		hrztLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				HorizontalScrollView hsv = (HorizontalScrollView) hrztLayout.getParent();
				hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		}, 100);
		return true;
	}
	
	/**
	 * Undoes a grid pick by dropping the path from tweetPics and removing the first strip view
	 * tagged with it.
	 */
	private void removeSelPic(String path) {
		removeTweetPic(path);
		for (int i = 0; i < hrztLayout.getChildCount(); i++) {
			View child = hrztLayout.getChildAt(i);
			if (child.getTag().equals(path)) {
				hrztLayout.removeViewAt(i);
				break;
			}
		}
	}
	
	/**
	 * The loop only tests presence; List.remove(Object) then drops the first equal entry, so with
	 * duplicates one call removes one copy.
	 */
	public void removeTweetPic(String path) {
		for (int i = 0; i < tweetPics.size(); i++) {
			if (tweetPics.get(i).equals(path)) {
				tweetPics.remove(path);
				break;
			}
		}
	}
	
	private void updateBtnCertain() {
		// No thumbnails gives the plain label on a flat color; otherwise the selector background
		// and a second line such as "3/9" for three thumbnails.
		int count = hrztLayout.getChildCount();
		if (count == 0) {
			btnCertain.setText(R.string.str_microblog_certain);
			btnCertain.setBackgroundColor(getResources().getColor(R.color.microblog_btn_certain_color_sel));
		} else {
			btnCertain.setBackgroundResource(R.drawable.mb_btn_certain_selector);
			String text = getResources().getString(R.string.str_microblog_certain);
			btnCertain.setText(text + "\r\n" + count + "/9");
		}
	}
	
	private class ListViewAdapter extends BaseAdapter {
		private List<ListItemBean> items;
		

		public ListViewAdapter(List<ListItemBean> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the bean; the album click reads listItemBeans
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder; 
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.adapter_mb_pic_sel_list_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.mb_list_item_img);
				holder.dir = (TextView) convertView.findViewById(R.id.mb_list_item_dir);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ListItemBean item = items.get(position);
			// The tag records which album this recycled row now shows. The async callback sets the
			// bitmap only if the tag still matches, so a late load for an earlier row is dropped,
			// and clearing the image first keeps a recycled row from showing the old cover.
			holder.image.setTag(item.path);
			holder.image.setImageBitmap(null);
			int size = (int) 
					UnitConverter.applyDimension(getApplicationContext(), TypedValue.COMPLEX_UNIT_DIP, 60);
			MicroblogCommom.getInstance().getBitmapAsync(item.path, size, new BitmapLoaderListener() {
				@Override
				public void loadSuccess(Bitmap bm, String path) {
					String oldPath = (String) holder.image.getTag();
					if (oldPath.equals(path))
						holder.image.setImageBitmap(bm);
				}
				@Override
				public void loadFailed() {
					
				}
			});
			// Row label is the folder name followed by its picture count in parentheses, e.g.
			// "dir(12)".
			holder.dir.setText(item.dir + "(" + item.count + ")");
			return convertView;
		}
		
		class ViewHolder {
			ImageView image;
			TextView dir;
		}
	}
	
	
	/**
	 * One album: path is the newest existing file in the folder and serves as cover, count the
	 * number of existing files found, childItems all their paths newest first.
	 */
	private class ListItemBean {
		String path;
		String dir;
		int count;
		List<String> childItems;
		
		public ListItemBean(String path, String dir) {
			super();
			this.path = path;
			this.dir = dir;
			// count starts at 0, so this makes it 1 for the cover path already placed in
			// childItems.
			this.count++;
			childItems = new ArrayList<String>();
			childItems.add(path);
		}
	}
}
