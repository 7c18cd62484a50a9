/*
 * Drives sharing end to end through light-app pages, the discovery API and the in-app browser, and
 * checks what each share reaches. Light-app tests call the page through the bridge and walk the
 * screens the share opens with TestScreens. They then hand each screen's result back to the app
 * activity by hand and read the page's answer. Chat shares are confirmed from the frames a second
 * logged-in account receives over push, and menu-driven shares are judged by the toast that
 * awaitToast polls for.
 */
package com.quaviro.sled.service.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quaviro.sdk.share.ShareTest;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.microblog.tweet.SharedToWbActivity;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import bingo.touch.link.BingoTouchLinkActivity;
import bingo.touch.newcore.PageBridge;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Sharing inside the product: the share actions light apps and menus call (ShareActionInvoker), and the browser's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.ShadowPage.class)
public class ShareActionInvokerTest {
	/**
	 * A single website item whose content is the link; the chat and feed tests expect this same
	 * link to arrive, and the feed post to join it to the title.
	 */
	private static final String REPORT = "[{\"type\":\"website\",\"title\":\"周报\",\"content\":\"http://127.0.0.1/report\"}]";

	@Test
	public void sharesALinkToTheChatPicked() throws Exception {
		// The sharer logs in with push running; the peer opened next stays connected for the whole
		// test, so the chat message can be read from its frames.
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			ActivityController<BingoTouchLinkActivity> app = ShareTest.lightApp(main);
			CordovaWebView page = ShareTest.page(app);
			PageBridge.call(page, "Link", "share", REPORT);
			TestScreens.click("分享到聊天");
			Intent toChat = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			Activity shared = TestScreens.open(toChat);
			Activity selector = TestScreens.openNext();
			pick("李四");
			TestScreens.click("确定");
			// The results must be replayed in this order: the selector's result reaches the share
			// screen first, and only then is the share screen's own result given to the light app
			// as the answer to the intent it started.
			TestScreens.returnResult(selector, shared);
			shadowOf(app.get()).receiveResult(toChat, shadowOf(shared).getResultCode(), shadowOf(shared).getResultIntent());
			// The test takes "true,1," in the page's answer as the sign that the share went
			// through.
			assertTrue(PageBridge.awaitAnswer(page).contains("true,1,"));
			assertEquals("http://127.0.0.1/report", sharedLink(lisi).getString("url"));
		}
	}

	@Test
	public void sharesToTheFeedAndTellsThePageOncePosted() throws Exception {
		ActivityController<BingoTouchLinkActivity> app = ShareTest.lightApp(TestLogin.loginAndOpenMain("zhangsan", "123456"));
		CordovaWebView page = ShareTest.page(app);
		PageBridge.call(page, "Link", "shareToBlog", REPORT);
		Intent toFeed = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		TestScreens.open(toFeed);
		// The share screen goes straight on to the composer, so the composer is the next screen
		// opened, and its result is the one the app receives.
		final Activity composer = TestScreens.openNext();
		TestScreens.click("发送");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return composer.isFinishing();
			}
		});
		// the composer's result goes back past the share screen (FLAG_ACTIVITY_FORWARD_RESULT), as the system does
		assertTrue((composer.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		shadowOf(app.get()).receiveResult(toFeed, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
		assertTrue(PageBridge.awaitAnswer(page).contains("true,1,"));
		// The result's blogJson extra holds JSON whose subjectContent is itself a JSON string,
		// hence the two parses; the posted content is the title, two spaces, then the link.
		JSONObject posted = new JSONObject(new JSONObject(shadowOf(composer).getResultIntent().getStringExtra("blogJson")).getString("subjectContent"));
		assertEquals("周报  http://127.0.0.1/report", posted.getJSONObject("blog").getString("content"));
	}

	@Test
	public void sharesToOtherAppsThroughThePickerOrTheChannelNamed() throws Exception {
		// Kept as a controller because the share channel's return is later delivered through
		// main.newIntent.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, TestLogin.login("zhangsan", "123456")).setup();
		CordovaWebView page = ShareTest.page(ShareTest.lightApp(main.get()));
		PageBridge.call(page, "Link", "launchLinkServiceWithDictionary",
				"[{\"code\":\"Share\",\"key\":\"ShareMore\",\"type\":\"text\",\"title\":\"通知\",\"content\":\"明天开会\"}]");
		// Choosing a channel in the picker is enough for the page to get its answer.
		TestScreens.click("QQ好友");
		assertTrue(PageBridge.awaitAnswer(page).contains("true,1,"));

		// from the product's own menus the outcome is shown to the user
		ModuleApiManager.getDiscoveryApi().invoke(main.get(), "[Share]\nkey=ShareSina", params("text", "明天开会"));
		// The intent the share started is delivered back to MainActivity as a new intent; the
		// success toast appears only after that.
		main.newIntent(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS));
		awaitToast("分享成功");
		// a web page without its address is caught
		ModuleApiManager.getDiscoveryApi().invoke(main.get(), "[Share]\nkey=ShareQQFriend", params("website", "周报"));
		awaitToast("目标链接为空");
	}

	@Test
	public void browserMenuSharesThePageToAChatOrTheFeed() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			// The browser gets its link and title as extras; they come back as the feed text and
			// as the chat link's url and brief.
			TestScreens.open(new Intent(main, LinkWebviewActivity.class).putExtra("url", "http://127.0.0.1/report").putExtra("title", "周报"));
			TestScreens.click("更多");
			TestScreens.click("分享到动态");
			Intent toFeed = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			assertEquals(SharedToWbActivity.class.getName(), toFeed.getComponent().getClassName());
			assertEquals("http://127.0.0.1/report", toFeed.getStringExtra(Intent.EXTRA_TEXT));

			TestScreens.click("更多");
			TestScreens.click("分享到聊天");
			// Here picking a contact is enough for the link message to reach the peer; no confirm
			// click is made.
			TestScreens.openNext();
			pick("李四");
			JSONObject link = sharedLink(lisi);
			assertEquals("周报", link.getString("brief"));
			assertEquals("http://127.0.0.1/report", link.getString("url"));
		}
	}

	/**
	 * Contacts are reached through their department, so the department entry is tapped before the
	 * name.
	 */
	private static void pick(String name) {
		TestScreens.click("研发部");
		TestScreens.click(name);
	}

	/** The link message (type 10) the peer gets: its content. */
	private static JSONObject sharedLink(TestPush.Peer peer) throws Exception {
		// Takes the peer's next 0x03 frame as JSON, checks that it is a link message, and decodes
		// its encoded content into the link's JSON.
		JSONObject msg = peer.next(0x03).json();
		assertEquals(10, msg.getInt("msg_type"));
		return new JSONObject(TestPush.decode(msg.getString("content")));
	}

	/**
	 * Share parameters for the discovery API: the title is fixed, while type and content vary with
	 * each case.
	 */
	private static Map<String, String> params(String type, String content) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("title", "周报");
		params.put("content", content);
		return params;
	}

	/**
	 * Polls until the latest toast shows exactly the given text; an earlier toast, or one with
	 * other text, does not satisfy it.
	 */
	private static void awaitToast(final String text) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
