/*
 * Lets the user pick a map location by combining a Baidu MapView, held inside a WrapMapView, with
 * a marker column pinned above the centre of the view. The view observes one LocationInfo at a
 * time; every location or address change recenters the map, refreshes the address bubble and
 * notifies the OnBDLocationViewListener. loadCurrentLocationInfo covers the map with a loading
 * overlay until the LocationClient delivers a usable fix, then selects that position. With
 * dragging on, each finished touch bounces the marker, clears the address, reads the map centre
 * after a velocity-based delay and reverse-geocodes it, and the result flows back through the
 * LocationInfo into update.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;

import java.util.Observable;
import java.util.Observer;

/**
 * Registered as observer of at most one LocationInfo at a time, the one held in locationInfo;
 * setSelectorLocationInfo swaps the registration.
 */
public class BDLocationView extends RelativeLayout implements Observer {
	/**
	 * Id of a zero-size view centred in the layout; the marker column is placed ABOVE it, so the
	 * bottom of the marker image touches the map centre.
	 */
	protected static final int CENTER_VIEW_ID = 99;
	/**
	 * Read by initSelectorView for the column's first visibility; setCanDrag changes it
	 * afterwards.
	 */
	protected boolean canDrag = false;
	protected WrapMapView wrapMapView;
	protected MapView mapView;
	protected LocationInfo locationInfo;
	protected OnBDLocationViewListener onBDLocationViewListener;
	/**
	 * Keeps initSelectorView from adding the anchor and marker column more than once.
	 */
	protected boolean isSelectorInited = false;
	protected TextView addressView;
	protected ProgressBar addressLoadingView;
	protected ImageView indicatorView;
	protected ViewGroup centerAddressLayout;
	/**
	 * Obtained on the first touch and then shared by every later gesture; it only feeds the delay
	 * computed on release.
	 */
	protected VelocityTracker velocityTracker;
	/**
	 * Created by the first setCanDrag(true), reused by later calls, destroyed and cleared by
	 * destory.
	 */
	private GeoCoder geoCoder;
	
	public BDLocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public BDLocationView(Context context) {
		super(context);
		initialize();
	}

	public BDLocationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * Runs from every constructor; the map is built in code, so XML attributes do not configure
	 * it.
	 */
	public void initialize() 
	{
		mapView = new MapView(getContext());
		mapView.showZoomControls(true);
		wrapMapView = new WrapMapView(getContext());
		wrapMapView.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutParams rlp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(wrapMapView, rlp);
		removeLogo();
	}
	
