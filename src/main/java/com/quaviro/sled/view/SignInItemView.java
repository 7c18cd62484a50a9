/*
 * Shows one sign-in record as a list item: the avatar, name, time, address, a private marker, an
 * optional remark and a strip of image tiles. setModel() fills the text views and then rebuilds
 * the tiles from the model's images JSON. Each tile loads its full image directly when that image
 * is already in the disc cache. Otherwise it shows the thumbnail first and switches to the full
 * image only if the thumbnail fails. Tapping a tile opens the picture viewer with all images of
 * the record, starting at that tile.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.business.SignInBusiness;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DSignInModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.extension.DropboxObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInItemView extends FrameLayout {
	/**
	 * The side length, in pixels, of each image tile: 75 dip converted once when the class loads.
	 * This reads CMBaseApplication.Instance, so that instance has to be set before the class is
	 * first used.
	 */
	public static final int IMAGE_SIZE = (int) UnitConverter.applyDimension(
			CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 75);
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	protected DSignInModel model;
	protected ImageView photoView;
	protected TextView nameView, timeView, addressView, remarkView;
	protected ViewGroup resLayout;
	private View privateView;
	// Lets the image view take the loaded bitmap's own size
	protected EmptyImageLoadingListener fitSizeImageLoadingListener = new EmptyImageLoadingListener(){
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ViewGroup.LayoutParams vlp = view.getLayoutParams();
			vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(vlp);
		}
	};
	
	public SignInItemView(Context context) {
		super(context);
		initialize();
	}
	
	public SignInItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void inflate(){
		// Inflates the item layout into this frame. initialize() calls it before any findViewById,
		// so it must attach the views that initialize() looks up.
		LayoutInflater.from(getContext()).inflate(R.layout.signin_item_view, this);
	}
	
	protected void initialize(){
		inflate();
		photoView = (ImageView)findViewById(R.id.photo_view);
		nameView = (TextView)findViewById(R.id.name_view);
		timeView = (TextView)findViewById(R.id.time_view);
		addressView = (TextView)findViewById(R.id.address_view);
		privateView = findViewById(R.id.private_view);
		remarkView = (TextView)findViewById(R.id.remark_view);
		resLayout = (ViewGroup)findViewById(R.id.res_layout);
	}
	
	/**
	 * The model is stored before initResLayout() runs, because that method reads the images from
	 * the field. The private marker is shown only when the record is not public.
	 */
	public void setModel(DSignInModel model){
		this.model = model;
		
		ModuleApiManager.getContactApi().setAvatar(photoView, 1, model.getCheckinUserId(), model.getCheckinUserName());
		nameView.setText(model.getCheckinUserName());
		timeView.setText(DateUtil.displayTime(model.getCheckinTime()));
		addressView.setText(model.getAddress());
		privateView.setVisibility(model.isPublic() ? View.GONE : View.VISIBLE);
		initResLayout();
		// A null or empty description hides the remark view. Otherwise the description goes
		// through the expressions parser before it is shown.
		if(TextUtils.isEmpty(model.getDescription())){
			remarkView.setVisibility(View.GONE);
		}
		else{
			remarkView.setVisibility(View.VISIBLE);
			remarkView.setText(ExpressionsFactory.getInstance().parseExpressionsOfContent(
					2,
					model.getDescription()));
		}
	}
	
	protected void initResLayout(){
		// Any tiles from a previous model are removed first, and the strip is hidden until at
		// least one image parses.
		resLayout.removeAllViews();
		resLayout.setVisibility(View.GONE);
		try {
			// A null images string, malformed JSON, or an entry without "url" or "thumb" throws
			// here or in the loop. The catch below then leaves the strip hidden and empty.
			JSONArray imageArray = new JSONArray(model.getImages());
			if(imageArray.length() == 0)
				return;
			
			// Three parallel lists: index i in each refers to the i-th image, and every entry of
			// groupIds is the same public group id. All three are passed whole to the viewer.
			final ArrayList<String> urls = new ArrayList<String>();
			final ArrayList<String> thumbs = new ArrayList<String>();
			final ArrayList<String> groupIds = new ArrayList<String>();
			int len = imageArray.length();
			for(int i=0; i < len; i++){
				JSONObject imageObject = imageArray.getJSONObject(i);
				urls.add(imageObject.getString("url"));
				thumbs.add(imageObject.getString("thumb"));
				groupIds.add(CommonStatic.getDiskPublicGroupId());
			}
			
			resLayout.setVisibility(View.VISIBLE);
			
			// A single image gets the same square tile as the others, plus a maximum width and
			// height, with adjustViewBounds set.
			if(imageArray.length() == 1){
				final JSONObject imageObject = imageArray.getJSONObject(0);
				final ImageView imageView = new ImageView(getContext());
				imageView.setAdjustViewBounds(true);
				imageView.setBackgroundColor(0xffd9d9d9);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
				imageView.setMaxWidth(SignInBusiness.SIGNIN_IMAGE_MAX_IMAGE_WIDTH);
				imageView.setMaxHeight(SignInBusiness.SIGNIN_IMAGE_MAX_IMAGE_HEIGHT);
				resLayout.addView(imageView);
				
				final String url = HttpRequestClient.getFileUrl(urls.get(0));
				DisplayImageOptions imageOptions = DropboxObject.createDropboxDisplayImageOption(CommonStatic.getDiskPublicGroupId());
				File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(url);
				// When the full image is already in the disc cache it is shown directly with the
				// group's display options, and no thumbnail is loaded.
				if(imageRawFile.exists())
					ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
				else{
					// Show the thumbnail first; fall back to the full image if it fails
					ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(imageObject.getString("thumb")), imageView, null, new EmptyImageLoadingListener(){
						String lastImageUri;
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							super.onLoadingStarted(imageUri, view);
							lastImageUri = imageUri;
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							// The fallback runs only when the failed URI is the one this listener
							// last saw start loading, so a failure is answered with the full image
							// at most for the load it belongs to.
							if(imageUri.equals(lastImageUri)){
								ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
							}
						}
					} );
				}
				
				imageView.setOnClickListener(new OnClickListener() {
					@Override
	            	public void onClick(View v) {
						// The cast needs this view's context to be an Activity. Index 0 opens the
						// viewer on the only image.
						ModuleApiManager.getMicroblogApi().startMicroblogPictureActivity(
								(Activity)getContext(), 0, urls, thumbs, groupIds);
					}
				});
			}
			else{
				// Multiple images each get a 75 dip square tile, added in array order. For three
				// entries, tapping the second tile passes finalI = 1, so the viewer opens on the
				// second picture.
				int len2 = imageArray.length();
				for(int i=0; i < len2; i++){
		        	final JSONObject imageObject = imageArray.getJSONObject(i);
	            	final ImageView imageView = new ImageView(getContext());
	            	imageView.setAdjustViewBounds(true);
	            	imageView.setBackgroundColor(0xffd9d9d9);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            	imageView.setLayoutParams(new ViewGroup.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
					resLayout.addView(imageView);
					// A final copy of the loop index, so each click listener keeps its own tile's
					// position.
					final int finalI = i;
					final String url = HttpRequestClient.getFileUrl(urls.get(finalI));
					DisplayImageOptions imageOptions = DropboxObject.createDropboxDisplayImageOption(CommonStatic.getDiskPublicGroupId());
					if(DirectoryUtil.UNLIMITED_DISC_CACHE.get(url).exists())
						ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
					else{
						ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(imageObject.getString("thumb")), imageView, new EmptyImageLoadingListener(){
							String lastImageUri;
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								super.onLoadingStarted(imageUri, view);
								lastImageUri = imageUri;
							}
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								if(imageUri.equals(lastImageUri)){
									ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
								}
							}							
						});
					}
					imageView.setOnClickListener(new OnClickListener() {
						@Override
		            	public void onClick(View v) {
							ModuleApiManager.getMicroblogApi().startMicroblogPictureActivity(
									(Activity)getContext(), finalI, urls, thumbs, groupIds);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
