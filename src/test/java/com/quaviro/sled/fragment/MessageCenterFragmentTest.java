package com.quaviro.sled.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.ChatConversationViewHolder;
import com.quaviro.sled.view.SearchBarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterFragmentTest {

	/** Takes what the server kept for a user from earlier tests, as another device of the user does: a known start. */
	static void drain(String loginId, String password) throws Exception {
		TestPush.endSession(); // what the last session did not confirm is kept too
		new TestPush.Peer(loginId, password).close();
	}

	/** Logs the user in, with nothing kept from earlier tests, and returns the message centre tab. */
	static MessageCenterFragment openAs(String loginId, String password) throws Exception {
		drain(loginId, password);
		return messageCenter(TestPush.loginAndOpenMain(loginId, password));
	}

	static MessageCenterFragment messageCenter(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MessageCenterFragment)
				return (MessageCenterFragment) f;
		throw new AssertionError("no message centre tab");
	}

	/**
	 * The rows of private conversations (others' tests may leave group notices) as shown, top first: their shown
	 * texts joined by "|" (unread badge, name, last message, time).
	 */
	static List<String> rows(MessageCenterFragment mc) {
		return rows(mc, 1);
	}

	/** The rows of conversations of a type (1 private, 5 service account, 0 all). */
	static List<String> rows(MessageCenterFragment mc, int type) {
		RecyclerView list = (RecyclerView) mc.getView().findViewById(R.id.message_recycler_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
			if (h instanceof ChatConversationViewHolder
					&& (type == 0 || ((ChatConversationViewHolder) h).getModel().getMessageModel().getTalkWithType() == type))
				rows.add(texts(list.getChildAt(i), new StringBuilder()).toString());
		}
		return rows;
	}

	static StringBuilder texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
		return b;
	}

	/** Waits until the rows are the expected ones, each given by its first texts. */
	static void waitForRows(final MessageCenterFragment mc, final String... expected) {
		final List<String> seen = new ArrayList<String>();
		try {
			TestPush.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					seen.clear();
					seen.addAll(rows(mc));
					for (int i = 0; i < expected.length && seen.size() == expected.length; i++)
						if (!(seen.get(i) + "|").startsWith(expected[i] + "|"))
							return false;
					return seen.size() == expected.length;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("rows " + seen, e);
		}
	}

	@Test
	public void conversationsShowTheirUnreadCountsNewestFirstAndTheTabTheirSum() throws Exception {
		MessageCenterFragment mc = openAs("wangwu", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			lisi.sendMessage("u_wangwu", "王五", 1, 1, "周会改到三点");
			lisi.next(0x0D);
			admin.sendMessage("u_wangwu", "王五", 1, 1, "报销单已批");
			admin.next(0x0D);
			lisi.sendMessage("u_wangwu", "王五", 1, 1, "别忘了带电脑");
			lisi.next(0x0D);
			waitForRows(mc, "2|李四|别忘了带电脑", "1|管理员|报销单已批");
			assertEquals(unreadOfAll(), TabActivity.getMenuNotifyStatic(MessageCenterFragment.class));

			// a row reads its last message's preview: a picture's, then the recall's
			String picture = lisi.sendMessage("u_wangwu", "王五", 1, 2, new JSONObject().put("extension", "jpeg")
					.put("file_name", "现场.jpeg").put("download_url", "f_none").toString());
			waitForRows(mc, "3|李四|[图片]", "1|管理员|报销单已批");
			lisi.sendMessage("u_wangwu", "王五", 1, 66, picture);
			waitForRows(mc, "3|李四|该消息已被撤回", "1|管理员|报销单已批");
		}
	}

	/** The row whose name is name. */
	static View row(MessageCenterFragment mc, String name) {
		RecyclerView list = (RecyclerView) mc.getView().findViewById(R.id.message_recycler_view);
		for (int i = 0; i < list.getChildCount(); i++)
			if (("|" + texts(list.getChildAt(i), new StringBuilder()) + "|").contains("|" + name + "|"))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name + " in " + rows(mc));
	}

	/** The count shown on the message tab (it sums all conversations, groups too), or null. */
	static TextView tabBadge(MainActivity main) {
		for (TabActivity.TabMenu.MenuItemView item : ViewUtil.findViewsByType(main.getWindow().getDecorView(), TabActivity.TabMenu.MenuItemView.class))
			if (TestScreens.find(item, "消息") != null)
				for (TextView t : ViewUtil.findViewsByType(item, TextView.class))
					if (t.isShown() && t.getText().toString().matches("\\d+"))
						return t;
		return null;
	}

	/** What the message tab is to show: the unread messages of all conversations (groups too) but the muted ones. */
	static String unreadOfAll() {
		int sum = 0;
		for (DChatConversationModel c : ChatConversationManager.getInstance().getList())
			if (!c.isNoNotify())
				sum += c.getUnreadCount();
		return sum > 0 ? String.valueOf(sum) : "";
	}

	/** Drags a badge away, as a finger would, far past where it snaps back. */
	static void dragAway(View badge) {
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 600, 0));
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 600, 0));
	}

	@Test
	public void longPressPinsAndDeletesAConversationAndDraggingTheTabBadgeAwayMarksAllRead() throws Exception {
		drain("admin", "admin123");
		MainActivity main = TestPush.loginAndOpenMain("admin", "admin123");
		MessageCenterFragment mc = messageCenter(main);
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer wangwu = new TestPush.Peer("wangwu", "123456")) {
			lisi.sendMessage("u_admin", "管理员", 1, 1, "合同发你邮箱了");
			lisi.next(0x0D);
			wangwu.sendMessage("u_admin", "管理员", 1, 1, "下午开会吗");
			wangwu.next(0x0D);
			waitForRows(mc, "1|王五|下午开会吗", "1|李四|合同发你邮箱了");

			row(mc, "李四").performLongClick();
			TestScreens.click("置顶消息");
			waitForRows(mc, "1|李四|合同发你邮箱了", "1|王五|下午开会吗");
			row(mc, "王五").performLongClick();
			TestScreens.click("删除消息");
			waitForRows(mc, "1|李四|合同发你邮箱了");

			dragAway(tabBadge(main));
			waitForRows(mc, "李四|合同发你邮箱了");
			assertEquals("", TabActivity.getMenuNotifyStatic(MessageCenterFragment.class));
		}
	}

	/** Waits for the app's message notification to show text; returns it. */
	static Notification waitForNotification(final String text) {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification[] shown = new Notification[1];
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shown[0] = shadowOf(nm).getNotification(APNSMessageProcessor.APNSNotificationManager.NTF_ID);
				return shown[0] != null && text.equals(shadowOf(shown[0]).getContentText().toString());
			}
		});
		return shown[0];
	}

	@Test
	public void aMessageInTheBackgroundNotifiesWithSoundAndVibrationButQuietlyInNoDisturbHours() throws Exception {
		openAs("lisi", "123456");
		ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
		try (TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			admin.sendMessage("u_lisi", "李四", 1, 1, "明早九点开会");
			Notification n = waitForNotification("管理员: 明早九点开会");
			assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
			assertArrayEquals(new long[]{100, 200, 100, 300}, vibrator.getPattern());

			ShadowVibrator.reset();
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
			UserSettingUtil.setNoDisturbing(true);
			UserSettingUtil.setNoDisturbingStartTime(hm.format(new Date(System.currentTimeMillis() - 3600000)));
			UserSettingUtil.setNoDisturbingEndTime(hm.format(new Date(System.currentTimeMillis() + 3600000)));
			admin.sendMessage("u_lisi", "李四", 1, 1, "带上电脑");
			n = waitForNotification("管理员发来2条信息。");
			assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
			assertNull(vibrator.getPattern());
		}
	}

	/** With the service menu as a drop-down, the head bar's start-service button opens the service grid. */
	@Test
	public void theStartServiceButtonOpensTheServiceGrid() {
		ATCompileUtil.OpenServiceMenuMode mode = ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE;
		ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE = ATCompileUtil.OpenServiceMenuMode.DROP_DOWN;
		try {
			MessageCenterFragment mc = messageCenter(TestPush.loginAndOpenMain("zhangsan", "123456"));
			TestScreens.click(mc.startServiceView);
			assertEquals(View.VISIBLE, mc.serviceGridView.getVisibility());
		} finally {
			ATCompileUtil.ATMessageCenter.OPEN_SERVICE_MENU_MODE = mode;
		}
	}

	@Test
	public void messagesSentWhileLoggedOutArriveInSectionsOnConnect() throws Exception {
		drain("zhangsan", "123456");
		try (TestPush.Peer wangwu = new TestPush.Peer("wangwu", "123456")) {
			for (int i = 1; i <= 60; i++)
				wangwu.sendMessage("u_zhangsan", "张三", 1, 1, "离线消息" + i);
			for (int i = 1; i <= 60; i++)
				wangwu.next(0x0D);
		}
		// the server sends at most 50 a section; the app asks for the rest after the last one it got
		MessageCenterFragment mc = messageCenter(TestPush.loginAndOpenMain("zhangsan", "123456"));
		waitForRows(mc, "60|王五|离线消息60");
	}

	@Test
	public void theSearchBarFindsColleaguesGroupsDepartmentsAndServiceAccounts() throws Exception {
		MessageCenterFragment mc = messageCenter(TestPush.loginAndOpenMain("zhangsan", "123456"));
		ViewUtil.findViewsByType(mc.getView(), SearchBarView.class).get(0).getTextboxView().performClick();
		final View search = TestScreens.openNext().getWindow().getDecorView();
		for (String[] query : new String[][]{{"研发", "研发讨论组", "研发部"}, {"李", "李四"}, {"公司", "公司通知"}}) {
			TestScreens.type("搜索", query[0]);
			for (final String hit : Arrays.copyOfRange(query, 1, query.length))
				TestScreens.waitFor(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return TestScreens.find(search, hit) != null;
					}
				});
		}
	}

	@Test
	public void anAppMessageOfAServiceAccountOpensItsPage() throws Exception {
		final MessageCenterFragment mc = messageCenter(TestPush.loginAndOpenMain("wangwu", "123456"));
		String page = SledTestApplication.server.baseUrl() + "/uam/notice/upgrade.html";
		try (TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			admin.odata("sendAnnouncementWithType", new JSONObject().put("accountInstanceId", "a_notice").put("receiveScope", 2)
					.put("receivers", new JSONArray().put(new JSONObject().put("accountInstanceId", "u_wangwu").put("accountType", 0)))
					.put("msgType", 99).put("content", new JSONObject().put("type", 0).put("brief", "报销系统升级通知").put("contents", new JSONArray().put(
							new JSONObject().put("content", "报销系统今晚升级").put("action_type", 1).put("action_param", page))).toString()));
		}
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(mc, 5).toString().contains("公司通知");
			}
		});
		TestScreens.click(row(mc, "公司通知"));
		TestScreens.click((View) TestScreens.waitForText(TestScreens.openNext(), "报销系统今晚升级").getParent()); // the bubble
		Intent web = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(page, web.getStringExtra("url"));
	}

	@Test
	public void readingOnOneDeviceClearsTheCountOnTheOtherAndASenderWhoAskedGetsAReceipt() throws Exception {
		MessageCenterFragment mc = openAs("lisi", "123456");
		try (TestPush.Peer myPad = new TestPush.Peer("lisi", "123456"); TestPush.Peer wangwu = new TestPush.Peer("wangwu", "123456");
				TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			wangwu.sendMessage("u_lisi", "李四", 1, 1, "方案看了吗");
			long sent = myPad.next(0x03).json().getLong("send_time");
			waitForRows(mc, "1|王五|方案看了吗");
			// read on the pad
			myPad.send(0x0E, new JSONObject().put("msg_id", "read-1").put("toType", 1).put("toId", "u_wangwu").put("lastSendTime", sent).toString());
			waitForRows(mc, "王五|方案看了吗");

			String asked = UUID.randomUUID().toString();
			admin.send(0x03, new JSONObject().put("msg_id", asked).put("msg_type", 1).put("from_type", 1).put("to_id", "u_lisi")
					.put("to_name", "李四").put("to_type", 1).put("rec_receipt", true).put("content", TestPush.encode("请回执")).toString());
			waitForRows(mc, "1|管理员|请回执", "王五|方案看了吗");
			TestScreens.click(row(mc, "管理员"));
			TestScreens.openNext();
			JSONObject read = myPad.next(0x0E).json();
			assertEquals("u_admin", read.getString("toId"));
			JSONObject receipt = admin.next(0x03).json();
			assertEquals(97, receipt.getInt("msg_type"));
			assertEquals(asked, TestPush.decode(receipt.getString("content")));
		}
	}

	@Test
	public void whatISentFromAnotherDeviceAndReadReceiptsDoNotCountAsUnread() throws Exception {
		MessageCenterFragment mc = openAs("wangwu", "123456");
		try (TestPush.Peer myPad = new TestPush.Peer("wangwu", "123456"); TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			myPad.sendMessage("u_admin", "管理员", 1, 1, "平板上发的");
			waitForRows(mc, "管理员|平板上发的");
			admin.sendMessage("u_wangwu", "王五", 1, 97, "a-message-of-mine"); // a read receipt: neither shown nor counted
			admin.sendMessage("u_wangwu", "王五", 1, 1, "好的");
			waitForRows(mc, "1|管理员|好的");
			assertEquals(unreadOfAll(), TabActivity.getMenuNotifyStatic(MessageCenterFragment.class));
		}
	}
}
