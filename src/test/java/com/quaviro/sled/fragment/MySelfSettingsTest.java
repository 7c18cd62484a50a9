/*
 * Drives the app's 我 tab, and the settings and about screens reached from it, under Robolectric.
 * Most tests log in through TestLogin, tap rows by their visible text with TestScreens, and take
 * each newly started screen with openNext, so they walk the path a user would. Results of finished
 * screens are handed back with returnResult, and gesture patterns become touch events on the
 * LockView through draw. Server-side state is read or put back with the app's own HTTP client, run
 * on a separate thread by offMain. Static flags and stored settings a test changes are restored in
 * finally blocks or by the @After method, because they outlast one test.
 */
package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.open;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bingo.security.utils.MD5;
import bingo.touch.link.dev.BTDevelopActivity;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.LockScreenActivityNormal;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.view.DatetimePickerView;
import com.quaviro.sled.view.LockView;
import com.quaviro.sled.view.SwitchView1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The 我 tab and its settings, each opened from the tab as a user does, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MySelfSettingsTest {

	/**
	 * Application context, set before each test; the settings API reads and writes its stored
	 * values through it.
	 */
	Context app;

	@Before
	public void app() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs after every test, failed or not, so a lock pattern, its enabled flag or a pending lock
	 * request left by one test never reaches the next.
	 */
	@After
	public void noGestureLockLeft() {
		// the settings live in preferences that outlast a test
		ISettingApi settings = ModuleApiManager.getSettingApi();
		settings.setLockScreenPwd(RuntimeEnvironment.getApplication(), null);
		settings.setEnableGestureLock(RuntimeEnvironment.getApplication(), false);
		// Clears the pending-lock flag that the screen-off tests leave set.
		CMBaseApplication.setNeedStartScreenLock(false);
	}

	/** Opens the 我 tab, then 设置 (a config sub-menu) and the row named text; returns the screen it opens. */
	static Activity openSetting(String text) {
		click("我");
		click("设置");
		// Starts the settings menu so its rows exist for the next click; the menu itself is not
		// needed, so its return value is dropped.
		openNext();
		click(text);
		return openNext();
	}

	/**
	 * Same path as openSetting, but through the 关于 row of the 我 tab instead of 设置.
	 */
	static Activity openAbout(String text) {
		click("我");
		click("关于");
		openNext();
		click(text);
		return openNext();
	}

	/**
	 * Polls until the latest toast's text equals text exactly. It is used where the toast follows
	 * a server answer and so is not yet shown right after the click. When no toast exists yet,
	 * equals on null gives false rather than an error.
	 */
	static void waitForToast(final String text) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Depth-first and pre-order: root is tested before its children, and children in index order,
	 * so the first match in layout order wins; returns null when nothing under root has the type.
	 */
	static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = first(((ViewGroup) root).getChildAt(i), type);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The edit field under root holding text. */
	static EditText field(View root, String text) {
		// Matches an EditText only on its current text, not its hint, searching in the same order
		// as first; returns null when no field holds text.
		if (root instanceof EditText && text.equals(((EditText) root).getText().toString()))
			return (EditText) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				EditText e = field(((ViewGroup) root).getChildAt(i), text);
				if (e != null)
					return e;
			}
		return null;
	}

	/** Draws a gesture over the points (0-8, row by row) of the lock view a screen shows. */
	static void draw(Activity screen, int... points) {
		// The screen must show a LockView; first returns null otherwise and the size calls below
		// then throw.
		LockView lock = first(screen.getWindow().getDecorView(), LockView.class);
		// A cell is a third of the shorter side, so the 3x3 grid is square and centred in the
		// view; a 300x450 view gives a cell of 100 and a grid offset of (0, 75).
		float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
		float x = 0, y = 0;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// Point p lies in column p % 3 and row p / 3. In that 300x450 view, point 5 is column
			// 2, row 1, so x = 0 + 200 + 50 = 250 and y = 75 + 100 + 50 = 225.
			x = (lock.getWidth() - cell * 3) / 2 + cell * (points[i] % 3) + cell / 2;
			y = (lock.getHeight() - cell * 3) / 2 + cell * (points[i] / 3) + cell / 2;
			// The first point is a press and each later one a move, all with the same time stamp;
			// with no points at all, only a lift at (0, 0) is sent.
			lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the lock view's touch handling posted to the main looper before the caller
		// checks toasts or finishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result the screen finished with to the screen that asked for it. */
	static void returnResult(Activity caller, Activity screen) {
		// Fails unless the screen has finished itself, since only then are its result code and
		// data set.
		assertTrue(screen.isFinishing());
		// The intent that started the screen lets the shadow find the request code the caller
		// used, so the caller's onActivityResult gets the code and data the screen set.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a call of the app's HTTP client off the main thread, as the app does, and returns its result. */
	static <T> T offMain(final Callable<T> call) throws Exception {
		// Slot 0 takes the call's value and slot 1 anything it threw; the array lets the anonymous
		// thread hand both back.
		final Object[] result = new Object[2];
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					result[1] = e;
				}
			}
		};
		t.start();
		// Waits at most TestLogin.TIMEOUT_MS; a call still running by then leaves both slots
		// empty, and null is returned.
		t.join(TestLogin.TIMEOUT_MS);
		// The call's own exception is rethrown on the test thread, so the test fails with the
		// client's error.
		if (result[1] != null)
			throw (Exception) result[1];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	static JSONObject contextUser() throws Exception {
		return offMain(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				// Asks the server for the logged-in user's record in verbose form and takes the
				// first entry of results; tests read fields such as mobile, email, avatar and
				// hasInitPassword from it.
				return HttpRequestClient.doRequest("odata/$query?q=getContextUser&$inlinecount=allpages&x$verbose=1")
						.getJSONArray("results").getJSONObject(0);
			}
		});
	}

	@Test
	public void messageAlertsSetSoundVibrationAndNoDisturbHours() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		Activity screen = openSetting("新消息提醒");
		// Starting states are read first, so each switch is checked against its flipped value and
		// the finally block restores it whichever way it began.
		boolean sound = ModuleApiManager.getSettingApi().getSoundState(app);
		boolean vibrate = ModuleApiManager.getSettingApi().getVibrateState(app);
		try {
			((SwitchView1) screen.findViewById(R.id.sound_switch)).performClick();
			((SwitchView1) screen.findViewById(R.id.vibrate_switch)).performClick();
			assertEquals(!sound, ModuleApiManager.getSettingApi().getSoundState(app));
			assertEquals(!vibrate, ModuleApiManager.getSettingApi().getVibrateState(app));
		} finally {
			ModuleApiManager.getSettingApi().setSoundState(app, sound);
			ModuleApiManager.getSettingApi().setVibrateState(app, vibrate);
		}

		// No-disturb must start off here, because one click below is expected to turn it on and
		// show the time rows.
		assertFalse(UserSettingUtil.isNoDisturbing());
		((SwitchView1) screen.findViewById(R.id.no_disturbing_switch)).performClick();
		// Lets the switch's posted work run before the stored flag and the layout's visibility are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UserSettingUtil.isNoDisturbing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_disturbing_time_layout).getVisibility());
		click("开始时间");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only hour and minute are set on today's date; the setting keeps them as HH:mm, so 22 and
		// 30 come back as "22:30".
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 22);
		time.set(Calendar.MINUTE, 30);
		first(picker.getWindow().getDecorView(), DatetimePickerView.class).setValue(time.getTime());
		// Confirming the dialog both stores the time and writes it into the start-time row.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("22:30", UserSettingUtil.getNoDisturbingStartTime());
		assertEquals("22:30", ((TextView) screen.findViewById(R.id.no_disturbing_start_time_view)).getText().toString());
	}

	@Test
	public void gestureLockIsSetTurnedOnAskedOnResumeAndTurnedOff() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		click("我");
		click("设置");
		Activity menu = openNext();
		// The switch is searched for in the parent of the 手势锁屏 text, because the label and its
		// switch are separate views in one row.
		View lockSwitch = first((View) find("手势锁屏").getParent(), SwitchView1.class);
		lockSwitch.performClick();
		click(waitForText("确定")); // 请先设置您的手势锁屏密码
		Activity set = openNext();
		// The same pattern is drawn twice; the second drawing confirms the first, and only then is
		// it saved with a 设置成功 toast.
		draw(set, 0, 1, 2, 5, 8);
		draw(set, 0, 1, 2, 5, 8);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// Gesture lock is on only after the setting screen's result reaches the menu.
		returnResult(menu, set);
		assertTrue(ModuleApiManager.getSettingApi().isEnableGestureLock(app));

		// the screen goes off: the lock is asked for before the app is used again
		TestLogin.nextStartedActivity(0);
		// Idled twice, because work run in the first pass can post more before the lock screen is
		// started.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		Activity lock = openNext();
		assertEquals(LockScreenActivityNormal.class, lock.getClass());
		// Drawing the saved pattern finishes the lock screen and clears the pending-lock flag.
		draw(lock, 0, 1, 2, 5, 8);
		assertTrue(lock.isFinishing());
		assertFalse(CMBaseApplication.needStartScreenLock());

		// turning it off asks for the gesture first
		lockSwitch.performClick();
		// With the lock on, tapping the switch opens a check screen instead of turning it off; the
		// lock is turned off only once the check's result is handed back.
		Activity check = openNext();
		draw(check, 0, 1, 2, 5, 8);
		returnResult(menu, check);
		assertFalse(ModuleApiManager.getSettingApi().isEnableGestureLock(app));
	}

	/** The screen goes off while the app runs with no screen shown yet (started by its push service): the lock is still asked for. */
	@Test
	public void screenOffBeforeAnyScreenShowedAsksForTheLock() {
		// Logs in without opening MainActivity, then stores a pattern and enables the lock
		// directly.
		TestLogin.login("lisi", "123456");
		ModuleApiManager.getSettingApi().setLockScreenPwd(app, "0,1,2,5,8,");
		ModuleApiManager.getSettingApi().setEnableGestureLock(app, true);
		CMBaseApplication.setNeedStartScreenLock(false);
		// currentActivity is cleared so that no screen counts as shown during the broadcast; the
		// finally block puts the real one back for later code.
		Activity shown = CMBaseApplication.currentActivity;
		CMBaseApplication.currentActivity = null;
		try {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(CMBaseApplication.needStartScreenLock());
		} finally {
			CMBaseApplication.currentActivity = shown;
		}
	}

	/** A lock password kept from an older version moves to the current setting once; one set afterwards stays. */
	@Test
	public void anOldLockPasswordMovesOverOnce() {
		Context prefs = ReflectionHelpers.getField(SharedPrefManager.getInstance(app), "context"); // the one the manager keeps
		// The old value goes under KEY_SCREEN_PWD in that context's account file, encoded with
		// Base64Util.estswc, which is where checkOldScreenPwd looks.
		prefs.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putString(SharedPrefManager.KEY_SCREEN_PWD, Base64Util.estswc("0,1,2,")).commit();
		ISettingApi settings = ModuleApiManager.getSettingApi();
		// The first check copies "0,1,2," into the current lock setting.
		settings.checkOldScreenPwd(app);
		assertEquals("0,1,2,", settings.getLockScreenPwd(app));
		// A password set after the move must survive a second check, so the old value is taken
		// over only once.
		settings.setLockScreenPwd(app, "0,4,8,");
		settings.checkOldScreenPwd(app);
		assertEquals("0,4,8,", settings.getLockScreenPwd(app));
	}

	@Test
	public void gesturePatternCheckAndItsRetries() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		// setting: too short, then two drawings that differ, start over
		Activity set = openSetting("手势密码设置");
		// Two points are too few and are refused with a toast.
		draw(set, 0, 1);
		assertEquals("手势密码设置太短，请重新输入！", ShadowToast.getTextOfLatestToast());
		draw(set, 0, 4, 8);
		// A second drawing that differs from the first starts the setting over, so the next two
		// drawings form a fresh pair.
		draw(set, 2, 4, 6);
		assertEquals("两次输入不相同，请重新设置！", ShadowToast.getTextOfLatestToast());
		draw(set, 0, 4, 8);
		draw(set, 0, 4, 8);
		// The pattern is stored as point numbers, each followed by a comma.
		assertEquals("0,4,8,", ModuleApiManager.getSettingApi().getLockScreenPwd(app));
		assertTrue(set.isFinishing());

		// a check the user may leave closes after the third wrong drawing; 0-8 crosses 4 on the way
		Activity check = open(ModuleApiManager.getSettingApi().makeCheckLockScreenIntent(set, true));
		// Two wrong drawings leave the check open with a retry toast.
		draw(check, 1, 4, 7);
		draw(check, 2, 4, 6);
		assertFalse(check.isFinishing());
		assertEquals("解锁密码输入错误，请重试。", ShadowToast.getTextOfLatestToast());
		// The third wrong drawing closes it with RESULT_CANCELED.
		draw(check, 6, 7, 8);
		assertTrue(check.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());

		// the lock screen can't be left: wrong drawings never close it, back is refused
		ModuleApiManager.getSettingApi().goLockScreenActivity(set);
		Activity lock = openNext();
		// Four wrong drawings, one more than closes the check, still leave the lock screen open.
		for (int i = 0; i < 4; i++)
			draw(lock, 1, 4, 7);
		lock.onBackPressed();
		assertEquals("请输入手势解锁！", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		// This matches the stored "0,4,8,", so the lock screen finishes with RESULT_OK.
		draw(lock, 0, 8);
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	@Test
	public void changePassword() throws Exception {
		TestLogin.loginAndOpenMain("zhouba", "123456");
		openSetting("修改密码");
		type("原密码", "123456");
		type("新密码", "abc12345");
		type("再次输入新密码", "abc12345");
		// The finally block sets the password back, old and new both MD5-hashed, so later tests
		// can log in with the first one even if a step here fails.
		try {
			click("提交");
			waitForToast("密码修改成功");
			// Logging in with the new password shows the server took it.
			TestLogin.loginAndOpenMain("zhouba", "abc12345");
		} finally {
			offMain(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return HttpRequestClient.updatePwdPost(MD5.encrypt("abc12345"), MD5.encrypt("123456"));
				}
			});
		}
	}

	@Test
	public void passwordRulesWithAnEmptyOrMismatchedField() {
		TestLogin.loginAndOpenMain("zhouba", "123456");
		openSetting("修改密码");
		// The old-password field is left empty, and its empty check is reported before any
		// comparison.
		type("新密码", "abc12345");
		type("再次输入新密码", "abc12345");
		click("提交");
		assertEquals("密码为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		type("原密码", "123456");
		// A confirmation one character short no longer matches the new password.
		type("再次输入新密码", "abc1234");
		click("提交");
		assertEquals("两次新密码输入不一致，请重新输入！", ShadowToast.getTextOfLatestToast());
		// A wrong old password passes the local checks and is refused only by the server, so its
		// toast is waited for.
		type("原密码", "654321");
		type("再次输入新密码", "abc12345");
		click("提交");
		waitForToast("原密码不正确");
	}

	@Test
	public void initialPasswordIsSetWhenTheMessageCentreAsks() throws Exception {
		// Both build flags are saved and forced on, so login shows the set-a-first-password tip;
		// the finally block restores them.
		boolean enabled = ATCompileUtil.ATGlobal.SETTING_PWD_ENABLED, must = ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD;
		ATCompileUtil.ATGlobal.SETTING_PWD_ENABLED = true;
		ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD = true;
		try {
			TestLogin.loginAndOpenMain("zhouba", "123456");
			Activity tip = openNext();
			click("去设置");
			assertTrue(tip.isFinishing());
			Activity change = openNext();
			// No old password is asked for when setting the first one.
			assertEquals(View.GONE, change.findViewById(R.id.pwd_et).getVisibility());
			type("新密码", "first123");
			type("再次输入新密码", "first123");
			click("提交");
			waitForToast("新密码修改完成！");
			// The server records that the first password has now been set.
			assertEquals(1, contextUser().getInt("hasInitPassword"));
			assertNotNull(TestLogin.login("zhouba", "first123"));
		} finally {
			ATCompileUtil.ATGlobal.SETTING_PWD_ENABLED = enabled;
			ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD = must;
			offMain(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// Puts the account back as it was before the test, with the first password
					// hashed like the others.
					return ContactHelper.initPassword(MD5.encrypt("123456"), 0);
				}
			});
		}
	}

	@Test
	public void changeBoundMobile() throws Exception {
		TestLogin.loginAndOpenMain("zhouba", "123456");
		Activity replace = openSetting("更换手机号");
		assertEquals("13800000006", ((TextView) replace.findViewById(R.id.tv_phone)).getText().toString());
		click("更换手机号");
		// The dialog's first edit field gets the current password before the change may go on.
		first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("123456");
		click("确认");
		openNext();
		type("请输入手机号", "13900000006");
		click("获取验证码");
		waitForText("短信已下发，请注意接收");
		// The test server keeps the last text sent to each number; every non-digit is stripped to
		// leave the code.
		String sms = SledTestApplication.server.lastMessageTo("13900000006");
		type("请输入验证码", sms.replaceAll("\\D", ""));
		click("下一步");
		// After the number changes, the user is logged out and must log in again.
		click(waitForText("重新登录"));
		assertFalse(ModuleApiManager.getAuthApi().isLogin());
		TestLogin.loginAndOpenMain("zhouba", "123456");
		assertEquals("13900000006", contextUser().getString("mobile"));
	}

	@Test
	public void boundDevicesListThisOneAndUnbindIt() throws Exception {
		boolean security = ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY;
		// The device security flag is on only during login and restored right after, because only
		// the login needs it.
		ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = true;
		try {
			TestLogin.loginAndOpenMain("wangwu", "123456");
		} finally {
			ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = security;
		}
		openSetting("绑定设备");
		waitForText("解除本机绑定");
		click("解除本机绑定");
		click(waitForText("确定"));
		waitForToast("解除本机绑定成功！");
		// An empty list of devices with status 1 shows that this device was unbound on the server.
		assertEquals("[]", offMain(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return HttpRequestClient.doRequest("odata/listDevice?$format=json&status=1").getString("listDevice");
			}
		}));
	}

	@Test
	public void editMyProfileAvatarAndFieldPrivacy() throws Exception {
		TestLogin.loginAndOpenMain("zhouba", "123456");
		click("我");
		click("周八");
		Activity info = openNext();

		click("资料可见范围");
		Activity privacy = openNext();
		// Choosing 保密 and going back hands the level to the profile screen.
		click("保密");
		privacy.findViewById(R.id.back_view).performClick();
		returnResult(info, privacy);
		assertEquals("保密", ((TextView) info.findViewById(R.id.secret_level_text_view)).getText().toString());

		click("头像");
		click(waitForText("选择图片"));
		TestScreens.pickPicture(info, "me.png");
		Activity crop = openNext();
		click("确定");
		assertTrue(crop.isFinishing());

		// The email field is found by its current text, the address the account starts with.
		field(info.getWindow().getDecorView(), "zhouba@demo.example").setText("zhou.ba@demo.example");
		click("保存");
		waitForText("修改个人信息成功！");
		JSONObject me = contextUser();
		assertEquals("zhou.ba@demo.example", me.getString("email"));
		// secretLevel 2 corresponds to the 保密 choice made above, on the server and in the local
		// user model alike.
		assertEquals(2, me.getInt("secretLevel"));
		assertFalse(me.getString("avatar").isEmpty());
		assertEquals(2, DUserModel.getUserById(me.getString("userId")).getSecretLevel());
	}

	@Test
	public void reSyncChosenDataBringsWhatChangedElsewhere() throws Exception {
		TestLogin.loginAndOpenMain("zhouba", "123456");
		// favourited on another device
		offMain(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return HttpRequestClient.doRequest("odata/addEsFavorite?$format=json", HttpRequest.HttpType.POST,
						new JSONObject().put("esServiceID", "s_expense"), null);
			}
		});
		openSetting("数据同步");
		click("开始同步");
		waitForToast("数据同步成功！");
		assertTrue(ServiceModel.getById("s_expense").isFavorite());
	}

	@Test
	public void clearCacheRemovesCachedFiles() throws Exception {
		TestLogin.loginAndOpenMain("zhouba", "123456");
		// An empty file in the temp directory must be gone after the cache is cleared.
		File cached = new File(com.quaviro.sled.util.DirectoryUtil.getTempDirectory(), "cached.jpg");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		openSetting("清除缓存");
		click("清除缓存");
		waitForToast("清除缓存成功！");
		assertFalse(cached.exists());
	}

	@Test
	public void fontSizeIsKeptForTheUser() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		openSetting("字体大小");
		click("大");
		// 大 gives text size 20 and 中 gives 16.
		assertEquals(20, ModuleApiManager.getSettingApi().getTextSize());
		click("中");
		assertEquals(16, ModuleApiManager.getSettingApi().getTextSize());
	}

	@Test
	public void appDownloadQrCodeIsShown() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		final Activity screen = openSetting("扫码下载");
		// The code image is set after the screen opens, so the test waits for a drawable rather
		// than checking once.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) screen.findViewById(R.id.scan_view)).getDrawable() != null;
			}
		});
	}

	@Test
	public void inviteBySms() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		click("我");
		click("设置");
		Activity menu = openNext();
		click("邀请好友");
		Activity selector = openNext();
		click(waitForText("研发部"));
		click(waitForText("张三"));
		// The button's count shows one contact is chosen.
		click(waitForText("确定(1)"));
		returnResult(menu, selector);
		Intent sms = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to the chosen contact's number, with a semicolon after each number, and its
		// body names the sender.
		assertEquals("smsto:13800000001;", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains("李四"));
	}

	@Test
	public void feedbackIsSent() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		Activity screen = openAbout("意见反馈");
		// An empty submission is refused on the screen with a toast.
		screen.findViewById(R.id.ok_img).performClick();
		assertEquals("反馈信息不能为空！", ShadowToast.getTextOfLatestToast());
		type("您的意见或建议", "希望增加夜间模式");
		screen.findViewById(R.id.ok_img).performClick();
		waitForText("提交成功！");
	}

	@Test
	public void aboutTurnsOnDeveloperModeByTapsOnTheLogo() {
		// Built directly so the controller can pause and resume the tabs later; the 我 tab starts
		// without a developer row.
		ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class, TestLogin.login("lisi", "123456")).setup();
		click("我");
		assertNull(find("开发者模式"));
		click("关于");
		Activity about = openNext();
		View logo = about.findViewById(R.id.logo_view);
		// After seven taps, a toast counts the three that are left; the tenth tap turns developer
		// mode on.
		for (int i = 0; i < 7; i++)
			logo.performClick();
		assertEquals("再按3次开启开发者模式", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++)
			logo.performClick();
		assertEquals("开发者模式已开启", ShadowToast.getTextOfLatestToast());
		about.finish();
		// Pausing and resuming the main screen refreshes the 我 tab, which then shows the developer
		// row.
		tabs.pause().resume();
		click("开发者模式");
		assertEquals(BTDevelopActivity.class, openNext().getClass());
	}

	@Test
	public void checkForANewVersionOffersTheUpgrade() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		click("我");
		click("关于");
		openNext();
		click("检查新版本");
		// With the installed version code, the server has nothing newer to offer.
		waitForToast(app.getString(com.quaviro.sled.discovery.R.string.soft_update_no));
		int installed = AppGlobal.versionCode;
		AppGlobal.versionCode = 0; // an older build is installed
		try {
			click("检查新版本");
			click(waitForText("立即更新"));
			Intent install = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			// The update is opened as an Android package file.
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// downloaded into the app's own files, where no other app can replace it before the install
			assertEquals(new File(app.getFilesDir(), "download"), new File(install.getData().getPath()).getParentFile());
		} finally {
			AppGlobal.versionCode = installed;
		}
	}

	@Test
	public void networkErrorLogShowsAndCopiesTheErrors() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		// An empty DhcpInfo is set on the shadowed Wi-Fi manager before the failing request.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		try {
			offMain(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// Port 1 on the loopback address refuses the connection, so the client fails
					// with ConnectException and logs it; the thrown error is expected and dropped.
					return HttpRequestClient.doRequest("http://127.0.0.1:1/unreachable");
				}
			});
		} catch (Exception expected) {
		}
		final Activity log = openAbout("网络错误日志");
		// The log text fills in after the screen opens, so the test waits until the logged
		// exception appears.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) log.findViewById(R.id.text_view)).getText().toString().contains("java.net.ConnectException");
			}
		});
		click("复制");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// 复制 puts the log's text, exception included, on the clipboard.
		assertTrue(clipboard.getText().toString().contains("java.net.ConnectException"));
	}
}
