/*
 * Shows the details of one app. initData reads the id, code and an optional model from the intent
 * before the layout is inflated, and setViews fills the header, description, screenshots and
 * comments from whatever model is set. remoteData then fetches the full model on a background
 * thread and runs setViews again on the UI thread, so with a passed model the views are filled
 * twice. Screenshot and comment lists each load on their own thread and are bound on the UI
 * thread. Listeners handle going back, the animated expand and collapse of the description, the
 * full comment list and the switch between description and screenshot panels.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.link.moel.AppCapturePictureModel;
import com.quaviro.link.moel.AppCommentModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.AppCommentListItemView;
import com.quaviro.sled.view.AppFuncView;
import com.quaviro.sled.view.ImageBroswer;
import com.quaviro.sled.view.SegmentView;
import com.quaviro.sled.view.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AppDetailFragment extends CMBaseFragment {

	/**
	 * Collapsed height of the description, in lines; used both when views are filled and when the
	 * description collapses again.
	 */
	protected int maxDescripLine = 3;
	protected ScrollView scrollView;
	protected String appId;
	protected String appCode;
	/**
	 * Model passed in the intent, if any; it also seeds model so the page can be drawn before the
	 * fetch returns.
	 */
	protected AppModel shortModel;
	/**
	 * Model the views show; remoteData replaces it from its background thread, and the screenshot
	 * and comment threads read it.
	 */
	protected AppModel model;
	protected View backView;
	protected ImageView iconView;
	protected TextView nameView;
	protected RatingBar levelView;
	protected View funcView;
	protected View descriptionLayout;
	protected TextView descriptionView;
	protected View expandView;
	protected TextView sizeView;
	protected TextView publishDateView;
	protected TextView verCodeView;
	protected HorizontalScrollView captureScrollView;
	protected LinearLayout captureView;
	protected ImageBroswer imageViewer;
	protected ListView commentListView;
	protected View moreCommentView;
	protected View detailWrapper;
	protected View commentWrapper;
	protected SegmentView segmentView;
	protected View describeContent;
	protected View captureContent;
	protected AppFuncView appFuncView;
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before inflating so appId, appCode and model are set by the time onViewCreated
		// calls setViews.
		initData();
		return inflater.inflate(R.layout.app_detail, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Draws from the passed model at once; remoteData later redraws with the fetched one.
		setViews();
		remoteData();
		
		// The browser is only used from screenshot click handlers, so creating it after the loads
		// start is enough.
		imageViewer = new ImageBroswer(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every AppFuncView in the tree refreshes its status each time the page returns to the
		// front.
		for(AppFuncView funcView: ViewUtil.findViewsByType(rootView, AppFuncView.class))
			funcView.updateStatus();
	}
	
	protected void initData(){
		Intent intent = getIntent();
		this.appId = intent.getStringExtra("appId");
		this.appCode = intent.getStringExtra("appCode");
		shortModel = (AppModel)intent.getSerializableExtra("model");
		// A passed model takes precedence over the separate appId and appCode extras.
		if(shortModel != null){
			this.appId = shortModel.getAppId();
			this.appCode = shortModel.getAppCode();
			model = shortModel;
		}
	}
	
	protected void initViews(){
		super.initViews();
		scrollView = (ScrollView)findViewById(R.id.content_describe);
		backView = findViewById(R.id.back_view);
		iconView = (ImageView)findViewById(R.id.icon_view);
		nameView = (TextView)findViewById(R.id.name_view);
		levelView = (RatingBar)findViewById(R.id.level_view);
		sizeView = (TextView)findViewById(R.id.size_view);
		publishDateView = (TextView)findViewById(R.id.publish_date_view);
		verCodeView = (TextView)findViewById(R.id.ver_code_view);
		descriptionLayout = findViewById(R.id.description_layout);
		descriptionView = (TextView)findViewById(R.id.description_view);
		expandView = findViewById(R.id.expand_view);
		captureScrollView = (HorizontalScrollView)findViewById(R.id.capture_scroll_view);
		captureView = (LinearLayout)findViewById(R.id.capture_view);
		commentListView = (ListView)findViewById(R.id.comment_listview);
		moreCommentView = findViewById(R.id.more_comment_view);
		detailWrapper = findViewById(R.id.detail_wrapper);
		commentWrapper = findViewById(R.id.comment_wrapper);
		segmentView = (SegmentView)findViewById(R.id.segment_view);
		describeContent = findViewById(R.id.content_describe);
		captureContent = findViewById(R.id.content_capture);
		appFuncView = (AppFuncView)findViewById(R.id.app_func_view);
	}
	
	protected void setViews(){
		// With no model yet, nothing is filled and no screenshot or comment load starts.
		if(model != null){
			levelView.setRating(model.getAppLevel());
			nameView.setText(model.getAppName());
			if(model.getPublishDate() != null)
				publishDateView.setText(AppGlobal.sdf2.format(model.getPublishDate()));
			else
				publishDateView.setText(null);
			verCodeView.setText(model.getVersionCode());
			if(!StringUtil.isNullOrWhiteSpace(model.getAppDescription()))
				descriptionView.setText(model.getAppDescription());
			else
				descriptionView.setText("暂无该应用的相关描述!");
			sizeView.setText(Util.FormatFileSize(model.getSize()));
			ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getBigIcon()), iconView);
			
			// Fixes the collapsed height; for example, with a 40 px line height and 3 lines the
			// view is 120 px tall.
			descriptionView.setHeight(descriptionView.getLineHeight() * maxDescripLine);
			// The expand arrow appears only when the text has more lines than fit collapsed.
			expandView.setVisibility(descriptionView.getLineCount() > maxDescripLine ? View.VISIBLE : View.GONE);
			// Returns the page to the top after 500 ms, once the refilled content has been added.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			}, 500);
			bindCapture();
			bindCommentListView();
			appFuncView.setAppModel(model);
		}
	}
	
	protected void remoteData(){
		new Thread(){
			@Override
			public void run() {
				try {
					// On null a toast is shown and the views keep the content from the passed
					// model, if there was one.
					model = AppBusiness.getAppModel(appId, appCode);
					if(model == null){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(getActivity(), "该应用不存在", Toast.LENGTH_LONG).show();
							}});
					}
					else{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								setViews();
							}});
					}
				} catch (Exception e) {
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("网络连接失败！", 0);
				}
			}
		}.start();
	}
	
	protected void bindCapture(){
		new Thread(){
			@Override
			public void run() {
				try {
					// Reads the id from the current model when the thread starts, shadowing the
					// field.
					String appId = model.getAppId();
					// the views are built on the UI thread, in the order the fetches end
					final List<AppCapturePictureModel> captures = AppBusiness.getAppCaptureList(appId);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
					// Clearing first keeps a second call, made after the full model arrives, from
					// adding the screenshots twice.
					captureView.removeAllViews();
					for(final AppCapturePictureModel capture : captures){
						final ImageView imageView = new ImageView(getActivity());
						// Each thumbnail is 160 by 240 dp in pixels; at a density of 2 that is 320
						// by 480 px.
						int width = (int)UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 160f);
						int height = (int)UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 240f);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						imageView.setLayoutParams(params);
						ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(capture.getBigImagePath()), imageView);
						imageView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Clicks before the image has loaded do nothing; a loaded image is
								// shown in the browser, opening from this thumbnail, as a bitmap.
								if(imageView.getDrawable() != null){
									imageViewer.showFromTargetView(imageView);
									Bitmap bm = GraphicsHelper.drawableToBitmap(imageView.getDrawable());
									imageViewer.setBitmap(bm);
								}
							}});
						captureView.addView(imageView);
					}
					captureScrollView.setHorizontalScrollBarEnabled(false);
					captureView.setOnTouchListener(new View.OnTouchListener() {
						float lastMotionX;
						float lastMotionY;
						// Five times the system slop; with a slop of 8 px a drag must pass 40 px
						// before it is consumed.
						int touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 5;
						// Consumes presses and wide horizontal drags; everything else is passed on
						@Override
						public boolean onTouch(View v, MotionEvent ev) {
							float x = ev.getX();
				            float y = ev.getY();
				            boolean handled = true;
				            int dx = 0;
							switch (ev.getAction()) {
				            	case MotionEvent.ACTION_DOWN:
				            		// Down is always consumed and stores the start point that
				            		// later moves are measured against.
				            		lastMotionX = x;
				            		lastMotionY = y;
				            		break;
				            	case MotionEvent.ACTION_MOVE:
				            		dx = (int) Math.abs(x - lastMotionX);
				            		// A move within the threshold falls through to default and
				            		// returns false; for example a 30 px move with a 40 px
				            		// threshold is passed on.
				            		if(dx > touchSlop)
				            			break;
				            	default:
				            		handled = false;
				                    break;
				            }
							return handled;
						}
					});
						}});
				} catch (Exception e) {
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("网络连接失败！", 0);
				}
			}}.start();
	}
	
	protected void bindCommentListView(){
		ViewUtil.initListViewStyle(commentListView);
		new Thread(){
			@Override
			public void run() {
				try {
					// Asks for at most 3 comments; result[0] holds the list and result[1] the
					// total count as an Integer.
					final Object[] result = AppBusiness.getAppCommentList(model.getAppId(), 3);
					final List<AppCommentModel> dataList = (List<AppCommentModel>) result[0];
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
					commentListView.setAdapter(new BaseAdapter(){
						@Override
						public int getCount() {
							// Caps the shown rows at 3 even if the list holds more.
							return Math.min(dataList.size(), 3);
						}
						@Override
						public Object getItem(int position) {
							return dataList.get(position);
						}
						@Override
						public long getItemId(int position) {
							return position;
						}
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							AppCommentModel model = dataList.get(position);
							return AppCommentListItemView.getView(getActivity(), inflater, convertView, model);
						}
					});
					
					// The more link appears only when the total exceeds the 3 rows shown.
					moreCommentView.setVisibility((Integer)result[1] > 3 ? View.VISIBLE : View.GONE);
					// Sets the list height from its rows after the adapter is set, so the rows it
					// measures are the new ones.
					ViewUtil.setListViewHeightBasedOnChildren(commentListView);
						}});
				} catch (Exception e) {
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("网络连接失败！", 0);
				}
			}}.start();
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		descriptionLayout.setOnClickListener(new View.OnClickListener() {
			// Kept per listener and false at first, so the first click expands.
			boolean isExpand;
			@Override
			public void onClick(View v) {
				isExpand = !isExpand;
				
				// Stops a running height animation so getHeight gives the current height and a
				// reverse starts from there.
				descriptionView.clearAnimation();
				final int startValue = descriptionView.getHeight();
				final int delta;
				final int animDuration = 350;
				if(isExpand){
					// Grows to the full text height; with 40 px lines, 7 lines and a 120 px start,
					// delta is 160 and the end height 280.
					delta = descriptionView.getLineHeight() * descriptionView.getLineCount() - startValue;
					RotateAnimation anim = new RotateAnimation(0.0f, 180.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(animDuration);
					// Keeps the arrow at its final angle after the rotation ends.
					anim.setFillAfter(true);
					expandView.startAnimation(anim);
				}
				else{
					// Returns to the collapsed height; from 280 px with 40 px lines, delta is
					// -160.
					delta = descriptionView.getLineHeight() * maxDescripLine - startValue;
					RotateAnimation anim = new RotateAnimation(180.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(animDuration);
					anim.setFillAfter(true);
					expandView.startAnimation(anim);
				}
				Animation anim = new Animation(){
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						// Height moves linearly from startValue to startValue + delta over the 350
						// ms.
						descriptionView.setHeight((int)(startValue + delta * interpolatedTime));
					}};
				anim.setDuration(animDuration);
				descriptionView.startAnimation(anim);
			}
		});
		moreCommentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getActivity(), AppMarketFragment.class);
				startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {

					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						// The comments are reloaded only on OK.
						if (resultCode == Activity.RESULT_OK) {
							bindCommentListView();
						}
					}
				});
			}
		});
		segmentView.setOnIndexChangedListener(new SegmentView.OnIndexChangedListener() {
			@Override
			public void onChanged(SegmentView segmentView, int index) {
				// Index 0 shows the description and 1 the screenshots; any other index changes
				// nothing.
				switch (index) {
					case 0:
						describeContent.setVisibility(View.VISIBLE);
						captureContent.setVisibility(View.GONE);
						break;
					case 1:
						describeContent.setVisibility(View.GONE);
						captureContent.setVisibility(View.VISIBLE);
						break;
				}
			}
		});
	}
}
