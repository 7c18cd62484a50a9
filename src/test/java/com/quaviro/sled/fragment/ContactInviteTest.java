package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.search;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.sled.TestProvider;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.AccountScreensTest;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.view.LoaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Inviting people: by a typed number, from the phone's address book, by QR code; and one's invitations. */
@RunWith(RobolectricTestRunner.class)
public class ContactInviteTest {

	/** The device's address book, as the system's contacts provider answers the phone-number query. */
	public static class AddressBook extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
			c.addRow(new Object[] { "赵老师", "13900000008" });
			return c;
		}
	}

	static void waitForSms(final String mobile) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SledTestApplication.server.lastMessageTo(mobile) != null;
			}
		});
	}

	/**
	 * When a search finds nobody, 邀请同事或好友加入 opens the invitations: a typed number, a contact of the address
	 * book (each gets an SMS from the server) or the app's QR code.
	 */
	@Test
	public void invitesByNumberAddressBookAndQrCode() {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		click(((ViewGroup) ContactFriendTest.contactTab(main).getView().findViewById(R.id.right_layout)).getChildAt(0));
		openNext();
		search("按姓名、手机号搜索并添加好友", "13900000007");
		click("邀请同事或好友加入");
		openNext();

		click("输入手机号邀请");
		openNext();
		type("请输入手机号", "13900000007");
		click("邀请");
		waitForText("发送邀请成功！");
		waitForSms("13900000007");

		click("手机通讯录邀请");
		openNext();
		click("赵老师");
		click("确定(1)");
		waitForText("发送邀请成功！");
		waitForSms("13900000008");
		assertTrue(SledTestApplication.server.lastMessageTo("13900000008").contains("李四"));

		click("扫码邀请");
		final Activity qr = openNext();
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) qr.findViewById(R.id.scan_view)).getDrawable() != null;
			}
		});
	}

	/** Another user's call to the stand-in server (as his own app makes it): a form POST under /uam/. */
	public static String post(String token, String path, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + "/uam/" + path).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Authorization", "Bearer " + token);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** 团队邀请 lists the invitations to join a team the user received; a long press deletes one. */
	@Test
	public void showsAndDeletesReceivedInvitations() throws Exception {
		String mobile = AccountScreensTest.newMobile(); // a new user, of no team yet, founds one and invites zhouba
		post(null, "api/user/checkAndSendSms", "type=1&mobile=" + mobile);
		post(null, "api/uam/sms/verify", "type=1&mobile=" + mobile + "&code=" + SledTestApplication.server.lastMessageTo(mobile).replaceAll("\\D", ""));
		post(null, "api/user/register", "name=xinren&password=abc12345&mobile=" + mobile);
		String token = TestLogin.ssoToken(mobile, "abc12345");
		post(token, "api/enterprise/register", "enterpriseName=" + java.net.URLEncoder.encode("新人工作室", "UTF-8") + "&enterpriseVersion=v_basic");
		ContactDirectoryTest.openContacts("zhouba", "123456");
		post(token, "api/enterprise/invite", "join=true&mobile=" + DUserModel.getUserById("u_zhouba").getMobile());
		click("团队邀请");
		openNext();
		View row = waitForText("新人工作室");
		while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView))
			row = (View) row.getParent();
		row.performLongClick();
		click("删除");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ContactService.Instance.getEnterpriseInviteRecords().toBlocking().first().getR().isEmpty();
			}
		});
		waitForText("没有邀请记录");
	}

	/** Twelve invitations come as a page of ten and then the other two, each listed once. */
	@Test
	public void pagesThroughReceivedInvitationsListingEachOnce() throws Exception {
		String founder = TestLogin.ssoToken(CreateOrJoinCompanyFragmentTest.newUser(), "abc12345");
		post(founder, "api/enterprise/register", "enterpriseName=" + java.net.URLEncoder.encode("邀请科技", "UTF-8"));
		String mobile = CreateOrJoinCompanyFragmentTest.newUser(); // of a team of his own, invited twelve times
		post(TestLogin.ssoToken(mobile, "abc12345"), "api/enterprise/register", "enterpriseName=" + java.net.URLEncoder.encode("自家工作室", "UTF-8"));
		for (int i = 0; i < 12; i++)
			post(founder, "api/enterprise/invite", "join=true&mobile=" + mobile);
		ContactDirectoryTest.openContacts(mobile, "abc12345");
		click("团队邀请");
		final EnterpriseInviteFragment invites = TestScreens.fragment(openNext());
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				invites.recyclerView.scrollToPosition(invites.dataList.size() - 1);
				return invites.loaderView.getStatus() == LoaderView.Status.COMPLETE;
			}
		});
		assertEquals(12, invites.dataList.size());
	}
}
