/*
 * Shows emoticons as a paged grid and reports which one the user taps. setEmoticons installs a
 * ViewPageAdapter that splits faceMap into pages of PAGE_ICON_NUM - 1 faces plus a delete cell in
 * the last slot. Each page is built once by getFaceViews as an 8-column GridView and kept in
 * faceQQViews, a cache the adapter and the page-change listener share. A tap turns the cell
 * position into a key into mapPosToStr, using the page index last set by initPageIndex, and passes
 * the string to the OnFaceClickListener. Turning a page redraws the row of dots in
 * faceLayoutIndexLayout.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 表情显示页面控件
 *
 */
public class FaceLayout extends RelativeLayout {
	//每页表情数（含删除图标）
	private static final int PAGE_ICON_NUM = 24;
	
	private OnFaceClickListener faceClickListener;
	
	/**
	 * Page views indexed by page number, filled by instantiateItem and emptied by setEmoticons
	 * before a new adapter is set.
	 */
	private List<View> faceQQViews;
	private ViewPager layoutFaceQQ;//qq表情
	private ViewPager layoutFaceSystem;//系统表情
	private ViewPager layoutFaceCustomer;//自定义表情
	private LinearLayout faceLayoutIndexLayout;
	/**
	 * Last page set by initPageIndex, and used by the grid click handler to turn a cell position
	 * into a mapPosToStr key.
	 */
	private int currentPageIndex = 0;
	
	public FaceLayout(Context context) {
		super(context);
		init();
	}
	
