/*
 * Shows one check-in record, received as a serialized "model" extra, on a detail screen with its
 * address, optional description, receivers, attached images and a map marker at its coordinates.
 * onCreateView2 reads the model before the layout is inflated. initViews then binds the views and
 * calls setViews, which fills each section from signInModel and calls initResLayout to build the
 * image thumbnails. The map is a BDLocationView whose resume, pause, destroy and saved-state calls
 * are forwarded from the fragment lifecycle. A one-time layout listener caps the scrolling detail
 * area so the map keeps a minimum height.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.business.SignInBusiness;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DSignInModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BDLocationView;
import com.quaviro.sled.view.SignInItemView;
import com.quaviro.sled.view.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.extension.DropboxObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInDetailFragment extends CMBaseFragment {
	protected View backView;
	protected View headBarLayout;
	protected View scrollView;
	protected BDLocationView locationSelector;
	protected View addressLayout;
	protected TextView addressView;
	protected View receiverLayout;
	protected TextView receiverView;
	protected View descriptionLayout;
	protected TextView descriptionView;
	protected ViewGroup resLayout;
	protected boolean isItemLayoutExpand = false;
	protected int itemHeight;
	/**
	 * Filled by initData before any view binding; setViews and the image loaders dereference it
	 * directly, so the "model" extra must be present.
	 */
	protected DSignInModel signInModel;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Runs before inflation and before initViews, because setViews reads signInModel.
		initData();
		
		return inflater.inflate(R.layout.signin_detail_activity, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		locationSelector.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		locationSelector.onPause();
	}
	
	@Override
	public void onDestroy() {
		locationSelector.destory();	
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Map state is written here, and read back in onViewStateRestored, only while isActive is
		// set.
		if(isActive)
			locationSelector.onSaveInstanceState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		if(isActive)
			locationSelector.onRestoreInstanceState(savedInstanceState);
		
		super.onViewStateRestored(savedInstanceState);
	}
	
	protected void initData()
	{
		signInModel = (DSignInModel)getIntent().getSerializableExtra("model");
	}
	
	@Override
	protected void initViews() {
		super.initViews();

		this.backView = findViewById(R.id.back_view);
		this.headBarLayout = findViewById(R.id.head_bar_layout);
		this.scrollView = findViewById(R.id.scroll_view);
		this.locationSelector = (BDLocationView)findViewById(R.id.location_selector);
		this.addressLayout = findViewById(R.id.address_layout);
		this.addressView = (TextView)findViewById(R.id.address_view);
		this.receiverLayout = findViewById(R.id.receiver_layout);
		this.receiverView = (TextView)findViewById(R.id.receiver_view);
		this.descriptionLayout = findViewById(R.id.description_layout);
		this.descriptionView = (TextView)findViewById(R.id.description_view);
		this.resLayout = (ViewGroup)findViewById(R.id.res_layout);
		
		// setViews needs every view looked up above to be found in the inflated layout.
		setViews();
	}
	
	protected void setViews()
	{
		addressView.setText(signInModel.getAddress());
		
		// A null or empty description hides the text view; any other text goes through
		// ExpressionsFactory before display.
		if(TextUtils.isEmpty(signInModel.getDescription()))
			descriptionView.setVisibility(View.GONE);
		else
		{
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(ExpressionsFactory.getInstance().parseExpressionsOfContent(2, signInModel.getDescription()));
		}
		
		// Receiver text is chosen in order: a fixed everyone-visible label for public check-ins,
		// then the stored receiver names, and only when both are absent the JSON id list is
		// resolved locally.
		if(signInModel.isPublic())
		{
			receiverView.setText("所有人可见");
		}
		else if(!TextUtils.isEmpty(signInModel.getCheckinReceiversName()))
		{
			receiverView.setText(signInModel.getCheckinReceiversName());
		}
		else {
			try {
				// Each id is tried as a user first, then as a group; ids matching neither are
				// skipped. For ["a","b","c"], where a is a user named A, b a group named B and c
				// unknown, the text becomes "A,B".
				JSONArray userIdArray = new JSONArray(signInModel.getCheckinReceivers());
				ArrayList<String> nameList = new ArrayList<String>();
				int len = userIdArray.length();
				for(int i=0; i<len; i++)
				{
					String id = userIdArray.getString(i);
					DUserModel userModel = DUserModel.getUserById(id);
					if(userModel != null)
						nameList.add(userModel.getName());
					else {
						DGroupModel groupModel = DGroupModel.getById(id);
						if(groupModel != null)
							nameList.add(groupModel.getName());
					}
				}
				String text = ArrayUtil.join(nameList, ",");
				receiverView.setText(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		initResLayout();
		
		// The marker is added 200 ms later on the root view's queue rather than immediately;
		// latitude and longitude are stored as strings and parsed here.
		rootView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				BDLocationView.LocationInfo locationInfo = locationSelector.new LocationInfo();
				locationInfo.setLocation(Double.parseDouble(signInModel.getLatitude()), Double.parseDouble(signInModel.getLongitude()));
				locationInfo.setAddress(signInModel.getAddress());
				locationSelector.addCurrentLocationView(locationInfo);
			}
		}, 200);
		
		// The description section is hidden only when neither images nor description text are
		// showing; initResLayout has already run, so resLayout's visibility is final here.
		if(resLayout.getVisibility() != View.VISIBLE && descriptionView.getVisibility() != View.VISIBLE)
			descriptionLayout.setVisibility(View.GONE);
		
		ViewUtil.setItemStyle(new View[] {
				addressLayout, receiverLayout, descriptionLayout
		}, ViewUtil.BG_RES2, true);
		
		// measure(0, 0) gives the head bar a measured height before layout. The cap is display
		// height minus status bar, head bar and a 160 dp map minimum, e.g. 1920 - 75 - 144 - 480
		// (160 dp at density 3) = 1221 px.
		headBarLayout.measure(0, 0);
		int mapMinHeight = (int)UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 160);
		final int maxScrollView = UnitConverter.getDisplayHeight(getActivity()) - UnitConverter.getStatuBarHeight(getActivity()) - headBarLayout.getMeasuredHeight() - mapMinHeight;
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the height is checked and capped only on the
				// first layout pass.
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if(scrollView.getHeight() > maxScrollView)
				{
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
					rlp.height = maxScrollView;
					scrollView.setLayoutParams(rlp);
				}
			}
		});
	}
	
	protected void initResLayout()
	{
		// Starts empty and hidden, so an empty or unparsable image list shows no images.
		resLayout.removeAllViews();
		resLayout.setVisibility(View.GONE);
		try {
			JSONArray imageArray = new JSONArray(signInModel.getImages());
			if(imageArray.length() == 0)
				return;
			
			final ArrayList<String> urls = new ArrayList<>();
			final ArrayList<String> thumbs = new ArrayList<>();
			// Three parallel lists, one entry per image, passed together to the picture viewer;
			// every groupIds entry is the public disk group id.
			final ArrayList<String> groupIds = new ArrayList<>();
			
			int len = imageArray.length();
			for(int i=0; i<len; i++)
			{
				JSONObject imageObject = imageArray.getJSONObject(i);
				urls.add(imageObject.getString("url"));
				thumbs.add(imageObject.getString("thumb"));
				groupIds.add(CommonStatic.getDiskPublicGroupId());
			}
			
			resLayout.setVisibility(View.VISIBLE);
			// A single image gets the same square size plus max width and height limits; several
			// images are added in order without those limits.
			if(imageArray.length() == 1)
			{
				JSONObject imageObject = imageArray.getJSONObject(0);
				
				final ImageView  imageView = new ImageView(getActivity());
				imageView.setAdjustViewBounds(true);
				imageView.setBackgroundColor(0xFFD9D9D9);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(SignInItemView.IMAGE_SIZE, SignInItemView.IMAGE_SIZE));
				imageView.setMaxWidth(SignInBusiness.SIGNIN_IMAGE_MAX_IMAGE_WIDTH);
				imageView.setMaxHeight(SignInBusiness.SIGNIN_IMAGE_MAX_IMAGE_HEIGHT);
				
				resLayout.addView(imageView);
				
				// The thumbnail loads first, and lastImageUri records the URI whose loading
				// started so the fallback reacts only to that request. The fallback loads the full
				// image from urls with a Dropbox display option and no listener, so a second
				// failure triggers no further retry.
				ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(imageObject.getString("thumb")), imageView, null, new EmptyImageLoadingListener() {
					String lastImageUri;
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						lastImageUri = imageUri;
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);

						// Fall back to the full image when the thumbnail fails to load
						if(imageUri.equals(lastImageUri))
							ImageLoader.getInstance()
							 .displayImage(HttpRequestClient.getFileUrl(urls.get(0)),
									 imageView, DropboxObject.createDropboxDisplayImageOption(CommonStatic.getDiskPublicGroupId()));
					}
				});
				imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the picture viewer at index 0 with all images, thumbnails and
							// group ids.
							ModuleApiManager.getMicroblogApi().startMicroblogPictureActivity(getActivity(), 0, 
									urls, thumbs, groupIds);
						}
				});
			}
			else {
				
				int imageCount = imageArray.length();
				for(int i=0; i<imageCount; i++)
				{
					JSONObject imageObject = imageArray.getJSONObject(i);
					final ImageView  imageView = new ImageView(getActivity());
					imageView.setAdjustViewBounds(true);
					imageView.setBackgroundColor(0xFFD9D9D9);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(SignInItemView.IMAGE_SIZE, SignInItemView.IMAGE_SIZE));
			
					resLayout.addView(imageView);
					
					// Captured copy of i, so the failure fallback and the click handler pick this
					// view's url and viewer index.
					final int finalI = i;
					ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(imageObject.getString("thumb")), imageView, new EmptyImageLoadingListener() {
						String lastImageUri;
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							super.onLoadingStarted(imageUri, view);
							lastImageUri = imageUri;
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
	
							if(imageUri.equals(lastImageUri))
								ImageLoader.getInstance()
								 .displayImage(HttpRequestClient.getFileUrl(urls.get(finalI)),
										 imageView, DropboxObject.createDropboxDisplayImageOption(CommonStatic.getDiskPublicGroupId()));
						}
					});
					
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ModuleApiManager.getMicroblogApi().startMicroblogPictureActivity(getActivity(), finalI, 
									urls, thumbs, groupIds);
						}
					});
				}
			}
		} catch (Exception e) {
			// An entry missing "url" or "thumb" throws in the first loop, before resLayout is made
			// visible, so no images appear; the error is only printed.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back closes the hosting screen.
				finish();
			}
		});
	}
}
