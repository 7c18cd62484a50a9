package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestDisk;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NewChatActivityTest;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.BlogItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The microblog (动态, JOBS.md 3G) from its tab on the main screen, against the stand-in server. */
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
		ShadowActivity.IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
		Activity picker = TestScreens.open(asked.intent);
		for (String tap : taps)
			if (tap.startsWith("?"))
				type("搜索联系人", tap.substring(1));
			else
				click(tap);
		shadowOf(asker).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		closed(picker);
	}

	/** The post (a list row) whose text is text, waiting for it to show. */
	static BlogItemView post(final String text) {
		final BlogItemView[] found = new BlogItemView[1];
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (View w : TestScreens.windows())
					if ((found[0] = post(w, "|" + text + "|")) != null)
						return true;
				return false;
			}
		});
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

	/** Posts text as user from another client; the new post's id. */
	static String publish(String user, String text) throws Exception {
		JSONObject item = (JSONObject) server(user, "publishBlog", new JSONObject().put("info", new JSONObject().put("content", text)
				.put("isPrivate", 0)).toString());
		return new JSONObject(item.getString("subjectContent")).getJSONObject("blog").getString("blogId");
	}

	@Test
	public void postsWithAPictureAMentionAndATopic() throws Exception {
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
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		tap(edit.getWindow().getDecorView(), "发送");
		closed(edit);

		post("@李四 #季度计划# 请过目 ");
		// lisi is told, the topic is listed among the hot ones, the picture went up with the post
		JSONObject mention = ((JSONObject) server("lisi", "getMentionMeBlogByAccountId", "{\"top\":25}")).getJSONArray("blogs").getJSONObject(0).getJSONObject("blog");
		assertTrue(mention.getString("content"), mention.getString("content").contains("请过目"));
		assertEquals(0, mention.getJSONArray("resources").getJSONObject(0).getInt("resourceType"));
		assertTrue(server("lisi", "$query?q=blog.getHotTopic", null).toString().contains("\"title\":\"季度计划\""));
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
		TestScreens.click(post("下周团建去哪"));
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
	}

	@Test
	public void listsMentionsOfMeAndCommentsOnMe() throws Exception {
		String mine = publish("zhangsan", "季度总结草稿");
		server("lisi", "publishBlog", new JSONObject().put("info", new JSONObject().put("content",
				"@{\"id\":\"u_zhangsan\",\"name\":\"张三\",\"type\":0} 请看预算").put("isPrivate", 0))
				.put("atAccountIds", new JSONArray().put("u_zhangsan")).toString());
		comment("lisi", mine, "写得不错");
		MainActivity main = openFeed("zhangsan");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyMicroBlog", null);
		Activity dynamic = TestLogin.nextScreen(MyDynamicFragment.class);
		click("@我的");
		Activity mentions = TestLogin.nextScreen(BlogAboutMeFragment.class);
		TestDisk.waitIn(mentions, "@张三 请看预算");
		back(mentions);
		click("评论我的");
		Activity comments = TestLogin.nextScreen(BlogAboutMeFragment.class);
		TestDisk.waitIn(comments, "评论我的动态:季度总结草稿");
		TestDisk.waitIn(comments, "写得不错");
		back(comments);
		assertEquals("张三|我的动态|@我的|1|评论我的|1|草稿箱|我的项目|", texts(dynamic.getWindow().getDecorView()));
		// both read now, as the server has it
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return server("zhangsan", "getMyNotReadMsgCount", null).toString().contains("\"commentMeCount\":0,\"mentionMeCount\":0");
			}
		});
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
}