	public FaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_face_layout, this);

        faceQQViews = new ArrayList<View>();

		layoutFaceQQ = (ViewPager)findViewById(R.id.msg_face_layout_qq);
		layoutFaceSystem = (ViewPager)findViewById(R.id.msg_face_layout_system);
		layoutFaceCustomer = (ViewPager)findViewById(R.id.msg_face_layout_customer);
		this.faceLayoutIndexLayout = (LinearLayout)findViewById(R.id.msg_face_layout_index);
		
		// Only the QQ pager gets a listener, so only its page changes move the dot row.
		layoutFaceQQ.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				View view = faceQQViews.get(arg0);
				initPageIndex(layoutFaceQQ.getAdapter().getCount(), arg0);
				
				LogPrint.debug("DEBUG", "view height: " + view.getMeasuredHeight() + "; arg0: " + arg0 + "; views size: " + faceQQViews.size());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	

    // 将图片和所对应的字符串 取出来 set
    public void setEmoticons(HashMap<Integer, Integer> faceMap, HashMap<Integer, String> mapPosToStr) {
        // Clears the cache first so pages built from an earlier map are not reused for the new
        // one.
        faceQQViews.clear();
        layoutFaceQQ.setAdapter(new ViewPageAdapter(faceMap, mapPosToStr, PAGE_ICON_NUM));
    }

    public void setOnFaceClickListener(OnFaceClickListener faceClickListener) {
		this.faceClickListener = faceClickListener;
	}
	
	/**
	 * 初始化分页导航
	 * 
	 */
	private void initPageIndex(int pageSize, int index) {
		// The dots are rebuilt only for more than one page. With 0 or 1 page, any existing dots
		// are removed and none are shown.
		currentPageIndex = index;
		faceLayoutIndexLayout.removeAllViews();
		if (pageSize > 1) {
			for (int i = 0; i < pageSize; i++) {
				ImageView iv = new ImageView(getContext());
				if (i == index)
					iv.setBackgroundResource(R.drawable.msg_ctr_dot_abled);
				else
					iv.setBackgroundResource(R.drawable.msg_ctr_dot_unabled);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(8, 5, 8, 5);
				faceLayoutIndexLayout.addView(iv, lp);
			}
		}
	}
	
	class ViewPageAdapter extends PagerAdapter {

		private HashMap<Integer, Integer> faceMap;
		private HashMap<Integer, String> mapPosToStr;
		private int pageIconNum = PAGE_ICON_NUM;
		private int pageNum;
		
		public ViewPageAdapter(HashMap<Integer, Integer> faceMap, HashMap<Integer, String> mapPosToStr, int pageIconNum) {
			this.faceMap = faceMap;
			this.pageIconNum = pageIconNum;
			this.mapPosToStr = mapPosToStr;
			if(faceMap == null) {
				pageNum = 0;
			} else { 
				// This is the ceiling of size / (pageIconNum - 1), as one cell is delete. For example,
				// 50 entries with 23 per page gives 2 remainder 4, so 3 pages.
				pageNum = (faceMap.size() % (pageIconNum - 1) > 0) ? (faceMap.size() / (pageIconNum - 1) + 1) : (faceMap.size() / (pageIconNum - 1));
				// Draws the dot row as soon as the adapter is made, with page 0 marked. A null map
				// leaves 0 pages and does not touch the current dots.
				initPageIndex(pageNum, 0);
			}
		}
		
		@Override
		public int getCount() {
			return pageNum;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// A page with no cached view makes get throw an index error, which is caught and
			// treated as not yet built.
			try { view = faceQQViews.get(position); } catch (Exception ex) { view = null; }
			if(view == null) {
				view = getFaceViews(faceMap, mapPosToStr, position, pageIconNum);
				// Appends, so the cache index matches the page number when pages are first built
				// in order 0, 1, 2 and so on.
				faceQQViews.add(view);
			}
			container.addView(view);
			return view;
		}
	}
	
	
	
	private View getFaceViews(HashMap<Integer, Integer> faceMap, final HashMap<Integer, String> mapPosToStr, int pageIndex, final int pageIconNum) {
		GridView gv = new GridView(getContext());
		// With 24 cells per page, 8 columns give 3 rows.
		gv.setNumColumns(8);
		gv.setAdapter(new FaceGridViewAdapter(faceMap, pageIndex, pageIconNum));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				String face = null;
				if (arg2 == pageIconNum - 1) {//删除图标
					face = "delete";
				} else {
					// Key is page times faces per page plus cell, for example page 1, cell 5 with
					// 24 cells gives 1 * 23 + 5 = 28.
					face = mapPosToStr.get(currentPageIndex * (pageIconNum - 1) + arg2);
				}
				// Cells with no string, such as blank cells on the last page, report nothing.
				if (face != null) {
					if (faceClickListener != null) {
						faceClickListener.faceClick(face);
					}
				}
			}
		});
		gv.setSelector(R.drawable.face_layout_gridview_selector);
		return gv;
	}
	class FaceGridViewAdapter extends BaseAdapter {
		
		private HashMap<Integer, Integer> faceMap;
		private int pageIconNum = PAGE_ICON_NUM;
		private int pageIndex = 0;
		
		public FaceGridViewAdapter(HashMap<Integer, Integer> faceMap, int pageIndex, int pageIconNum) {
			this.faceMap = faceMap;
			this.pageIconNum = pageIconNum;
			this.pageIndex = pageIndex; 
		}		

		/**
		 * Always returns the full page size, so the last page keeps its delete cell in the same
		 * place even when it has fewer faces.
		 */
		public int getCount() {
			return pageIconNum;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			if (arg1 == null) {
				arg1 = new ImageView(getContext());
			}
			if (arg0 == pageIconNum - 1) {
				((ImageView)arg1).setImageResource(R.drawable.face_delete);
			} else {
				// Uses the same key as the click handler: pageIndex * (pageIconNum - 1) +
				// position.
				Integer imgId = faceMap.get(pageIndex * (pageIconNum - 1) + arg0);
				if (imgId != null) {
					((ImageView)arg1).setImageResource(imgId);
				} else {
					((ImageView)arg1).setImageResource(R.drawable.face_delete);
					// A cell whose key has no image still takes up its slot but is hidden, which
					// keeps the delete cell in the last position.
					arg1.setVisibility(View.INVISIBLE);
				}
			}
			
			// Screens whose level from ScreenUtil is above 2 get taller vertical padding, 12
			// instead of 5.
			int level = ScreenUtil.getScreenLevel(CMBaseApplication.Instance);
			if(level > 2) {
				arg1.setPadding(2, 12, 2, 12);
			} else {
				arg1.setPadding(2, 5, 2, 5);
			}
			
			return arg1;
		}
	}
	
	public interface OnFaceClickListener {
		void faceClick(String str);
	}
}
