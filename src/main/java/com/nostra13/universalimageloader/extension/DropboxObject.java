/*
 * Carries a group id as the downloader extra for an image request, and BGImageDownloader sends it
 * as a groupId header. The static factories wrap a new instance into display options. The second
 * factory also sets decoding options and a scale type, with memory and disk caching switched on.
 */
package com.nostra13.universalimageloader.extension;

import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 包装了显示图片的附加参数
 * 
 */
public class DropboxObject {
	protected String groupId;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public DropboxObject(String groupId) {
		super();
		this.groupId = groupId;
	}

	public static DisplayImageOptions createDropboxDisplayImageOption(String groupId) {
		return ImageLoaderExtraHelper.createDisplayImageOption(new DropboxObject(groupId));
	}
	
	public static DisplayImageOptions createDropboxDisplayImageOption(String groupId, BitmapFactory.Options decodingOptions,
            ImageScaleType imageScaleType) {
		return new DisplayImageOptions.Builder()
		.extraForDownloader(new DropboxObject(groupId))
		.decodingOptions(decodingOptions).imageScaleType(imageScaleType).cacheInMemory().cacheOnDisc().build();
	}
}
