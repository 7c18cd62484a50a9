/*
 * Builds JSON strings that describe a downloadable file and rotates bitmaps; loading the class
 * creates the picture folder if it is missing.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCommon {
	
	/**
	 * 消息图片存储路径
	 */
	public static final String MESSAGE_SDCARD_PIC = "mnt/sdcard/bingo/pic";

	private static MessageCommon instance;
	private Context context;
	
	static{
		// 创建消息图片存储文件夹
		 File picDir = new File(MESSAGE_SDCARD_PIC);
		 if(!picDir.exists()){
			 picDir.mkdirs();
		 }
	}

	private MessageCommon(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Lazily creates one shared instance; later calls return it with the Context from the first
	 * call, ignoring their own argument.
	 */
	public static MessageCommon getInstance(Context context) {
		if (instance == null) {
			instance = new MessageCommon(context);
		}

		return instance;
	}
	
	public static String getMsgDiskContent(String extension,String download_url,String file_name){
		// Stays null if putting a value throws JSONException.
		String content = null;
		try {
			JSONObject js = new JSONObject();
			js.put("extension", extension);
			js.put("download_url", download_url);
			js.put("file_name", file_name);
			content = js.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	public static String getMsgDiskContent(String extension,String download_url,String file_name,long size){
		String content = null;
		try {
			JSONObject js = new JSONObject();
			js.put("extension", extension);
			js.put("download_url", download_url);
			js.put("file_name", file_name);
			// The size is stored as a JSON number, not a string.
			js.put("size", size);
			content = js.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 根据角度旋转图片，并回收原图
	 */
	public static Bitmap getRotateBitmap(Bitmap bmpOrg, float degree){
		Bitmap bmp = null;
		int bmpWidth = bmpOrg.getWidth();
		int bmpHeight = bmpOrg.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		//旋转图片 动作
		bmp = Bitmap.createBitmap(bmpOrg, 0, 0, bmpWidth, bmpHeight,matrix, true);
		// Bitmap.createBitmap can return the source itself, for example at 0 degrees; recycling it
		// then would ruin the result, so only a separate original is recycled, and callers must
		// not use bmpOrg after a new bitmap comes back.
		if (bmp != bmpOrg) {
			bmpOrg.recycle();
		}
		return bmp;
	}
}
