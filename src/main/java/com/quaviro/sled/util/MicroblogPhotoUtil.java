/*
 * Turns a blog account's numeric type into calls on the contact module, reached through
 * ModuleApiManager.getContactApi(). Account types 0 to 3 map to avatar codes 1, 2, 4 and 5, and to
 * four separate card screens keyed by the account instance id. A type outside 0 to 3 leaves the
 * ImageView unchanged and opens nothing.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.widget.ImageView;

import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

public class MicroblogPhotoUtil {
	
	/**
	 * Example: type 2 calls setAvatar(photoIv, 4, instanceId, name); code 3 is never passed.
	 */
	public static void setMicroblogPhoto(BlogAccountModel blogAccountModel, ImageView photoIv){
		if(blogAccountModel.getAccountType() == 0){
			//个人的微博使用个人头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 1, blogAccountModel.getAccountInstanceId(), blogAccountModel.getAccountName());
		} else if(blogAccountModel.getAccountType() == 1){
			//设置群头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 2, blogAccountModel.getAccountInstanceId(), blogAccountModel.getAccountName());
		} else if(blogAccountModel.getAccountType() == 2){
			//设置机构头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 4, blogAccountModel.getAccountInstanceId(), blogAccountModel.getAccountName());
		} else if(blogAccountModel.getAccountType() == 3){
			//设置公众号头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 5, blogAccountModel.getAccountInstanceId(), blogAccountModel.getAccountName());
		} 
	}
	
	/**
	 * Same type-to-code mapping as the BlogAccountModel overload, read from the blog's own account
	 * fields.
	 */
	public static void setMicroblogPhoto(BlogModel blogModel, ImageView photoIv){
		if(blogModel.getAccountType() == 0){
			//个人的微博使用个人头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 1, blogModel.getAccountInstanceId(), blogModel.getAccountName());
		} else if(blogModel.getAccountType() == 1){
			//设置群头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 2, blogModel.getAccountInstanceId(), blogModel.getAccountName());
		} else if(blogModel.getAccountType() == 2){
			//设置机构头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 4, blogModel.getAccountInstanceId(), blogModel.getAccountName());
		} else if(blogModel.getAccountType() == 3){
			//设置公众号头像
			ModuleApiManager.getContactApi().setAvatar(photoIv, 5, blogModel.getAccountInstanceId(), blogModel.getAccountName());
		} 
	}
	
	public static void setMicroblogUserPhoto(DUserModel blogUserModel, ImageView photoIv){
		// Ignores the account type and loads the photo from the user id alone.
		ModuleApiManager.getContactApi().setUserPhoto(photoIv, blogUserModel.getUserId());
	}

	/**
	 * 进入通讯录名片界面
	 */
	public static void startContactCardActivity(Context context, BlogAccountModel blogAccountModel){
		// Each known type opens a different card screen for the same instance id.
		if(blogAccountModel.getAccountType() == 0){
			//个人名片
			ModuleApiManager.getContactApi().startContactUserCardActivity(context, blogAccountModel.getAccountInstanceId());
		} else if(blogAccountModel.getAccountType() == 1){
			//群名片
			ModuleApiManager.getContactApi().startContactGroupCardActivity(context, blogAccountModel.getAccountInstanceId());
		} else if(blogAccountModel.getAccountType() == 2){
			//机构名片
			ModuleApiManager.getContactApi().startContactOrganizationCardActivity(context, blogAccountModel.getAccountInstanceId());
		} else if(blogAccountModel.getAccountType() == 3){
			//公众号名片
			ModuleApiManager.getContactApi().startContactAccountCardActivity(context, blogAccountModel.getAccountInstanceId());
		} 
	}
	
}
