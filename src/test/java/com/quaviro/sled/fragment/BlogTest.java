package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestDisk;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestProvider;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.BlogFromSharedActivityNormal;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.activity.NewChatActivityTest;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.dao.DraftOperateApi;
import com.quaviro.sled.listitem.BlogListItemView;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.microblog.tweet.MicroblogEditText;
import com.quaviro.sled.microblog.tweet.SharedToWbActivity;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.ui.MenuMicroblog;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.BlogTextView;
import com.quaviro.sled.view.PictureActionSheet;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The microblog (动态) from its tab on the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/** Logs user in and opens the main screen on its 动态 tab. */
	static MainActivity openFeed(String user) {
		Intent intent = TestLogin.login(user, "admin".equals(user) ? "admin123" : "123456");
		intent.putExtra("tabKey", BlogMainTabFragment.class.getName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Waits until the screen finished (its work done) and takes its window away, as the system does. */
	static void closed(final Activity a) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
		a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
	}

	/** Taps the view once it shows. */
	static void tapShown(final View v) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return v.isShown();
			}
		});
		TestScreens.click(v);
	}

	/** Goes back from the screen, as the user does with the back key. */
	static void back(Activity a) {
		a.onBackPressed();
		closed(a);
	}

	/** Opens the screen asker started for a result, taps taps on it ("?name" types name into its search) and hands its result back. */
	static void pick(Activity asker, String... taps) {
		Activity picker = forResult(asker);
		for (String tap : taps)
			if (tap.startsWith("?"))
				type("搜索联系人", tap.substring(1));
			else
				tapOnTop(tap);
		handBack(asker, picker);
	}

	/** Taps text once the top-most window shows it (the screens below may show it too, e.g. a post's author). */
	static void tapOnTop(final String text) {
		final TextView[] shown = new TextView[1];
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (shown[0] = TestScreens.find(TestScreens.windows().get(0), text)) != null;
			}
		});
		TestScreens.click(shown[0]);
	}

	/** The request codes the screens opened by forResult were asked for with. */
	private static final Map<Activity, Integer> REQUESTS = new HashMap<Activity, Integer>();

	/** Opens the screen asker started for a result. */
	static Activity forResult(Activity asker) {
		ShadowActivity.IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
		Activity screen = TestScreens.open(asked.intent);
		REQUESTS.put(screen, asked.requestCode);
		return screen;
	}

	/**
	 * Once the screen asker started for a result finished, hands that result back under the request code it was asked
	 * with (receiveResult looks that up by the intent, and all NormalFragmentActivity intents look alike to it).
	 */
	static void handBack(Activity asker, Activity screen) {
		closed(screen);
		shadowOf(asker).callOnActivityResult(REQUESTS.remove(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The post (a list row) whose text is text, waiting for it to show. */
	static BlogItemView post(String text) {
		return post((Activity) null, text);
	}

	/** The post whose text is text on the screen (any screen if null), waiting for it to show. */
	static BlogItemView post(final Activity on, final String text) {
		final BlogItemView[] found = new BlogItemView[1];
		try {
			TestScreens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (View w : on == null ? TestScreens.windows() : Collections.singletonList(on.getWindow().getDecorView()))
						if ((found[0] = post(w, "|" + text + "|")) != null)
							return true;
					return false;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("no post " + text + " in " + TestScreens.texts(), e);
		}
		return found[0];
	}

	private static BlogItemView post(View v, String part) {
		if (!v.isShown())
			return null;
		if (v instanceof BlogItemView && ("|" + texts(v)).contains(part))
			return (BlogItemView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				BlogItemView found = post(((ViewGroup) v).getChildAt(i), part);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts a view shows, joined by "|". */
	static String texts(View v) {
		if (!v.isShown())
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Types text into the field of the top-most window (a dialog's only field). */
	static void typeInTop(String text) {
		field(TestScreens.windows().get(0)).setText(text);
	}

	private static EditText field(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (field(((ViewGroup) v).getChildAt(i)) != null)
					return field(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Taps the button showing text within the view. */
	static void tap(View in, String text) {
		TestScreens.click(TestScreens.find(in, text));
	}

	/** What another client of user (a browser, a second phone) gets from the stand-in's odata function fn for a JSON body. */
	static Object server(String user, String fn, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + "/uam/odata/" + fn
				+ (fn.contains("?") ? "&" : "?") + "$format=json").openConnection();
		c.setRequestProperty("Authorization", "Bearer " + TestLogin.ssoToken(user, "admin".equals(user) ? "admin123" : "123456"));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		JSONObject d = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("d");
		Object r = fn.startsWith("$query") ? d.getJSONArray("results") : d.get(fn.replaceAll("\\?.*", ""));
		if (r instanceof String && ((String) r).startsWith("{\"s\""))
			return new JSONObject((String) r).opt("r");
		return r instanceof String && ((String) r).matches("[\\[{].*") ? new JSONObject("{\"v\":" + r + "}").get("v") : r;
	}

	/** Posts text (its #topics# named as such) as user from another client; the new post's id. */
	static String publish(String user, String text) throws Exception {
		JSONArray topics = new JSONArray();
		for (Matcher m = Pattern.compile("#[^#]+#").matcher(text); m.find(); )
			topics.put(m.group());
		JSONObject item = (JSONObject) server(user, "publishBlog", new JSONObject().put("info", new JSONObject().put("content", text)
				.put("isPrivate", 0)).put("publicTopic", topics).toString());
		return new JSONObject(item.getString("subjectContent")).getJSONObject("blog").getString("blogId");
	}

	@Test
	public void postsWithAPictureAClipAMentionAndATopic() throws Exception {
		Robolectric.setupContentProvider(NewChatActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
		openFeed("zhangsan");
		click("发布");
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		type("说点什么吧...", "#季度计划# 请过目 ");
		click("@");
		pick(edit, "?李四", "李四", "确定(1)");
		click("添加图片");
		click("拍照");
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		// the camera writes where it is told; the app reads it back under PictureActionSheet's name for the same file
		// (static paths, which in a test run may still name an earlier test's folder)
		for (String path : new String[] {((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
				PictureActionSheet.TEMP_CAMERA_SAVE_PATH}) {
			new File(path).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		click("添加图片");
		click("小视频");
		File clip = TestDisk.localFile("clip.mp4", "ftypmp42 a short clip");
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("path", clip.getPath()));
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);

		post("@李四 #季度计划# 请过目 ");
		// lisi is told, the topic is listed among the hot ones, the picture and the clip went up with the post
		JSONObject mention = ((JSONObject) server("lisi", "getMentionMeBlogByAccountId", "{\"top\":25}")).getJSONArray("blogs").getJSONObject(0).getJSONObject("blog");
		assertTrue(mention.getString("content"), mention.getString("content").contains("请过目"));
		JSONArray resources = mention.getJSONArray("resources");
		assertEquals(0, resources.getJSONObject(0).getInt("resourceType"));
		assertEquals(1, resources.getJSONObject(1).getInt("resourceType"));
		assertArrayEquals(TestDisk.bytes(clip), TestPush.fetchFile(resources.getJSONObject(1).getString("resourceUrl").replace("store://", "")));
		assertTrue(server("lisi", "$query?q=blog.getHotTopic", null).toString().contains("\"title\":\"季度计划\""));

		// lisi taps the clip's tile: the browser shows the video's play button, which fetches the clip into a player
		MainActivity lisi = openFeed("lisi");
		TestScreens.click(((ViewGroup) post(lisi, "@李四 #季度计划# 请过目 ").findViewById(R.id.res_layout)).getChildAt(1));
		Activity browser = TestLogin.nextScreen(ImageBrowserFragment.class);
		TestScreens.click(TestDisk.waitIn(browser, "\u25b6"));
		final ViewGroup player = (ViewGroup) browser.findViewById(R.id.video_container_layout);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.getChildCount() > 0;
			}
		});
	}

	/** Comments on post blogId as user from another client. */
	static void comment(String user, String blogId, String text) throws Exception {
		server(user, "publishBlogComment", new JSONObject().put("info", new JSONObject().put("content", text).put("srcBlogId", blogId)).toString());
	}

	@Test
	public void praisesCommentsRepliesAndForwards() throws Exception {
		String id = publish("lisi", "今晚聚餐");
		comment("lisi", id, "几点？");
		MainActivity main = openFeed("zhangsan");
		View feed = main.getWindow().getDecorView();
		tap(post("今晚聚餐"), "\u2661 赞 ");
		tap(post("今晚聚餐"), "评论 1");
		type("输入评论内容", "收到");
		tap(feed, "发送");
		tap(post("今晚聚餐"), "李四：几点？");
		type("回复李四", "七点");
		tap(feed, "发送");
		tap(post("今晚聚餐"), "转发 ");
		type("说说分享心得...", "一起去");
		click("转发");
		waitForText("转发成功！");
		click("全部");
		assertTrue(texts(post("一起去")).contains("@李四: 今晚聚餐"));
		// as the server now has it
		assertEquals("李四|刚刚|今晚聚餐|\u2665 已赞 1|转发 1|评论 3|李四：几点？|张三：收到|张三 回复 李四：七点|", texts(post("今晚聚餐")));
	}

	/** Withdrawing a praise in the feed takes the user out of the post's praisers and keeps the others' ids whole. */
	@Test
	public void withdrawnPraiseLeavesOnlyTheOtherPraisers() throws Exception {
		final String id = publish("lisi", "周末加班");
		server("zhangsan", "praiseBlog", new JSONObject().put("blogId", id).toString());
		server("wangwu", "praiseBlog", new JSONObject().put("blogId", id).toString());
		openFeed("zhangsan");
		BlogItemView item = post("周末加班");
		tap(item, "\u2665 已赞 2");
		BlogModel blog = item.getModel();
		assertEquals("u_wangwu", blog.getPraisedStr());
		assertEquals(1, blog.getPraiseList().size());
		assertEquals("u_wangwu", blog.getPraiseList().get(0).getUserId());
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ((JSONObject) server("zhangsan", "getBlogPraisers", new JSONObject().put("blogId", id).toString())).getInt("count") == 1;
			}
		});
	}

	/** Waits until no post shows text. */
	static void gone(final String text) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (View w : TestScreens.windows())
					if (post(w, "|" + text + "|") != null)
						return false;
				return true;
			}
		});
	}

	@Test
	public void favouritesMarksEssentialAndDeletes() throws Exception {
		publish("lisi", "新品发布会");
		publish("admin", "系统维护通知");
		openFeed("admin");
		post("新品发布会").performLongClick();
		click("收藏动态");
		waitForText("收藏成功");
		post("新品发布会").performLongClick();
		click("设为精华");
		waitForText("设置成功");
		click("收藏");
		post("新品发布会");
		click("精华");
		assertTrue(texts(post("新品发布会")).contains("|精华|"));
		click("全部");
		tap(post("系统维护通知"), "删除");
		waitForText("删除成功！");
		gone("系统维护通知");
	}

	/** Deleting a post another client of its author deleted meanwhile: the app says it failed and the screen is usable again. */
	@Test
	public void deletingAPostDeletedElsewhereSaysItFailed() throws Exception {
		String id = publish("admin", "临时停电通知");
		openFeed("admin");
		BlogItemView item = post("临时停电通知");
		server("admin", "delBlog", new JSONObject().put("blogId", id).put("isBlog", "1").put("isComment", "0").toString());
		tap(item, "删除");
		waitForText("删除失败！");
	}

	@Test
	public void opensAPostWithItsForwardsCommentsAndPraises() throws Exception {
		String id = publish("lisi", "下周团建去哪");
		server("wangwu", "praiseBlog", new JSONObject().put("blogId", id).toString());
		comment("wangwu", id, "爬山");
		server("wangwu", "publishBlog", new JSONObject().put("info", new JSONObject().put("content", "转给大家").put("isForward", 1)
				.put("srcBlogId", id)).toString());
		openFeed("zhangsan");
		tap(post("下周团建去哪"), "李四");
		Activity card = TestLogin.nextScreen(BlogCardFragment.class);
		TestScreens.click(post(card, "下周团建去哪"));
		Activity detail = TestLogin.nextScreen(BlogDetailedFragment.class);
		// the praisers, the forwarders, then the comments
		TestDisk.waitIn(detail, "爬山");
		assertTrue(texts(detail.getWindow().getDecorView()).contains("|下周团建去哪|王五|王五|王五|爬山|"));
	}

	@Test
	public void followsAndUnfollowsFromACardAndListsFollowersAndFollowing() throws Exception {
		publish("wangwu", "周五交周报");
		openFeed("lisi");
		tap(post("周五交周报"), "王五");
		Activity card = TestLogin.nextScreen(BlogCardFragment.class);
		View head = card.getWindow().getDecorView();
		tapShown(head.findViewById(R.id.option_btn));
		waitForText("关注成功");
		TestScreens.click(head.findViewById(R.id.fans_num_llyt));
		Activity fans = TestLogin.nextScreen(MicroblogFansFragment.class);
		TestDisk.waitIn(fans, "李四");
		back(fans);
		back(card);
		click("关注");
		post("周五交周报");
		click("我的");
		card = TestLogin.nextScreen(BlogCardFragment.class);
		TestScreens.click(card.findViewById(R.id.attention_num_llyt));
		Activity following = TestLogin.nextScreen(MicroblogAttentionFragment.class);
		TestDisk.waitIn(following, "王五");
		back(following);
		back(card);
		tap(post("周五交周报"), "王五");
		card = TestLogin.nextScreen(BlogCardFragment.class);
		tapShown(card.findViewById(R.id.option_btn));
		final TextView fansCount = (TextView) card.findViewById(R.id.fans_num_tv);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fansCount.getText().toString().equals("0");
			}
		});
		back(card);
		click("关注");
		gone("周五交周报");
	}

	@Test
	public void listsMentionsOfMeAndCommentsOnMe() throws Exception {
		String mine = publish("zhangsan", "季度总结草稿");
		server("lisi", "publishBlog", new JSONObject().put("info", new JSONObject().put("content",
				"@{\"id\":\"u_zhangsan\",\"name\":\"张三\",\"type\":0} 请看预算").put("isPrivate", 0))
				.put("atAccountIds", new JSONArray().put("u_zhangsan")).toString());
		comment("lisi", mine, "写得不错");
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		// told over the push socket: the feed's head says so and opens them
		main.setCurrentTab(BlogMainTabFragment.class);
		TestScreens.click(TestScreens.waitForText("2条新消息"));
		Activity told = TestLogin.nextScreen(BlogMessageFragment.class);
		TestDisk.waitIn(told, "写得不错");
		TestDisk.waitIn(told, "@张三 请看预算");
		back(told);
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyMicroBlog", null);
		final Activity dynamic = TestLogin.nextScreen(MyDynamicFragment.class);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(dynamic.getWindow().getDecorView()).equals("张三|我的动态|@我的|1|评论我的|1|草稿箱|我的项目|");
			}
		});
		click("@我的");
		Activity mentions = TestLogin.nextScreen(BlogAboutMeFragment.class);
		TestDisk.waitIn(mentions, "@张三 请看预算");
		back(mentions);
		click("评论我的");
		Activity comments = TestLogin.nextScreen(BlogAboutMeFragment.class);
		TestDisk.waitIn(comments, "评论我的动态:季度总结草稿");
		TestDisk.waitIn(comments, "写得不错");
		back(comments);
		// both read now, as the server has it
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return server("zhangsan", "getMyNotReadMsgCount", null).toString().contains("\"commentMeCount\":0,\"mentionMeCount\":0");
			}
		});
	}

	/** With no notices the messages screen shows its no-data view. */
	@Test
	public void saysSoWhenThereAreNoMessages() {
		MainActivity main = openFeed("zhouba");
		BlogMessageModel.clear();
		Activity told = TestScreens.open(NormalFragmentActivity.makeIntent(main, BlogMessageFragment.class));
		assertTrue(told.findViewById(R.id.result_llyt).isShown());
	}

	@Test
	public void keepsAReplyAsADraftAndSendsItLater() throws Exception {
		String mine = publish("wangwu", "周末加班安排");
		comment("lisi", mine, "我可以来");
		MainActivity main = openFeed("wangwu");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyMicroBlog", null);
		TestLogin.nextScreen(MyDynamicFragment.class);
		click("评论我的");
		Activity comments = TestLogin.nextScreen(BlogAboutMeFragment.class);
		click("我可以来");
		click("回复");
		Activity reply = TestScreens.openNext();
		type("写评论...", "谢谢支持");
		click("取消");
		click("保存草稿");
		closed(reply);
		back(comments);
		click("草稿箱");
		Activity drafts = TestLogin.nextScreen(MyDraftsFragment.class);
		click("谢谢支持");
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		back(drafts);
		click("全部");
		post("周末加班安排|\u2661 赞 |转发 |评论 2|删除|李四：我可以来|王五 回复 李四：谢谢支持");
	}

	/** A link card edited with words around its address keeps the address alone. */
	@Test
	public void editsALinkCardToTheAddressInWhatIsTyped() throws Exception {
		openFeed("zhouba");
		click("发布");
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		type("说点什么吧...", "官网换地址了");
		click("链接");
		typeInTop("http://old.example.com");
		click("确定");
		click("http://old.example.com");
		typeInTop("新的是 http://new.example.com 请收藏");
		click("确定");
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		JSONArray posted = (JSONArray) server("lisi", "getBrowsingBlogs?keyword=%E5%AE%98%E7%BD%91%E6%8D%A2", null);
		assertTrue(posted.getJSONObject(0).getString("resourceList"), posted.getJSONObject(0).getString("resourceList").contains("\"resourceUrl\":\"http://new.example.com\""));
	}

	/** A link in a post opens in the browser with the user's token only when it is on the app's own server. */
	@Test
	public void aLinkInAPostToAnotherSiteOpensWithoutTheUsersToken() {
		MainActivity main = openFeed("lisi");
		BlogListItemView item = new BlogListItemView(main);
		item.model = new BlogModel();
		Method.Action2<BlogTextView, String> openLink = ReflectionHelpers.getField(item, "startBrowserListener");
		TestLogin.nextStartedActivity(0);
		openLink.invoke(null, "http://www.example.com/news.html");
		Intent other = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals("http://www.example.com/news.html", other.getDataString());
		assertNull(other.getBundleExtra("com.android.browser.headers").getString("Authorization"));
		openLink.invoke(null, SledTestApplication.server.baseUrl() + "/uam/notice.html");
		assertEquals("Bearer " + SharedPrefManager.getInstance(main).getAccessToken().token,
				TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS).getBundleExtra("com.android.browser.headers").getString("Authorization"));
	}

	/** A draft whose data this version can't read (kept by another one) is not opened: the composer says so and closes. */
	@Test
	public void aDraftThatCannotBeReadIsNotOpened() throws Exception {
		MainActivity main = openFeed("zhouba");
		DraftModel draft = new DraftModel();
		draft.setDraftId("d_other_version");
		draft.setUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		draft.setDraftType(2);
		draft.setDraftTitle("旧版草稿");
		draft.setDraftData(new String(Base64.encodeBase64("旧版草稿".getBytes("UTF-8"))));
		DraftOperateApi.saveDraft(draft);
		ModuleApiManager.getMicroblogApi().goMicroblogEditActivity(main, "d_other_version");
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		assertTrue(edit.isFinishing());
		assertEquals("请同步动态账户信息", ShadowToast.getTextOfLatestToast());
	}

	/** A draft checked and deleted while the list is searched is gone from the list. */
	@Test
	public void deletesADraftFoundBySearching() throws Exception {
		MainActivity main = openFeed("zhouba");
		for (String title : new String[] {"会议纪要草稿", "出差安排草稿"}) {
			DraftModel draft = new DraftModel();
			draft.setDraftId("d_" + title);
			draft.setUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
			draft.setDraftType(2);
			draft.setDraftTitle(title);
			DraftOperateApi.saveDraft(draft);
		}
		final Activity drafts = TestScreens.open(NormalFragmentActivity.makeIntent(main, MyDraftsFragment.class));
		type("输入文字进行搜索", "会议");
		click("编辑");
		click("会议纪要草稿");
		click("删除");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestScreens.find(drafts.getWindow().getDecorView(), "会议纪要草稿") == null;
			}
		});
	}

	@Test
	public void searchesTheSquareAndPostsToAHotTopic() throws Exception {
		publish("wangwu", "#年会节目# 报名开始");
		MainActivity main = openFeed("zhangsan");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=BlogSquare", null);
		Activity square = TestLogin.nextScreen(SquareSearchFragment.class);
		type("搜索用户、话题、项目、动态", "年会");
		TestDisk.waitIn(square, "#年会节目# 报名开始");
		click("年会节目");
		Activity topic = TestLogin.nextScreen(BlogTopicListFragment.class);
		post(topic, "#年会节目# 报名开始");
		back(topic);
		back(square);
		click("发布");
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		click("#话题");
		pick(edit, "#年会节目#");
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		post(" #年会节目#  ");
		JSONArray hot = (JSONArray) server("zhangsan", "$query?q=blog.getHotTopic", null);
		String posts = null;
		for (int i = 0; i < hot.length(); i++)
			if (hot.getJSONObject(i).getString("title").equals("年会节目"))
				posts = hot.getJSONObject(i).getString("totalCount");
		assertEquals("2", posts);
	}

	@Test
	public void createsEditsStaffsAndDeletesAProject() throws Exception {
		MainActivity main = openFeed("zhangsan");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyMicroBlog", null);
		TestLogin.nextScreen(MyDynamicFragment.class);
		click("我的项目");
		final Activity projects = TestLogin.nextScreen(MicroblogProjectTopicListFragment.class);
		TestScreens.click(projects.findViewById(R.id.add_view));
		typeInTop("新官网上线");
		click("确定");
		pick(projects, "?李四", "李四", "确定(2)");
		click("新官网上线");
		Activity project = forResult(projects);
		TestDisk.waitIn(project, "新官网上线");
		TestScreens.click(project.findViewById(R.id.my_project_detailed));
		Activity describe = forResult(project);
		type("请输入项目描述", "公司官网改版");
		click("确定");
		handBack(project, describe);
		TestDisk.waitIn(project, "公司官网改版");
		TestScreens.click(project.findViewById(R.id.project_member));
		final Activity members = TestScreens.openNext();
		click("管理");
		click("添加项目成员");
		pick(members, "?王五", "王五", "确定(1)");
		TestDisk.waitIn(members, "王五");
		click("管理");
		click("删除项目成员");
		click("李四");
		click("完成");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestScreens.find(members.getWindow().getDecorView(), "李四") == null;
			}
		});
		back(members);
		// a post of the project is for its members only
		click("发布项目动态");
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		type("说点什么吧...", "首页改版完成");
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		click("工作");
		post(main, "首页改版完成");
		assertEquals(1, ((JSONArray) server("wangwu", "getBrowsingBlogs?keyword=%E9%A6%96%E9%A1%B5%E6%94%B9%E7%89%88", null)).length());
		assertEquals(0, ((JSONArray) server("lisi", "getBrowsingBlogs?keyword=%E9%A6%96%E9%A1%B5%E6%94%B9%E7%89%88", null)).length());
		TestScreens.click(project.findViewById(R.id.delete_view));
		click("确定");
		handBack(projects, project);
		// the list, loaded again, no longer holds it
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return projects.findViewById(R.id.project_list_view).isShown()
						&& TestScreens.find(projects.getWindow().getDecorView(), "新官网上线") == null;
			}
		});
	}

	@Test
	public void postsToAGroupForItsMembersOnly() throws Exception {
		MainActivity main = openFeed("lisi");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=GroupBlogList\ngroupId=g_dev", null);
		Activity group = TestLogin.nextScreen(GroupBlogListFragment.class);
		TestScreens.click(group.findViewById(R.id.chat_btn_tweet_wb));
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		type("说点什么吧...", "周会改到周三");
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		tap(post(group, "周会改到周三"), "转发 ");
		assertEquals("群组动态不能被转发！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((JSONArray) server("zhangsan", "getBrowsingBlogs?keyword=%E5%91%A8%E4%BC%9A%E6%94%B9", null)).length());
		assertEquals(0, ((JSONArray) server("wangwu", "getBrowsingBlogs?keyword=%E5%91%A8%E4%BC%9A%E6%94%B9", null)).length());
	}

	/** The microblog menu of a group chat lists the group's posts, as the server has them for the group's id. */
	@Test
	public void aGroupChatsMicroblogMenuListsTheGroupsPosts() throws Exception {
		server("lisi", "publishBlog", new JSONObject().put("info", new JSONObject().put("content", "版本冻结到周四")
				.put("isPrivate", 1).put("privateType", 0).put("privateGroup", "g_dev")).toString());
		MainActivity main = openFeed("zhangsan");
		ModuleApiManager.getMsgCenterApi().goToActivityChat(main, null, "g_dev", "研发讨论组", BaseMessageModel.TALK_WITH_TYPE_GROUP);
		NewChatActivity chat = TestScreens.open(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS));
		MenuMicroblog menu = new MenuMicroblog(chat);
		chat.addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menu.initData(BaseMessageModel.TALK_WITH_TYPE_GROUP, "g_dev");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chat.getSupportFragmentManager().findFragmentById(com.quaviro.sled.messagecenter.R.id.list_layout).isAdded());
		TestDisk.waitIn(chat, "版本冻结到周四");
	}

	/** PublishMicroBlog (BuiltIn, as a light app asks) opens the composer filled from its params; empty content is refused. */
	@Test
	public void publishesWhatALightAppFilledIn() throws Exception {
		MainActivity main = openFeed("lisi");
		for (String params : new String[] {"privateType=0\nprivateInstanceID=g_dev\ncontent=评审改到周五", "privateType=4\ncontent=新版本已上线", "privateType=4\ncontent="}) {
			ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=PublishMicroBlog\nauthorID=u_lisi\n" + params, null);
			Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
			tap(edit.getWindow().getDecorView(), "发送");
			if (params.endsWith("=")) {
				assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
				back(edit);
			} else
				closed(edit);
		}
		assertEquals(1, ((JSONArray) server("zhangsan", "getBrowsingBlogs?keyword=%E8%AF%84%E5%AE%A1%E6%94%B9", null)).length());
		assertEquals(0, ((JSONArray) server("wangwu", "getBrowsingBlogs?keyword=%E8%AF%84%E5%AE%A1%E6%94%B9", null)).length());
		assertEquals(1, ((JSONArray) server("wangwu", "getBrowsingBlogs?keyword=%E6%96%B0%E7%89%88%E6%9C%AC", null)).length());
	}

	@Test
	public void sharesTextFromAnotherAppToTheFeedAndToAChat() throws Exception {
		TestPush.loginAndOpenMain("zhangsan", "123456");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "季度报告已发布");
		// to the feed with a picture handed by its file:// path, its name in Chinese
		File picture = new File(Environment.getExternalStorageDirectory(), "白板照片.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		TestScreens.open(new Intent(send).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
				.setClass(RuntimeEnvironment.getApplication(), SharedToWbActivity.class));
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		JSONArray shared = (JSONArray) server("lisi", "getBrowsingBlogs?keyword=%E5%AD%A3%E5%BA%A6%E6%8A%A5%E5%91%8A", null);
		assertEquals(1, shared.length());
		assertTrue(shared.getJSONObject(0).getString("resourceList"), shared.getJSONObject(0).getString("resourceList").contains("\"resourceType\":0"));

		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			Activity toChat = TestScreens.open(send.setClass(RuntimeEnvironment.getApplication(), BlogFromSharedActivityNormal.class));
			pick(toChat, "?李四", "李四", "确定");
			TestScreens.openNext(); // the chat, which sends it
			assertEquals("季度报告已发布", TestPush.decode(lisi.next(0x03).json().getString("content")));
			closed(toChat);
		}
	}

	/** A file provider's picture, which names no file path (only a display name and size). */
	public static class FileProvider extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {uri.getLastPathSegment(), 3});
			return c;
		}
	}

	/** Text shared with a picture from a provider that names no file path still opens the composer and goes out. */
	@Test
	public void sharesTextAndAFileProvidersPictureToTheFeed() throws Exception {
		TestPush.loginAndOpenMain("zhangsan", "123456");
		Robolectric.setupContentProvider(FileProvider.class, "com.example.notes.files");
		TestScreens.open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "白板已整理")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.notes.files/shared/board.png"))
				.setClass(RuntimeEnvironment.getApplication(), SharedToWbActivity.class));
		Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);
		assertEquals(1, ((JSONArray) server("lisi", "getBrowsingBlogs?keyword=%E7%99%BD%E6%9D%BF%E5%B7%B2", null)).length());
	}

	@Test
	public void filtersTheFeedAndPagesThroughTheResult() throws Exception {
		for (int i = 1; i <= 12; i++)
			publish("wangwu", "分页核对" + i);
		publish("wangwu", "不相干的一条");
		MainActivity main = openFeed("zhangsan");
		click("筛选");
		Activity filter = forResult(main);
		type("请输入关键字", "分页核对");
		click("确定");
		handBack(main, filter);
		final ViewGroup filtered = (ViewGroup) main.findViewById(R.id.filter_content_layout);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return filtered.getChildCount() > 0;
			}
		});
		RecyclerView list = (RecyclerView) filtered.findViewById(R.id.recycler_view);
		// a page holds 10, newest first; the rest comes when the list is scrolled to its end
		rows(list, 12);
		assertTrue(texts(list).startsWith("王五|刚刚|分页核对12|"));
		list.scrollToPosition(11);
		rows(list, 14);
	}

	/** Waits until the list has n rows (posts, its head and its loader). */
	static void rows(final RecyclerView list, final int n) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getItemCount() == n;
			}
		});
	}

	/** A post from three days back is dated by its month and day in its detail, not as 前天 (the day before yesterday). */
	@Test
	public void datesAPostFromThreeDaysBackByItsDay() {
		Calendar threeDaysBack = Calendar.getInstance();
		threeDaysBack.add(Calendar.DAY_OF_MONTH, -3);
		String shown = DateUtil.displayTime2(threeDaysBack.getTime());
		assertFalse(shown, shown.startsWith("前天"));
	}

	/** The rules a post's text is read by before it goes out: its @mentions (JSON tokens, names kept whole) and #topics#. */
	@Test
	public void readsMentionsAndTopicsOutOfAPostsText() {
		MicroblogEditText text = new MicroblogEditText(RuntimeEnvironment.getApplication());
		text.insertContent("#周报##预算# 请");
		text.insertAt("u_lisi", "李{四}", 0);
		text.insertContent("和");
		text.insertAt("u_wangwu", "王五", 0);
		TweetInfo info = new TweetInfo();
		info.setContent(text.getText() + "过目 @{坏的} #跨\n行#");
		MicroblogTweetManager.getAtInfo(info);
		assertEquals(Arrays.asList("u_lisi", "u_wangwu"), info.getAtAccountIds());
		assertEquals(Arrays.asList("李｛四｝", "王五"), info.getAtAccountName());
		assertEquals(Arrays.asList("周报", "预算"), MicroblogTweetManager.getTopics(info.getContent()));
	}
}
