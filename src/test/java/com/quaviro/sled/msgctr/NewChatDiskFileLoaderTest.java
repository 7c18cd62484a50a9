/*
 * Tests how files travel through a chat: attachments sent and received through the file store, a
 * file shared in from another app, a disk file sent as a share, and saving a chat file to the
 * disk. Each flow logs zhangsan in, opens a chat with lisi, and uses a TestPush.Peer signed in as
 * lisi to receive or send push messages. Assertions read the message content with TestPush.decode
 * and compare file bytes against what the server returns. The helpers at the end find message
 * bubbles, tap the chat menu, acknowledge received messages and save a bubble's file to /Private.
 */
package com.quaviro.sled.msgctr;

import static com.quaviro.sled.TestDisk.bytes;
import static com.quaviro.sled.TestDisk.localFile;
import static com.quaviro.sled.TestDisk.openForResult;
import static com.quaviro.sled.TestDisk.returnResult;
import static com.quaviro.sled.TestDisk.server;
import static com.quaviro.sled.TestDisk.serverRow;
import static com.quaviro.sled.TestDisk.serverUpload;
import static com.quaviro.sled.TestDisk.waitIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.BlogFromSharedActivityNormal;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.CompressMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Files in a chat: attachments through the file storage, disk files shared into a chat, and saved to the disk. */
@RunWith(RobolectricTestRunner.class)
public class NewChatDiskFileLoaderTest {