	private void removeLogo() {
		// 隐藏mapView的第二个子元素（地图角标）
		View child = mapView.getChildAt(1);
		// Only an ImageView or ZoomControls at index 1 is hidden; a missing second child or any
		// other type is left alone. INVISIBLE keeps the space it takes.
		if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
			child.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The client is stopped only if started, so this works even if no location was ever requested.
	 * geoCoder is nulled, so a later setCanDrag(true) makes a new one.
	 */
	public void destory() {
		if(locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
		if(geoCoder != null) {
			geoCoder.destroy();
			geoCoder = null;
		}
		mapView.onDestroy();
	}
	
	public void onResume() {
		if(mapView != null) {
			mapView.onResume();
		}
	}
	
	public void onPause() {
		if(mapView != null) {
			mapView.onPause();
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
	}
	
	public void onRestoreInstanceState(Bundle outState) {
	}
	
	/**
	 * Builds the selector views first because update writes to addressView and addressLoadingView.
	 * A null argument starts locating and recurses with the fix.
	 */
	public void setSelectorLocationInfo(LocationInfo locationInfo) {
		initSelectorView();
		// Detached before locating, so during a null-argument lookup the old object no longer
		// drives the view, though getSelected still returns it until the fix arrives.
		if(this.locationInfo != null) this.locationInfo.deleteObserver(this);
		if(locationInfo == null) {
			loadCurrentLocationInfo(new Method.Action1<BDLocationView.LocationInfo>() {
				@Override
				public void invoke(LocationInfo data) {
					setSelectorLocationInfo(data);
				}
			});
		} else {
			this.locationInfo = locationInfo;
			this.locationInfo.addObserver(this);
			// Passing null as data runs both branches of update, so the map recenters and the
			// bubble shows the address or the spinner.
			update(this.locationInfo, null);
		}
	}
	
	protected void initSelectorView() {
		if(!isSelectorInited) {
			isSelectorInited = true;
			View centerView = new View(getContext());
			centerView.setId(CENTER_VIEW_ID);
			LayoutParams rlp = new LayoutParams(0, 0);
			// -1 is RelativeLayout.TRUE for verb-only rules such as CENTER_IN_PARENT.
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			addView(centerView, rlp);
			
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			rlp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			// Aligning the column's bottom to the top of the zero-size anchor puts the marker's
			// tip on the map centre.
			rlp.addRule(RelativeLayout.ABOVE, CENTER_VIEW_ID);
			addView(linearLayout, rlp);
			centerAddressLayout = linearLayout;
			
			RelativeLayout relativeLayout = new RelativeLayout(getContext());
			relativeLayout.setGravity(Gravity.CENTER);
			relativeLayout.setBackgroundResource(R.drawable.location_selector_addr_bg);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayout.addView(relativeLayout, llp);
			
			indicatorView = new ImageView(getContext());
			indicatorView.setImageResource(R.drawable.location_selector_mark_green);
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayout.addView(indicatorView, llp1);
			
			addressView = new TextView(getContext());
			addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
			addressView.setTextColor(Color.WHITE);
			rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeLayout.addView(addressView, rlp);
			
			int size = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 20.0f);
			addressLoadingView = new ProgressBar(getContext());
			rlp = new RelativeLayout.LayoutParams(size, size);
			addressLoadingView.setLayoutParams(rlp);
			// Inserted at index 0, so it draws beneath the text; update keeps exactly one of the
			// two visible.
			relativeLayout.addView(addressLoadingView, 0);
			
			// A later setCanDrag changes this directly, since this block runs only once.
			centerAddressLayout.setVisibility(canDrag ? View.VISIBLE : View.GONE);
		}
	}
	
	protected LocationClient locationClient;
	/**
	 * One client is made lazily from the application context and kept; loadCurrentLocationInfo
	 * stops it after a fix but does not drop it, so later loads restart it with the same options.
	 */
	protected LocationClient getLocationClient() {
		if(locationClient == null) {
			locationClient = new LocationClient(getContext().getApplicationContext());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setAddrType("all");
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(5000); // 定位请求时间间隔
			option.disableCache(true);
			option.setServiceName("com.baidu.location.service_v2.9");
			option.setPriority(1);
			option.setTimeOut(10000);
			
			locationClient.setLocOption(option);
		}
		return locationClient;
	}
	
	/**
	 * Every call adds its own overlay and registers a new listener before starting the client. A
	 * usable fix must be GPS, network or offline type.
	 */
	public void loadCurrentLocationInfo(final Method.Action1<LocationInfo> callback) {
		final View loadingView = getCurrentLocationLoadingView();
		// Added last with MATCH_PARENT params from getCurrentLocationLoadingView, so it covers the
		// map and the marker column until removed.
		addView(loadingView);
		
		final LocationClient locationClient = getLocationClient();
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// On a null or failed fix the overlay, the listener and the client all stay active. A
				// later fix, requested every 5000 ms, can still complete the load.
				if (location == null || (location.getLocType() != BDLocation.TypeGpsLocation
						&& location.getLocType() != BDLocation.TypeNetWorkLocation
						&& location.getLocType() != BDLocation.TypeOffLineLocation)) {
					Toast.makeText(getContext(), "获取地理位置失败！",Toast.LENGTH_LONG).show();
					if(onBDLocationViewListener != null) onBDLocationViewListener.onFail();
					return;
				}
				// The overlay, listener registration and client are released before the result is
				// applied, so the steps below run with the client stopped.
				removeView(loadingView);
				locationClient.unRegisterLocationListener(this);
				locationClient.stop();
				
				LocationInfo li = new LocationInfo();
				li.setLocation(location.getLatitude(), location.getLongitude());
				li.setAddress(location.getAddrStr());
				
				setSelectorLocationInfo(li);
				addCurrentLocationView(li);
				if(callback != null) {
					callback.invoke(li);
				}
				if(onBDLocationViewListener != null) onBDLocationViewListener.onLocationInfoChanged(li);
			}
		});
		
