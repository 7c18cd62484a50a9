package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.search;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.view.AlphabetBar;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.DUserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import rx.observers.TestSubscriber;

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
		waitForText(card, "孙七"); // his card, once loaded from the server (he is in no local list)
		click("加为好友");
		Activity apply = openNext();
		((EditText) apply.findViewById(R.id.mark_view)).setText("我是市场部王五");
		click("发送");
		waitForText("发送申请成功！");
		assertTrue(ApplyFriendUserModel.isExists("u_sunqi"));
	}

	/** The card hands its user, with the fields the server sent, to the application screen in a parcel. */
	@Test
	public void aCardsUserWithItsServerFieldsGoesIntoAParcel() {
		TestLogin.login("wangwu", "123456");
		DUserModel user = ContactService.getUserById("u_sunqi").toBlocking().first();
		Parcel parcel = Parcel.obtain();
		parcel.writeSerializable(user);
		parcel.setDataPosition(0);
		DUserModel read = (DUserModel) parcel.readSerializable();
		assertEquals("孙七", read.getName());
		assertEquals(user.getExtraData().toString(), read.getExtraData().toString());
	}

	/** A user held nowhere locally comes from the server, and the lookup completes once, after him. */
	@Test
	public void aUserLookedUpOnTheServerCompletesOnce() {
		TestLogin.login("wangwu", "123456");
		TestSubscriber<DUserModel> subscriber = new TestSubscriber<DUserModel>();
		ContactHelper.rxGetUserById("u_sunqi").unsafeSubscribe(subscriber);
		assertEquals("孙七", subscriber.getOnNextEvents().get(0).getName());
		subscriber.assertCompleted();
	}

	/**
	 * An application reaches the other user over the push socket; he accepts it under 新的朋友 and finds the friend in
	 * 我的好友, whose row opens the friend's card.
	 */
	@Test
	public void acceptsAnApplicationAndListsTheFriend() throws Exception {
		TestLogin.login("zhouba", "123456");
		ContactService.Instance.addFriend("u_lisi", "周八想加你为好友").toBlocking().first();
		MainActivity main = TestPush.loginAndOpenMain("lisi", "123456");
		click("通讯录");
		click("新的朋友");
		openNext();
		waitForText("周八想加你为好友");
		click("接受");
		waitForText("提交成功！");
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DUserModel.isFriend("u_zhouba");
			}
		});
		click("我的好友");
		openNext();
		click("周八");
		assertEquals("u_zhouba", TestLogin.nextScreen(ContactUserCardFragment.class).getIntent().getStringExtra("userId"));
	}

	/** A search in 我的好友 matches the names and search keywords of friends only. */
	@Test
	public void searchesOnlyAmongFriends() {
		ContactDirectoryTest.openContacts("lisi", "123456");
		for (String id : new String[] { "u_zhouba", "u_zhangsan" }) {
			DUserModel user = DUserModel.getUserById(id);
			user.setFriend(id.equals("u_zhouba"));
			user.setKeyword(user.getNamePinYin());
			user.save();
		}
		click("我的好友");
		Activity friends = openNext();
		TestScreens.type("按文字、拼音搜索", "zh");
		waitForText(friends, "周八");
		assertNull(find(friends.getWindow().getDecorView(), "张三"));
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

	/** The first visit of the contact tab offers the users marked earlier, ticked; 确定 stars them as friends. */
	@Test
	public void offersRecommendedContactsToStarOnTheFirstVisit() throws Exception {
		ContactInviteTest.post(TestLogin.ssoToken("zhouba", "123456"), "odata/createMarkedUsers?$format=json",
				"markedUsers=" + URLEncoder.encode("[{\"instanceType\":1,\"instanceId\":\"u_wangwu\"}]", "UTF-8"));
		ContactDirectoryTest.openContacts("zhouba", "123456");
		waitForText("设为星标联系人");
		waitForText("王五");
		click("确定");
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DUserModel.isFriend("u_wangwu");
			}
		});
	}

	/**
	 * The contact tab lists friends under the first letter of their pinyin (A-Z, "#" last for names without a
	 * letter); touching a letter of the index scrolls to its friends, a letter without any scrolls nowhere.
	 */
	@Test
	public void sortsFriendsByPinyinWithAnAtoZIndex() {
		Intent intent = TestLogin.login("lisi", "123456");
		for (String id : new String[] { "u_zhouba", "u_wangwu", "u_zhangsan" }) {
			DUserModel friend = DUserModel.getUserById(id);
			friend.setFriend(true);
			friend.save();
		}
		DUserModel noPinyin = new DUserModel();
		noPinyin.setUserId("u_local");
		noPinyin.setName("钱九");
		noPinyin.setFriend(true);
		noPinyin.save();
		intent.putExtra("tabKey", ContactMainFragment.class.getName());
		final ContactMainFragment tab = contactTab(TestScreens.<MainActivity>open(intent));
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tab.dataList.size() > 3;
			}
		});
		List<Object> names = new ArrayList<Object>();
		for (Object o : tab.dataList.subList(3, tab.dataList.size()))
			names.add(o instanceof DUserModel ? ((DUserModel) o).getName() : o);
		assertEquals(Arrays.asList("W", "王五", "Z", "张三", "周八", "#", "钱九"), names);

		AlphabetBar index = (AlphabetBar) tab.getView().findViewById(R.id.alphabetBar);
		touch(index, "Z");
		int first = tab.layoutManager.findFirstVisibleItemPosition();
		assertTrue(first > 0 && first <= tab.dataList.indexOf("Z") && tab.dataList.indexOf("Z") <= tab.layoutManager.findLastVisibleItemPosition());
		touch(index, "A");
		assertEquals(first, tab.layoutManager.findFirstVisibleItemPosition());
		touch(index, "↑");
		assertEquals(0, tab.layoutManager.findFirstVisibleItemPosition());
	}

	/** Touches the index where it shows letter (28 entries from "↑" to "#", evenly spaced). */
	static void touch(AlphabetBar index, String letter) {
		String letters = "↑ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
		float y = (letters.indexOf(letter) + 0.5f) * index.getHeight() / letters.length();
		long now = SystemClock.uptimeMillis();
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
