/*
 * Drives the account flows end to end under Robolectric: registering by SMS code, resetting a
 * password by SMS or by email, trying the product with a simulated account, and answering a web
 * login QR code from the main screen. Each test reaches a screen through TestLogin, fills fields
 * by view id, clicks, and then waits on TestLogin.nextScreen for the screen the app moves to.
 * Codes and mailed passwords are read back from what SledTestApplication.server recorded for a
 * mobile or address. Success is checked through the stored login id, or by getting a token from
 * TestLogin.ssoToken with the new credentials.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.fragment.CreateOrJoinCompanyFragment;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.MobileVerifyView;
import com.quaviro.sled.view.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The account jobs reached from the login screen and from the main screen's scanner. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * Prefixes 139 to the microsecond clock modulo 10^8, zero-padded to 8 digits, giving 11
	 * digits; a clock of 123456789012 microseconds gives 13956789012. Calls made at different
	 * microseconds less than 100 seconds apart give different numbers.
	 */
	public static String newMobile() {
		return String.format("139%08d", (System.nanoTime() / 1000) % 100000000L);
	}

	/** Types the mobile, asks for the code, and types the code the stand-in's SMS carried. */
	static void verifyMobile(Activity screen, final String mobile) {
		MobileVerifyView verify = (MobileVerifyView) screen.findViewById(R.id.mobile_verify_view);
		// The last message is kept before the code is requested, so the wait below ends only on a
		// newer one and not on a code left by an earlier use of the same mobile.
		final String before = SledTestApplication.server.lastMessageTo(mobile);
		verify.mobileView.setText(mobile);
		verify.getVerifyCodeView.performClick();
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String sms = SledTestApplication.server.lastMessageTo(mobile);
				return sms != null && !sms.equals(before);
			}
		});
		// Every non-digit is stripped, so all the digits the message holds are taken as the code.
		verify.verifyCodeView.setText(SledTestApplication.server.lastMessageTo(mobile).replaceAll("\\D", ""));
		screen.findViewById(R.id.next_button).performClick();
	}

	static void set(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void registerANewUserWithAnSmsCode() throws Exception {
		TestLogin.openLoginScreen();
		TestScreens.click("注册");
		Activity first = TestLogin.nextScreen(RegisteUserFirstStepFragment.class);
		String mobile = newMobile();
		verifyMobile(first, mobile);
		Activity second = TestLogin.nextScreen(RegisteUserSecondStepFragment.class);
		set(second, R.id.name_view, "新同事");
		set(second, R.id.password_view, "abc12345");
		second.findViewById(R.id.complete_button).performClick();

		TestLogin.nextScreen(CreateOrJoinCompanyFragment.class);
		// Registration is judged twice: the stored login id is the new mobile, and a token is
		// issued for that mobile with the password just set.
		assertEquals(mobile, AuthManager.getLoginInfo().getLoginId());
		assertNotNull(TestLogin.ssoToken(mobile, "abc12345"));
	}

	@Test
	public void resetAForgottenPasswordBySms() throws Exception {
		TestLogin.openLoginScreen().findViewById(R.id.forget_text_view).performClick();
		Activity first = TestLogin.nextScreen(ForgetPasswordFirstStepFragment.class);
		verifyMobile(first, "13800000005");
		Activity second = TestLogin.nextScreen(ForgetPasswordFirstSecondFragment.class);
		set(second, R.id.new_password_view, "sms-789");
		set(second, R.id.new_password_again_view, "sms-789");
		second.findViewById(R.id.complete_button).performClick();

		TestLogin.nextScreen(LoginActivity.class);
		assertNotNull(TestLogin.ssoToken("sunqi", "sms-789"));
	}

	@Test
	public void resetAForgottenPasswordTheOlderWayByEmail() throws Exception {
		// Called with no wait and its result dropped, before this screen is built directly rather
		// than reached from the login screen.
		TestLogin.nextStartedActivity(0);
		Activity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		set(forget, R.id.name_et, "sunqi");
		set(forget, R.id.email_et, "sunqi@mail.example");
		forget.findViewById(R.id.submit_view).performClick();

		TestLogin.nextScreen(SubmitPwdActivity.class);
		assertEquals("新密码已发送至邮箱 sunqi@mail.example", ShadowToast.getTextOfLatestToast());
		String mail = SledTestApplication.server.lastMessageTo("sunqi@mail.example");
		// The new password is read from the recorded mail as its digits only, then proven by
		// getting a token with it.
		assertNotNull(TestLogin.ssoToken("sunqi", mail.replaceAll("\\D", "")));
	}

	@Test
	public void tryTheProductWithASimulatedAccount() throws Exception {
		TestLogin.openLoginScreen();
		SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).logout(); // a new phone: no stored token
		TestScreens.click("体验");
		verifyMobile(TestLogin.nextScreen(SimulateExperienceByMobileFragment.class), newMobile());
		final Activity versions = TestLogin.nextScreen(SimulateExperienceFragment.class);
		final ViewGroup list = (ViewGroup) versions.findViewById(R.id.list_view);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		// The wait only ensures rows exist. The first row is clicked directly, then the given text
		// is tapped in the top-most window.
		list.getChildAt(0).performClick();
		TestScreens.click("确定");

		TestLogin.nextScreen(SyncDataActivity.class);
		assertEquals("wangwu", AuthManager.getLoginInfo().getLoginId());
	}

	@Test
	public void confirmOrCancelAWebLoginByScanningItsQrCode() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("admin", "admin123");
		// The whole scan flow runs twice, once answering with confirm and once with cancel. Both
		// passes expect the same progress message afterwards.
		for (int button : new int[] { R.id.btn_confirm, R.id.btn_cancel }) {
			ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=ScanCode", null);
			Intent scan = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			// The scanner's result is supplied by hand, and newMobile gives each pass its own key
			// in the QR link.
			shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
					new Intent().putExtra("result", "link://cgi-bin/login/qrcode?key=web-" + newMobile()));
			final Activity confirm = TestLogin.nextScreen(LoginWebConfirmFragment.class);
			final View answer = confirm.findViewById(button);
			// The answer button is clicked only once it is visible. The second wait ends when the
			// confirm screen finishes.
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return answer.getVisibility() == View.VISIBLE;
				}
			});
			answer.performClick();
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return confirm.isFinishing();
				}
			});
			assertEquals("操作成功...", ((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
	}
}
