package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEmptyAvatarModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The directory jobs of the contact tab: the first sync, the department tree, user, department and enterprise cards. */
@RunWith(RobolectricTestRunner.class)
public class ContactDirectoryTest {

	/** Logs a seeded user in and opens the main tab screen on the contact tab. */
	public static MainActivity openContacts(String user, String password) {
		// as on a device the user first logs in on (a seeded user's id is u_<login>): the directory is synced before the
		// main screen opens, and neither a sync nor the push connection of an earlier login goes on in the background
		TestPush.endSession();
		ModuleApiManager.getContactApi().resetHasBaseDataFlag("u_" + user);
		Intent intent = TestLogin.login(user, password);
		intent.putExtra("tabKey", ContactMainFragment.class.getName());
		MainActivity main = TestScreens.open(intent);
		TestLogin.nextStartedActivity(0);
		return main;
	}

	/** Scrolls the contact tab's list to the company row (below the menu), as a user does to reach it. */
	public static void scrollToCompany(MainActivity main) {
		RecyclerView list = (RecyclerView) ContactFriendTest.contactTab(main).getView().findViewById(com.quaviro.sled.contact.R.id.recycler_view);
		list.scrollToPosition(2);
		ShadowLooper.idleMainLooper();
	}

	/** Logging in syncs the whole directory of the user's company into the local database. */
	@Test
	public void loginSyncsTheDirectory() {
		TestLogin.login("zhangsan", "123456");
		assertTrue(ModuleApiManager.getContactApi().hasBaseData("u_zhangsan"));
		assertEquals("研发部", DOrganizationModel.getById("o_dev").getName());
		assertEquals("王五", DUserModel.getUserById("u_wangwu").getName());
		assertNull(DUserModel.getUserById("u_sunqi")); // of no company, no friend
		assertEquals("研发讨论组", DGroupModel.getById("g_dev").getName());
		assertNotNull(DAccountModel.getById("a_notice"));
		assertEquals(4, EntityFieldModel.getByEntityName(EntityFieldModel.USER_ENTITY).size());
	}

	/** 组织架构 opens the tree; a department lists its members; a member opens the user card with call, e-mail and chat. */
	@Test
	public void browsesTheTreeToAUserCard() {
		openContacts("lisi", "123456");
		click("组织架构");
		Activity tree = openNext();
		click("示例科技");
		click("研发部");
		waitForText("李四");
		click("张三");
		Activity card = openNext();
		waitForText("研发经理");
		click("13800000001");
		click("拨号");
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("tel:13800000001", call.getDataString());
		click("zhangsan@demo.example");
		click("发送邮件");
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(mail);
		click("发消息");
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("u_zhangsan", chat.getStringExtra("id"));
	}

	/** A department's card (名片 in the tree) offers its phone and its group chat; the company logo opens the enterprise card. */
	@Test
	public void showsDepartmentAndEnterpriseCards() {
		MainActivity main = openContacts("wangwu", "123456");
		click("组织架构");
		openNext();
		click("示例科技");
		click("市场部");
		click("名片");
		openNext();
		waitForText("market@demo.example");
		click("010-00000002");
		click("拨号");
		assertEquals("tel:010-00000002", TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS).getDataString());
		click("发起部门群聊");
		Intent chat = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals("o_mkt", chat.getStringExtra("id"));
		assertEquals(4, chat.getIntExtra("target_type", 0));

		scrollToCompany(main);
		click(main.findViewById(com.quaviro.sled.contact.R.id.iv_organization_icon_contact_main));
		openNext();
		waitForText("企业名片");
		waitForText("软件和信息技术服务");
		waitForText("示例市示例路1号");
	}

	/** 在线客服 (BuiltIn OnlineServicer) asks the server who serves and opens a chat with him. */
	@Test
	public void chatsWithTheOnlineServicer() throws Exception {
		MainActivity main = openContacts("wangwu", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=OnlineServicer", null);
		waitForText("正在跳转...");
		Intent chat = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals("u_admin", chat.getStringExtra("id"));
		assertEquals("管理员", chat.getStringExtra("name"));
	}

	/** getUserListByOrgId (BuiltIn, as menus and light apps ask) answers a department's users, with allSub its sub-departments', a page at a time. */
	@Test
	public void listsTheUsersOfADepartmentPageByPage() throws Exception {
		MainActivity main = openContacts("lisi", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=getUserListByOrgId\norgId=o_dev", null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("{\"UserList\":[{\"loginId\":\"zhangsan\",\"userId\":\"u_zhangsan\",\"userName\":\"张三\",\"telephone\":\"13800000001\",\"orgId\":\"o_dev\",\"orgName\":\"研发部\",\"email\":\"zhangsan@demo.example\""));
		String[][] pages = {{"o_dev", "张三 李四 周八"}, {"o_dev\npageSize=2", "张三 李四"}, {"o_dev\npageNum=1\npageSize=2", "周八"},
				{"o_root\nisChildInclude=1\npageNum=1\npageSize=2", "李四 周八"}, {"o_none", ""}};
		for (String[] page : pages) {
			ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=getUserListByOrgId\norgId=" + page[0], null);
			assertEquals(page[0], page[1], ShadowToast.getTextOfLatestToast().replaceAll(".*?\"userName\":\"([^\"]*)\"|.+$", "$1 ").trim());
		}
	}

	/** A user without a picture is drawn as the last character of his name; the server's answer stops further asks. */
	@Test
	public void drawsTheInitialsOfAUserWithoutAPicture() {
		MainActivity main = openContacts("lisi", "123456");
		ModuleApiManager.getContactApi().startContactUserCardActivity(main, "u_wangwu");
		final Activity card = openNext();
		ImageView photo = (ImageView) card.findViewById(com.quaviro.sled.contact.R.id.photo_view);
		assertNotNull(photo.getDrawable());
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DEmptyAvatarModel.isExists(1, "u_wangwu");
			}
		});
		assertNotNull(photo.getDrawable());
	}
}
