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
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	/** The newer chat screen sends a text over the push socket and shows the answer. */
	@Test
	public void theNewerChatScreenSendsAndShowsTheAnswer() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			Intent intent = NormalFragmentActivity.makeIntent(main, ChatFragmentActivity.class, ChatFragment.class);
			intent.putExtra("talkWithId", "u_lisi");
			intent.putExtra("talkWithName", "李四");
			intent.putExtra("talkWithType", 1);
			ChatFragmentActivity chat = TestScreens.open(intent);
			((EditText) chat.findViewById(R.id.chat_edit_text)).setText("新界面发的消息");
			chat.findViewById(R.id.chat_btn_send_view).performClick();
			JSONObject got = lisi.next(0x03).json();
			assertEquals("新界面发的消息", TestPush.decode(got.getString("content")));
			lisi.sendMessage("u_zhangsan", "张三", 1, 1, "收到，新界面");
			TestScreens.waitForText(chat, "收到，新界面");
		}
	}
}
