/*
 * Builds the whole screen in code: a top bar with a back button, a centred position title and an
 * optional right button, above a ViewPager in which each page stacks the full picture over its
 * thumbnail. onCreate reads the extras, builds the views, attaches the adapter and then moves to
 * the start page. The page listener keeps index in step, so refreshTitle and subclass actions work
 * on the picture being shown. Subclasses change the right button through getActionText and
 * onAction, and the way out through onBack, which the bar button and the system back key both
 * call.
 */
package com.quaviro.sled.dynamic.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the pictures of a post. Extras: "orig_imgs" (full pictures), "thumb_imgs" (shown
 * while the full picture loads) and "index" (first page). Addresses may be local paths, absolute
 * URLs or file-server paths.
 */
public class MicroblogDynamicPictureActivity extends CMBaseActivity {

	/**
	 * Never null after onCreate; the page count follows this list.
	 */
	protected ArrayList<String> origImgs;
	/**
	 * May be null or shorter than origImgs; a page with no matching entry shows no thumbnail.
	 */
	protected ArrayList<String> thumbImgs;
	/**
	 * The zero-based position of the page being shown.
	 */
	protected int index;

	protected ViewPager viewPager;
	protected TextView titleView;
	protected TextView actionView;

	/**
	 * Makes a picture already saved at path show up in the device gallery.
	 */
	public static void updateGallery(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// The path is not checked for existence; the scan request is only broadcast.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		index = intent.getIntExtra("index", 0);
		origImgs = intent.getStringArrayListExtra("orig_imgs");
		thumbImgs = intent.getStringArrayListExtra("thumb_imgs");
		// A missing extra gives an empty pager and an empty title instead of a null list.
		if (origImgs == null) {
			origImgs = new ArrayList<String>();
		}
		// This must run before the adapter is set, because createContentView is what assigns
		// viewPager and titleView.
		setContentView(createContentView());
		viewPager.setAdapter(new PicturePagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				index = position;
				refreshTitle();
			}
		});
		// Only an index inside the list is applied to the pager.
		if (index >= 0 && index < origImgs.size()) {
			viewPager.setCurrentItem(index);
		}
		refreshTitle();
	}

	protected View createContentView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		// 48 dp converted to pixels, for example 144 px at a density of 3.
		int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		TextView backView = createBarButton("返回");
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		bar.addView(backView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		titleView = new TextView(this);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleView.setGravity(Gravity.CENTER);
		// Zero width with weight 1 gives the title all the space left between the two buttons.
		bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		String actionText = getActionText();
		actionView = createBarButton(actionText);
		// INVISIBLE rather than GONE, so the empty button still keeps its padded slot in the bar.
		actionView.setVisibility(actionText == null ? View.INVISIBLE : View.VISIBLE);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAction();
			}
		});
		bar.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

		viewPager = new ViewPager(this);
		root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private TextView createBarButton(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		view.setGravity(Gravity.CENTER);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		view.setPadding(padding, 0, padding, 0);
		return view;
	}

	protected void refreshTitle() {
		// For example, index 0 of 3 pictures shows "1/3"; with no pictures the title is empty.
		titleView.setText(origImgs.size() == 0 ? "" : (index + 1) + "/" + origImgs.size());
	}

	/** The text of the bar's right button, null for none. */
	protected String getActionText() {
		return null;
	}

	protected void onAction() {
	}

	protected void onBack() {
		finish();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/** A loadable URI for a picture address. */
	protected static String toUri(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// An address whose scheme the image loader knows, such as http or file, is passed through
		// unchanged.
		if (ImageDownloader.Scheme.ofUri(path) != ImageDownloader.Scheme.UNKNOWN) {
			return path;
		}
		// An existing local file gets the file scheme prefix. Anything else is treated as a
		// file-server path and resolved through HttpRequestClient.getFileUrl.
		if (new File(path).exists()) {
			return ImageDownloader.Scheme.FILE.wrap(path);
		}
		return HttpRequestClient.getFileUrl(path);
	}

	protected class PicturePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return origImgs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, which is needed after a
			// subclass removes a picture from the lists.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FrameLayout page = new FrameLayout(MicroblogDynamicPictureActivity.this);
			ImageView imageView = new ImageView(MicroblogDynamicPictureActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageView thumbView = new ImageView(MicroblogDynamicPictureActivity.this);
			thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			page.addView(thumbView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The full picture is added after the thumbnail so that it draws on top; the thumbnail
			// stays visible underneath until the full picture loads.
			page.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			String thumb = thumbImgs != null && position < thumbImgs.size() ? toUri(thumbImgs.get(position)) : null;
			if (thumb != null) {
				ImageLoader.getInstance().displayImage(thumb, thumbView);
			}
			String orig = toUri(origImgs.get(position));
			if (orig != null) {
				ImageLoader.getInstance().displayImage(orig, imageView);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view itself is the key returned by instantiateItem, so removing it drops
			// the whole page.
			container.removeView((View) object);
		}
	}
}
