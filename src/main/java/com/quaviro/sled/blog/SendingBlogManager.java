/*
 * Keeps a per-account list of blogs being sent, in a SharedPreferences file named after the
 * current login id. Each change reads the whole list with getData, edits it and writes the whole
 * list back under one key through SharedPreferencesManager.
 */
package com.quaviro.sled.blog;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 按登录账号保存发送中的动态
 *
 */
public class SendingBlogManager {
	
	protected String sharedName;
	protected SharedPreferences sp;
	protected Context context;
	protected static final String DATA_KEY = "data";
	
	public SendingBlogManager(Context context) {
		this.context = context;
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		// The file name is fixed at construction, so an instance keeps using it even if the login
		// changes later.
		sharedName = "sending_blog_" + loginInfo.getLoginId(); 
		sp = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
	}
	
	public void addSendingBlog(BlogModel blog) {
		List<BlogModel> data = getData();
		// Appends without checking whether the same blog is already listed.
		data.add(blog);
		SharedPreferencesManager.writeCompositeObject(context, sharedName, DATA_KEY, data);
	}
	
	public void sendBlogSuccess(String oldBlogId, String newBlogId) {
		List<BlogModel> data = getData();
		for (BlogModel blog : data) {
			
		}
		SharedPreferencesManager.writeCompositeObject(context, sharedName, DATA_KEY, data);
	}
	
	protected List<BlogModel> getData() {
		List<BlogModel> data = (List<BlogModel>)SharedPreferencesManager.readCompositeObject(context, sharedName, DATA_KEY);
		// A null read, as when nothing was stored, becomes a new empty list, so callers can add to
		// it directly.
		if(data == null)
			data = new ArrayList<BlogModel>();
		return data;
	}
	
}
