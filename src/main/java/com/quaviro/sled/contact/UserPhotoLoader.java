/*
 * Shows a contact avatar in an ImageView. A placeholder is set at once, either a bitmap of the
 * name's last character when the compile flag allows it or the default photo, and the shared image
 * loader then replaces it with the remote image when a URL exists. Any pending load for the view
 * is cancelled first, so a reused view does not receive an older request's image.
 */
package com.quaviro.sled.contact;

import android.text.TextUtils;
import android.widget.ImageView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.FontBitmap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.extension.BGImageLoader;

/**
 * 联系人用户图片加载器
 */
public class UserPhotoLoader {
	protected ImageLoader imageLoader;
	
	protected static UserPhotoLoader instance;
	/**
	 * The first call creates the instance and attaches the shared BGImageLoader; later calls
	 * return the same object.
	 */
	public static UserPhotoLoader getInstance() {
		if (instance == null) {
			instance = new UserPhotoLoader();
			instance.imageLoader = BGImageLoader.getInstance();
		}
		return instance;
	}
	
	public void setImageView(ImageView imageView, String name, String remoteUrl) {
		setImageView(imageView, name, remoteUrl, 0);
	}
	
	public void setImageView(ImageView imageView, String name, String remoteUrl, int round) {
		imageLoader.cancelDisplayTask(imageView);
		if (ATCompileUtil.ATContact.IS_SUPPORT_USER_LAST_FONT_IMAGE
                && !TextUtils.isEmpty(name)) {
			// Only the final character is drawn, e.g. "Zhang" gives "g"; the isEmpty check keeps
			// substring from getting index -1.
			String lastName = name.substring(name.length() - 1);
			imageView.setImageBitmap(FontBitmap.getInstance().getFontBitmap(imageView, lastName));
		} else {
			FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_default_user_photo);
		}
		if (!TextUtils.isEmpty(remoteUrl)) {
			// A round of 0 passes null options, so the loader uses its defaults; any other value
			// builds options that cache in memory and on disc and draw corners rounded by that
			// value.
			DisplayImageOptions options = round == 0 ? null : new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new RoundedBitmapDisplayer(round)).build();
			imageLoader.displayImage(remoteUrl, imageView, options);
		}
	}
	
	public void setImageView(ImageView imageView, DUserModel userModel) {
		setImageView(imageView, userModel, CommonStatic.ROUND_SIZE, true);
	}
	
	public void setImageView(ImageView imageView, DUserModel userModel, int round, boolean withCompress) {
		imageLoader.cancelDisplayTask(imageView);
		if (userModel == null) {
			imageView.setImageResource(R.drawable.contact_default_user_photo);
			return ;
		}
		if (ATCompileUtil.ATContact.IS_SUPPORT_USER_LAST_FONT_IMAGE) {
			String name = userModel.getName();
			// An empty name draws a single space, so the font bitmap still replaces whatever the
			// view showed before.
			String displayText = TextUtils.isEmpty(name) ?
					" " : name.substring(name.length() - 1);
			imageView.setImageBitmap(FontBitmap.getInstance().getFontBitmap(imageView, displayText));
		} else {
			imageView.setImageResource(R.drawable.contact_default_user_photo);
		}
		String remoteUrl = userModel.getAvatar();
		if (!TextUtils.isEmpty(remoteUrl)) {
			// The avatar value is first made into a full file URL; with compression, width=150 and
			// height=150 are appended to ask for a smaller image.
			remoteUrl = HttpRequestClient.getFileUrl(remoteUrl);
			if (withCompress) {
				remoteUrl = RequestContext
						.appendQueryParam(remoteUrl, "width", "150");
				remoteUrl = RequestContext
						.appendQueryParam(remoteUrl, "height", "150");
			}
			DisplayImageOptions options = round == 0 ? null : new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new RoundedBitmapDisplayer(round)).build();
			imageLoader.displayImage(remoteUrl, imageView, options);
		}
	}
}
