/*
 * Implements IMicroblogApi, so other modules reach the microblog screens through it. Most methods
 * build a NormalFragmentActivity intent with a fragment class and extras, then start it; every
 * composer intent comes from getTweetActivityIntent. Share, follow, sync and unread-count calls
 * are handed to BlogHelper. The signed-in account's unread counts are read back from
 * SharedPrefManager under a key built from that account. Two nested fragments extend existing list
 * fragments with a fixed display type or with caller parameters.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.fragment.BlogAboutMeFragment;
import com.quaviro.sled.fragment.BlogCardFragment;
import com.quaviro.sled.fragment.BlogDetailFragment;
import com.quaviro.sled.fragment.BlogDetailedFragment;
import com.quaviro.sled.fragment.BlogEditFragment;
import com.quaviro.sled.fragment.BlogListFragment;
import com.quaviro.sled.fragment.BlogMainTabFragment;
import com.quaviro.sled.fragment.BlogTopicListFragment;
import com.quaviro.sled.fragment.MicroblogAttentionFragment;
import com.quaviro.sled.fragment.MicroblogFansFragment;
import com.quaviro.sled.fragment.MicroblogProjectTopicListFragment;
import com.quaviro.sled.fragment.MyDraftsFragment;
import com.quaviro.sled.fragment.ProjectDetailedFragment;
import com.quaviro.sled.fragment.RemoteBlogListFragment;
import com.quaviro.sled.fragment.SquareSearchFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The microblog ("动态") module: opens its screens for the other modules and hands their share,
 * follow and unread-count calls to BlogHelper/MicroblogBusiness.
 */
public class MicroblogApi implements IMicroblogApi {

	@Override
	public void shareLinkToChat(Activity activity, String content, String title, String url) {
		BlogHelper.shareLinkToChat(activity, title, content, url);
	}

