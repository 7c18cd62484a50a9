/*
 * Shows a map location in one of two modes chosen by the "is_view" extra. In view mode it parses a
 * JSON location, from a chat message or from extras, then places a red marker with an info window
 * and zooms to it. In pick mode it starts the Baidu location client and arms an 11 s failure
 * timer, then shows the first usable fix. When IS_LOCATION_SUPPORT_MOVE is on, the user can drag
 * the map and a reverse geocode of the map centre supplies the address. locInfoBean is shared
 * state written by the fix listener, handler, POI and geocode callbacks, and OK returns it as JSON
 * in the result intent.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.WrapMapView;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends CMBaseActivity implements View.OnClickListener,OnGetGeoCoderResultListener{
	public static final int FROM_CHAT = 0;//来源聊天信息
	/**
	 * Read from the "from" extra; only FROM_MICROBLOG together with is_edit reveals the delete
	 * button, in showCustomOverlay.
	 */
	public static final int FROM_MICROBLOG = 1;//来源微博
	
	private View btnOk;
	private View btnBack;
	private View btnDel;
	private View locAddrPb;//地址刷新ProgressBar
	private TextView locAddrInfo;//地理位置信息
	private View locGreenMark;//中心位置绿色标记
	private View locMarkShadow;//标记阴影
	private View loadingLayout;
	private View locInfoLayout;//显示位置底部的整个布局（包括地址，刷新进度条）
	
	/**
	 * True shows an existing location read-only; false lets the user pick the current position.
	 */
	private boolean isView = false;
	/**
	 * Only read in view mode.
	 */
	private boolean isEdit = false;
	private int fromWhere = FROM_CHAT;
	
	private MapView mMapView;
	private BaiduMap baiduMap;
	/**
	 * Created in initData: parsed from JSON in view mode, or empty in pick mode and then filled by
	 * a fix or the map centre.
	 */
	private LocationInfo locInfoBean;
	private LocationClient locClient;
	private MessageModel message;
	private WrapMapView wrapMapView;
	private BDLocationListenner locationListenner;
	private final static String[] KEYS = {"公园", "KTV", "电影院", "景点", "餐馆", "麦当劳", "肯德基", "必胜客", "饭店", "医院", "学校", "企业"};
	/**
	 * Its results arrive in onGetReverseGeoCodeResult because onCreate registers this activity as
	 * the listener; it is destroyed in onDestroy.
	 */
	GeoCoder mSearch = GeoCoder.newInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_location);
		initView();
		// Needs mMapView, so it must come after initView.
		baiduMap = mMapView.getMap();
		locClient = new LocationClient(getApplicationContext());
    	locationListenner = new BDLocationListenner();
    	locClient.registerLocationListener(locationListenner);
		mSearch.setOnGetGeoCodeResultListener(this);
		// Uses locClient and baiduMap, so it runs after both are set and before initData starts
		// the client with these options.
		initLocationOption();//初始定位相关信息
		initData();
		removeLogo();
	}
	
	/**
	 * Hides the map view's child at index 1 only when it is an ImageView or ZoomControls; any
	 * other child is left as is.
	 */
	private void removeLogo() {
	   View child = mMapView.getChildAt(1);
		if(child != null && (child instanceof ImageView || child instanceof ZoomControls)){
			child.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        mMapView.onResume();
        // The POI search is created on every resume and destroyed in onPause, so it exists only
        // while the screen is in the foreground.
        if(ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE) {
	        mPoiSearch = PoiSearch.newInstance();
	        mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
				@Override
				public void onGetPoiResult(PoiResult poiResult) {
					// A missing result only shows a toast; a found list is not used further here.
					if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
						Toast.makeText(LocationActivity.this, "未找到结果", Toast.LENGTH_LONG)
								.show();
						return;
					}
				}

				@Override
				public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
					String addrStr = poiDetailResult.getAddress();
					LogPrint.debug("addr str: " + poiDetailResult.getAddress());
					// A blank detail address falls back to the same path as the handler: take the
					// map centre and reverse-geocode it.
					if(addrStr != null && !addrStr.equals("")) {
						locInfoBean.addrStr = addrStr;
						updateAddrStr(locInfoBean);
					} else {
						LatLng latLng = baiduMap.getMapStatus().target;
						locInfoBean.latitude = latLng.latitude;
						locInfoBean.longitude = latLng.longitude;
						locInfoBean.addrStr = null;
						LogPrint.debug("loc info: " + locInfoBean);
						mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
					}
				}
			});
        }
    }
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	   // Coordinates were already written by the caller, so only the address is filled;
	   // updateAddrStr then refreshes the label, recentres and stops the client.
	   if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
		   locInfoBean.addrStr = result.getAddress();
		   updateAddrStr(locInfoBean);
	   } else {
	       Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
	   }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        mMapView.onPause();
        if(mPoiSearch != null) {
        	mPoiSearch.destroy();
        	mPoiSearch = null;
        }
	}
	  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending failure timer so its toast and finish do not run after the activity is
		// destroyed.
		handler.removeCallbacks(getLocationTimer);
		mMapView.onDestroy();
		mSearch.destroy();
		// In view mode the client is never started, hence the isStarted check.
		if(locClient != null && locClient.isStarted()) {
			locClient.stop();
		}
	}
	
	private void initView() {
		btnOk = this.findViewById(R.id.location_btn_ok);
		btnDel = this.findViewById(R.id.location_btn_del);
		btnBack = this.findViewById(R.id.btn_back);
		locAddrPb = this.findViewById(R.id.location_bd_pb);
		locGreenMark = this.findViewById(R.id.location_bd_mark);
		locMarkShadow = this.findViewById(R.id.location_bd_mark_shadow);
		loadingLayout = this.findViewById(R.id.location_loading_layout);
		locInfoLayout = this.findViewById(R.id.location_bd_info_layout);
		mMapView = (MapView)this.findViewById(R.id.location_bd_mapview);
		locAddrInfo = (TextView)this.findViewById(R.id.location_bd_addr_info);
		wrapMapView = (WrapMapView)this.findViewById(R.id.location_bd_myview);
		
		btnBack.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnDel.setOnClickListener(this);
	}
	
	/**
	 * Message 0 is sent 1 s after the finger lifts; it takes the map centre as the new location,
	 * clears the old address and requests a reverse geocode, which continues in
	 * onGetReverseGeoCodeResult. The same handler also runs getLocationTimer.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips the request when the screen is closing, so no geocode is started for a
			// finished activity.
			if(isFinishing()) return;
			LatLng latLng = baiduMap.getMapStatus().target;
			locInfoBean.latitude = latLng.latitude;
			locInfoBean.longitude = latLng.longitude;
			locInfoBean.addrStr = null;
			
			LogPrint.debug("loc info: " + locInfoBean);
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
		}
	};

	private void initData() {
		// Without the move feature the centre mark, its shadow and the bottom address bar are
		// hidden; the location is shown as a marker overlay instead.
		if(!ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE) {
			locInfoLayout.setVisibility(View.GONE);
			locMarkShadow.setVisibility(View.GONE);
			locGreenMark.setVisibility(View.GONE);
		}
		isView = getIntent().getBooleanExtra("is_view", false);
		fromWhere = getIntent().getIntExtra("from", FROM_CHAT);
		if(isView) {
			isEdit = getIntent().getBooleanExtra("is_edit", false);
			locInfoLayout.setVisibility(View.GONE);
			locGreenMark.setVisibility(View.GONE);
			locMarkShadow.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);

			String locAddr;
			String locAccount;
			if(fromWhere == FROM_CHAT) {
				message = (MessageModel)getIntent().getParcelableExtra("message");
				// The chat message content is the JSON location string parsed below.
				locAddr = message.getContent();
				String currId = SharedPrefManager.getInstance(getApplicationContext()).getLoginUserId();

				// Own messages are labelled "我"; anyone else's use the sender name.
				if(message.getFromId().equals(currId)) {
					locAccount = "我";
					showCustomOverlay(locInfoBean, R.drawable.location_mark_red, "我");
				} else {
					locAccount = message.getFromName();
				}


			} else {
				locAddr = getIntent().getStringExtra("loc_addr");
				locAccount = getIntent().getStringExtra("name");
				// A missing name defaults to "我".
				if(locAccount == null) locAccount = "我";
			}
			
			try {
				// The JSON must hold latitude, longitude and addr; any missing key throws
				// JSONException, which shows a toast and closes the screen.
				locInfoBean = new LocationInfo(locAddr);
				showCustomOverlay(locInfoBean, R.drawable.location_mark_red, locAccount);
				// Zoom 17 matches the default set in initLocationOption.
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
						new LatLng(locInfoBean.latitude, locInfoBean.longitude),17);
				baiduMap.setMapStatus(mapStatusUpdate); 
				loadingLayout.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this.getApplicationContext(), "获取地理位置信息失败!", Toast.LENGTH_LONG).show();
				this.finish();
			}
		} else {
			// This fires 1 s after the client's own 10000 ms timeout. Only a GPS, network or offline
			// fix cancels it.
			handler.postDelayed(getLocationTimer, 11000);
			// Left empty until the first usable fix fills it.
			locInfoBean = new LocationInfo();
			locClient.start();
			if(ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE) {
				// The listener returns false so the map still receives the gestures and can pan.
				wrapMapView.setOnTouchListener(new View.OnTouchListener() {
					private boolean hasPlay = false;
		 			@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
						// Each lift cancels any pending message 0 and schedules a new one 1000 ms
						// later, so only the last drag is geocoded: lifts at 0 ms and 600 ms give
						// one request at 1600 ms.
						case MotionEvent.ACTION_UP:
							handler.removeMessages(0);
							hasPlay = false;
							locInfoLayout.setVisibility(View.VISIBLE);
							locAddrInfo.setVisibility(View.GONE);
							locAddrPb.setVisibility(View.VISIBLE);
							
							Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(),
									R.anim.location_mark_anim);//初始化动画
							Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(),
									R.anim.location_mark_shadow_anim);
							
							animation1.setDuration(300);//设置动画时间
							animation2.setDuration(300);//设置动画时间
							
							locGreenMark.startAnimation(animation1);//开始动画
							locMarkShadow.startAnimation(animation2);
							handler.sendEmptyMessageDelayed(0, 1000);
							break;
						case MotionEvent.ACTION_MOVE:
							// hasPlay makes the bar hiding and text clearing happen once per drag;
							// it is reset on lift.
							if(!hasPlay) {
								hasPlay = true;
								locInfoLayout.setVisibility(View.GONE);
								locAddrInfo.setText("");
							}
							break;
						case MotionEvent.ACTION_DOWN:
							
							break;
						}
						return false;
					}
				});
			}
		} 
	}
	
	/**
	 * Runs if no usable fix cancels it in time; it closes the screen without setting a result.
	 */
	private Runnable getLocationTimer = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "获取位置信息失败", Toast.LENGTH_LONG).show();
			finish();
		}
	};
	
	private void initLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//设置是否使用gps  
		option.setAddrType("all");//返回的定位结果包含地址信息  
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度  
		// The client reports every 5000 ms until updateAddrStr or showOverlay stops it after the
		// first usable fix.
		option.setScanSpan(5000);
		option.disableCache(true);
		option.setIsNeedAddress(true);
		option.setLocationNotify(true);
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPriority(1);
		option.setTimeOut(10000);
		locClient.setLocOption(option);
      	// Sets zoom 17 before any fix arrives, so the first recentring keeps that level.
      	baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(17).build()));
      	baiduMap.setMyLocationEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// Back sets no result, so the caller receives Activity's default canceled result.
		if(v.getId() == btnBack.getId()) {
			this.finish();
		} else if(v.getId() == btnDel.getId()) {
			// Delete returns RESULT_OK with an intent lacking the "location" extra, which is all
			// that tells it apart from OK.
			Intent it = new Intent();
			setResult(Activity.RESULT_OK, it);
			this.finish();
		} else if(v.getId() == btnOk.getId()) {
			Intent it = new Intent();
			try {
				// If serialisation fails no result is set, but the screen still closes.
				it.putExtra("location", locInfoBean.objToJsonStr());
				setResult(Activity.RESULT_OK, it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.finish();
		}
	}
	
	/**
	 * Used in pick mode without the move feature: recentres, uses a green marker for isSelf or a
	 * red one otherwise, then stops the client so later fixes are not shown.
	 */
	public void showOverlay(LocationInfo locInfo, String locUser) {
		LatLng latLng = new LatLng(locInfo.latitude, locInfo.longitude);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		baiduMap.setMapStatus(u);
		if(locInfo.isSelf) {
			showCustomOverlay(locInfo, R.drawable.location_mark_green1, locUser);
		} else {
			showCustomOverlay(locInfo, R.drawable.location_mark_red, locUser);
		} 
		if(locClient != null && locClient.isStarted()) {
			locClient.stop();
		}
	}
	
	/**
	 * Adds a marker and an info window at the location; any exception is printed and swallowed,
	 * leaving the map as it was at that point.
	 */
	public void showCustomOverlay(LocationInfo locInfo, int markBgId, String locUser) {
		try {
			LogPrint.debug("location info: " + locInfo);
			loadingLayout.setVisibility(View.GONE);
			LatLng latLng = new LatLng(locInfo.latitude, locInfo.longitude);
			BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(markBgId);
			OverlayOptions option = new MarkerOptions().position(latLng).icon(bd);
			if(mMapView != null) {
				baiduMap.addOverlay(option);
				//获取自定义布局View
				LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View layout = inflater.inflate(R.layout.ui_location_info_layout, null);
			    View pb = layout.findViewById(R.id.location_info_layout_pb);
			    // The delete button only appears for an editable microblog location.
			    if(fromWhere == FROM_MICROBLOG && isEdit) {
				    btnDel.setVisibility(View.VISIBLE);
			    }
			    // A blank or whitespace-only address leaves the window's progress bar showing
			    // instead of the text.
			    if(locInfo.addrStr != null && !locInfo.addrStr.trim().equals("")) {
				    TextView tv = (TextView)layout.findViewById(R.id.location_info_layout_loc_info);
				    tv.setText("[" + locUser + "的位置]\r\n" + locInfo.addrStr);
				    pb.setVisibility(View.GONE);
				    tv.setVisibility(View.VISIBLE);
			    }
			    //创建浮动图层对象,传入自定义布局
			    InfoWindow infoWindow = new InfoWindow(layout, latLng, 0);
			    //显示浮动图层
			    baiduMap.showInfoWindow(infoWindow);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared end point for the fix listener, POI detail and reverse geocode: shows the address
	 * under "[我的位置]" with null as empty, recentres the map and stops the client.
	 */
	public void updateAddrStr(LocationInfo locInfo) {
		locAddrPb.setVisibility(View.GONE);
		locAddrInfo.setVisibility(View.VISIBLE);
		locAddrInfo.setText("[我的位置]\r\n" + (locInfo.addrStr == null? "" : locInfo.addrStr));
		LatLng latLng = new LatLng(locInfo.latitude, locInfo.longitude);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		baiduMap.setMapStatus(u);
		if(locClient != null && locClient.isStarted()) {
			locClient.stop();
		}
	}
	
	/**
	 * Mutable holder; the constructor and objToJsonStr use the same keys, latitude, longitude and
	 * addr.
	 */
	class LocationInfo {
		/**
		 * Defaults to true, which selects the green marker in showOverlay.
		 */
		public boolean isSelf = true;
		public double latitude;
		public double longitude;
		public String addrStr;
		public LocationInfo() {
			
		}
		
		public LocationInfo(String content) throws JSONException {
			JSONObject json = new JSONObject(content);
			latitude = json.getDouble("latitude");
			longitude = json.getDouble("longitude");
			addrStr = json.getString("addr");
		}
		
		/**
		 * Builds its JSON from the activity's locInfoBean fields.
		 */
		public String objToJsonStr() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("latitude", locInfoBean.latitude);
			json.put("longitude", locInfoBean.longitude);
			json.put("addr", locInfoBean.addrStr);
			return json.toString();
		}
		
		@Override
		public String toString() {
			String str = "addr: " + addrStr + "; latitude: " + latitude + "; longitude: " + longitude;
			return str;
		} 
	}
	
	/**
	 * Non-null only between onResume and onPause, and only when the move feature is on.
	 */
	PoiSearch mPoiSearch;

	/**
	 * 百度定位监听事件
	 */
	public class BDLocationListenner implements BDLocationListener {
		/**
		 * Only GPS, network or offline fix types are used; any other type is just logged and the
		 * failure timer keeps running.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) { 
			LogPrint.debug("DEBUG", "onReceiveLocation");
			if (location == null || (location.getLocType() != BDLocation.TypeGpsLocation
					&& location.getLocType() != BDLocation.TypeNetWorkLocation
					&& location.getLocType() != BDLocation.TypeOffLineLocation))
				LogPrint.debug("DEBUG", "location unavailable");
			else {
				// The first usable fix cancels the failure timer and hides the loading view.
				handler.removeCallbacks(getLocationTimer);
				loadingLayout.setVisibility(View.GONE);
				// The text is for the debug log only; GPS fixes add speed and satellites, network
				// fixes add province, city, district and address.
				StringBuffer sb = new StringBuffer(256);
				sb.append("time : ");
				sb.append(location.getTime());
				sb.append("\nerror code : ");
				sb.append(location.getLocType());
				sb.append("\nlatitude : ");
				sb.append(location.getLatitude());
				sb.append("\nlontitude : ");
				sb.append(location.getLongitude());
				sb.append("\nradius : ");
				sb.append(location.getRadius());
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					sb.append("\nspeed : ");
					sb.append(location.getSpeed());
					sb.append("\nsatellite : ");
					sb.append(location.getSatelliteNumber());
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					sb.append("\n省：");
					sb.append(location.getProvince());
					sb.append("\n市：");
					sb.append(location.getCity());
					sb.append("\n区/县：");
					sb.append(location.getDistrict());
					sb.append("\naddr : ");
					String addrStr = location.getAddrStr();  
					sb.append(addrStr);
				}

				sb.append("\nsdk version : ");
				sb.append(locClient.getVersion());
				sb.append("\nisCellChangeFlag : ");
				sb.append(location.isCellChangeFlag());

				LogPrint.debug(sb.toString());
				// Copies the fix into the shared bean read by OK.
				locInfoBean.isSelf = true;
				locInfoBean.latitude = location.getLatitude();
				locInfoBean.longitude = location.getLongitude();
				locInfoBean.addrStr = location.getAddrStr();
				// The move feature shows the address in the bottom bar; otherwise a marker
				// labelled "我" is drawn.
				if(ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE) {
					updateAddrStr(locInfoBean);
				} else {
					showOverlay(locInfoBean, "我");
				}
			}
		}
	}
    
}
