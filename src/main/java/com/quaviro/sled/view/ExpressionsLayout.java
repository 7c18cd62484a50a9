/*
 * Shows a paged grid of face icons and reports taps as text through OnFaceClickListener.
 * setExpressionType fetches the expression's two maps from ExpressionsFactory, clears the cached
 * page views and installs an ExpressionsAdapter, which works out the page count and draws the page
 * dots. Each page is a GridView built by getFaceViews and filled by FaceGridViewAdapter, where the
 * last cell is always a delete key. onPageSelected redraws the dots and records currentPageIndex,
 * which the grid click handler uses to map a cell to its text. EditTextFaceClickListener is a
 * ready listener that edits an EditText.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpressionsLayout extends RelativeLayout implements ViewPager.OnPageChangeListener{
	
	private LinearLayout faceLayoutIndexLayout;
	/**
	 * Cells per page, including the delete cell, so each page holds 23 faces; with 8 columns this
	 * is 3 rows.
	 */
	private static final int PAGE_ICON_NUM = 24;
	
	/**
	 * Set by setExpressionType and read by FaceGridViewAdapter to size cells, so it must be set
	 * before any page is drawn.
	 */
	private int layoutHeight;
	/**
	 * Page shown in the pager, written only by initPageIndex; the grid click handler uses it to
	 * offset the cell position into the name map.
	 */
	private int currentPageIndex=0;
	private ViewPager pagerExpressions;
	/**
	 * Page grids in the order they were first built; instantiateItem reuses them and
	 * onPageSelected reads them by page index.
	 */
	private List<View> faceQQViews;
	private OnFaceClickListener faceClickListener;
	
	public ExpressionsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	private void init(){

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.ui_expressions_layout, this);
		
		faceQQViews = new ArrayList<View>();
		pagerExpressions = (ViewPager) findViewById(R.id.expressions_layout_qq);
		faceLayoutIndexLayout = (LinearLayout) findViewById(R.id.expressions_layout_index);
		pagerExpressions.setOnPageChangeListener(this);
	}
	
	/**
	 * Clearing the cache first keeps grids built for a previous expression type from being reused
	 * by the new adapter.
	 */
	public void setExpressionType(int expType, int layoutHeight){
		this.layoutHeight = layoutHeight;
		HashMap<Integer, Integer> map = ExpressionsFactory.getInstance().getPosMapRes(expType);
		HashMap<Integer, String> mapStr = ExpressionsFactory.getInstance().getPosMapName(expType);
		faceQQViews.clear();
		ExpressionsAdapter adapter = new ExpressionsAdapter(map, mapStr, PAGE_ICON_NUM);	
		pagerExpressions.setAdapter(adapter);
	}
	
	public void setOnFaceClickListener(OnFaceClickListener onFaceClickListener){
		faceClickListener = onFaceClickListener;
		
	}
	
	/**
	 * Pager adapter that builds one face grid per page on demand and keeps it in faceQQViews so
	 * revisiting a page reuses the same grid.
	 */
	class ExpressionsAdapter extends PagerAdapter{
		
		private HashMap<Integer, Integer> faceMap;
		private HashMap<Integer, String> mapPosToStr;
		private int pageIconNum = PAGE_ICON_NUM;
		private int pageNum;

		public ExpressionsAdapter(HashMap<Integer, Integer> faceMap, HashMap<Integer, String> mapPosToStr, int pageIconNum){
			this.faceMap = faceMap;
			this.pageIconNum = pageIconNum;
			this.mapPosToStr = mapPosToStr;
			// With no face map there are no pages, and the dot row is left as it was.
			if(faceMap == null)
				pageNum=0;
			else{
				// Ceiling division by the faces per page (one cell is delete). For example, 50 faces
				// with 23 per page gives 2 full pages plus 4 left over, so 3 pages.
				pageNum = faceMap.size() % (pageIconNum - 1) > 0 ? faceMap.size() / (pageIconNum - 1) + 1 : faceMap.size() / (pageIconNum - 1);
				// Draws the dot row for the new page count with the first page marked.
				initPageIndex(pageNum, 0);
			}
		}

		@Override
		public int getCount() {
			return pageNum;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override  
	    public void destroyItem(ViewGroup container, int position, Object object) {  
	         container.removeView((View) object);  
	    }  
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A position not yet cached throws, which is swallowed, so view stays null and a new
			// grid is built and appended.
			View view = null;
			try{
				view = faceQQViews.get(position);
			}catch(Exception ex){}
			
			if(view == null){
				view = getFaceViews(faceMap, mapPosToStr, position, pageIconNum);
				faceQQViews.add(view);
			}
			container.addView(view);
			return view;
		}
		
	}
	
	/**
	 * Grid adapter for one page: cell i shows the face at key pageIndex * (pageIconNum - 1) + i,
	 * and the last cell shows the delete icon.
	 */
	class FaceGridViewAdapter extends BaseAdapter{
		
		private HashMap<Integer, Integer> faceMap;
		private int pageIconNum = PAGE_ICON_NUM;
		private int pageIndex=0;
		
		public FaceGridViewAdapter(HashMap<Integer, Integer> faceMap, int pageIndex, int pageIconNum){
			this.faceMap = faceMap;
			this.pageIconNum = pageIconNum;
			this.pageIndex=pageIndex;
		}

		@Override
		public int getCount() {
			// Always the full cell count, even on the last page; slots past the end of the map are
			// hidden in getView.
			return pageIconNum;
		}; 

		@Override
		public Object getItem(int arg0) {
			return null ;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int screenWidth = dm.widthPixels;
				// Cell side is the smaller of an eighth of the screen width and a quarter of
				// layoutHeight. For example, a 1080 px wide screen and a 480 px layout give 135
				// and 120, so cells are 120 px square.
				int width = screenWidth * 1 / 8;
				int height = layoutHeight * 1 / 4;
				LogPrint.debug("width: "+width+"; height: "+height);
				height = width > height ? height : width;
				
				convertView = new ImageView(getContext());
				convertView.setLayoutParams(new AbsListView.LayoutParams(height, height));
				int padding = (int) UnitConverter.applyDimension(getContext(),TypedValue.COMPLEX_UNIT_DIP, 7);
				convertView.setPadding(padding, padding, padding, padding);
			}
		  
			if(position == pageIconNum - 1){
				((ImageView) convertView).setImageResource(R.drawable.face_delete);
			}
			else{
				// For example, page 1, cell 5 reads key 1 * 23 + 5 = 28.
				Integer id = faceMap.get(this.pageIndex * (pageIconNum - 1) + position);
				if(id != null){
					((ImageView) convertView).setImageResource(id);
				} else {
					((ImageView) convertView).setImageResource(R.drawable.face_delete);
					// Slots past the last face keep their space but are hidden, so the delete key
					// stays in the last cell.
					convertView.setVisibility(View.INVISIBLE);
				}
			}
		    
			return convertView;
		}
		
	}
	
	
	/**
	 * Builds one page: an 8-column grid of pageIconNum cells whose taps are turned into face text
	 * and passed to faceClickListener.
	 */
	private View getFaceViews(final HashMap<Integer, Integer> faceMap, final HashMap<Integer, String> mapPosToStr, int faceIndex, final int pageIconNum) {  
	    
		final int num = pageIconNum;
	   
		GridView gv = new GridView(getContext());
	
		gv.setNumColumns(8);
		gv.setAdapter(new FaceGridViewAdapter(faceMap, faceIndex, num));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				//获取相应的图片对应的文字
				String faceStr = null;
				// The last cell sends the literal "delete", which EditTextFaceClickListener treats
				// as a backspace.
				if(position == num - 1)
					faceStr = "delete";
				else
					faceStr = mapPosToStr.get(currentPageIndex * (num - 1) + position);
												
				// Empty slots have no name and nothing happens if no listener is set.
				if(null != faceStr && faceClickListener != null){
					faceClickListener.faceClick(faceStr);
				}
			}
		});
		gv.setSelector(R.drawable.face_layout_gridview_selector);//设置item点击背景
		return gv;  
	}  
	
	
	/**
	 * Records the current page and rebuilds the dot row, marking the dot at currentIndex.
	 */
	private void initPageIndex(int pageAmount, int currentIndex){
		currentPageIndex = currentIndex;
		// Old dots are always removed. New dots are built only for two or more pages.
		faceLayoutIndexLayout.removeAllViews();
		if(pageAmount > 1){
			ImageView imgView;  
			for (int i = 0; i < pageAmount; i++) {  
				imgView = new ImageView(getContext());  
				if(i == currentIndex){
					imgView.setBackgroundResource(R.drawable.msg_ctr_dot_abled);    
				}else{
					imgView.setBackgroundResource(R.drawable.msg_ctr_dot_unabled);
				}    
				
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Margins are in raw pixels.
				lp.setMargins(8, 5, 8, 5);
				faceLayoutIndexLayout.addView(imgView, lp);  
			}  
		}
	}
	
	public interface OnFaceClickListener{
		public void faceClick(String strFace);
	}
	
	/**
	 * Listener that inserts a face's text at the EditText cursor, or deletes one character for the
	 * "delete" text.
	 */
	public static class EditTextFaceClickListener implements OnFaceClickListener{

		protected EditText editText;

		public EditTextFaceClickListener(EditText editText){
			this.editText = editText;
		}
		
		/**
		 * Splices the text in at the selection end, re-parses the whole content into a spanned
		 * string and replaces the EditText text with it; if parsing gives null the text is left
		 * unchanged.
		 */
		public void onAddFace(String strFace){
			if(strFace == null || strFace.equals(""))
				return;
			
			int selection = editText.getSelectionEnd();
			String oldStr = editText.getText().toString();
			int length = oldStr.length();
			
			String contents = oldStr.substring(0, editText.getSelectionEnd()) + strFace + oldStr.substring(editText.getSelectionEnd(), oldStr.length());
			SpannableStringBuilder spannableString = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, contents, 1);
			if(spannableString != null){
				int newLength = contents.length();
				// Moves the cursor past the inserted text. For example, "abc" with the cursor at 2
				// and a 7-character face gives length 10, so the cursor goes to 2 + 7 = 9.
				selection += (newLength - length);
				editText.setText(spannableString);
				editText.setSelection(selection);
			}
		}
		
		public void onDeleteFace(){
			// Sends a delete key-down to the EditText, so it removes text the same way a backspace
			// key press would.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			editText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		}

		@Override
		public void faceClick(String strFace) {
			if("delete".equals(strFace)){
				onDeleteFace();
			}else{
				onAddFace(strFace);
			}
		}
		
	}
	
	

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int arg0) {
		// Fetches the cached grid only for the log line below; the dot row is rebuilt with the new
		// page marked.
		View view = faceQQViews.get(arg0);
		initPageIndex(pagerExpressions.getAdapter().getCount(), arg0);
		LogPrint.debug("DEBUG", "view height: "+view.getMeasuredHeight() + "; arg0: "+arg0 + "; views size: "+faceQQViews.size());
	}


}
