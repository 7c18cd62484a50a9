/*
 * Drives the login screen against the test server. It covers an empty or wrong password, a first
 * login that syncs contacts before the main tabs open, device binding, login without credentials,
 * logging out, being forced out by a login on another phone, and renewing a token. Started
 * activities are never launched by themselves: each test reads the next started intent and builds
 * the activity from it with Robolectric. Tests that change the static flags in ATCompileUtil
 * restore them in finally, so other tests always see the defaults.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Fills both fields and taps the login button, so the screen's own validation and login path
	 * run exactly as they do for a user.
	 */
	private static void type(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.user_name_view)).setText(name);
		((EditText) login.findViewById(R.id.pass_word_view)).setText(password);
		login.findViewById(R.id.login_view).performClick();
	}

	/**
	 * Polls until the latest toast shows this text, because the server's answer arrives
	 * asynchronously after the tap.
	 */
	private static void waitForToast(final String text) {
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessageAndAnEmptyFieldByTheScreen() {
		LoginActivity login = TestLogin.openLoginScreen();
		type(login, "lisi", "");
		// The empty password is refused by the screen before any request is made, so this toast is
		// checked at once without waiting.
		assertEquals("用户名和密码不能为空！", ShadowToast.getTextOfLatestToast());

		type(login, "lisi", "not-his-password");
		waitForToast("用户名或密码不正确");
		// No activity was started, so the app stays on the login screen after the refusal.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(AuthManager.isLogin());
		// The button label is back to "登录" after the failed attempt.
		assertEquals("登录", ((TextView) login.findViewById(R.id.login_text_view)).getText().toString());

		// the refusal doesn't stick: the right password then gets in
		assertNotNull(TestLogin.login("lisi", "123456"));
	}

	@Test
	public void firstLoginSyncsTheContactsWithProgressThenOpensTheMainTabs() {
		LoginActivity login = TestLogin.openLoginScreen();
		type(login, "zhangsan", "123456");
		// A first login goes to the sync screen before the main tabs.
		Intent sync = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(SyncDataActivity.class.getName(), sync.getComponent().getClassName());
		SyncDataActivity syncScreen = Robolectric.buildActivity(SyncDataActivity.class, sync).setup().get();
		final TextView progress = (TextView) syncScreen.findViewById(R.id.sync_text_view);
		final Set<String> shown = new LinkedHashSet<String>();
		final Intent[] main = new Intent[1];
		// Each poll records the current progress text, so the set collects every distinct text in
		// the order it appeared. Polling stops once the next activity starts; that intent is
		// stored in a one-element array because the anonymous class can only capture final locals.
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shown.add(progress.getText().toString());
				return (main[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
			}
		});
		// The set itself is the failure message, listing every progress text that was seen.
		assertTrue(shown.toString(), shown.toString().contains("正在同步人员数据..."));
		assertTrue(ModuleApiManager.getContactApi().hasBaseData("u_zhangsan"));
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		MainActivity tabs = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
		String texts = "";
		// Each label is followed by a space, so the expected string ends with one.
		for (TabActivity.TabMenu.MenuItemView item : tabs.tabMenu.items)
			texts += item.nTextView.getText() + " ";
		assertEquals("消息 通讯录 发现 动态 应用 网盘 我 ", texts);
	}

	@Test
	public void loginBindsThisDeviceWhenDeviceSecurityIsOn() throws Exception {
		// This is a static global flag; the finally block resets it so that no other test runs
		// with device security on.
		ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = true;
		try {
			TestLogin.login("admin", "admin123");
			// After login, the server's device status for this device is expected to be 1.
			assertEquals(Integer.valueOf(1), TestLogin.offMainThread(new Callable<Integer>() {
				@Override
				public Integer call() {
					return HttpRequestClient.getDeviceStatus();
				}
			}));
			assertNotNull(SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getLoginFlag());
		} finally {
			ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = false;
		}
	}

	@Test
	public void withoutCredentialsTheNetworkIdentityLogsIn() {
		// Static setting; it is reset to DEFAULT in finally.
		ATCompileUtil.AUTH_TYPE = ATCompileUtil.AuthType.WITHOUT_UP;
		try {
			TestLogin.openLoginScreen();
			Intent next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			assertEquals(LoginWithoutUPActivity.class.getName(), next.getComponent().getClassName());
			LoginWithoutUPActivity screen = Robolectric.buildActivity(LoginWithoutUPActivity.class, next).setup().get();
			// The login layout is tapped only when it is shown; otherwise the screen is expected
			// to move on without a tap.
			if (screen.loginLayout.isShown())
				screen.loginLayout.performClick();
			next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			assertEquals(SyncDataActivity.class.getName(), next.getComponent().getClassName());
			// The network identity resolves to u_lisi on the test server.
			assertEquals("u_lisi", ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		} finally {
			ATCompileUtil.AUTH_TYPE = ATCompileUtil.AuthType.DEFAULT;
		}
	}

	@Test
	public void logOutFromTheMeMenuReturnsToTheLoginScreen() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("wangwu", "123456");
		// Invokes the same built-in action string that the Me menu's logout item carries.
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=StLogout", null);
		Intent next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(AuthManager.isLogin());
		assertTrue(main.isFinishing());
		// The auto-login preference is left at "0", so the next start does not log in by itself.
		assertEquals("0", SharedPrefManager.getInstance(main).getLoginAutoLogin());
		String services = "";
		// Drains every started-service intent; getNextStartedService returns null once none
		// remain.
		for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			services += service.getAction() + " ";
		assertTrue(services, services.contains(CommonStatic.ACTION_APNS_STOP_SERVICE));
	}

	@Test
	public void theAccountLoggingInOnAnotherPhoneForcesThisOneOut() throws Exception {
		TestPush.loginAndOpenMain("zhangsan", "123456");
		Socket otherPhone = loginOnAnotherPhone("zhangsan", "123456", "Pixel");
		try {
			Intent next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertFalse(AuthManager.isLogin());
			// Builds the login screen from the forced-out intent so that it shows the dialog
			// naming the other device.
			Robolectric.buildActivity(LoginActivity.class, next).setup();
			String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(notice, notice.contains("在另一台Pixel移动设备登录"));
		} finally {
			otherPhone.close();
			TestPush.runServices(); // the logout stops the push service
		}
	}

	@Test
	public void loggingInAgainOnTheRefreshScreenReturnsTheNewToken() {
		TestLogin.login("lisi", "123456");
		HttpRequestClient.isAuthed = false; // the session has run out
		final RefreshTokenActivity refresh = Robolectric.buildActivity(RefreshTokenActivity.class).setup().get();
		// Tapping OK logs in again with the stored account.
		refresh.findViewById(R.id.ok_view).performClick();
		assertFalse(refresh.isFinishing()); // the tap returns at once, the login runs in the background
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return refresh.isFinishing();
			}
		});
		// The screen returns RESULT_OK with the newly stored token as the accessToken extra.
		assertEquals(Activity.RESULT_OK, shadowOf(refresh).getResultCode());
		assertEquals(SharedPrefManager.getInstance(refresh).getAccessToken().token,
				shadowOf(refresh).getResultIntent().getStringExtra("accessToken"));
	}

	/** Another phone: SSO login for a token, then a verify with Force on the push socket (frame 0x05 0x0B 0 1, len, json). */
	private static Socket loginOnAnotherPhone(String user, String password, String device) throws Exception {
		// The other phone gets its own token through SSO with the same account.
		String token = TestLogin.ssoToken(user, password);
		// The DeviceUID has an "other-" prefix so it differs from this phone's, and Force asks the
		// server to take over the session.
		byte[] verify = new JSONObject().put("AccessToken", token).put("DeviceUID", "other-" + device)
				.put("DeviceName", device).put("Force", true).toString().getBytes("UTF-8");
		// Connects to the test server's TCP port on the loopback address.
		Socket socket = new Socket("127.0.0.1", SledTestApplication.server.tcpPort());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.write(new byte[]{0x05, 0x0B, 0, 1});
		// DataOutputStream writes the length as a four-byte big-endian int, directly after the
		// four header bytes.
		out.writeInt(verify.length);
		out.write(verify);
		// Flushes so the whole frame is sent before returning; the socket stays open and the
		// caller closes it.
		out.flush();
		return socket;
	}
}