		locationClient.start();
		
	}
	
	/**
	 * A new overlay per call, so each load removes exactly the one it added: black, full size, a
	 * 60dp spinner and a caption with a 20dp top margin.
	 */
	protected View getCurrentLocationLoadingView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		layout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams rlp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(rlp);
		
		ProgressBar progressBar = new ProgressBar(getContext());
		int size = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 60.0f);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(size, size);
		layout.addView(progressBar, llp);
		
		TextView textView = new TextView(getContext());
		textView.setText("正在确定你的位置");
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		int margin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, margin, 0, 0);
		layout.addView(textView, llp);
		
		return layout;
	}
	
	public void addCurrentLocationView() {
		loadCurrentLocationInfo(null);
	}
	
	/**
	 * Casts the context to Activity, so the view must be created with an Activity context or this
	 * throws ClassCastException.
	 */
	public void addCurrentLocationView(LocationInfo li) {
		View locationItemView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.mapview_location_item, null);
		TextView textView = (TextView) locationItemView.findViewById(R.id.text_view);
		textView.setText(li.getAddress());
		LatLng ll = new LatLng(li.getLatitude(), li.getLongitude());
		InfoWindow infoWindow = new InfoWindow(locationItemView, ll, 14);
		mapView.getMap().showInfoWindow(infoWindow);
		
		moveto(li);
	}
	
	public LocationInfo getSelected() {
		return locationInfo;
	}
	
	public MapView getMapView() {
		return mapView;
	}
	
	/**
	 * newLatLngZoom sets zoom 14 on each call, so every recenter also resets any zoom the user
	 * chose.
	 */
	public void moveto(final LocationInfo locationInfo) {
		double latitude = locationInfo.getLatitude();
		double longitude = locationInfo.getLongitude();
		LatLng cenpt = new LatLng(latitude, longitude);
		
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(cenpt, 14);
		mapView.getMap().setMapStatus(msu);
	}
	
	/**
	 * True installs the touch handler and shows the marker column; false removes the handler and
	 * hides the column but keeps geoCoder.
	 */
	public void setCanDrag(boolean canDrag) {
		this.canDrag = canDrag;
		
		// Each call with true reuses one GeoCoder and sets a new touch listener.
		if(canDrag) {
			if(geoCoder == null) geoCoder = GeoCoder.newInstance();
			final GeoCoder search = geoCoder;
			search.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
				@Override
				public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
				}
				
				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
					// A failed or null result leaves the address null from the touch release, so
					// the bubble keeps showing its spinner.
					if(reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
						// Writes to whichever LocationInfo is selected when the result arrives.
						locationInfo.setAddress(reverseGeoCodeResult.getAddress());
					}
				}
			});
			// Set on the wrapper rather than the map; returning false below lets the map still
			// receive every event for panning.
			wrapMapView.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int actionMasked = event.getActionMasked();
					
					if(velocityTracker == null) {
						velocityTracker = VelocityTracker.obtain();
					}
					velocityTracker.addMovement(event); 
					
					// Only the end of a gesture triggers the bounce, the address reset and the
					// centre lookup.
					if(actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP) {
						if(locationInfo != null) {
							// Raises the marker by half its own height over 300 ms; backAnim then
							// lowers it over another 300 ms.
							final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f);
							animation.setDuration(300);
							animation.setZAdjustment(Animation.ZORDER_BOTTOM);
							animation.setAnimationListener(new EmptyAnimationListener() {
								@Override
								public void onAnimationEnd(Animation _animation) {
									TranslateAnimation backAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
									backAnim.setDuration(300);
									backAnim.setAnimationListener(new EmptyAnimationListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											
										}
									});
									indicatorView.clearAnimation();
									indicatorView.startAnimation(backAnim);
								}
							});
							indicatorView.clearAnimation();
							indicatorView.startAnimation(animation);
							// Clearing the address notifies update, which swaps the text for the
							// spinner while the lookup runs.
							locationInfo.setAddress(null);
							
							// 根据滑动速度计算读取地图中心点的延迟时间
							velocityTracker.computeCurrentVelocity(200);
							long animationTime = (long) (Math.abs(velocityTracker.getXVelocity()) + Math.abs(velocityTracker.getYVelocity())) + 300;
							
							postDelayed(new Runnable() {
								@Override
								public void run() {
									// Read after the delay so the map has settled. setLocation
									// recenters through update, then the geocoder result sets the
									// address.
									LatLng cenpt = mapView.getMap().getMapStatus().target;
									locationInfo.setLocation(cenpt.latitude, cenpt.longitude);
									
									search.reverseGeoCode(new ReverseGeoCodeOption().location(cenpt));
								}
							}, animationTime);
						}
					}
					
					return false;
				}
			});
			if(centerAddressLayout != null) centerAddressLayout.setVisibility(View.VISIBLE);
		} else {
			// Clearing the listener stops the bounce and centre lookups; the tracker and geocoder
			// stay allocated.
			wrapMapView.setOnTouchListener(null);
			if(centerAddressLayout != null) centerAddressLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		LocationInfo locationInfo = (LocationInfo)observable;
		if((data == null) || ("location".equals(data))) {
			moveto(locationInfo);
			if(onBDLocationViewListener != null) onBDLocationViewListener.onLocationInfoChanged(locationInfo);
		}
		if((data == null) || ("address".equals(data))) {
			// Both null and an empty string count as still loading.
			if(TextUtils.isEmpty(locationInfo.getAddress())) {
				addressView.setVisibility(View.GONE);
				addressLoadingView.setVisibility(View.VISIBLE);
			} else {
				addressView.setVisibility(View.VISIBLE);
				addressLoadingView.setVisibility(View.GONE);
				addressView.setText(locationInfo.getAddress());
			}
			if(onBDLocationViewListener != null) onBDLocationViewListener.onLocationInfoChanged(locationInfo);
		}
	}
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing BDLocationView. Each setter
	 * marks the object changed and notifies with the key that update branches on.
	 */
	public class LocationInfo extends Observable {
		protected double latitude;
		protected double longitude;
		protected String address;
		
		public void setLocation(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
			setChanged();
			notifyObservers("location");
		}
		
		public double getLatitude() {
			return latitude;
		}
		
		public double getLongitude() {
			return longitude;
		}
		
		public void setAddress(String address) {
			this.address = address;
			setChanged();
			notifyObservers("address");
		}
		
		public String getAddress() {
			return address;
		}
		
		@Override
		public LocationInfo clone() {
			LocationInfo cloneObject = new LocationInfo();
			cloneObject.setLocation(latitude, longitude);
			cloneObject.setAddress(address);
			return cloneObject;
		}
	}
	
	public void setOnBDLocationViewListener(OnBDLocationViewListener onBDLocationViewListener) {
		this.onBDLocationViewListener = onBDLocationViewListener;
	}

	/**
	 * onFail fires on every null or failed fix and may come more than once. onLocationInfoChanged
	 * can repeat for the same data.
	 */
	public interface OnBDLocationViewListener {
		/**
		 * Receives the selected object itself, not a copy, so later edits to it are visible to the
		 * receiver.
		 */
		public void onLocationInfoChanged(LocationInfo locationInfo);
		public void onFail();
	}
}
