/*
 * Checks the push service over its whole life. After a boot it comes back, renews its token and
 * schedules a keep-alive alarm; it answers heartbeats; it signs out when the account logs in on
 * another phone; and it signs out on an unbind command. Each test first logs in and opens the main
 * screen. TestPush.Peer acts as a second client, and waitFor polls until a condition holds.
 */
package com.quaviro.sled.tcp.link;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push connection's life: started after boot, verified with a renewed token, ended by a login elsewhere or by a
 * system command.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

	@Test
	public void afterABootThePushConnectionComesBackAndRenewsAnExpiredToken() throws Exception {
		TestPush.loginAndOpenMain("wangwu", "123456");
		Application app = RuntimeEnvironment.getApplication();
		// the phone is switched off (the push service ends) and the access token expires meanwhile
		app.startService(new Intent(CommonStatic.ACTION_APNS_STOP_SERVICE).setPackage(app.getPackageName()));
		// Lets the stop request run, so the service is down before the token is changed.
		TestPush.runServices();
		SharedPrefManager prefs = SharedPrefManager.getInstance(app);
		// Saved while the service is down; the assertion below requires this value to have been
		// replaced by the time the connection is back.
		prefs.saveAccessToken("expired-token", 7200);

		// A one-element array lets the anonymous receiver set a flag that the test thread reads.
		final boolean[] connected = new boolean[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connected[0] = true;
			}
		}, new IntentFilter(CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG));
		// the system hands BOOT_COMPLETED to the receivers the manifest declares for it
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertFalse(receivers.isEmpty());
		for (ResolveInfo r : receivers)
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, boot);
		// The broadcast for the end of offline messages marks the connection as fully up.
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return connected[0];
			}
		});
		assertNotEquals("expired-token", prefs.getAccessToken().token);
		// and the service keeps itself alive with an alarm a minute ahead
		boolean keepAlive = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			keepAlive |= CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
					&& alarm.triggerAtTime > System.currentTimeMillis();
		assertTrue(keepAlive);
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			// The peer's message to this account comes back with a receipt whose online flag is
			// true, which shows that the rebuilt connection is registered.
			lisi.sendMessage("u_wangwu", "王五", 1, 1, "开机了吗");
			assertTrue(lisi.next(0x0D).json().getBoolean("online"));
		}
	}

	/** The idle connection's heartbeat (0x06) is answered (0x10) before the client would retry it and drop the link. */
	@Test
	public void theIdleConnectionsHeartbeatIsAnswered() throws Exception {
		TestPush.loginAndOpenMain("lisi", "123456");
		final SendPackage beat = MessageService.getClient().getHeartbeatPackage();
		final long due = System.currentTimeMillis();
		beat.setLastTryTime(0); // its interval has passed
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True once the heartbeat has been sent again after due, with its try count back
				// at 0 and the package still in the Sending state, meaning it was answered rather
				// than retried.
				return beat.getLastTryTime() >= due && beat.getTryCount() == 0 && beat.getState() == SendPackage.State.Sending;
			}
		});
		// The last try must also be within 15000 ms of now.
		assertTrue(System.currentTimeMillis() - beat.getLastTryTime() < 15000);
	}

	@Test
	public void aLoginOnAnotherPhoneSignsThisOneOutAndSaysWhere() throws Exception {
		TestPush.loginAndOpenMain("wangwu", "123456");
		// A second login of the same account, made with the extra true flag, is what signs this
		// client out.
		try (TestPush.Peer otherPhone = new TestPush.Peer("wangwu", "123456", true)) {
			Intent next = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertFalse(AuthManager.isLogin());
			// The reason is shown as a dialog once the login screen is opened.
			TestScreens.open(next);
			AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(told).getMessage().toString().contains("在另一台peer移动设备登录"));
		}
	}

	/** With device security, my other phone unbinds this one: the server's system command (cmd 2) signs it out. */
	@Test
	public void unbindingThisPhoneFromAnotherSignsItOut() throws Exception {
		// This flag is static, so it is reset in the finally block to keep it from affecting later
		// tests.
		ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = true;
		try {
			MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
			try (TestPush.Peer otherPhone = new TestPush.Peer("zhangsan", "123456")) {
				// The command names this device's id, built by the same factory the client uses,
				// so the unbind applies to this device.
				otherPhone.odata("unbindDevice", new JSONObject().put("deviceId",
						DeviceUniqueIdFactory.generateDeviceUniqueId(RuntimeEnvironment.getApplication())));
				TestPush.waitFor(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return !AuthManager.isLogin();
					}
				});
			}
			assertEquals("当前用户已解除与本设备的绑定！", ShadowToast.getTextOfLatestToast());
			// After the sign-out, the main screen is finishing.
			assertTrue(main.isFinishing());
		} finally {
			ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = false;
		}
	}
}
