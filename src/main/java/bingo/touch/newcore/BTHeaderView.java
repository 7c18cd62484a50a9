/*
 * A native header bar whose title, back, close, left, right and dropdown controls pass user taps
 * to the host as CordovaInterface.onMessage calls, such as "backFromHead", "exit" or
 * "fireDocumentEvent" with an event name. initialize inflates the layout and wires the fixed
 * controls. Later, initWithConfig, or initWithJsonParams through Gson, sets visibility, colour and
 * the optional buttons. setCordovaInterface must be called before the first tap, because every
 * listener uses that field.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.UnitConverter;
import com.google.gson.extension.GsonFactory;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONObject;

public class BTHeaderView extends FrameLayout {
	protected CordovaInterface cordovaInterface;
	/**
	 * 44 dp converted to pixels once per instance through the application context, used as the
	 * inflated row's height.
	 */
	protected int height = UnitConverter
			.dip2px(BaseApplication.Instance, 44.0F);
	protected View rootView,backView,closeView;
	protected TextView titleView;
	protected View leftButtonLayout;
	protected TextView leftButtonTextView;
	protected ImageView leftButtonImageView;
	protected View rightButtonLayout;
	protected TextView rightButtonTextView;
	protected ImageView rightButtonImageView;
	protected HeaderDropView moreView = null;

	public BTHeaderView(Context context) {
		super(context);
		initialize();
	}

	public BTHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BTHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	protected void initialize() {
		// Inflated without a parent and then added with an explicit height, so the layout's own
		// root height is not used.
		rootView = inflate(getContext(), R.layout.bt_header_view, null);
		addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
		backView = rootView.findViewById(R.id.back_view);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cordovaInterface.onMessage("backFromHead", null);
			}
		});
		closeView = rootView.findViewById(R.id.close_view);
		closeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cordovaInterface.onMessage("exit", null);
			}
		});
		titleView = (TextView) rootView.findViewById(R.id.title_view);
		titleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cordovaInterface.onMessage("fireDocumentEvent", "onTitleClick");
			}
		});
		// Looked up from this view rather than rootView; both find the same children because
		// rootView is the only child.
		leftButtonLayout = findViewById(R.id.left_button_layout);
		leftButtonTextView = (TextView) findViewById(R.id.left_button_text_view);
		leftButtonImageView = (ImageView) findViewById(R.id.left_button_image_view);

		rightButtonLayout = findViewById(R.id.right_button_layout);
		rightButtonTextView = (TextView) findViewById(R.id.right_button_text_view);
		rightButtonImageView = (ImageView) findViewById(R.id.right_button_image_view);
		
		moreView = (HeaderDropView) rootView.findViewById(R.id.more_view);
		// Hidden until setMoreItems supplies non-empty data.
		moreView.setVisibility(View.INVISIBLE);
		moreView.setOnItemClickListener(onMoreItemClickListener);
	}
	
	/**
	 * Maps each dropdown key from Constants to a host message. Share items go out as "invokeJS"
	 * with a JS method name, and unknown keys are ignored.
	 */
	protected HeaderDropView.OnItemClickListener onMoreItemClickListener = new HeaderDropView.OnItemClickListener() {
		@Override
		public void onClick(String key) {
			if(key.equals(Constants.NATIVE_REFRESH_BUTTON)){
				cordovaInterface.onMessage("refresh", null);
			}else if(key.equals(Constants.NATIVE_TOFRIENT_BUTTON)){
				InvokeJsData invokeJsData = new InvokeJsData();
				invokeJsData.setMethodName("nativeShareToFriends");
				cordovaInterface.onMessage("invokeJS", invokeJsData);
			}else if(key.equals(Constants.NATIVE_SHARE_BUTTON)){
				InvokeJsData invokeJsData = new InvokeJsData();
				invokeJsData.setMethodName("nativeShareToBlog");
				cordovaInterface.onMessage("invokeJS", invokeJsData);
			}else if(key.equals(Constants.NATIVE_PASTE_BUTTON)){
				cordovaInterface.onMessage("pasteUrl", null);
			}else if(key.equals(Constants.NATIVE_BROSWER_BUTTON)){
				cordovaInterface.onMessage("openBrowser", null);
			}else if(key.equals(Constants.NATIVE_DEBUGURL_BUTTON)){
				cordovaInterface.onMessage("showDebugDialog", null);
			}
		}
	};

	public void setCordovaInterface(CordovaInterface cordovaInterface) {
		this.cordovaInterface = cordovaInterface;
	}
	
	public void initWithConfig(BTHeaderConfig headerConfig){
		// GONE rather than INVISIBLE, so a hidden header takes no layout space.
		setVisibility(headerConfig.isShowActionBar() ? View.VISIBLE : View.GONE);
		
		titleView.setText(headerConfig.getTitle());
		
		// parseColor throws IllegalArgumentException on a colour string it cannot read.
		setBackgroundColor(Color.parseColor(headerConfig.getBackground()));
		
		closeView.setVisibility(headerConfig.isShowClose() ? View.VISIBLE : View.GONE);
		backView.setVisibility(headerConfig.isShowBack() ? View.VISIBLE : View.GONE);
		
		JSONObject leftButton = headerConfig.getLeftButton();
		JSONObject rightButton = headerConfig.getRightButton();
		
		if(leftButton == null){
			leftButtonLayout.setVisibility(View.GONE);
		}else{
			leftButtonLayout.setVisibility(View.VISIBLE);
			final String icon = JsonUtil.getString(leftButton, "icon");
			final String text = JsonUtil.getString(leftButton, "text");
			final String event = JsonUtil.getString(leftButton, "event");
			// A null or empty icon value shows the text label; otherwise the image view is shown
			// instead.
			if(TextUtils.isEmpty(icon)){
				leftButtonTextView.setVisibility(View.VISIBLE);
				leftButtonImageView.setVisibility(View.GONE);
				
				leftButtonTextView.setText(text);
			}else{
				leftButtonTextView.setVisibility(View.GONE);
				leftButtonImageView.setVisibility(View.VISIBLE);
			}
			// Each call replaces the previous listener, so a tap fires the event from the latest
			// config.
			leftButtonLayout.setOnClickListener(new BTHeaderView.OnClickListener() {
				@Override
				public void onClick(View v) {
					cordovaInterface.onMessage("fireDocumentEvent", event);
				}
			});
		}
		
		if(rightButton == null){
			rightButtonLayout.setVisibility(View.GONE);
		}else{
			rightButtonLayout.setVisibility(View.VISIBLE);
			// A missing type counts as "normal". For example, {"text":"Save","event":"onSave"}
			// shows a Save label that fires onSave.
			String type = JsonUtil.getString(rightButton, "type",
					"normal");
			
			if(type.equals("dropdown")){
				// a dropdown button is left visible without further setup
			}else if(type.equals("normal")){
				final String icon = JsonUtil.getString(rightButton, "icon");
				final String text = JsonUtil.getString(rightButton, "text");
				final String event = JsonUtil.getString(rightButton, "event");
				if(TextUtils.isEmpty(icon)){
					rightButtonTextView.setVisibility(View.VISIBLE);
					rightButtonImageView.setVisibility(View.GONE);
					
					rightButtonTextView.setText(text);
				}else{
					rightButtonTextView.setVisibility(View.GONE);
					rightButtonImageView.setVisibility(View.VISIBLE);
				}
				rightButtonLayout.setOnClickListener(new BTHeaderView.OnClickListener() {
					@Override
					public void onClick(View v) {
						cordovaInterface.onMessage("fireDocumentEvent", event);
					}
				});
			}else{
				// Any type other than "dropdown" or "normal" hides the right button.
				rightButtonLayout.setVisibility(View.GONE);
			}
		}
	}
	
	public void initWithJsonParams(JSONObject params){
		// A null params object falls back to a fresh BTHeaderConfig, which hides the bar;
		// otherwise Gson maps the JSON into the config fields.
		BTHeaderConfig headerConfig = params == null ? new BTHeaderConfig() : GsonFactory.createGsonBuilder().create().fromJson(params.toString(), BTHeaderConfig.class);
		initWithConfig(headerConfig);
	}
	
	public void setMoreItems(final String data){
		// Posted to the view's queue, so the change lands on the UI thread even when the caller is
		// on another thread.
		post(new Runnable() {
			@Override
			public void run() {
				if(TextUtils.isEmpty(data)){
					moreView.setVisibility(View.INVISIBLE);
				}else{
					moreView.setVisibility(View.VISIBLE);
					moreView.setData(moreView.getNewData(data));
				}
			}
		});
	}
	
	public void setTitle(String title){
		titleView.setText(title);
	}
	
	public void setHeaderColor(int headerColor){
		// Takes a packed colour int, unlike initWithConfig, which parses a string.
		setBackgroundColor(headerColor);
	}
}
