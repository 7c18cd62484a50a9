package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface IMicroblogApi {
	/**
	 * 转发圈子/图片/网盘文档到聊天
	 * @param activity  来源页面
	 * @param link				链接
	 * @param img				图片
	 * @param txt				文字描述
	 */
	void shareLinkToChat(Activity activity, String link, String img, String txt);

	/**
	 * 转发圈子/图片/网盘文档到其它圈子
	 * @param activity  来源页面
	 * @param content	内容
	 * @param imgUrl	图片
	 */
	void shareToWb(Activity activity, String content, String imgUrl);

	/**
	 * 发微博--个人
	 */
	Intent getTweetActivityIntent(Context context);

	/**
	 * 发微博--个人
	 */
	void tweetMicroblog(Activity activity);

	/**
	 * 发布微博--群
	 *  @param activity
	 *  @param targetId   目标id
	 *  @param micContent   群分享内容
	 */
	void tweetGroupMicroblog(Activity activity, String targetId, String micContent);

	/**
	 * 发布微博--部门
	 *  @param activity
	 *  @param targetId   目标id
	 *   @param micContent        部门分享内容
	 */
	void tweetDprtMicroblog(Activity activity, String targetId, String micContent);

	/**
	 * 把微博分享到聊天
	 *  @param activity
	 *  @param blog   微博模型
	 */
	void shareBlogToChat(Activity activity, BlogModel blog);

	/**
	 * 把网盘文件分享到微博
	 *  @param activity
	 *  @param dfId   文档id
	 *   @param fileName  文档名称
	 *   @param size     文档大小
	 */
	void shareDiskToWb(Activity activity, String dfId, String fileName, long size);

	/**
	 * 显示微博首页
	 */
	Intent getBlogMainActivityIntent(Context context);

	/**
	 * 显示收藏的微博
	 */
	Intent getFavorBlogMainActivityIntent(Context context);

	/**
	 * 显示微博首页
	 *  @param   context
	 */
	void startBlogMainActivity(Context context);

	/**
	 * 显示所有微博
	 *  @param   context
	 */
	void startBlogSquare(Context context);

	/**
	 * 显示群广场
	 */
	void startGroupBlogListActivity(Context context, String mainTitle, String subTitle, String from, String id , HashMap<String, String> params);
	/**
	 * 显示群广场
	 */
	void startGroupBlogListActivity(Context context, DGroupModel groupModel);

	/**
	 * 显示微博详情
	 */
	Intent getBlogDetailIntent(Context context);

	/**
	 * 显示微博详情
	 */
	void startBlogDetail(Context context, String blogId);
	/**
	 * 显示微博详情
	 */
	void startBlogDetail(Context context, BlogModel blog);

	/**
	 * 跳转到microblog的首页
	 * @param activity 来自的ac
	 * @param blogId 博文id
	 * @param account 博文所属用户
	 */
	void startMicroblogCardActivity(final Activity activity, String blogId, BlogAccountModel account, int currentIndex);

	/**
	 * 跳转到微博图片查看页
	 * @param activity	来自的activity
	 * @param position	当前点击的图片下标
	 * @param imgFullPathList	所有图片网络路径
	 * @param imgPreviewList	所有图片预览路径
	 * @param imgThumbnailList	所有图片缩略图路径
	 */
	void startMicroblogPictureActivity(final Activity activity, int position, final ArrayList<String> imgFullPathList,
			final ArrayList<String> imgPreviewList, final ArrayList<String> imgThumbnailList);

	/**
	 * 跳转到微博主题界面
	 * @param context.
	 * @param user
	 */
	void startTweetActivity(Context context, BlogAccountModel user);

	/**
	 * 跳转到微博页
	 * @param context
	 * @param blogType 微博类型(总广场(all),我的关注(attention),企业圈(group))
	 * @param id	企业圈id
	 * @param mainTitle title文字
	 * @param subTitle 分享图片
	 * @param params  其他参数
	 */
	void startBlogListActivity(Context context, String blogType, String id, String mainTitle, String subTitle, HashMap<String, String> params);

	/**
	 * The returned fragment reports paging back through the listener. blogType and id have the
	 * same meaning as in startBlogListActivity.
	 */
	ABlogListFragment createBlogListFragment(String blogType, String id, String pllValue, HashMap<String, String> params, BlogListFragmentListener listener);

	/**
	 * 跳转到microblog的关于我的博文界面
	 * @param context	上下文
	 * @param user 用户model
	 * @param fromId	来自activity的md5id
	 */
	void goBlogAboutMeActivity(Context context, BlogAccountModel user, String fromId, String name);

	/**
	 * 跳转到microblog的关于我的博文界面
	 * @param activity	上下文
	 * @param user 用户model
	 * @param fromId	来自activity的md5id
	 * @param name 用户名字
	 */
	void startBlogAboutMeActivity(Activity activity, BlogAccountModel user, String fromId, String name);


	/**
	 * 跳转到microblog的详细信息界面
	 * @param context
	 * @param fromId
	 * @param blogId		博文id
	 * @param currentIndex	当前显示的index
	 */
	void goMicroblogCardActivity(Context context, String fromId, String blogId, int currentIndex);

	/**
	 * 跳转到microblog的粉丝列表界面
	 * @param context
	 */
	void goMicroblogFansActivity(Context context);

	/**
	 * 跳转到microblog的关注列表界面
	 * @param context
	 */
	void goMicroblogAttentionActivity(Context context);

	/**
	 * 跳转到microblog的草稿列表界面
	 * @param context
	 */
	void goMicroblogMyDraftsActivity(Context context);

	/**
	 * 跳转到microblog的发文界面
	 * @param context
	 * @param draftId 草稿id
	 */
	void goMicroblogEditActivity(Context context, String draftId);

	/**
	 * 跳转到qygz-project的工作干板列表界面
	 * @param context
	 * @param projectId 楼栋等id
	 */
	void goProjectDetailActivity(Context context, String projectId);

	/**
	 * 关注
	 * @param uId  关注目标id
	 */
	void attentAccount(final Context context, final String uId, Method.Action1 success);
	/**
	 * 跳转到microblog的楼盘列表界面
	 * @param context
	 * @param topicId  主题id
	 * @param type
	 */
	void goMicroblogProjectTopicListActivity(Context context, String topicId, final int type);

	/**
	 * Attention state is keyed by the target id and an area id together; the same target under
	 * another areaId is a separate entry.
	 */
	boolean cancelAttention(String targetId, int areaId);
	boolean isAttention(String targetId, int areaId);

	/**
	 * 显示超级链接
	 * @param context
	 * @param topic  主题
	 */
	void goBlogTopicListActivity(Context context, String topic);

	//同步用户微博信息回调
	void saveBlogAccountModelData(Context mContext, JSONObject o);
	//检查当前用户微博信息是否需要同步
	boolean syncBlogAccountData(String uId);
	//检查未读的微博
	boolean saveMicroblogNotReadData(Context mContext, JSONObject o);
	//获取当前用户(自己的)微博未读信息
	JSONObject getSelfNotReadCount();
	//获取未读提示的内容
	JSONObject getMentionMeBlog(String uId);
	//当前的用户中查看未读信息
	void setMentionMeBlogIsRead(String uId);
	void setCommentMeBlogIsRead(String uId);
	/**
	 * Paired with getSelfNotReadCount, which reads the values this call fetches.
	 */
	boolean syncSelfNotReadCount(Context mContext);
	/**
	 * onLoadFirstData marks the initial page and onLoadMoreData each further page, so a list can
	 * reset or append.
	 */
	interface BlogListFragmentListener{
		void onLoadFirstData();
		void onLoadMoreData();
	}

	/**
	 * Declared inside the interface, so it is implicitly public and static. Callers get a Fragment
	 * type without depending on the implementing module. Subclasses must supply setting and
	 * loadData.
	 */
	abstract class ABlogListFragment extends Fragment{


		protected BlogListFragmentListener listener;
		/**
		 * Here params is a single String, while createBlogListFragment takes a map.
		 */
		public abstract void setting(String pllValue, String params);
		public abstract void loadData();

		/**
		 * Until this is called, listener stays null, so subclasses must check it before calling
		 * back.
		 */
		public void setBlogListFragmentListener(BlogListFragmentListener listener){
			this.listener = listener;
		}
	}


}