	/**
	 * Opens the composer with the shared text and picture, then closes the activity that received
	 * the share; the composer's result goes to whoever asked that activity for one (ShareToBlog).
	 */
	@Override
	public void shareToWb(Activity activity, String content, String imgUrl) {
		Intent intent = getTweetActivityIntent(activity);
		// The activity finishes right after starting the composer. This flag makes the composer's
		// result go to that activity's caller instead of the finished activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		try {
			// the app's share actions hand their content as JSON (as BlogFromSharedFragment reads it)
			JSONObject json = new JSONObject(content);
			// For example {"title":"A","content":"B"} gives "A  B". An object without either key
			// gives only blanks, which trim to empty, so no blogParams are sent.
			content = (json.optString("title") + "  " + json.optString("content")).trim();
		} catch (Exception e) {
			// plain text shared from another app
		}
		if (!TextUtils.isEmpty(imgUrl)) {
			// The picture goes in even when there is no text, because this put does not depend on
			// content.
			intent.putExtra("picPath", imgUrl);
		}
		if (!TextUtils.isEmpty(content)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("content", content);
			if (!TextUtils.isEmpty(imgUrl)) {
				// The image list is sent as a JSON array string holding the single imgUrl.
				params.put("images", new org.json.JSONArray().put(imgUrl).toString());
			}
			intent.putExtra("blogParams", params);
		}
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public Intent getTweetActivityIntent(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context, BlogEditFragment.class);
		// Every composer intent built here carries type 2.
		intent.putExtra("type", 2);
		return intent;
	}

	@Override
	public void tweetMicroblog(Activity activity) {
		activity.startActivity(getTweetActivityIntent(activity));
	}

	@Override
	public void tweetGroupMicroblog(Activity activity, String groupId, String groupName) {
		BlogHelper.tweetGroupWbActivity(activity, groupId, groupName);
	}

	@Override
	public void tweetDprtMicroblog(Activity activity, String dprtId, String dprtName) {
		BlogHelper.tweetDprtWbActivity(activity, dprtId, dprtName);
	}

	@Override
	public void shareBlogToChat(Activity activity, BlogModel blog) {
		BlogHelper.shareBlogToChat(activity, blog);
	}

	/**
	 * A file of the (old) disk as an attachment of a new post.
	 */
	@Override
	public void shareDiskToWb(Activity activity, String dfId, String fileName, long size) {
		BlogResourceModel resourceModel = new BlogResourceModel();
		resourceModel.setResourceType(3);
		// The disk file id is wrapped with the DISK scheme prefix of the image downloader's Scheme
		// enum.
		resourceModel.setResourceUrl(ImageDownloader.Scheme.DISK.wrap(dfId));
		resourceModel.setResourceDescription(fileName);
		// The byte size is turned into display text by FileUtil.getFileSize before it is stored.
		resourceModel.setResourceSize(FileUtil.getFileSize(size));
		// Marks the attachment as coming from the net disk, as a JSON string.
		resourceModel.setExtraInfo("{\"source\": \"netDisk\"}");
		Intent intent = getTweetActivityIntent(activity);
		intent.putExtra("blogResourceModel", resourceModel);
		activity.startActivity(intent);
	}

	@Override
	public Intent getBlogMainActivityIntent(Context context) {
		return NormalFragmentActivity.makeIntent(context, BlogMainTabFragment.class);
	}

	/** The user's favourite posts. */
	@Override
	public Intent getFavorBlogMainActivityIntent(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context, FavorBlogListFragment.class);
		// The screen title comes from the FAVOR display type, the same type the fragment sets on
		// itself.
		intent.putExtra("title", MicroblogBusiness.DisplayType.FAVOR.getTitle());
		return intent;
	}

	@Override
	public void startBlogMainActivity(Context context) {
		context.startActivity(getBlogMainActivityIntent(context));
	}

	/** The square: search of users, topics, projects and posts. */
	@Override
	public void startBlogSquare(Context context) {
		context.startActivity(NormalFragmentActivity.makeIntent(context, SquareSearchFragment.class));
	}

	@Override
	public void startGroupBlogListActivity(Context context, String mainTitle, String subTitle, String from, String id, HashMap<String, String> params) {
		// The caller's map is copied, so adding groupId never changes it; a null map starts empty.
		HashMap<String, String> groupParams = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
		groupParams.put("groupId", id);
		// A groupName already given by the caller is kept; otherwise the main title stands in.
		if (!groupParams.containsKey("groupName")) {
			groupParams.put("groupName", mainTitle);
		}
		BlogHelper.startGroupBlogListActivity(context, mainTitle, groupParams);
	}

	@Override
	public void startGroupBlogListActivity(Context context, DGroupModel groupModel) {
		// The group's name becomes the main title and its group id the id; "group" is passed as
		// the source type.
		startGroupBlogListActivity(context, groupModel.getName(), null, "group", groupModel.getGroupId(), null);
	}

	/** The post screen opened from a blog message: extras "blogId" and "msgType". */
	@Override
	public Intent getBlogDetailIntent(Context context) {
		return NormalFragmentActivity.makeIntent(context, BlogDetailFragment.class);
	}

	@Override
	public void startBlogDetail(Context context, String blogId) {
		Intent intent = NormalFragmentActivity.makeIntent(context, BlogDetailedFragment.class);
		intent.putExtra("blogId", blogId);
		context.startActivity(intent);
	}

	@Override
	public void startBlogDetail(Context context, BlogModel blog) {
		Intent intent = NormalFragmentActivity.makeIntent(context, BlogDetailedFragment.class);
		// Both the full model and its id are passed.
		intent.putExtra("model", blog);
		intent.putExtra("blogId", blog.getBlogId());
		context.startActivity(intent);
	}

	@Override
	public void startMicroblogCardActivity(Activity activity, String name, BlogAccountModel account, int accountType) {
		Intent intent = NormalFragmentActivity.makeIntent(activity, BlogCardFragment.class);
		intent.putExtra("model", account);
		intent.putExtra("name", name);
		intent.putExtra("account_type", accountType);
		activity.startActivity(intent);
	}

	/**
	 * Callers pass the picture addresses, their thumbnails and the ids of the targets they belong
	 * to.
	 */
	@Override
	public void startMicroblogPictureActivity(Activity activity, int position, ArrayList<String> origImgs,
			ArrayList<String> thumbImgs, ArrayList<String> targetIds) {
		BlogHelper.startMicroblogPictureActivity(activity, true, position, origImgs, thumbImgs, targetIds);
	}

	@Override
	public void startTweetActivity(Context context, BlogAccountModel user) {
		BlogHelper.startTweetActivity(context, user);
	}

	/**
	 * blogType "group" opens the group's posts (id = group id); any other type opens the feed.
	 */
	@Override
	public void startBlogListActivity(Context context, String blogType, String id, String mainTitle, String subTitle, HashMap<String, String> params) {
		// The comparison is null-safe. Any other type, null included, opens the feed and passes on
		// none of id, titles or params.
		if ("group".equals(blogType)) {
			startGroupBlogListActivity(context, mainTitle, subTitle, blogType, id, params);
		} else {
			startBlogMainActivity(context);
		}
	}

	/**
	 * A list of the old post format ({blogs:[{blog, baseBlog}]}) from a POST to url, whose answer
	 * sits under key; params go into every request. They are kept in the fragment's arguments, so
	 * they survive its re-creation.
	 */
	@Override
	public ABlogListFragment createBlogListFragment(String url, String key, String pllValue, final HashMap<String, String> params, BlogListFragmentListener listener) {
		ParamsBlogListFragment fragment = new ParamsBlogListFragment();
		Bundle args = new Bundle();
		// The params ride in the fragment's arguments as a Serializable HashMap, which
		// ParamsBlogListFragment reads back on every request.
		args.putSerializable("params", params);
		fragment.setArguments(args);
		fragment.setting(url, key);
		fragment.setBlogListFragmentListener(listener);
		return fragment;
	}

	/**
	 * The list of createBlogListFragment: puts the params of its arguments into every request. A
	 * public static class, so the framework can re-create it.
	 */
	public static class ParamsBlogListFragment extends RemoteBlogListFragment {
		@Override
		protected void initParams(JSONObject param) throws JSONException {
			// The base class fills its parameters first. The caller's entries are put afterwards,
			// so one with the same key replaces the base value.
			super.initParams(param);
			@SuppressWarnings("unchecked")
			HashMap<String, String> params = (HashMap<String, String>) getArguments().getSerializable("params");
			// Null when createBlogListFragment received no params.
			if (params != null) {
				for (Map.Entry<String, String> p : params.entrySet()) {
					param.put(p.getKey(), p.getValue());
				}
			}
		}
	}

	@Override
	public void goBlogAboutMeActivity(Context context, BlogAccountModel user, String interfaceStr, String title) {
		Intent intent = NormalFragmentActivity.makeIntent(context, BlogAboutMeFragment.class);
		intent.putExtra("model", user);
		intent.putExtra("interface_str", interfaceStr);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	@Override
	public void startBlogAboutMeActivity(Activity activity, BlogAccountModel user, String interfaceStr, String title) {
		goBlogAboutMeActivity(activity, user, interfaceStr, title);
	}

	@Override
	public void goMicroblogCardActivity(Context context, String name, String accountInstanceId, int accountType) {
		Intent intent = NormalFragmentActivity.makeIntent(context, BlogCardFragment.class);
		intent.putExtra("id", accountInstanceId);
		intent.putExtra("name", name);
		intent.putExtra("account_type", accountType);
		context.startActivity(intent);
	}

	@Override
	public void goMicroblogFansActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context, MicroblogFansFragment.class);
		// The list is for the signed-in user's own blog account.
		intent.putExtra("model", ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel());
		intent.putExtra("title", "我的粉丝");
		context.startActivity(intent);
	}

	@Override
	public void goMicroblogAttentionActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context, MicroblogAttentionFragment.class);
		intent.putExtra("model", ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel());
		intent.putExtra("title", "我关注的");
		context.startActivity(intent);
	}

	@Override
	public void goMicroblogMyDraftsActivity(Context context) {
		context.startActivity(NormalFragmentActivity.makeIntent(context, MyDraftsFragment.class));
	}

	/**
	 * Opens the composer; with a draft id, on the current user's draft of that id.
	 */
	@Override
	public void goMicroblogEditActivity(Context context, String draftId) {
		Intent intent = getTweetActivityIntent(context);
		// A null or empty draftId opens an empty composer.
		if (!TextUtils.isEmpty(draftId)) {
			String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
			for (com.quaviro.sled.model.DraftModel draft : com.quaviro.sled.dao.DraftOperateApi.getDraftsByUserId(userId)) {
				// The first draft with this id among the user's drafts is attached. When none
				// matches, the composer opens empty and without hasDrafts.
				if (draftId.equals(draft.getDraftId())) {
					intent.putExtra("hasDrafts", true);
					intent.putExtra("draft", draft);
					break;
				}
			}
		}
		context.startActivity(intent);
	}

	@Override
	public void goProjectDetailActivity(Context context, String projectId) {
		Intent intent = NormalFragmentActivity.makeIntent(context, ProjectDetailedFragment.class);
		// The project id is passed under the topicId extra.
		intent.putExtra("topicId", projectId);
		context.startActivity(intent);
	}

	@Override
	public void attentAccount(Context context, String uId, Method.Action1 success) {
		BlogHelper.attentAccount(context, uId, success);
	}

	/** title is the list's title; type 0 lists projects, 1 topics. */
	@Override
	public void goMicroblogProjectTopicListActivity(Context context, String title, int type) {
		Intent intent = NormalFragmentActivity.makeIntent(context, MicroblogProjectTopicListFragment.class);
		intent.putExtra("pname", title);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@Override
	public boolean cancelAttention(String targetId, int areaId) {
		return BlogHelper.cancelAttention(targetId, areaId);
	}

	@Override
	public boolean isAttention(String targetId, int areaId) {
		return BlogHelper.isAttention(targetId, areaId);
	}

	@Override
	public void goBlogTopicListActivity(Context context, String topic) {
		Intent intent = NormalFragmentActivity.makeIntent(context, BlogTopicListFragment.class);
		intent.putExtra("topicTitle", topic);
		context.startActivity(intent);
	}

	@Override
	public void saveBlogAccountModelData(Context context, JSONObject o) {
		BlogHelper.saveBlogAccountModelData(context, o);
	}

	@Override
	public boolean syncBlogAccountData(String uId) {
		return BlogHelper.syncBlogAccountData(uId);
	}

	@Override
	public boolean saveMicroblogNotReadData(Context context, JSONObject o) {
		return BlogHelper.saveMicroblogNotReadData(context, o);
	}

	/**
	 * The unread counts of the user's own account as the last sync stored them:
	 * {commentMeCount, mentionMeCount}.
	 */
	@Override
	public JSONObject getSelfNotReadCount() {
		// Stays empty when nobody is logged in or the login has no blog account.
		JSONObject result = new JSONObject();
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		BlogAccountModel account = loginInfo == null ? null : loginInfo.getBlogAccountModel();
		if (account != null) {
			SharedPrefManager spm = SharedPrefManager.getInstance(com.quaviro.sled.CMBaseApplication.Instance);
			// The key joins the instance id and the account type: an instance id of abc with type
			// 1 gives abc1.
			String key = account.getAccountInstanceId() + account.getAccountType();
			try {
				result.put("commentMeCount", spm.getDynamicCommentNum(key));
				result.put("mentionMeCount", spm.getDynamicMentionNum(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public JSONObject getMentionMeBlog(String uId) {
		return BlogHelper.getMentionMeBlog(uId);
	}

	@Override
	public void setMentionMeBlogIsRead(String uId) {
		// When no blog account belongs to this user id, nothing is marked read.
		BlogAccountModel account = MicroblogOperateApi.getMicroblogAccountByUserId(uId);
		if (account != null) {
			BlogHelper.setMentionMeBlogRead(account);
		}
	}

	@Override
	public void setCommentMeBlogIsRead(String uId) {
		BlogAccountModel account = MicroblogOperateApi.getMicroblogAccountByUserId(uId);
		if (account != null) {
			BlogHelper.setCommentMeBlogRead(account);
		}
	}

	/** Fetches the unread counts of the user's accounts and stores them (see getSelfNotReadCount). */
	@Override
	public boolean syncSelfNotReadCount(Context context) {
		JSONObject d = BlogHelper.getSelfNotReadCount();
		// A null answer from BlogHelper counts as a failed sync.
		if (d == null) {
			return false;
		}
		try {
			// The counts arrive as a JSON string under getMyNotReadMsgCount and are parsed a
			// second time; a missing key or malformed text returns false.
			return BlogHelper.saveMicroblogNotReadData(context, new JSONObject(d.getString("getMyNotReadMsgCount")));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The favourite posts, as a list on its own screen. */
	public static class FavorBlogListFragment extends BlogListFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set after super.onCreate, so the list shows only favourite posts from its first load
			// on.
			setDisplayType(MicroblogBusiness.DisplayType.FAVOR);
		}
	}
}
