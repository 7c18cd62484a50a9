/*
 * Checks that a sign-in started from a group chat is addressed to that group. It logs lisi in with
 * a fixed location, opens the group chat and starts the sign-in from the chat's "+" menu. It then
 * checks that the sign-in screen names the group, confirms the sign-in, and checks both the result
 * handed back to the chat and the push the member zhangsan receives. The @After method clears the
 * location property so later tests do not inherit the fixed place.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.signin.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** The chat's 签到: a sign-in started in a group chat is seen by the group and posted to its members. */
@RunWith(RobolectricTestRunner.class)
public class ChatSignInTest {

	@After
	public void noPlace() {
		// Runs after every test, including failed ones, because the property is process-wide and
		// would otherwise leak into other tests.
		System.clearProperty(LocationClient.LOCATION_SETTING);
	}

	@Test
	public void aSignInFromAGroupChatGoesToTheGroup() throws Exception {
		// The value is read as "latitude,longitude,address", and the sign-in screen is expected to
		// show its address part, which the wait below checks.
		System.setProperty(LocationClient.LOCATION_SETTING, "23.1291,113.2644,广州市天河区体育西路1号");
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		// The peer is closed at the end of the block even when an assertion fails.
		try (TestPush.Peer zhangsan = new TestPush.Peer("zhangsan", "123456")) {
			NewChatActivity chat = NewChatActivityTest.openChat(main, "g_dev", "研发讨论组", 2);
			NewChatActivityTest.tapMenu(chat, "签到");
			// The chat started the sign-in screen for a result; its intent is opened here as a
			// separate activity.
			ShadowActivity.IntentForResult start = shadowOf(chat).getNextStartedActivityForResult();
			final Activity signIn = TestScreens.open(start.intent);
			TestScreens.waitForText("广州市天河区体育西路1号");
			// the group may see it, and its members are told
			assertEquals("研发讨论组", ((TextView) signIn.findViewById(R.id.checkin_view)).getText().toString());
			assertEquals("研发讨论组", ((TextView) signIn.findViewById(R.id.message_view)).getText().toString());
			TestScreens.click("发送");
			TestScreens.click("确定");
			TestScreens.waitForText("签到成功！");
			// The result intent is read only once the screen is finishing, after the success
			// message has appeared.
			TestScreens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return signIn.isFinishing();
				}
			});
			JSONObject saved = new JSONObject(shadowOf(signIn).getResultIntent().getStringExtra("signinJson"));
			// checkinReceivers holds a JSON array as text, so it is compared with the serialized
			// form of ["g_dev"].
			assertEquals(new JSONArray().put("g_dev").toString(), saved.getString("checkinReceivers"));
			// zhangsan is a member of g_dev, so the sign-in post reaches this peer.
			JSONObject told = zhangsan.next(0x03).json();
			assertEquals("g_dev", told.getString("to_id"));
			assertTrue(TestPush.decode(told.getString("content")).contains("广州市天河区体育西路1号"));
		}
	}
}
