/*
 * Robolectric checks of the share SDK. Before each test zhangsan is logged in, a MainActivity is
 * set up as host, and a Share is built on it. Share.share and Share.shareWithUI return a code at
 * once, where 0 means accepted and a negative value means refused, and the outcome arrives later
 * through the Outcome callback. await polls for that outcome while passing any activity a channel
 * started back to the host. One path fakes an installed WeChat and returns its answer through
 * WXEntryActivity. Another calls a light app's Share plugin through PageBridge and reads the
 * answers its page receives.
 */
package com.quaviro.sdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import bingo.touch.link.BingoTouchLinkActivity;
import bingo.touch.newcore.PageBridge;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The share SDK from the app's screens: Share.share to each channel, the channel picker, a light app's Share plugin,
 * and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * host and share are rebuilt for each test by logIn, so no outcome carries over between tests.
	 */
	private ActivityController<MainActivity> host;
	private Share share;

	@Before
	public void logIn() {
		host = Robolectric.buildActivity(MainActivity.class, TestLogin.login("zhangsan", "123456")).setup();
		share = new Share(host.get());
	}

	/** What the caller is told: "sent", "fail:<reason>" or "cancel". */
	private static class Outcome implements Share.Callback {
		/**
		 * Written by the share callbacks and read by await's polling, hence volatile.
		 */
		volatile String result;

		public void onSuccess() {
			result = "sent";
		}

		public void onFail(String message) {
			result = "fail:" + message;
		}

		public void onCancel() {
			result = "cancel";
		}
	}

	/** Waits for the outcome; a channel that answers by reopening the host (Weibo) gets that intent delivered. */
	private static String await(final Outcome outcome, final ActivityController<?> host) {
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll takes the next activity that the app started; a channel that reopened
				// the host gets that intent delivered so the host can report the outcome.
				Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (back != null)
					host.newIntent(back);
				return outcome.result != null;
			}
		});
		return outcome.result;
	}

	private String share(String channel, String type, ShareParam param) {
		Outcome outcome = new Outcome();
		// The request must be accepted with code 0 before any outcome is awaited; refused requests
		// never reach a channel.
		assertEquals(0, share.share(channel, type, param, outcome));
		return await(outcome, host);
	}

	private static ShareParam param(String title, String desc, String thumbUrl, String targetUrl) {
		ShareParam param = new ShareParam();
		param.setTitle(title);
		param.setDesc(desc);
		param.setThumbUrl(thumbUrl);
		param.setTargetUrl(targetUrl);
		return param;
	}

	/** A picture uploaded to the server as the app uploads files; its download address. */
	private static String picture() throws Exception {
		// A blank 64 by 48 image, encoded as PNG in memory and uploaded off the main thread;
		// getFileUrl turns the upload's result into the thumbnail address the shares use.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return HttpRequestClient.getFileUrl(TestScreens.inBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return HttpRequestClient.uploadFile(png.toByteArray());
			}
		}));
	}

	@Test
	public void sharesToEachChannelAndTheOutcomeComesBack() throws Exception {
		String picture = picture();
		assertEquals("sent", share("QQ", "Webpage", param("周报", "本周进展", picture, "http://127.0.0.1/report")));
		assertEquals("sent", share("QZone", "ImageText", param("合影", "年会合影", picture, null)));
		assertEquals("sent", share("weibo", "ImageText", param("合影", "年会合影", picture, null)));
		assertEquals("sent", share("weibo", "Webpage", param("周报", "本周进展", picture, "http://127.0.0.1/report")));
		// the page shared is the caller's: without one, Weibo refuses
		assertEquals("fail:链接为空", share("weibo", "Webpage", param("周报", "本周进展", picture, "")));
		ShareParam music = param("晨曲", "每日一曲", picture, "http://127.0.0.1/song.mp3");
		music.setJumpUrl("http://127.0.0.1/song");
		assertEquals("sent", share("QQ", "Music", music));
		assertEquals("sent", share("weibo", "Music", music));
		// WeChat isn't installed here: the served SDK refuses, and that reaches the caller
		assertEquals("fail:null", share("WXSceneSession", "Text", param("通知", "明天开会", null, null)));
		// a file goes to a WeChat chat only; the request reaches the SDK, which refuses it the same way
		ShadowLog.clear();
		share.share("WXSceneSession", "File", param("方案", "方案全文", null, "/sdcard/方案.txt"), new Outcome());
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// No outcome is awaited here; the WeChat SDK's own log line shows that the request
				// reached it and was refused.
				return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").toString().contains("sendReq failed");
			}
		});

		// with WeChat installed, an app goes to a WeChat chat as its web page, and WeChat's answer comes back
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// The package is signed with the signature the SDK expects, read by reflection from
		// WXApiImplComm, so the SDK treats WeChat as installed.
		weChat.signatures = new Signature[] { new Signature((String) ReflectionHelpers.getStaticField(
				Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")) };
		shadowOf(host.get().getPackageManager()).installPackage(weChat);
		Outcome outcome = new Outcome();
		share.share("WXSceneSession", "App", param("请假申请", "移动请假", null, "http://127.0.0.1/leave"), outcome);
		// The request is rebuilt from the extras of the activity the SDK started, which lets the
		// title, the URL and the scene be checked.
		SendMessageToWX.Req req = new SendMessageToWX.Req(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS).getExtras());
		assertEquals("请假申请", req.message.title);
		assertEquals("http://127.0.0.1/leave", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// The answer reuses the request's transaction, so it is matched to the share that is
		// waiting.
		resp.transaction = req.transaction;
		MMessageActV2.Args answer = new MMessageActV2.Args();
		answer.targetPkgName = host.get().getPackageName();
		answer.content = "weixin://sendresp";
		answer.bundle = new Bundle();
		resp.toBundle(answer.bundle);
		answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.send(host.get(), answer);
		// Creating WXEntryActivity from the intent the answer started delivers the response, so
		// the outcome can be read without waiting.
		Robolectric.buildActivity(WXEntryActivity.class, TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).create();
		assertEquals("sent", outcome.result);
	}

	@Test
	public void pickerOffersTheChannelsOfTheTypeAndSharesThroughTheOneTapped() {
		Outcome outcome = new Outcome();
		assertEquals(0, share.shareWithUI("Webpage", param("周报", "本周进展", null, "http://127.0.0.1/report"), outcome));
		// The picker shows the target URL of the content being shared.
		assertNotNull(TestScreens.waitForText("http://127.0.0.1/report"));
		TestScreens.click("QQ空间");
		assertEquals("sent", await(outcome, host));

		// an app goes to WeChat only; closing the picker cancels
		outcome = new Outcome();
		share.shareWithUI("App", param("请假申请", "移动请假", null, "http://127.0.0.1/leave"), outcome);
		assertNotNull(TestScreens.waitForText("微信朋友圈"));
		// For the App type the picker offers WeChat's channels but not QQ好友.
		assertNull(TestScreens.find("QQ好友"));
		TestScreens.click("取消");
		// Closing the picker reports cancel at once, with no wait.
		assertEquals("cancel", outcome.result);
	}

	@Test
	public void contentWithoutWhatItsTypeNeedsIsRefused() {
		// These codes come back at once: -1 for a null param, -2 for a null type, -3 for a null
		// channel and -4 for the channel SMS.
		assertEquals(-1, share.share("QQ", "Text", null, new Outcome()));
		assertEquals(-2, share.share("QQ", null, param("周报", "", null, null), new Outcome()));
		assertEquals(-3, share.share(null, "Text", param("周报", "", null, null), new Outcome()));
		assertEquals(-4, share.share("SMS", "Text", param("周报", "", null, null), new Outcome()));
		assertEquals(-2, share.shareWithUI(null, param("周报", "", null, null), new Outcome()));
		// Content that is accepted but lacks what its type needs fails later through the callback,
		// and the callback carries the reason.
		assertEquals("fail:标题为空", share("QQ", "Webpage", param("", "本周进展", null, "http://127.0.0.1/report")));
		assertEquals("fail:目标链接为空", share("QZone", "Webpage", param("周报", "本周进展", null, "")));
		assertEquals("fail:文本为空", share("weibo", "Text", param("周报", "", null, null)));
		// This thumbnail address yields no picture, so Weibo reports 图片为空.
		assertEquals("fail:图片为空", share("weibo", "ImageText", param("合影", "年会合影", "http://127.0.0.1:9/none.png", null)));
		// Only the prefix is checked for WeChat's failure.
		assertTrue(share("WXSceneSession", "ImageText", param("合影", "年会合影", "http://127.0.0.1:9/none.png", null)).startsWith("fail:"));
		// a channel without a share of its own, after shares to other channels
		assertEquals(-4, share.share("Link", "Text", param("周报", "本周进展", null, null), new Outcome()));
	}

	@Test
	@Config(shadows = PageBridge.ShadowPage.class)
	public void lightAppSharesThroughItsSharePlugin() {
		ActivityController<BingoTouchLinkActivity> app = lightApp(host.get());
		CordovaWebView page = page(app);
		// Asked for the File type, the plugin lists WXSceneSession alone; with no type it answers
		// false,9 and no channel.
		String channels = PageBridge.call(page, "Share", "channel", "{\"type\":\"File\"}");
		assertTrue(channels, channels.contains("true,1,[[\"WXSceneSession\"]]"));
		channels = PageBridge.call(page, "Share", "channel", "{}");
		assertTrue(channels, channels.contains("false,9,[\"no channel\"]"));

		PageBridge.call(page, "Share", "Text", "{\"channel\":\"weibo\",\"title\":\"通知\",\"desc\":\"明天开会\"}");
		// The Weibo share started an activity; handing it to the light app as a new intent lets
		// the plugin answer the page.
		app.newIntent(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS));
		assertTrue(PageBridge.awaitAnswer(page).contains("true,1,"));

		PageBridge.call(page, "Share", "uishare", "{\"type\":\"Webpage\",\"title\":\"周报\",\"targetUrl\":\"http://127.0.0.1/report\"}");
		// uishare opens the picker, and the tap on QQ好友 produces the page's answer.
		TestScreens.click("QQ好友");
		assertTrue(PageBridge.awaitAnswer(page).contains("true,1,"));

		PageBridge.call(page, "Share", "Webpage", "{\"channel\":\"QQ\",\"title\":\"\",\"targetUrl\":\"http://127.0.0.1/report\"}");
		// The refusal reason reaches the page inside a false,9 answer.
		assertTrue(PageBridge.awaitAnswer(page).contains("false,9,[\"标题为空\"]"));
	}

	/** A light app's page (the app's own sample page) opened from the given screen. */
	public static ActivityController<BingoTouchLinkActivity> lightApp(Activity from) {
		ActivityController<BingoTouchLinkActivity> app = Robolectric.buildActivity(BingoTouchLinkActivity.class,
				new Intent(from, BingoTouchLinkActivity.class).putExtra("startUrl", "file:///android_asset/www/index.html")).setup();
		// Idling the main looper runs what setup posted, so the page is ready before anything
		// calls into it.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	public static CordovaWebView page(ActivityController<BingoTouchLinkActivity> app) {
		// The CordovaWebView inside the activity's fragment wrapper is the page that PageBridge
		// calls and reads answers from.
		return app.get().getBTFragment().webViewWrapper.getWebView();
	}
}
