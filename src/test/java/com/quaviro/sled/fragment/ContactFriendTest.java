package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.search;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.DUserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends: searching users and applying, handling applications, the friend list, removing a friend. */
@RunWith(RobolectricTestRunner.class)
public class ContactFriendTest {

	static ContactMainFragment contactTab(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ContactMainFragment)
				return (ContactMainFragment) f;
		throw new AssertionError("no contact tab");
	}

	/** The add button of the contact tab finds a user by name; his card sends him a friend application. */
	@Test
	public void searchesAUserAndAppliesAsFriend() {
		MainActivity main = ContactDirectoryTest.openContacts("wangwu", "123456");
		click(((ViewGroup) contactTab(main).getView().findViewById(R.id.right_layout)).getChildAt(0));
		openNext();
		search("按姓名、手机号搜索并添加好友", "孙七");
		click("孙七");
		Activity card = openNext();
		click("加为好友");
		Activity apply = openNext();
		((EditText) apply.findViewById(R.id.mark_view)).setText("我是市场部王五");
		click("发送");
		waitForText("发送申请成功！");
		assertTrue(ApplyFriendUserModel.isExists("u_sunqi"));
	}

	/** An application reaches the other user over the push socket; he accepts it under 新的朋友 and finds the friend in 我的好友. */
	@Test
	public void acceptsAnApplicationAndListsTheFriend() {
		TestLogin.login("zhouba", "123456");
		ContactService.Instance.addFriend("u_lisi", "周八想加你为好友").toBlocking().first();
		MainActivity main = TestPush.loginAndOpenMain("lisi", "123456");
		click("通讯录");
		click("新的朋友");
		openNext();
		waitForText("周八想加你为好友");
		click("接受");
		waitForText("提交成功！");
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DUserModel.isFriend("u_zhouba");
			}
		});
		click("我的好友");
		openNext();
		waitForText("周八");
	}

	/** 删除好友 on a friend's card ends the friendship on the server after a confirmation. */
	@Test
	public void removesAFriendFromTheCard() {
		TestLogin.login("wangwu", "123456");
		ContactService.Instance.addFriend("u_zhouba", "").toBlocking().first();
		TestLogin.login("zhouba", "123456");
		ContactService.Instance.approveFriend("u_wangwu", true, null).toBlocking().first();
		ContactDirectoryTest.openContacts("wangwu", "123456");
		click("组织架构");
		openNext();
		click("示例科技");
		click("研发部");
		click("周八");
		openNext();
		click("删除好友");
		click("确定");
		waitForText("解除成功！");
		assertFalse(ContactService.getUserById("u_zhouba").toBlocking().first().isFriend());
	}
}
