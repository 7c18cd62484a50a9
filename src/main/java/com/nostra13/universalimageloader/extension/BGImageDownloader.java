/*
 * Resolves image URIs for the image loader into input streams. getStream strips the cache tag that
 * BGImageLoader appends. It maps disk, store and scheme-less URIs to file-storage URLs, optionally
 * sized by a ThumbObject extra, and fetches them through getStreamFromNetwork, while other schemes
 * fall to the base downloader. Network fetches go through connectTo, which handles 404 avatar
 * responses and 401 retries, and connectToCore, which builds each HTTP request from the shared
 * client context.
 */
package com.nostra13.universalimageloader.extension;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import bingo.touch.newcore.utils.GraphicsHelper;

import com.quaviro.sled.exception.EmptyAvatarException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.JsonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONException;

/**
 * 扩展了原BaseImageDownloader. 扩展获取InputStream的方式. (DISK 和 DRAWABLE)
 */
public class BGImageDownloader extends BaseImageDownloader {

	public BGImageDownloader(Context context) {
		super(context);
	}

	@Override
	public InputStream getStream(String imageUri, Object extra)
			throws IOException {
		// The tag must be removed first, otherwise Scheme.ofUri and the file id would include the
		// size suffix that BGImageLoader added only to keep cache entries apart.
		imageUri = BGImageLoader.cropNoMeanUri(imageUri);
		ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(imageUri);
		switch (scheme) {
		case DISK:
		case STORE:
			// crop removes the scheme prefix, leaving the file id that is passed to the storage
			// client.
			String fileId = scheme.crop(imageUri);
			String getFileUrl = "";
			// A ThumbObject extra asks the storage client for a URL bounded by its max height and
			// width; without one the full-size file URL is used.
			if (extra instanceof ThumbObject) {
				ThumbObject to = ((ThumbObject) extra);
				getFileUrl = FileStorageClient.getInstance().makeGetFileUrl(
						fileId, to.getMaxHeight(), to.getMaxWidth());
			} else {
				getFileUrl = FileStorageClient.getInstance()
						.makeGetFileUrl(fileId);
			}
			return getStreamFromNetwork(getFileUrl, extra);
		case UNKNOWN:
			// 没有协议的绝对Id

			String getFileUrl2 = FileStorageClient.getInstance()
					.makeGetFileUrl(imageUri);
			return getStreamFromNetwork(getFileUrl2, extra);
		default:
			break;

		}
		// DRAWABLE and every other scheme go to the base class, which dispatches by scheme to
		// overrides such as getStreamFromDrawable.
		return super.getStream(imageUri, extra);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra)
			throws IOException {
		InputStream is = null;
		// An InputStreamObject extra supplies the stream directly, so no request is made and the
		// URL is ignored; if obtaining it throws, the error is printed and null is returned.
		if (extra instanceof InputStreamObject) {
			try {
				InputStreamObject streamObject = (InputStreamObject) extra;
				is = streamObject.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ResponseContext responseContext = connectTo(imageUri, extra);
			int redirectCount = 0;
			// 跟随重定向, 最多5次
			while (responseContext.getStatusCode() / 100 == 3
					&& redirectCount < 5) {
				// The loop runs only for 3xx codes; a redirect without a Location header stops the
				// following, and that 3xx response is used as it is.
				String location = JsonUtil.getString(
						responseContext.getHeaders(), "Location");
				if (location == null)
					break;
				imageUri = URI.create(imageUri).resolve(location).toString();
				responseContext = connectTo(imageUri, extra);
				redirectCount++;
			}
			is = new ContentLengthInputStream(new BufferedInputStream(
					responseContext.getData(), 32768),
					(int) responseContext.getContentLength());
		}
		// On the network path the response data is wrapped in a 32768-byte buffer and a
		// ContentLengthInputStream carrying the response length cast to int, so the loader knows
		// the expected size.
		return is;
	}
	
	/**
	 * Sends the request with the Authorization header first. A 404 carrying an empty avatar header
	 * raises EmptyAvatarException; a 404 with no avatar header or a non-empty one is returned
	 * unchanged. A 401 is retried once without Authorization, and if that also gets 401 a token
	 * refresh is attempted and the 401 response is still returned.
	 */
	private ResponseContext connectTo(String imageUri, Object extra) throws IOException
	{
		ResponseContext ret = connectToCore(imageUri, extra, true);
		if(ret.getStatusCode() == 404)
		{
			// header names are case-insensitive: "avatar" may arrive as "Avatar"
			try {
				Object avatarHeader = JsonUtil.getNoCasePascalKey(ret.getHeaders(), "avatar");
				if(avatarHeader != null) {
					String avatar = avatarHeader.toString();
					if(TextUtils.isEmpty(avatar))
					{
						throw new EmptyAvatarException();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(ret.getStatusCode() == 401)
		{
			ret = connectToCore(imageUri, extra, false);
			if(ret.getStatusCode() == 401) {
				try {
					HttpRequestClient.updateToken();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Throws IOException when building or sending the request throws; the exception is also printed.
	 */
	private ResponseContext connectToCore(String imageUri, Object extra, boolean isAuthorization) throws IOException {
		ResponseContext response = null;
		try {
			// Each call starts from a fresh context from the shared client; on the retry path its
			// Authorization header is removed below.
			RequestContext ctx = HttpRequestClient.createRequestContext();
			ctx.setUrl(imageUri);
			
			if(!isAuthorization)
			{
				ctx.getHeaders().remove("Authorization");
			}
			// A DropboxObject extra adds its group id as a groupId request header, on both the
			// first attempt and the 401 retry.
			if (extra instanceof DropboxObject) {
				DropboxObject to = ((DropboxObject) extra);
				ctx.addHeader("groupId", to.getGroupId());
			}
			HttpRequest request = new HttpRequest();
			response = request.request(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}
		return response;
	}


	@Override
	protected InputStream getStreamFromDrawable(String imageUri, Object extra) {
		// The part after the drawable scheme is read as a numeric resource id, or, if it does not
		// parse, as a drawable resource name looked up in the app package.
		String drawableIdString = ImageDownloader.Scheme.DRAWABLE.crop(imageUri);
		int drawableId;
		try {
			drawableId = Integer.parseInt(drawableIdString);
		} catch (Exception e) {
			drawableId = context.getResources().getIdentifier(drawableIdString,
					"drawable", context.getPackageName());
		}
		Drawable drawable = context.getResources().getDrawable(drawableId);
		// The drawable is turned into bytes by GraphicsHelper so the loader can decode it like any
		// downloaded image.
		byte[] bytes = GraphicsHelper.drawable2Bytes(drawable);
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Starts an options builder with memory and disk caching switched on, for callers to add
	 * further settings.
	 */
	public static DisplayImageOptions.Builder makeDisplayOptionBuilder() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc();
	}
}
