/*
 * Builds a dialog whose body previews the ShareParam and whose channel list has one button per id
 * that Share.availableChannel returns for the type. A tap dismisses the dialog and passes channel,
 * type, param and callback to the same Share, so the result reaches the callback only if the host
 * forwards its activity results to that instance.
 */
package com.quaviro.sdk.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaviro.sdk.share.bean.ShareItemBean;
import com.quaviro.sdk.share.view.ShareContentSelectView;

/**
 * 带界面的分享：弹出对话框，上面显示要分享的内容，下面列出该类型可用的渠道，
 * 选中一个渠道后交给Share分享，结果通过回调返回；取消对话框回调onCancel。
 */
public class ShareUI {
	private static final String TAG = "ShareUI";
	/**
	 * CHANNELS and CHANNEL_NAMES are parallel: the name at index i labels the id at index i, so
	 * both must change together.
	 */
	private static final String[] CHANNELS = {"WXSceneSession", "WXSceneTimeline", "QQ", "QZone", "weibo"};
	private static final String[] CHANNEL_NAMES = {"微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"};
	private FragmentActivity mActivity;
	private Share mShare;

	public ShareUI(FragmentActivity activity) {
		// Makes a Share that this object keeps privately, with no getter, so the host has no way
		// to forward activity results to it.
		this(activity, new Share(activity));
	}

	/**
	 * share是宿主转发onNewIntent/onActivityResult的那个Share，选中的渠道用它分享，结果才能回到回调
	 */
	public ShareUI(FragmentActivity activity, Share share) {
		mActivity = activity;
		mShare = share;
	}

	/**
	 * 弹出渠道选择
	 * @param type 分享类型，比如文字、App、图片等
	 * @param param 分享内容
	 * @param callback 分享结果反馈
	 * @return 0：已弹出选择框，-1：分享内容为空，-2：分享内容类型不支持
	 */
	public int share(final String type, final ShareParam param, final Share.Callback callback) {
		Log.i(TAG, "#share type = " + type);
		if (param == null) {
			return -1;
		}
		// A null list is reported as -2; an empty array passes and shows a dialog with no channel
		// buttons.
		String[] channels = mShare.availableChannel(type);
		if (channels == null) {
			return -2;
		}

		View view = LayoutInflater.from(mActivity).inflate(R.layout.share_ui_dialog, null);
		ShareContentSelectView contentView = (ShareContentSelectView) view.findViewById(R.id.share_ui_content);
		// The preview shows title, description and targetUrl; thumbUrl and jumpUrl are not
		// displayed.
		contentView.setBean(new ShareItemBean(param.getTitle(), param.getDesc(), param.getTargetUrl()));
		contentView.findViewById(R.id.rb_select).setVisibility(View.GONE);

		final AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.share_ui_title)
				.setView(view)
				.setNegativeButton(R.string.share_ui_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel(), unlike dismiss(), fires the cancel listener, so this button
						// also reports onCancel.
						dialog.cancel();
					}
				})
				.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});

		LinearLayout channelLayout = (LinearLayout) view.findViewById(R.id.share_ui_channels);
		for (final String channel : channels) {
			Button button = new Button(mActivity);
			button.setText(channelName(channel));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss rather than cancel, so picking a channel does not also report
					// onCancel; the returned code is only logged.
					dialog.dismiss();
					int result = mShare.share(channel, type, param, callback);
					Log.i(TAG, "#share channel = " + channel + " and result = " + result);
				}
			});
			channelLayout.addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		dialog.show();
		return 0;
	}

	private static String channelName(String channel) {
		for (int i = 0; i < CHANNELS.length; i++) {
			if (CHANNELS[i].equals(channel)) {
				return CHANNEL_NAMES[i];
			}
		}
		// An id missing from CHANNELS is shown as the raw id, so an id "sms" would label its
		// button "sms".
		return channel;
	}
}
