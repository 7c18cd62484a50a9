/*
 * Builds and checks the TweetInfo that the compose screen edits. getInfoFromIntent fills it from
 * one of several intent sources, applies shared extras such as topic, mention and privacy target,
 * and settles the posting account; it returns null when no tweet or no account can be found.
 * checkWbVailed returns a status code for account, length and privacy target, and
 * invalidateContent maps that code to a toast and a boolean.
 */
package com.quaviro.sled.blog;

import android.content.Intent;
import android.widget.Toast;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TweetBlogHelper {
	
	/**
	 * 对从Intent中获取的TweetInfo信息进行初筛
	 * @param data Intent 
	 * @return 动态信息 TweetInfo
	 */
	public static TweetInfo getInfoFromIntent(Intent data) {
		TweetInfo tweetInfo = null;
		// The "account" extra is the default; the draft branch and the "authorID" parameter can
		// replace it, and a null account is filled in near the end.
		BlogAccountModel accountModel = (BlogAccountModel)data.getSerializableExtra("account");
		// Sources are tried in a fixed order and only the first match is used: a draft, a ready
		// TweetInfo under "info", a single resource, a parameter map, and otherwise a new tweet
		// with an optional source blog and picture.
		if(data.getBooleanExtra("hasDrafts", false)) {
			DraftModel draftModel = (DraftModel) data.getSerializableExtra("draft");
			// The "draft" extra must be present when "hasDrafts" is true; draft data that cannot
			// be decoded returns null at once.
			tweetInfo = DraftsUtil.StringTotweet(draftModel.getDraftData());
			if(tweetInfo == null) {
				return null;
			}
			tweetInfo.editType = draftModel.getDraftType();
			// The account saved in the draft wins over the "account" extra.
			accountModel = tweetInfo.getAccountModel();
		}
		else if (data.hasExtra("info")) {
			tweetInfo = (TweetInfo)data.getSerializableExtra("info");
		}
		else if (data.hasExtra("blogResourceModel")) {
			BlogResourceModel resourceModel = (BlogResourceModel)data.getSerializableExtra("blogResourceModel");
			tweetInfo = new TweetInfo();
			tweetInfo.getResource().add(resourceModel);
		}
		else if (data.hasExtra("blogParams")){ 
			tweetInfo = new TweetInfo();
			HashMap<String, String> params = (HashMap<String, String>)data.getSerializableExtra("blogParams");
			// The edit type defaults to 2 when "type" is absent.
			tweetInfo.editType = data.getIntExtra("type", 2);
			if(params.containsKey("authorID") && !StringUtil.isNullOrWhiteSpace(params.get("authorID"))) {//指定发布者账号
				// The author id is looked up first as an account id, then as a group id; if both
				// fail the account becomes null and the login fallback below applies.
				accountModel = MicroblogOperateApi.getBlogAccountModel(params.get("authorID"));
				if(accountModel == null) {
					accountModel = MicroblogOperateApi.getBlogAccountModelByGroupId(params.get("authorID"));
				}
			}
			if(params.containsKey("privateType")) {
				// The value must be a decimal integer, or parseInt throws NumberFormatException
				// out of this method.
				int privateType = Integer.parseInt(params.get("privateType"));
				tweetInfo.setPrivateType(privateType);
				switch(privateType) {
					case TweetInfo.PRIVATE_TYPE_GROUP: // 群组
						tweetInfo.setPrivate(1);
						
			    		tweetInfo.setPrivateGroup(params.get("privateInstanceID"));
			    		tweetInfo.setPrivateGroupName(params.get("privateName"));
			    		if(params.containsKey("privateName"))
			    			tweetInfo.setPrivateGroupName(params.get("privateName"));
			    		else {
			    			// With no name given, the group is looked up by id; a missing group
			    			// only shows a toast, and the tweet keeps the group id.
			    			DGroupModel group =	DGroupModel.getById(params.get("privateInstanceID"));
			    			if(group != null)
			    				tweetInfo.setPrivateGroupName(group.getName());
			    			else
			    				BaseApplication.Instance.postToast("该群组不存在", Toast.LENGTH_SHORT);
			    		}
						break;
					case TweetInfo.PRIVATE_TYPE_DEPARTMENT: // 部门
						tweetInfo.setPrivate(1);
						
						tweetInfo.setPrivateDepartment(params.get("privateInstanceID"));
			    		if(params.containsKey("privateName"))
			    			tweetInfo.setPrivateDepartmentName(params.get("privateName"));
			    		else {
			    			// Same rule as the group case: a missing department only shows a
			    			// toast.
			    			DOrganizationModel orgModel = DOrganizationModel.getById(params.get("privateInstanceID"));
			    			if(orgModel != null)
			    				tweetInfo.setPrivateDepartmentName(orgModel.getName());
			    			else
			    				BaseApplication.Instance.postToast("该部门不存在", Toast.LENGTH_SHORT);
			    		}
						break;
					case TweetInfo.PRIVATE_TYPE_PRIVATE:
						// Plain private visibility needs no target id.
						tweetInfo.setPrivate(1);
						break;
					case TweetInfo.PRIVATE_TYPE_PROJECT: // 项目
						tweetInfo.setPrivate(1);
						
						// Only the topic id and an optional title are set; checkWbVailed later
						// requires a non-blank title for this type.
						BlogProjectTopicModel projectModel = new BlogProjectTopicModel();
						projectModel.setTopicId(params.get("privateInstanceID"));
						if(params.containsKey("privateName"))
			    			projectModel.setTitle(params.get("privateName"));
						tweetInfo.setProjectModel(projectModel);
						break;
				}
			}
			if(params.containsKey("content")) {
				tweetInfo.setContent(params.get("content"));
			}
			if(params.containsKey("images")) {
				String pics = params.get("images");
				try {
					// The value must be a JSON array of path strings; a malformed value is logged
					// and adds no pictures.
					JSONArray imagesArray = new JSONArray(pics);
					for(int i = 0; i < imagesArray.length(); ++i) {
						String path = imagesArray.getString(i);
						tweetInfo.addTweetPic(path);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} 
		else {
			tweetInfo = new TweetInfo();
			tweetInfo.editType = data.getIntExtra("type", 2);
			tweetInfo.setSrcBlog((BlogModel)data.getSerializableExtra("blogModel"));
			
			if(data.hasExtra("picPath")) {
				File file = new File(data.getStringExtra("picPath"));
				// A picture is kept only if the file exists, and then as its absolute path.
				if(file.exists()) {
					tweetInfo.getTweetPics().add(file.getAbsolutePath());
				}
			}
		}
		// From here on, extras apply on top of whichever source was used.
		BlogModel parentBlogModel = tweetInfo.getSrcBlog();
		if (parentBlogModel != null) {
			tweetInfo.setSrcBlogId(parentBlogModel.getBlogId());
		}
		
		String topic = data.getStringExtra("topic");
		if(topic != null) {
			// Topic and mention each replace the content, including content from a draft or
			// parameters, so with both present only the mention remains; topic "news" and at "x"
			// end as "@x ".
			String content = "#" + topic + "#";
			tweetInfo.setContent(content);
		}
		
		String at = data.getStringExtra("at");
		if(at != null) {
			at = "@" + at + " ";
			tweetInfo.setContent(at);
		}
		
		// Project, group and department extras each set the privacy type, so when several are
		// present the department, applied last, decides it.
		BlogProjectTopicModel projModel = (BlogProjectTopicModel)data.getSerializableExtra("proj");
		if(projModel != null) {
			tweetInfo.setProjectModel(projModel);
			tweetInfo.setPrivate(1);
			tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_PROJECT);
		}
		
		String groupId = data.getStringExtra("groupId");
		if(groupId != null) {
			tweetInfo.setPrivate(1);
			tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_GROUP);
			tweetInfo.setPrivateGroup(groupId);
			tweetInfo.setPrivateGroupName(data.getStringExtra("groupName"));
		}
		
		String dprtId = data.getStringExtra("dprtId");
		if(dprtId != null) {
			tweetInfo.setPrivate(1);
			tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_DEPARTMENT);
			tweetInfo.setPrivateDepartment(dprtId);
			tweetInfo.setPrivateDepartmentName(data.getStringExtra("dprtName"));
		}
		
		if(accountModel == null) {
			accountModel = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
			// The login's blog account is the fallback, replaced by the user's own account whose
			// instance id equals the user id when one exists.
			List<BlogAccountModel> accountModelList = MicroblogOperateApi.getSelfMicroblogAccount();
			if(accountModelList != null && accountModelList.size() > 0) {
				String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
				for(int i = 0; i < accountModelList.size(); ++i) {
					if(accountModelList.get(i).getAccountInstanceId().equals(userId)) {
						accountModel = accountModelList.get(i);
						break;
					}
				}
			}
		}
		tweetInfo.setAccountModel(accountModel);
		// Without any account the caller gets null.
		if(accountModel == null) {
			tweetInfo = null;
		}
		return tweetInfo;
	}
	
	/**
	 * 验证内容是否有效
	 * @return 是否有效 true有效 fasle无效
	 */
	public static boolean invalidateContent(TweetInfo tweetInfo) {
		String content = tweetInfo.getContent();
		// Blank content passes only with at least one resource, and then returns true without the
		// account, length or privacy checks.
		if(content == null || content.trim().equals("")) {
			if(tweetInfo.getResource() == null || tweetInfo.getResource().isEmpty()) {
				BaseApplication.Instance.postToast("请输入内容", Toast.LENGTH_LONG);
				return false;
			}
		} 
		else {
			// Status 0 matches no branch and falls through to true.
			int status = checkWbVailed(tweetInfo);
			
			if(status == 2) {
				LogPrint.debug("内容超过1000个字符");
				BaseApplication.Instance.postToast("不能超过1000个字", Toast.LENGTH_LONG);
				return false;
			}
			
			else if(status == 3) {
				LogPrint.debug("请选择一个部门");
				BaseApplication.Instance.postToast("请选择一个部门", Toast.LENGTH_LONG);
				return false;
			}
			else if(status == 4) {
				LogPrint.debug("请选择一个群组");
				BaseApplication.Instance.postToast("请选择一个群组", Toast.LENGTH_LONG);
				return false;
			}
			else if(status == 5) {
				LogPrint.debug("请选择一个项目");
				BaseApplication.Instance.postToast("请选择一个项目", Toast.LENGTH_LONG);
				return false;
			}
			else if(status == 1) {
				LogPrint.debug("参数出错");
				BaseApplication.Instance.postToast("参数出错", Toast.LENGTH_LONG);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 检测动态内容和权限是否有效
	 * @param weiboInfo 动态对象
	 * @return 状态码：0有效，1参数出错，2超过字数，3无部门，4无群组，5无项目
	 */
	public static int checkWbVailed(TweetInfo weiboInfo) {
		// Checks run in order and the first failure returns: missing tweet or account, then
		// length, then privacy target. For example, content counted as 1001 returns 2 before any
		// privacy check.
		if(weiboInfo == null) {
			return 1;
		}
		
		BlogAccountModel accountModel = weiboInfo.getAccountModel();
		if(accountModel == null) {
			return 1;
		}
		
		// The count comes from BlogHelper.getBlogTextLength, so its counting rule sets what the
		// 1000 limit measures.
		int i = BlogHelper.getBlogTextLength(weiboInfo.getContent());
		if(i > 1000) {
			return 2;
		}
		
		//按项目，群组，部门权限检查
		if(weiboInfo.isPrivate() == 1) {
			int type = weiboInfo.getPrivateType();
			// Only group, project and department types need a target; other types, including plain
			// private, pass.
			switch(type) {
				case TweetInfo.PRIVATE_TYPE_GROUP: {
					if(weiboInfo.getPrivateGroup()==null||weiboInfo.getPrivateGroup().trim().equals("")) {
						return 4;
					}
					break;
				}
				case TweetInfo.PRIVATE_TYPE_PROJECT: {
					BlogProjectTopicModel model = weiboInfo.getProjectModel();
					// A project needs a non-blank title; its topic id is not checked.
					if(model==null||model.getTitle()==null||model.getTitle().trim().equals("")) {
						return 5;
					}
					break;
				}
				case TweetInfo.PRIVATE_TYPE_DEPARTMENT: {
					String dptId = weiboInfo.getPrivateDepartment();
					if(dptId==null||dptId.trim().equals("")) {
						return 3;
					}
					break;
				}
			}
		}
		
		return 0;
	}

}
