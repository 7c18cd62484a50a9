/*
 * Sends content to a share channel chosen by name. The channel name picks an implementation, which
 * is built with the app key stored for it, and the type name picks which share method runs and
 * which content fields it receives. The keys must be set before sharing, because the
 * implementation is built when the share is made. The last implementation built is kept, so
 * activity events can be passed on to it. availableChannel reports which channels suit a type.
 */
package com.quaviro.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.quaviro.sdk.share.bean.ShareContentBean;
import com.quaviro.sdk.share.impl.QQShareImpl;
import com.quaviro.sdk.share.impl.QZoneShareImpl;
import com.quaviro.sdk.share.impl.WXShareImpl;
import com.quaviro.sdk.share.impl.WeiboShareImpl;

public class Share implements IShareActivity{
	/**
	 * Holds the implementation from the latest share call. It is null before the first share and
	 * after a share to an unrecognised channel.
	 */
	private IBShare share;
	private static final String TAG = "Share";
	private String WX_APP_KEY = null;
	private String QQ_APP_KEY = null;
	private String WEIBO_APP_KEY = null;
	private Activity mActivity;
	
	public Share(Activity context) {
		mActivity = context;
	}
	
	/**
	 * 设置微信的appKey
	 * @param appKey
	 */	
	public void setWXKey(String appKey) {
		WX_APP_KEY = appKey;
	}
	
	/**
	 * 设置QQ的appKey
	 * @param appKey
	 */	
	public void setQQKey(String appKey) {
		QQ_APP_KEY = appKey;
	}
	
	/**
	 * 设置Weibo的appKey
	 * @param appKey
	 */	
	public void setWeiboKey(String appKey) {
		WEIBO_APP_KEY = appKey;
	}
	
	/**
	 * 获取分享内容对应的渠道
	 * @param type
	 * @return
	 */	
	public String[] availableChannel(String type) {
		// "App" gives the two WeChat scenes and "File" gives only the session scene. Any other
		// non-null type, including an unknown one, gives all five channels, and null gives null.
		String[] channels = {"WXSceneTimeline", "WXSceneSession", "QZone", "QQ", "weibo"};
		if (type == null) {
			channels = null;
		} else if ("App".equals(type)) {
			channels = new String[] {"WXSceneTimeline", "WXSceneSession"};
		} else if ("File".equals(type)) {
			channels = new String[] {"WXSceneSession"};
		}
		return channels;
	}

	/**
	 * SMS, Link and unknown channels build nothing and return null.
	 */
	private IBShare initShare(String channel) {
		// Cleared first, so an unrecognised channel leaves no older implementation behind to
		// receive activity events.
		share = null;
		if ("WXSceneTimeline".equals(channel)) {
			share = new WXShareImpl(mActivity, WX_APP_KEY, 1);
		} else if ("WXSceneSession".equals(channel)) {
			share = new WXShareImpl(mActivity, WX_APP_KEY, 0);
		} else if ("QZone".equals(channel)) {
			share = new QZoneShareImpl(mActivity, QQ_APP_KEY, 0);
		} else if ("QQ".equals(channel)) {
			share = new QQShareImpl(mActivity, QQ_APP_KEY, 0);
		} else if ("weibo".equals(channel)) {
			share = new WeiboShareImpl(mActivity, WEIBO_APP_KEY, 0);
		} else if ("SMS".equals(channel)) {
		} else if ("Link".equals(channel)) {
		}
		
		return share;
	}

