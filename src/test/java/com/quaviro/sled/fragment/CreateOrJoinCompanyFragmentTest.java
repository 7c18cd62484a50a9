package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.activity.AccountScreensTest;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CreateOrJoinCompanyFragmentTest {

	@Test
	public void aUserWithoutACompanyIsLedToCreateOne() throws Exception {
		final String mobile = AccountScreensTest.newMobile();
		TestLogin.offMainThread(new Callable<Object>() { // a user who registered and has no company yet
			@Override
			public Object call() {
				CommonService.Instance.checkMobileAndSendSms(mobile, 1).toBlocking().first();
				String code = SledTestApplication.server.lastMessageTo(mobile).replaceAll("\\D", "");
				CommonService.Instance.checkMobileAndVerifyCode(mobile, code, 1).toBlocking().first();
				return AuthService.Instance.userRegister("创业者", mobile, "abc12345").toBlocking().first();
			}
		});
		Activity login = TestLogin.openLoginScreen();
		((EditText) login.findViewById(R.id.user_name_view)).setText(mobile);
		((EditText) login.findViewById(R.id.pass_word_view)).setText("abc12345");
		login.findViewById(R.id.login_view).performClick();

		Activity welcome = TestLogin.nextScreen(CreateOrJoinCompanyFragment.class);
		assertEquals("欢迎使用", welcome.getIntent().getStringExtra("title"));
		welcome.findViewById(R.id.create_company_view).performClick();
		Activity first = TestLogin.nextScreen(CreateCompanyFirstStepFragment.class);
		((EditText) first.findViewById(R.id.name_view)).setText("新创科技");
		first.findViewById(R.id.next_button).performClick();
		Activity second = TestLogin.nextScreen(CreateCompanySecondStepFragment.class);
		final ViewGroup versions = (ViewGroup) second.findViewById(R.id.list_view);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return versions.getChildCount() > 0;
			}
		});
		versions.getChildAt(0).performClick();

		TestLogin.nextScreen(SyncDataActivity.class);
		String eCode = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getECode();
		assertNotEquals("sole.com", eCode);
		assertTrue(AuthManager.getLoginInfo().isAdmin());
		assertEquals(eCode, TestLogin.offMainThread(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return LoginThread.getContextUser().getECode();
			}
		}));
	}
}
