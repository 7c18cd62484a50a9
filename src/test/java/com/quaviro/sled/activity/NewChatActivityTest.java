package com.quaviro.sled.activity;

import android.content.Intent;
import android.widget.EditText;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NewChatActivityTest {

	static NewChatActivity openChat(MainActivity main, String id, String name, int type) {
		ModuleApiManager.getMsgCenterApi().goToActivityChat(main, null, id, name, type);
		Intent intent = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		return Robolectric.buildActivity(NewChatActivity.class, intent).setup().get();
	}

	@Test
	public void textWithEmojiAndMentionReachesTheOtherUserAndComesBackSent() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			((EditText) chat.findViewById(R.id.chat_msg_edit)).setText("你好[微笑] @李四 ");
			chat.findViewById(R.id.chat_btn_send).performClick();
			JSONObject got = lisi.next(0x03).json();
			System.out.println("got " + got);
			assertEquals("你好[微笑] @李四 ", TestPush.decode(got.getString("content")));
			final String msgId = got.getString("msg_id");
			TestPush.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					MessageModel m = com.quaviro.sled.dao.MessageOperateApi.getMessageByMsgId(msgId);
					return m != null && m.getSendStatus() == 3;
				}
			});
			System.out.println("TEXTS " + com.quaviro.sled.TestScreens.texts());
		}
	}
}
