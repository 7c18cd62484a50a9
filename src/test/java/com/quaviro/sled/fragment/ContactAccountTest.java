package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Service accounts (公众号): following one from the list of all, its card, creating and editing one's own. */
@RunWith(RobolectricTestRunner.class)
public class ContactAccountTest {

	/** Opens the card of the account a list row shows (its photo; the row itself opens the account). */
	static Activity openCard(String name) {
		View row = waitForText(name);
		while (row.findViewById(R.id.photo_view) == null)
			row = (View) row.getParent();
		click(row.findViewById(R.id.photo_view));
		return openNext();
	}

	static void waitForFollow(final String accountId, final boolean follow) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DAccountModel a = DAccountModel.getById(accountId);
				return a != null && a.isFollow() == follow;
			}
		});
	}

	/** Taps 关注 on the row of an account in the list of all (更多 > 关注服务号). */
	static void follow(String name, String accountId) {
		View row = waitForText(name);
		while (row.findViewById(R.id.attent_view) == null)
			row = (View) row.getParent();
		click(row.findViewById(R.id.attent_view));
		waitForFollow(accountId, true);
	}

	/** 更多 > 关注服务号 follows an account; its card mutes it and, after a confirmation, unfollows it. */
	@Test
	public void followsMutesAndUnfollowsAnAccount() {
		ContactDirectoryTest.openContacts("lisi", "123456");
		click("公众号");
		openNext();
		click("更多");
		click("关注服务号");
		openNext();
		follow("公司通知", "a_notice");

		Activity card = openCard("公司通知");
		click(card.findViewById(R.id.no_disturbing_view));
		assertTrue(DAccountModel.isNoDisturbing("a_notice"));
		click("取消关注");
		click("确定");
		waitForFollow("a_notice", false);
		waitForText("关注");
	}

	/** The card of an account not stored on the device loads it from the server and then shows it, uncovered. */
	@Test
	public void showsTheCardOfAnAccountLoadedFromTheServer() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		DAccountModel stored = DAccountModel.getById("a_notice");
		if (stored != null)
			stored.delete();
		ModuleApiManager.getContactApi().startContactAccountCardActivity(main, "a_notice");
		Activity card = openNext();
		waitForText(card, "公司行政通知与公告");
		assertEquals(View.GONE, card.findViewById(R.id.remote_load_layout).getVisibility());
	}

	/** 更多 > 创建服务号 creates an account; on the creator's next device it is in his list, and its card edits it (编辑). */
	@Test
	public void createsAndEditsOwnAccount() {
		ContactDirectoryTest.openContacts("zhouba", "123456");
		click("公众号");
		openNext();
		click("更多");
		click("创建服务号");
		Activity create = openNext();
		((EditText) create.findViewById(R.id.name_view)).setText("实习生服务号");
		((EditText) create.findViewById(R.id.description_view)).setText("实习生的通知");
		click("提交");
		waitForText("提交成功！");

		ModuleApiManager.getContactApi().resetHasBaseDataFlag("u_zhouba");
		ContactDirectoryTest.openContacts("zhouba", "123456");
		click("公众号");
		openNext();
		openCard("实习生服务号");
		waitForText("实习生的通知");
		click("编辑");
		Activity edit = openNext();
		((EditText) edit.findViewById(R.id.description_view)).setText("实习生的通知和公告");
		click("保存");
		waitForText("提交成功！");
		DAccountModel account = DAccountModel.getDefaultQuery("实习生服务号").querySingle();
		assertEquals("实习生的通知和公告", account.getDescription());
	}
}