	/**
	 * Runs before each test so that the file paths which check the external storage state see it
	 * mounted.
	 */
	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void fileSentInAChatReachesTheOtherUserAndIsSavedToTheDisk() throws Exception {
		File local = localFile("聊天-会议纪要.txt", "会议纪要全文");
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		// try-with-resources closes lisi's push connection even when an assertion fails.
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			ActivityController<NewChatActivity> chat = openChat(main, "u_lisi", "李四");
			ActivityController<Activity> picker = chooseFromMenu(chat, "文件");
			TestScreens.click("聊天-会议纪要.txt");
			TestScreens.click("确定");
			// Delivers the file picker's result to the chat, which then sends the file.
			returnResult(chat, picker);

			JSONObject msg = received(lisi);
			assertEquals(3, msg.getInt("msg_type"));
			// The decoded content holds the file store id in download_url; lisi fetches that id
			// and must get back the same bytes as the local file.
			String fileId = new JSONObject(TestPush.decode(msg.getString("content"))).getString("download_url");
			assertArrayEquals(bytes(local), server("lisi", "/fs/store/getFile?fileId=" + fileId, null));

			saveToDisk(chat, local);
		}
	}

	@Test
	public void fileReceivedInAChatIsDownloadedOnATap() throws Exception {
		File sent = localFile("对方-报价单.txt", "报价：一万元");
		// lisi uploads the file to the file store first; its id comes from r.fileId in the
		// server's answer and goes into the message below.
		String fileId = new JSONObject(new String(server("lisi", "/fs/store/putFile", sent), "UTF-8")).getJSONObject("r").getString("fileId");
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			ActivityController<NewChatActivity> chat = openChat(main, "u_lisi", "李四");
			final String msgId = lisi.sendMessage("u_zhangsan", "张三", 1, 3, new JSONObject().put("extension", "txt")
					.put("file_name", "对方-报价单.txt").put("size", sent.length()).put("download_url", fileId).toString());
			TestScreens.click(bubble(chat.get(), "对方-报价单.txt"));
			// The download is finished once the stored message has a file path and that file is
			// not empty.
			TestScreens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					MessageModel m = MessageOperateApi.getMessageByMsgId(msgId);
					return m != null && m.getFilePath() != null && new File(m.getFilePath()).length() > 0;
				}
			});
			assertArrayEquals(bytes(sent), bytes(new File(MessageOperateApi.getMessageByMsgId(msgId).getFilePath())));

			saveToDisk(chat, sent);
		}
	}

	@Test
	public void fileSharedFromAnotherAppReachesTheOtherUserWithItsExtension() throws Exception {
		File doc = localFile("contract.pdf", "合同正文");
		TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			// Imitates another app sending a PDF to BlogFromSharedActivityNormal, with the file
			// passed as a Uri.
			Activity share = TestScreens.open(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc))
					.setClass(RuntimeEnvironment.getApplication(), BlogFromSharedActivityNormal.class));
			// The share screen asks a result from a contact picker; the test opens that intent
			// itself and later returns the picker's result with the same request code.
			ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
			Activity picker = TestScreens.open(asked.intent);
			TestLogin.nextStartedActivity(0);
			TestScreens.type("搜索联系人", "李四");
			TestScreens.click(waitIn(picker, "李四"));
			TestScreens.click("确定");
			shadowOf(share).callOnActivityResult(asked.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			TestScreens.openNext(); // the chat, which sends it

			JSONObject msg = received(lisi);
			assertEquals(3, msg.getInt("msg_type"));
			assertEquals("pdf", new JSONObject(TestPush.decode(msg.getString("content"))).getString("extension"));
		}
	}

	@Test
	public void diskFileChosenInAChatIsSentAsAShare() throws Exception {
		File doc = localFile("网盘-产品手册.txt", "产品手册");
		// The file is placed in zhangsan's /Private folder on the server before the app starts, so
		// the disk picker can list it.
		serverUpload("zhangsan", "/Private", doc);
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			ActivityController<NewChatActivity> chat = openChat(main, "u_lisi", "李四");
			ActivityController<Activity> picker = chooseFromMenu(chat, "网盘");
			TestScreens.click("网盘-产品手册.txt");
			returnResult(chat, picker);

			JSONObject msg = received(lisi);
			assertEquals(14, msg.getInt("msg_type"));
			JSONObject share = new JSONObject(TestPush.decode(msg.getString("content")));
			assertEquals("网盘-产品手册.txt", share.getString("shareName"));
			// The download URL takes the file as a URL-encoded JSON array holding "F" followed by
			// the disk row's id; lisi must receive the original bytes through the share.
			String id = serverRow("zhangsan", "/Private", "网盘-产品手册.txt").getString("id");
			assertArrayEquals(bytes(doc), server("lisi", "/disk/openapi/stream/share/download?shareId=" + share.getString("shareId")
					+ "&fileId=%5B%22F" + id + "%22%5D", null));
		}
	}

	/** A picture message copied to be sent at another definition keeps its id, content, file and receiver. */
	@Test
	public void aMessageCopiedForADefinitionKeepsItsFields() {
		MessageModel msg = new MessageModel();
		msg.setMsgId("m1");
		msg.setToId("u_lisi");
		msg.setMsgType(BaseMessageModel.MSG_TYPE_IMAGE);
		msg.setContent("{\"name\":\"a.png\"}");
		msg.setFilePath("/sdcard/a.png");
		// The expected text holds the copy's type as 2 and its definition as 1, next to the id,
		// receiver, content and path taken from the original.
		CompressMessageModel copy = CompressMessageModel.generateMsg(msg, CommonStatic.IMAGE_DEFINITION_HIGH);
		assertEquals("m1|u_lisi|2|{\"name\":\"a.png\"}|/sdcard/a.png|1", copy.getMsgId() + "|" + copy.getToId() + "|"
				+ copy.getMsgType() + "|" + copy.getContent() + "|" + copy.getFilePath() + "|" + copy.getImageDefinition());
	}

	// ---- helpers

	/** The next chat message a peer gets, confirmed to the server as the app confirms what it receives. */
	public static JSONObject received(TestPush.Peer peer) throws Exception {
		// Waits for lisi's next frame of kind 0x03 and answers with kind 0x0D carrying its msg_id.
		JSONObject msg = peer.next(0x03).json();
		peer.send(0x0D, msg.getString("msg_id"));
		return msg;
	}

	/** 保存到网盘 on the file's bubble, into /Private: the file lands there under the message's file name. */
	static void saveToDisk(ActivityController<NewChatActivity> chat, File file) throws Exception {
		// The long click opens the bubble's menu, which holds 保存到网盘.
		bubble(chat.get(), file.getName()).performLongClick();
		TestScreens.click("保存到网盘");
		ActivityController<Activity> folders = openForResult(chat);
		TestScreens.click("确定");
		returnResult(chat, folders);
		TestScreens.waitForText("上传成功！");
		// The server's row for the name in /Private must have the local file's length.
		assertEquals(file.length(), serverRow("zhangsan", "/Private", file.getName()).getLong("size"));
	}

	static ActivityController<NewChatActivity> openChat(MainActivity main, String id, String name) {
		ModuleApiManager.getMsgCenterApi().goToActivityChat(main, null, id, name, 1);
		// Builds the chat screen from the intent that goToActivityChat started, so the test holds
		// its controller.
		return Robolectric.buildActivity(NewChatActivity.class, TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).setup();
	}

	/** Opens the chat's "+" menu, taps an entry and opens the screen it asks a result from. */
	static ActivityController<Activity> chooseFromMenu(ActivityController<NewChatActivity> chat, String entry) {
		TestScreens.click(chat.get().findViewById(R.id.chat_btn_more));
		// Clears the chat's queue of for-result starts, so openForResult below gets the screen
		// that this menu entry asks for.
		while (shadowOf(chat.get()).getNextStartedActivityForResult() != null)
			;
		tap(TestScreens.waitForText(entry));
		return openForResult(chat);
	}

	/** A finger's tap on a view (the chat menu's grid reads touches, not clicks). */
	static void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Finds the view's centre in window coordinates; a view at (100, 200) that is 80 by 40 is
		// tapped at (140, 220).
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Running the main looper lets the handlers posted by the touch run before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chat's message bubble showing text (its nearest long-clickable ancestor). */
	static View bubble(final Activity chat, final String text) {
		final View[] found = new View[1];
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The assignment inside the check stores the view that was found, so it can be
				// used after waitFor returns.
				return (found[0] = TestScreens.find(chat.getWindow().getDecorView(), text)) != null;
			}
		});
		View v = found[0];
		// Climbs from the text view through its parents to the first long-clickable one, which is
		// the bubble that reacts to long clicks.
		while (!v.isLongClickable())
			v = (View) v.getParent();
		return v;
	}
}