	/**
	 * 分享
	 * @param channel 分享渠道
	 * @param type 分享类型，比如文字、App、图片等
	 * @param param 分享内容
	 * @param callback 分享结果反馈
	 * @return 0：成功，其它失败
	 */	
	public int share(String channel, String type, ShareParam param, Callback callback) {
		// The checks run in order: null param gives -1, null type gives -2, null channel gives -3,
		// and an unrecognised channel gives -4. A return of 0 means only that these passed. An
		// unrecognised type calls no share method and still returns 0.
		int result = 0;
		Log.i(TAG, "#share channel = " + channel + " and type = " + type);
		if (param == null) {
			Log.i(TAG, "#share 分享内容为空");
			result = -1;
		} else if (type == null) {
			Log.i(TAG, "#share 分享内容类型不支持");
			result = -2;
		} else if (channel == null) {
			Log.i(TAG, "#share 渠道不正确");
			result = -3;
		} else {
			share = initShare(channel);
			if (share == null) {
				Log.i(TAG, "#share 分享失败");
				result = -4;
			} else {
				if (callback != null) {
					share.setCallback(callback);
				}
				if (type.equals("App")) {
					// For App content the fourth argument is always null.
					share.shareApp(param.getTitle(), param.getDesc(), param.getThumbUrl(), null, param.getTargetUrl());
				} else if (type.equals("File")) {
					share.shareFile(param.getTitle(), param.getDesc(), param.getThumbUrl(), param.getTargetUrl());
				} else if (type.equals("ImageText")) {
					share.shareImage(param.getTitle(), param.getDesc(), param.getThumbUrl());
				} else if (type.equals("Music")) {
					share.shareMusic(param.getTitle(), param.getDesc(), param.getThumbUrl(), param.getTargetUrl(), param.getJumpUrl());
				} else if (type.equals("Text")) {
					share.shareText(param.getTitle(), param.getDesc());
				} else if (type.equals("Video")) {
					// Video content goes through shareWebPage, as Webpage does.
					share.shareWebPage(param.getTitle(), param.getDesc(), param.getThumbUrl(), param.getTargetUrl());
				} else if (type.equals("Voice")) {
					share.shareVoice(param.getTitle(), param.getDesc(), param.getThumbUrl(), param.getTargetUrl(), param.getJumpUrl());
				} else if (type.equals("Webpage")) {
					share.shareWebPage(param.getTitle(), param.getDesc(), param.getThumbUrl(), param.getTargetUrl());
				}
			}
		}
		return result;
	}
	
	/**
	 * 分享
	 * @param channel 分享渠道
	 * @param bean 定义了（分享渠道）可支持的分享内容的类（对象）
	 * @param callback 分享结果反馈
	 * @return 0：成功，其它失败
	 */	
	public int share(String channel, ShareContentBean bean, Share.Callback callback) {
		int result = 0;
		String type = bean == null ? null : bean.getType();
		Log.i(TAG, "#share channel = " + channel + " and type = " + type);
		if (bean == null) {
			Log.i(TAG, "#share 分享内容为空");
			result = -1;
		} else if (type == null) {
			Log.i(TAG, "#share 分享内容类型不支持");
			result = -2;
		} else if (channel == null) {
			Log.i(TAG, "#share 渠道不正确");
			result = -3;
		} else {
			share = initShare(channel);
			if (share == null) {
				Log.i(TAG, "#share 分享失败");
				result = -4;
			} else {
				if (callback != null) {
					share.setCallback(callback);
				}
				if (type.equals("App")) {
					share.shareApp(bean.getTitle(), bean.getDesc(), bean.getThumbUrl(), null, bean.getTargetUrl());
				} else if (type.equals("File")) {
					share.shareFile(bean.getTitle(), bean.getDesc(), bean.getThumbUrl(), bean.getTargetUrl());
				} else if (type.equals("ImageText")) {
					share.shareImage(bean.getTitle(), bean.getDesc(), bean.getThumbUrl());
				} else if (type.equals("Music")) {
					share.shareMusic(bean.getTitle(), bean.getDesc(), bean.getThumbUrl(), bean.getTargetUrl(), bean.getJumpUrl());
				} else if (type.equals("Text")) {
					share.shareText(bean.getTitle(), bean.getDesc());
				} else if (type.equals("Video")) {
					share.shareWebPage(bean.getTitle(), bean.getDesc(), bean.getThumbUrl(), bean.getTargetUrl());
				} else if (type.equals("Voice")) {
					share.shareVoice(bean.getTitle(), bean.getDesc(), bean.getThumbUrl(), bean.getTargetUrl(), bean.getJumpUrl());
				} else if (type.equals("Webpage")) {
					share.shareWebPage(bean.getTitle(), bean.getDesc(), bean.getThumbUrl(), bean.getTargetUrl());
				}
			}
		}
		return result;
	}
	
	/**
	 * 分享
	 * @param type 分享类型，比如文字、App、图片等
	 * @param param 分享内容
	 * @param callback 分享结果反馈
	 * @return 0：成功，其它失败
	 */	
	public int shareWithUI(String type, ShareParam param, Callback callback) {
		// mActivity must be a FragmentActivity, or this cast throws ClassCastException. ShareUI
		// receives this Share, and its return code is passed on as is.
		ShareUI shareUI = new ShareUI((FragmentActivity)mActivity, this);
		return shareUI.share(type, param, callback);
	}
	
	public interface Callback {
		/**
		 * 分享成功的回调
		 */		
		public void onSuccess();
		/**
		 * 分享失败的回调
		 */
		public void onFail(String message);
		/**
		 * 分享取消的回调
		 */
		public void onCancel();
	}
	

	@Override
	public void onNewIntent(Intent intent) {
		// The event goes only to the implementation from the latest share, if there is one.
		if (share != null) {
			share.onNewIntent(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (share != null) {
			share.onActivityResult(requestCode, resultCode, data);
		}		
	}
}
