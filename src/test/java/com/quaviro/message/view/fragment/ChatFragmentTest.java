/*
 * Two Robolectric tests drive the newer chat screen, a ChatFragmentActivity hosting ChatFragment,
 * while zhangsan is logged in and a second push connection logged in as lisi plays the other side.
 * Each test opens the chat through the intent that chatWithLisi builds, acts on the screen, and
 * then reads what reaches lisi's connection: the decoded text of a 0x03 frame, or that frame's
 * msg_type.
 */
package com.quaviro.message.view.fragment;

import android.content.Intent;
import android.widget.EditText;

import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.ChatFragmentActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.messagecenter.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	/** The newer chat screen sends a text over the push socket and shows the answer. */
	@Test
	public void theNewerChatScreenSendsAndShowsTheAnswer() throws Exception {
		// zhangsan's login and main screen come first, because chatWithLisi builds its intent from
		// this activity.
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		// try-with-resources closes lisi's connection even when an assertion fails inside the
		// block.
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			ChatFragmentActivity chat = TestScreens.open(chatWithLisi(main));
			((EditText) chat.findViewById(R.id.chat_edit_text)).setText("新界面发的消息");
			chat.findViewById(R.id.chat_btn_send_view).performClick();
			// Blocks until lisi's connection yields the next 0x03 frame; its content field is
			// encoded, so it is passed through TestPush.decode before it is compared.
			JSONObject got = lisi.next(0x03).json();
			assertEquals("新界面发的消息", TestPush.decode(got.getString("content")));
			// The reply goes to u_zhangsan; the open screen must show it with no further step.
			lisi.sendMessage("u_zhangsan", "张三", 1, 1, "收到，新界面");
			TestScreens.waitForText(chat, "收到，新界面");
		}
	}

	/** A picture picked on the newer chat screen is sent without asking for a picture again. */
	@Test
	public void theNewerChatScreenSendsAPickedPicture() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			// This chat is built with an ActivityController rather than TestScreens.open, so that
			// its lifecycle can be ended below.
			ActivityController<ChatFragmentActivity> chat = Robolectric.buildActivity(ChatFragmentActivity.class, chatWithLisi(main)).setup();
			((ChatFragment) TestScreens.fragment(chat.get())).onMenuPicClick.invoke(); // the grid menu's 图片
			TestScreens.pickPicture(chat.get(), "picked.png");
			// If this toast appeared, the screen would have asked for a picture again instead of
			// taking the one picked.
			assertFalse(ShadowToast.showedToast("请选择图片！"));
			// The screen is destroyed before lisi reads anything, so the picture must still be
			// sent after the chat is gone.
			chat.pause().stop().destroy(); // the chat is left while the picture uploads
			assertEquals(2, lisi.next(0x03).json().getInt("msg_type"));
		}
	}

	/**
	 * Every chat here goes to u_lisi, shown as 李四, with talkWithType 1, in a ChatFragmentActivity
	 * that hosts ChatFragment.
	 */
	private static Intent chatWithLisi(MainActivity main) {
		Intent intent = NormalFragmentActivity.makeIntent(main, ChatFragmentActivity.class, ChatFragment.class);
		intent.putExtra("talkWithId", "u_lisi");
		intent.putExtra("talkWithName", "李四");
		intent.putExtra("talkWithType", 1);
		return intent;
	}
}
