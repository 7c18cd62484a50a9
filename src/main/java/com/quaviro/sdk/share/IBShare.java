/*
 * Contract for one share channel: one method per content kind, each taking a title and description
 * plus only the URIs that kind uses, while the inherited methods carry the channel app's reply
 * back to the implementation.
 */
package com.quaviro.sdk.share;

/**
 * 一个分享渠道（微信、QQ、QQ空间、微博）的实现，结果通过setCallback给的回调返回。
 */
public interface IBShare extends IShareActivity {

	public void shareText(String title, String text);

	public void shareImage(String title, String desc, String imageUrl);

	public void shareVoice(String title, String desc, String imageUri, String voiceUri, String targetUri);

	public void shareMusic(String title, String desc, String imageUri, String musicUri, String targetUri);

	public void shareVideo(String title, String desc, String imageUri, String videoUri, String targetUri);

	public void shareWebPage(String title, String desc, String imageUri, String webUri);

	public void shareFile(String title, String desc, String imageUri, String fileUri);

	public void shareApp(String title, String desc, String imageUri, String appId, String targetUri);

	public void setCallback(Share.Callback callback);
}
