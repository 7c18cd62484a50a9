/*
 * Mutable bean of share content, one getter and setter per field with no checks or defaults, so
 * any field stays null until set.
 */
package com.quaviro.sdk.share;

/**
 * 分享内容：类型（Text、ImageText、Webpage、Music、Voice、Video、App、File）、
 * 标题、描述、缩略图地址、目标地址和跳转地址。
 */
public class ShareParam {
	private String type;
	private String title;
	private String desc;
	private String thumbUrl;
	/**
	 * ShareUI takes its share type as a separate argument, so the type stored here is not what
	 * picks the channels there.
	 */
	private String targetUrl;
	private String jumpUrl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getJumpUrl() {
		return jumpUrl;
	}

	public void setJumpUrl(String jumpUrl) {
		this.jumpUrl = jumpUrl;
	}
}
