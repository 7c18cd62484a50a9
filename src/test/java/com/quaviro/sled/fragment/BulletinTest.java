package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NewChatActivityTest;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.leaderbulletin.MediaVoice;
import com.quaviro.sled.leaderbulletin.VoiceController;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.ImagesFieldView;
import com.quaviro.sled.view.PictureActionSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Bulletins: a group's (群公告: list, read, delete, publish) and a service account's (发公告). */
@RunWith(RobolectricTestRunner.class)
public class BulletinTest {

	static void publish(final String groupId, String title, String content) {
		final BulletinModel bulletin = new BulletinModel();
		bulletin.setTitle(title);
		bulletin.setContent(content);
		TestScreens.inBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				ContactBusiness.createGroupBulletin(groupId, bulletin, null);
				return null;
			}
		});
	}

	/** The camera asker started (拍照) takes a photo and hands it back. */
	static void takePhoto(Activity asker) throws Exception {
		Intent camera = shadowOf(asker).getNextStartedActivityForResult().intent;
		// the camera writes where it is told; the app reads the same file under PictureActionSheet's name (static
		// paths, which in a test run may still name an earlier test's folder)
		for (String path : new String[] { ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
				PictureActionSheet.TEMP_CAMERA_SAVE_PATH }) {
			new File(path).getParentFile().mkdirs();
			FileOutputStream photo = new FileOutputStream(path);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
			photo.close();
		}
		shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** A member opens 群公告 on the group's card: the group's bulletins, each opening to be read. */
	@Test
	public void listsAndReadsAGroupsBulletins() {
		TestLogin.login("lisi", "123456");
		DGroupModel group = ContactGroupTest.newGroup("公告测试群", false, "u_wangwu");
		publish(group.getGroupId(), "周五团建", "周五下午三点出发");
		MainActivity main = ContactDirectoryTest.openContacts("wangwu", "123456");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		openNext();
		click("群公告");
		openNext();
		assertNull(find("发布")); // members only read
		click("周五团建");
		openNext();
		waitForText("周五下午三点出发");
	}

	/** The owner publishes a bulletin with a photo taken by the camera; the list shows it; its 更多 sends it again or deletes it. */
	@Test
	public void publishesABulletinWithAPictureAndDeletesIt() throws Exception {
		Robolectric.setupContentProvider(NewChatActivityTest.MediaProvider.class, MediaStore.AUTHORITY); // the system's, for the camera
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		DGroupModel group = ContactGroupTest.newGroup("发布测试群", false, "u_zhouba");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		openNext();
		click("群公告");
		openNext();
		click("发布");
		Activity send = openNext();
		type("标题", "新版发布");
		type("公告内容", "新版本今晚上线");
		((ImagesFieldView) send.findViewById(R.id.images_field_view)).tryAdd();
		click("拍照");
		takePhoto(send);
		click("发布");
		TestScreens.waitFor(SignInTest.finished(send));
		TestScreens.back();
		click("新版发布");
		Activity detail = openNext();
		waitForText("新版本今晚上线");
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.pic_layout)).getChildCount()); // the photo
		click("更多");
		click("重新发送"); // the form again, filled from the bulletin
		final Activity resend = openNext();
		assertEquals("新版本今晚上线", ((EditText) resend.findViewById(R.id.content_view)).getText().toString());
		type("标题", "新版重发");
		click("发布");
		TestScreens.waitFor(SignInTest.finished(resend));
		TestScreens.back();
		click("新版重发");
		openNext();
		click("更多");
		click("删除");
		click("确定");
		TestScreens.back();
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find("新版重发") == null;
			}
		});
	}

	/** The voice bulletin's controller holding a recording of so many segments, each a tenth of a second. */
	static VoiceController recorded(int segments) throws Exception {
		VoiceController voice = VoiceController.getInstance(RuntimeEnvironment.getApplication());
		voice.clean();
		for (int i = 0; i < segments; i++) {
			File segment = new File(VoiceController.TEMP_VOICE_SAVE_PATH + "/voice_" + i + ".amr");
			Files.write(segment.toPath(), "#!AMR\n".getBytes("US-ASCII"));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(segment.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		voice.init();
		return voice;
	}

	/** Play pressed again while the recording plays keeps its timer ticking and does not crash. */
	@Test
	public void playPressedTwiceKeepsPlaying() throws Exception {
		VoiceController voice = recorded(1);
		voice.startPlayer();
		voice.startPlayer();
		voice.stopPlayer();
	}

	/** A recording played to its end with no screen listening plays again from its first segment. */
	@Test
	public void aRecordingPlayedToItsEndPlaysAgainFromItsStart() throws Exception {
		VoiceController voice = recorded(2);
		voice.setOnPlayerCompleteListener(null);
		voice.startPlayer();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		voice.startPlayer();
		assertEquals(0, ((VoiceController.Player) ReflectionHelpers.getField(voice, "mPlayer")).currPlay);
		voice.stopPlayer();
	}

	/** Measuring a segment's length releases the player it measured with. */
	@Test
	public void measuringASegmentReleasesItsPlayer() throws Exception {
		VoiceController voice = recorded(1);
		final MediaPlayer[] measurer = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				measurer[0] = player;
			}
		});
		assertEquals(100, voice.getVoiceLength(0));
		ShadowMediaPlayer.setCreateListener(null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(measurer[0]).getState());
	}

	/** The older voice player stopped after the phone was held to the ear gives it back its normal audio mode. */
	@Test
	public void mediaVoiceStoppedAtTheEarpieceLeavesCallMode() throws Exception {
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(proximity);
		recorded(1);
		ReflectionHelpers.setStaticField(MediaVoice.class, "instance", null); // the player first met on this phone
		MediaVoice voice = MediaVoice.getInstance(RuntimeEnvironment.getApplication());
		voice.getMediaCount();
		voice.startPlayer();
		for (float cm : new float[] { 5, 0 }) // the reading sent on registering, then the ear
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { cm }).build());
		voice.stopPlayer();
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	/** A segment the recorder cannot start (the microphone busy) is not counted, and stopping it adds no time. */
	@Test
	public void aSegmentThatFailsToStartIsNotCounted() throws Exception {
		VoiceController voice = recorded(1);
		VoiceController.Recorder recorder = ReflectionHelpers.getField(voice, "mRecorder");
		ReflectionHelpers.setField(recorder, "recorder", new MediaRecorder() {
			@Override
			public void prepare() throws IOException {
				throw new IOException("the microphone is busy");
			}
		});
		voice.startRecorder();
		voice.stopRecorder();
		assertEquals(1, voice.getCount());
		assertEquals(0, recorder.currSecond);
		voice.destroy();
	}

	/** A voice bulletin the server refuses (zhangsan follows 公司通知 but does not manage it) keeps its recording, to be sent again. */
	@Test
	public void aVoiceBulletinThatFailsKeepsItsRecording() throws Exception {
		MainActivity main = ContactDirectoryTest.openContacts("zhangsan", "123456");
		ModuleApiManager.getContactApi().startBulletinVoiceActivity(main, "a_notice", 0);
		Activity voice = openNext();
		CheckedImageView record = (CheckedImageView) voice.findViewById(R.id.record_view);
		record.performClick();
		File segment = new File(VoiceController.TEMP_VOICE_SAVE_PATH + "/voice_0.amr");
		Files.write(segment.toPath(), "#!AMR\n".getBytes("US-ASCII"));
		record.performClick();
		click("发送");
		click("确定");
		waitForText("发布失败，请重试！");
		assertTrue(segment.exists());
	}

	/** Leaving a voice bulletin whose playback stopped at a segment it could not read stops the playback's 20 ms timer. */
	@Test
	public void leavingTheVoiceScreenStopsItsTimer() throws Exception {
		MainActivity main = ContactDirectoryTest.openContacts("zhangsan", "123456");
		ModuleApiManager.getContactApi().startBulletinVoiceActivity(main, "a_notice", 0);
		Activity voice = openNext();
		CheckedImageView record = (CheckedImageView) voice.findViewById(R.id.record_view);
		for (int i = 0; i < 2; i++) { // two segments; the second one's file is damaged
			record.performClick();
			File segment = new File(VoiceController.TEMP_VOICE_SAVE_PATH + "/voice_" + i + ".amr");
			Files.write(segment.toPath(), "#!AMR\n".getBytes("US-ASCII"));
			if (i == 0)
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(segment.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
			else
				ShadowMediaPlayer.addException(DataSource.toDataSource(segment.getPath()), new IOException("damaged"));
			record.performClick();
		}
		((CheckedImageView) voice.findViewById(R.id.play_view)).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the first segment plays to its end
		TimerTask ticking = ReflectionHelpers.getField(ReflectionHelpers.getField(VoiceController.getInstance(voice), "mTimer"), "timerTask");
		TestScreens.back(); // the back key closes the screen
		long last = ticking.scheduledExecutionTime();
		Thread.sleep(200);
		assertEquals(last, ticking.scheduledExecutionTime());
	}

	/** The manager of a service account sends it a text bulletin (发公告 > 文字) to all users, the account's default, then a recording (语音) and a photo (图片). */
	@Test
	public void sendsAServiceAccountBulletin() throws Exception {
		Robolectric.setupContentProvider(NewChatActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
		ContactDirectoryTest.openContacts("admin", "admin123");
		click("公众号");
		openNext();
		click("更多");
		click("关注服务号");
		openNext();
		ContactAccountTest.follow("公司通知", "a_notice");
		ContactAccountTest.openCard("公司通知");
		click("发公告");
		openNext();
		click("文字公告");
		final Activity edit = openNext();
		((EditText) edit.findViewById(R.id.rich_content)).setText("明天全员大会");
		click("发送");
		waitForText("即将发送公告给全体用户，确定吗？"); // the account's default scope
		click("确定");
		waitForText("发布成功！");
		TestScreens.waitFor(SignInTest.finished(edit));
		TestScreens.back();
		click("语音公告");
		final Activity voice = openNext();
		CheckedImageView record = (CheckedImageView) voice.findViewById(R.id.record_view);
		record.performClick(); // 点击继续录音: the recorder starts its first segment
		File segment = new File(VoiceController.TEMP_VOICE_SAVE_PATH + "/voice_0.amr");
		segment.getParentFile().mkdirs();
		FileOutputStream audio = new FileOutputStream(segment); // what the microphone gives, which the test host's recorder doesn't write
		audio.write("#!AMR\n".getBytes("US-ASCII"));
		audio.close();
		record.performClick();
		click("发送");
		click("确定");
		TestScreens.waitFor(SignInTest.finished(voice));
		assertTrue(!segment.exists()); // uploaded and sent, the recording is cleared
		TestScreens.back();
		click("图片公告");
		final Activity picture = openNext();
		((ImagesFieldView) picture.findViewById(R.id.pic_content)).tryAdd();
		click("拍照");
		takePhoto(picture);
		click("发送");
		click("确定");
		TestScreens.waitFor(SignInTest.finished(picture));
		TestScreens.back();
		TestScreens.back();
		click("取消关注");
		click("确定");
		ContactAccountTest.waitForFollow("a_notice", false);
	}
}
