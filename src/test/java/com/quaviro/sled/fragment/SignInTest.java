package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.returnResult;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.baidu.location.LocationClient;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NewChatActivityTest;
import com.quaviro.sled.business.SignInBusiness;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.ImagesFieldView;
import com.quaviro.sled.view.PictureActionSheet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Sign-in: at my place with remark, photo, viewers and recipients; the lists; one sign-in on its map. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	static final String PLACE = "广州市天河区体育西路1号";

	@After
	public void noPlace() {
		System.clearProperty(LocationClient.LOCATION_SETTING);
	}

	/** The logged-in user signs in with the app's own call, seen by the users and groups given (none: everyone). */
	static JSONObject signIn(final String address, final String description, final String... viewers) throws Exception {
		return new JSONObject(TestScreens.inBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				ArrayList<String> users = new ArrayList<String>(), groups = new ArrayList<String>();
				for (String id : viewers)
					(id.startsWith("g_") ? groups : users).add(id);
				return SignInBusiness.sendSignIn(RuntimeEnvironment.getApplication(), new ArrayList<DiskFileModel>(), 23.1, 113.3,
						address, description, users, groups, null, null);
			}
		}));
	}

	/** Taps users (on or off) on the contact selector a row of a screen opens and hands the selected back. */
	static void choose(Activity screen, String row, int selected, String... names) {
		click(row);
		Activity selector = openNext();
		for (final String name : names) {
			type("搜索联系人", name);
			// the search list fills in as its query runs: tap the row once it stays the same
			final View[] seen = new View[1];
			TestScreens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					View now = TestScreens.find(name);
					boolean settled = now != null && now == seen[0];
					seen[0] = now;
					return settled;
				}
			});
			click(seen[0]);
		}
		click("确定(" + selected + ")");
		returnResult(selector, screen);
	}

	@Test
	public void signsInAtMyPlaceWithRemarkPhotoViewerAndRecipient() throws Exception {
		System.setProperty(LocationClient.LOCATION_SETTING, "23.1291,113.2644," + PLACE);
		Robolectric.setupContentProvider(NewChatActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
		// each test is a new start of the app with its own storage: the photo paths an earlier test's classes fixed are set again
		ImagesFieldView.TEMP_CAMERA_SAVE_PATH = PictureActionSheet.TEMP_CAMERA_SAVE_PATH = AppGlobal.sdcardDir + "Images/TEMP_CAMERA.jpg";
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		try (TestPush.Peer wangwu = new TestPush.Peer("wangwu", "123456")) {
			ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckIn", null);
			Activity signIn = openNext();
			waitForText(PLACE);
			choose(signIn, "谁可以看", 1, "王五");
			choose(signIn, "提醒谁看", 1, "王五");

			click("备注");
			Activity rich = openNext();
			type("说点什么吧...", "拜访客户");
			click("添加图片");
			click("拍照");
			ShadowActivity.IntentForResult camera = shadowOf(rich).getNextStartedActivityForResult();
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
			File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			shot.getParentFile().mkdirs(); // the camera app writes its picture there
			FileOutputStream out = new FileOutputStream(shot);
			out.write(photo.toByteArray());
			out.close();
			shadowOf(rich).receiveResult(camera.intent, Activity.RESULT_OK, null);
			click("完成");
			returnResult(rich, signIn);

			click("发送");
			waitForText("此签到对选定的用户可见");
			click("确定");
			waitForText("签到成功！");
			TestScreens.waitFor(finished(signIn));
			JSONObject saved = new JSONObject(shadowOf(signIn).getResultIntent().getStringExtra("signinJson"));
			assertEquals(PLACE, saved.getString("address"));
			assertEquals("拜访客户", saved.getString("description"));
			assertEquals(new JSONArray().put("u_wangwu").toString(), saved.getString("checkinReceivers"));
			JSONObject image = new JSONArray(saved.getString("images")).getJSONObject(0);
			assertArrayEquals(photo.toByteArray(), TestPush.fetchFile(image.getString("diskId")));
			// the recipient is told in a chat message
			assertTrue(TestPush.decode(wangwu.next(0x03).json().getString("content")).contains(PLACE));
		}
	}

	/** 全部 shows what I may see, 私密签到 only those shown to chosen people, 我的签到 mine; a group's list its own. */
	@Test
	public void listsAllPrivateMineAndAGroupsSignIns() throws Exception {
		TestLogin.loginAndOpenMain("lisi", "123456");
		signIn("公开的地点", "");
		signIn("给王五的地点", "", "u_wangwu");
		signIn("研发群的地点", "", "g_dev");

		MainActivity main = TestLogin.loginAndOpenMain("wangwu", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyCheckIn", null);
		Activity list = openNext();
		TestScreens.waitFor(shows(list, "给王五的地点"));
		TestScreens.waitFor(shows(list, "公开的地点"));
		assertFalse(shows(list, "研发群的地点").call());
		click("全部");
		click("私密签到");
		TestScreens.waitFor(not(shows(list, "公开的地点")));
		TestScreens.waitFor(shows(list, "给王五的地点"));
		click("私密签到");
		click("我的签到");
		TestScreens.waitFor(not(shows(list, "给王五的地点")));

		main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckInList\ngroupId=g_dev", null);
		list = openNext();
		TestScreens.waitFor(shows(list, "群内签到"));
		TestScreens.waitFor(shows(list, "研发群的地点"));
		assertFalse(shows(list, "公开的地点").call());
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckInList", null); // no group: all again
		list = openNext();
		TestScreens.waitFor(shows(list, "公开的地点"));
	}

	/** A sign-in opened by its id (CheckinDetail, getCheckin) shows its place on the map, its viewers and remark. */
	@Test
	public void showsOneSignInOnItsMap() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		String id = signIn("研发群的地点", "周会", "g_dev").getString("checkinInfoId");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckinDetail\ncheckinId=" + id, null);
		openNext();
		waitForText("签到详情");
		waitForText("研发群的地点");
		waitForText("研发讨论组");
		waitForText("周会");
		waitForText("地图\n23.1, 113.3");
	}

	/** A fix without an address (the platform's, with no geocoder answer) is refused like no fix: nothing is sent. */
	@Test
	public void refusesToSendWithoutAnAddress() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.1);
		fix.setLongitude(113.3);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckIn", null);
		Activity signIn = openNext();
		waitForText("地图\n23.1, 113.3");
		click("发送");
		waitForText("此签到对所有用户可见");
		click("确定");
		assertEquals("未获取到地理信息。", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());
	}

	static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	static Callable<Boolean> shows(final Activity screen, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestScreens.find(screen.getWindow().getDecorView(), text) != null;
			}
		};
	}

	static Callable<Boolean> not(final Callable<Boolean> condition) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !condition.call();
			}
		};
	}
}
