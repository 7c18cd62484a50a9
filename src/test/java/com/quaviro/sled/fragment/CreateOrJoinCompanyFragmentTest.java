/*
 * Robolectric tests of the screen that a logged-in user with no company reaches. One test creates
 * a company through the two-step wizard. The other test joins a company that invited the user.
 * Both tests start from newUser, which registers a fresh mobile, and from loginWithoutACompany,
 * which drives the login screen with that mobile. Each test ends by checking that the enterprise
 * code saved in shared preferences equals the code the context user reports off the main thread,
 * so the saved value and the session agree.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.AccountScreensTest;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.SyncDataActivity;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.http.AuthService;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.util.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CreateOrJoinCompanyFragmentTest {

	/** Registers a new user through the app's account calls: he has no company yet. His mobile. */
	static String newUser() throws Exception {
		final String mobile = AccountScreensTest.newMobile();
		TestLogin.offMainThread(new Callable<Object>() {
			@Override
			public Object call() {
				// The three account calls must run in this order: send the SMS, verify its code,
				// then register the same mobile. toBlocking().first() waits for each result, so
				// each step sees the one before it.
				CommonService.Instance.checkMobileAndSendSms(mobile, 1).toBlocking().first();
				// Every non-digit is stripped from the last message the server sent to this
				// mobile, so only its digits are kept as the verification code.
				String code = SledTestApplication.server.lastMessageTo(mobile).replaceAll("\\D", "");
				CommonService.Instance.checkMobileAndVerifyCode(mobile, code, 1).toBlocking().first();
				// loginWithoutACompany types this same password, so the two values must stay
				// equal.
				return AuthService.Instance.userRegister("创业者", mobile, "abc12345").toBlocking().first();
			}
		});
		return mobile;
	}

	/** Logs the user in: without a company he gets 欢迎使用. */
	static Activity loginWithoutACompany(String mobile) throws Exception {
		Activity login = TestLogin.openLoginScreen();
		((EditText) login.findViewById(R.id.user_name_view)).setText(mobile);
		((EditText) login.findViewById(R.id.pass_word_view)).setText("abc12345");
		login.findViewById(R.id.login_view).performClick();
		// The screen after login must host CreateOrJoinCompanyFragment, the screen for a user who
		// has no company.
		return TestLogin.nextScreen(CreateOrJoinCompanyFragment.class);
	}

	@Test
	public void aUserWithoutACompanyIsLedToCreateOne() throws Exception {
		Activity welcome = loginWithoutACompany(newUser());
		assertEquals("欢迎使用", welcome.getIntent().getStringExtra("title"));
		welcome.findViewById(R.id.create_company_view).performClick();
		Activity first = TestLogin.nextScreen(CreateCompanyFirstStepFragment.class);
		((EditText) first.findViewById(R.id.name_view)).setText("新创科技");
		first.findViewById(R.id.next_button).performClick();
		Activity second = TestLogin.nextScreen(CreateCompanySecondStepFragment.class);
		final ViewGroup versions = (ViewGroup) second.findViewById(R.id.list_view);
		// The list of versions fills in after the screen opens, so the test waits for at least one
		// row before it clicks the first one.
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return versions.getChildCount() > 0;
			}
		});
		versions.getChildAt(0).performClick();

		TestLogin.nextScreen(SyncDataActivity.class);
		String eCode = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getECode();
		// After the company is created, the saved enterprise code must no longer be "sole.com".
		assertNotEquals("sole.com", eCode);
		// The user who created the company must be its admin.
		assertTrue(AuthManager.getLoginInfo().isAdmin());
		assertEquals(eCode, TestLogin.offMainThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return LoginThread.getContextUser().getECode();
			}
		}));
	}

	@Test
	public void aUserWithoutACompanyJoinsTheOneThatInvitedHim() throws Exception {
		String founder = TestLogin.ssoToken(newUser(), "abc12345"); // another new user founds a company and invites him
		// The register response is kept so that, later on, the joiner's enterprise code can be
		// looked for in it.
		String company = ContactInviteTest.post(founder, "api/enterprise/register", "enterpriseName=" + URLEncoder.encode("邀请科技", "UTF-8"));
		String mobile = newUser();
		// The invite (join=true) for the second user's mobile is sent before that user logs in, so
		// the company shows up on his welcome screen.
		ContactInviteTest.post(founder, "api/enterprise/invite", "join=true&mobile=" + mobile);
		loginWithoutACompany(mobile);
		TestScreens.waitForText("邀请科技");
		TestScreens.click("加入");

		TestLogin.nextScreen(SyncDataActivity.class);
		TestLogin.nextScreen(MainActivity.class); // on its contact tab: the company's departments
		TestScreens.click("组织架构");
		// The organisation entry opens a new screen, and that screen must show the inviting
		// company's name.
		TestScreens.waitForText(TestScreens.openNext(), "邀请科技");
		String eCode = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getECode();
		// Wrapping the code in quotes makes the check match a whole JSON string value, not a piece
		// of a longer string.
		assertTrue(company.contains("\"" + eCode + "\""));
		assertEquals(eCode, TestLogin.offMainThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return LoginThread.getContextUser().getECode();
			}
		}));
	}
}
