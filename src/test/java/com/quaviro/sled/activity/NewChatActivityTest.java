/*
 * Robolectric tests of the chat screen, run against the test server with TestPush peers standing
 * in for the other users. Most tests log zhangsan in, open a chat with openChat, act on the
 * screen, then read the peer's next 0x03 frame, decode its content, and wait until the sender's
 * own copy of the message is marked sent. The static helpers (openChat, tapMenu, pickFor, say,
 * longPressMessage, the waits) let each test act on the screen the way a user does, and openChat
 * and tapMenu are also used by the sign-in test. The Phone class drives the voice player with a
 * shadow proximity sensor to test switching between the speaker and the earpiece.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.baidu.location.LocationClient;
import com.quaviro.sled.TestProvider;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.fragment.VideoRecordFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.ui.NewRefreshScrollView;
import com.quaviro.sled.utils.ChatVoicePlayer;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewChatActivityTest {

	/**
	 * Asks the message center API to open the chat, takes the intent it started and builds the
	 * activity from it. Callers pass 1 with a u_ id, 2 with g_dev and 5 with a_notice.
	 */
	static NewChatActivity openChat(MainActivity main, String id, String name, int type) {
		ModuleApiManager.getMsgCenterApi().goToActivityChat(main, null, id, name, type);
		Intent intent = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		return Robolectric.buildActivity(NewChatActivity.class, intent).setup().get();
	}

	/** Waits until the sender's copy of a message is marked sent (its receipt came back). */
	static void waitForSent(final String msgId) {
		// Polls the local message store by id; the lookup gives null until the message has been
		// saved.
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				MessageModel m = MessageOperateApi.getMessageByMsgId(msgId);
				return m != null && m.getSendStatus() == 3;
			}
		});
	}

	@Test
	public void aTextWithEmojiReachesTheOtherUserAndComesBackSent() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			((EditText) chat.findViewById(R.id.chat_msg_edit)).setText("你好[微笑]");
			chat.findViewById(R.id.chat_btn_send).performClick();
			// Reads the next 0x03 frame lisi receives; its content is encoded and is read through
			// TestPush.decode.
			JSONObject got = lisi.next(0x03).json();
			assertEquals("你好[微笑]", TestPush.decode(got.getString("content")));
			// The msg_id from the receiver's copy is used to find the sender's local copy, so both
			// sides share the id.
			waitForSent(got.getString("msg_id"));
		}
	}

	@Test
	public void theMoreButtonTurnsTheOpenFacePanelIntoTheMenu() {
		NewChatActivity chat = openChat(TestPush.loginAndOpenMain("zhangsan", "123456"), "u_lisi", "李四", 1);
		// The face panel is opened first, so the check is that "more" replaces it with the menu
		// rather than opening the menu from a closed state.
		chat.findViewById(R.id.chat_btn_face).performClick();
		chat.findViewById(R.id.chat_btn_more).performClick();
		// Runs the posted main-thread work so that the visibility changes have been applied before
		// the checks.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_menu_layout).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_menu_grid_layout).getVisibility());
	}

	/** Opens the chat's "+" panel and taps an item of its grid, as a finger does. */
	static void tapMenu(NewChatActivity chat, String title) {
		chat.findViewById(R.id.chat_btn_more).performClick();
		// Idles so the grid is laid out and its items have positions before they are searched.
		ShadowLooper.idleMainLooper();
		View grid = chat.findViewById(R.id.chat_menu_grid);
		View item = TestScreens.find(grid, title);
		// On failure, lists every text on screen to show what was there instead.
		if (item == null)
			throw new AssertionError("no menu item " + title + " in " + TestScreens.texts());
		// Subtracting the grid's screen position from the item's gives the item's offset inside
		// the grid, because events dispatched to the grid use its own coordinates. For example, a
		// grid at (0,400) and an item at (120,460) of size 100x80 give x = 120 + 50 = 170 and y =
		// 60 + 40 = 100.
		int[] g = new int[2], v = new int[2];
		grid.getLocationOnScreen(g);
		item.getLocationOnScreen(v);
		float x = v[0] - g[0] + item.getWidth() / 2f, y = v[1] - g[1] + item.getHeight() / 2f;
		// A down at time 0 and an up 50 ms later at the same point form a tap, which the grid
		// resolves to the item under it.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The system's media provider as far as a camera intent needs it (the file it scans keeps its file uri). */
	public static class MediaProvider extends TestProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}

	@Test
	public void aPhotoFromTheCameraIsSentInTheChosenQuality() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			// Registered under the media authority before the tap, so the camera flow's provider
			// calls reach it.
			Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
			tapMenu(chat, "拍照");
			ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			// the camera app writes its photo where it was asked to
			Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.BLUE);
			// EXTRA_OUTPUT names the file the chat expects to find the photo in; its directory may
			// not exist yet, hence mkdirs.
			File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			shot.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(shot);
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Null data, as from a camera that wrote straight to EXTRA_OUTPUT.
			shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);

			// Once the photo arrives, the chat opens a preview screen for a result, where the
			// quality is chosen.
			ShadowActivity.IntentForResult browse = shadowOf(chat).getNextStartedActivityForResult();
			Activity browser = TestScreens.open(browse.intent);
			// The quality is switched away and back, ending on 原图, so the file sent must match the
			// shot byte for byte.
			TestScreens.click("标清");
			TestScreens.click("原图");
			TestScreens.click("发送");
			// The preview's own result code and intent are handed back, as the system would do.
			shadowOf(chat).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

			JSONObject got = lisi.next(0x03).json();
			assertEquals(2, got.getInt("msg_type"));
			JSONObject content = new JSONObject(TestPush.decode(got.getString("content")));
			assertArrayEquals(Files.readAllBytes(shot.toPath()), TestPush.fetchFile(content.getString("download_url"))); // 原图: as taken
			waitForSent(got.getString("msg_id"));
		}
	}

	@Test
	public void holdingToTalkRecordsAVoiceMessageAndSendsIt() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			// Switches the input to hold-to-talk.
			chat.findViewById(R.id.chat_input_toggle).performClick();
			View talk = chat.findViewById(R.id.chat_voice_recorde);
			// Pressing starts recording; the recorder is then read from the view's mRecorder field
			// to learn its output path.
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// the microphone: what the recorder was told to write, three seconds of it
			String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(talk, "mRecorder")).getOutputPath();
			byte[] voice = "#!AMR\n three seconds of speech".getBytes("UTF-8");
			// The shadowed recorder writes nothing, so the test puts the recording's bytes at that
			// path itself.
			Files.write(new File(path).toPath(), voice);
			// MediaInfo(3000, 0) makes a media player on this file report a duration of 3000 ms
			// with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
			// Releasing on the button ends the recording and sends it.
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 10, 10, 0));

			JSONObject got = lisi.next(0x03).json();
			assertEquals(6, got.getInt("msg_type"));
			JSONObject content = new JSONObject(TestPush.decode(got.getString("content")));
			assertArrayEquals(voice, TestPush.fetchFile(content.getString("download_url")));
			waitForSent(got.getString("msg_id"));
		}
	}

	/** Held up in the cancel area until the 60-second limit, the recording is dropped, not sent. */
	@Test
	public void aRecordingCancelledAtTheTimeLimitIsNotSent() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
		chat.findViewById(R.id.chat_input_toggle).performClick();
		View talk = chat.findViewById(R.id.chat_voice_recorde);
		// Starts recording the same way as the previous test, but this time without a peer.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(talk, "mRecorder")).getOutputPath();
		Files.write(new File(path).toPath(), "#!AMR\n a minute of speech".getBytes("UTF-8"));
		// Moving to y = -50, above the button, puts the finger in the cancel area.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, -50, 0));
		// a minute has passed since the press
		ReflectionHelpers.setField(talk, "touchTime", System.currentTimeMillis() - 61 * 1000);
		// Runs main-thread tasks due in the next 200 ms, so the view acts on the backdated press
		// time.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// Released while still in the cancel area.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 61000, MotionEvent.ACTION_UP, 10, -50, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// No stored message refers to the recording's file.
		assertEquals(0, new Select().from(MessageModel.class).where("file_path=?", path).count());
	}

	/** The chat's voice player on a phone whose proximity sensor reaches 5 cm; each reading is sent to it. */
	static class Phone {
		final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		final ChatVoicePlayer player;
		final String clip;

		Phone() throws Exception {
			// A maximum range of 5 means a reading of 5 is as far as the sensor sees, and 0 means
			// something is at the sensor.
			shadowOf(proximity).setMaximumRange(5);
			shadowOf(sensors).addSensor(proximity);
			ReflectionHelpers.setStaticField(ChatVoicePlayer.class, "instance", null); // the player first met on this phone
			// getInstance creates a new player because the static field was just reset.
			player = ChatVoicePlayer.getInstance(RuntimeEnvironment.getApplication());
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.amr");
			Files.write(file.toPath(), "#!AMR\n".getBytes("US-ASCII"));
			// Registers a 3000 ms duration for the clip, so playback is known to be longer than
			// the checks that follow.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
			clip = file.getPath();
		}

		/** Plays the clip on the speaker, then the phone is held to the ear (after the reading sent on registering). */
		void playAndHoldToTheEar() throws Exception {
			player.playVoice(clip, null);
			// First 5 (nothing near), then 0 (at the ear), which is the change that turns playback
			// to the earpiece.
			for (float cm : new float[] { 5, 0 })
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { cm }).build());
		}
	}

	/** Stopped while it waits (two seconds) to go on at the earpiece, a voice message stays stopped. */
	@Test
	public void aVoiceMessageStoppedWhileTurningToTheEarpieceStaysStopped() throws Exception {
		Phone phone = new Phone();
		phone.playAndHoldToTheEar();
		// Stops at once, while the switch to the earpiece is still waiting.
		phone.player.stopVoice();
		// Sleeps 2500 ms, past the two-second wait, so a resume that was still pending would
		// already have happened.
		Thread.sleep(2500);
		assertFalse(phone.player.getVoicePlayer().isPlaying());
	}

	/** After a voice message stopped at the earpiece, the next one turns to the earpiece when held to the ear. */
	@Test
	public void theNextVoiceMessageTurnsToTheEarpieceToo() throws Exception {
		Phone phone = new Phone();
		phone.playAndHoldToTheEar();
		phone.player.stopVoice();
		// A second clip on the same player after a stop; only the earpiece switch must happen
		// again.
		phone.playAndHoldToTheEar();
		assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getMode());
		// Stopped so that the player does not outlive the test.
		phone.player.stopVoice();
	}

	/** A voice message stopped at the earpiece gives the phone back its normal audio mode. */
	@Test
	public void aVoiceMessageStoppedAtTheEarpieceLeavesCallMode() throws Exception {
		Phone phone = new Phone();
		phone.playAndHoldToTheEar();
		phone.player.stopVoice();
		// After the stop, the audio mode must be back to normal, not left in a call.
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	@Test
	public void aShortVideoShotOnTheSpotIsSentWithItsThumbnail() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			tapMenu(chat, "小视频");
			ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			final Activity selector = TestScreens.open(pick.intent);
			// Pressing the shoot button starts recording in the selector's fragment.
			View shoot = selector.findViewById(R.id.start_view);
			final long pressed = System.currentTimeMillis();
			shoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// the camera: the clip the recorder was told to write
			Fragment recorder = ((FragmentActivity) selector).getSupportFragmentManager().getFragments().get(0);
			// The recorder fragment is the first one attached, and its mediaRecorder gives the
			// path where the clip is expected.
			String tmp = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder")).getOutputPath();
			byte[] clip = "ftypmp42 two and a half seconds of video".getBytes("UTF-8");
			Files.write(new File(tmp).toPath(), clip);
			// Waits in real time, measured from the press, until MIN_DURATION plus a 100 ms margin
			// has passed, so the clip is not dropped as too short.
			TestPush.waitFor(new Callable<Boolean>() { // the shortest clip it keeps is 2 s
				@Override
				public Boolean call() {
					return System.currentTimeMillis() - pressed > VideoRecordFragment.MIN_DURATION + 100;
				}
			});
			shoot.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));
			// The selector finishes once the clip is accepted, and only then is its result intent
			// read.
			TestPush.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return selector.isFinishing();
				}
			});
			Intent result = shadowOf(selector).getResultIntent();
			Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
			// Gives the clip a frame at time 0 so the chat can build a thumbnail from it.
			ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(result.getStringExtra("path")), 0, frame);
			shadowOf(chat).receiveResult(pick.intent, shadowOf(selector).getResultCode(), result);

			JSONObject got = lisi.next(0x03).json();
			assertEquals(5, got.getInt("msg_type"));
			JSONObject content = new JSONObject(TestPush.decode(got.getString("content")));
			assertEquals((byte) 0xFF, TestPush.fetchFile(content.getString("thumbnail"))[0]); // a JPEG of its first frame
			assertArrayEquals(clip, TestPush.fetchFile(content.getString("download_url")));
			waitForSent(got.getString("msg_id"));
		}
	}

	/**
	 * Opens the screen the chat started for a result, waits for it to show a text (when one is given), lets the user
	 * tap, and hands its result back.
	 */
	static void pickFor(NewChatActivity chat, String shows, String... taps) {
		// Takes the intent of the last screen the chat started for a result and opens that screen.
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		Activity picker = TestScreens.open(pick.intent);
		if (shows != null)
			TestScreens.waitForText(shows);
		for (String tap : taps)
			TestScreens.click(tap);
		// Hands the picker's result code and intent back to the chat, as the system would do.
		shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void myLocationIsSentFromTheMap() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		System.setProperty(LocationClient.LOCATION_SETTING, "39.915,116.404,北京市东城区示例路1号"); // where the phone is
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			tapMenu(chat, "位置");
			// The map shows "[我的位置]" and the address on separate lines joined by \r\n; tapping 发送
			// sends that location.
			pickFor(chat, "[我的位置]\r\n北京市东城区示例路1号", "发送");
			JSONObject got = lisi.next(0x03).json();
			assertEquals(7, got.getInt("msg_type"));
			JSONObject content = new JSONObject(TestPush.decode(got.getString("content")));
			assertEquals("北京市东城区示例路1号", content.getString("addr"));
			// The latitude must match the value set in the property, within 1e-9.
			assertEquals(39.915, content.getDouble("latitude"), 1e-9);
			waitForSent(got.getString("msg_id"));
		} finally {
			// Cleared even if the test fails, because the property is process-wide.
			System.clearProperty(LocationClient.LOCATION_SETTING);
		}
	}

	/** Scrolls the message list to its top, pulls it down past its header and lets go, as a finger does. */
	static void pullDown(NewChatActivity chat) {
		NewRefreshScrollView list = (NewRefreshScrollView) chat.findViewById(R.id.chat_refreshview);
		// Scrolls the inner view to the top first, so the drag is taken as a pull-down and not as
		// a scroll.
		list.scrollView.scrollTo(0, 0);
		// Every event is at x = 50 with time 0: down at y = 10, a small move to 20, then a jump to
		// 600 that drags far past the header, and a release there.
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void olderMessagesComeFromTheServerPageByPageWhenPulledDown() throws Exception {
		// an earlier talk, read on another phone
		try (TestPush.Peer otherPhone = new TestPush.Peer("wangwu", "123456"); TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			// Waits for each delivery before sending the next message, so the 25 messages are on
			// the server in order.
			for (int i = 1; i <= 25; i++) {
				lisi.sendMessage("u_wangwu", "王五", 1, 1, "历史消息" + i);
				otherPhone.next(0x03);
			}
		}
		// The peers are closed before wangwu logs in on the app.
		MainActivity main = TestPush.loginAndOpenMain("wangwu", "123456");
		NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
		View page = chat.getWindow().getDecorView();
		// Before any pull, the history is not on screen.
		assertNull(TestScreens.find(page, "历史消息25"));
		pullDown(chat);
		TestScreens.waitForText(chat, "历史消息25");
		// The first page holds 20 messages, 历史消息6 to 历史消息25 (25 - 6 + 1 = 20), so 5 is still
		// missing until the second pull.
		assertNotNull(TestScreens.find(page, "历史消息6"));
		assertNull(TestScreens.find(page, "历史消息5"));
		pullDown(chat);
		TestScreens.waitForText(chat, "历史消息1");
	}

	/** Types text at the cursor, as the keyboard does. */
	static void type(EditText input, String text) {
		// Inserts at the selection start, so the text follows anything inserted earlier, such as
		// the mention.
		input.getText().insert(input.getSelectionStart(), text);
	}

	@Test
	public void typingAtInAGroupPicksWhomToMentionAndAtAllReachesEveryMember() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			NewChatActivity chat = openChat(main, "g_dev", "研发讨论组", 2);
			EditText input = (EditText) chat.findViewById(R.id.chat_msg_edit);
			// Typing "@" in a group opens a member picker for a result, which pickFor handles.
			type(input, "@");
			pickFor(chat, null, "全体成员");
			type(input, "下午三点开会");
			chat.findViewById(R.id.chat_btn_send).performClick();
			for (TestPush.Peer member : new TestPush.Peer[]{lisi, admin}) {
				JSONObject got = member.next(0x03).json();
				assertEquals("g_dev", got.getString("to_id"));
				// The picked mention ends with a space, and the typed text follows it.
				assertEquals("@全体成员 下午三点开会", TestPush.decode(got.getString("content")));
			}
		}
	}

	/** Long-presses the message bubble showing text and taps an item of its menu. */
	static void longPressMessage(NewChatActivity chat, String text, String item) {
		// waitForText returns the view showing the text; the loop climbs to the enclosing
		// bubble_layout, which the text must be inside.
		View v = TestScreens.waitForText(chat, text);
		while (v.getId() != R.id.bubble_layout)
			v = (View) v.getParent();
		v.performLongClick();
		// Splitting with limit -1 keeps empty trailing pieces, so the piece count minus one is how
		// often "[item]" appears. For example, "[复制] [转发]" split on "[复制]" gives 2 pieces, one
		// match. The assertion requires exactly one match.
		assertEquals(item + " in " + TestScreens.texts(), 1, TestScreens.texts().split("\\[" + item + "]", -1).length - 1);
		TestScreens.click(item);
	}

	/** Types a text in the chat and sends it; returns its msg_id as the peer got it. */
	static String say(NewChatActivity chat, TestPush.Peer to, String text) throws Exception {
		type((EditText) chat.findViewById(R.id.chat_msg_edit), text);
		chat.findViewById(R.id.chat_btn_send).performClick();
		// The peer's copy gives the id, which waitForSent uses to find the sender's copy.
		String msgId = to.next(0x03).json().getString("msg_id");
		waitForSent(msgId);
		return msgId;
	}

	@Test
	public void aMessageIsCopiedForwardedRecalledDeletedAndResent() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			NewChatActivity chat = openChat(main, "u_lisi", "李四", 1);
			// The id is kept to check that the recall names this message.
			final String first = say(chat, lisi, "周五交周报");
			longPressMessage(chat, "周五交周报", "复制");
			ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("周五交周报", clipboard.getText().toString());

			longPressMessage(chat, "周五交周报", "转发");
			// In the forward picker: the groups tab, the group, then confirm.
			pickFor(chat, null, "群组", "研发讨论组", "确定");
			JSONObject forwarded = admin.next(0x03).json();
			assertEquals("g_dev", forwarded.getString("to_id"));
			lisi.next(0x03); // a member of the group too
			assertEquals("周五交周报", TestPush.decode(forwarded.getString("content")));

			longPressMessage(chat, "周五交周报", "撤回");
			JSONObject recall = lisi.next(0x03).json();
			// The recall frame carries the recalled message's id as its content.
			assertEquals(66, recall.getInt("msg_type"));
			assertEquals(first, TestPush.decode(recall.getString("content")));
			TestScreens.waitForText(chat, "你撤回了一条消息");

			say(chat, lisi, "这条发错了");
			longPressMessage(chat, "这条发错了", "删除");
			final View shown = chat.getWindow().getDecorView();
			// Polls until the deleted message is gone from the screen.
			TestPush.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return TestScreens.find(shown, "这条发错了") == null;
				}
			});

			// a message the push service never got (the app was closed) shows as failed on the next start
			type((EditText) chat.findViewById(R.id.chat_msg_edit), "明天见");
			chat.findViewById(R.id.chat_btn_send).performClick();
			// Forgets the started services right after the tap, as if the app had closed before
			// the push service got the message.
			shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
			// A new main screen stands for the next start of the app.
			Robolectric.buildActivity(MainActivity.class).setup();
			chat = openChat(main, "u_lisi", "李四", 1);
			// The message shows as failed, so its menu offers 重新发送, and lisi then gets it.
			longPressMessage(chat, "明天见", "重新发送");
			assertEquals("明天见", TestPush.decode(lisi.next(0x03).json().getString("content")));
		}
	}

	@Test
	public void theTitleBarOpensTheCardOfAColleagueAGroupAndAServiceAccount() {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		// Each row holds the id, the name, the type passed to openChat, and a text expected on the
		// card.
		String[][] chats = {{"u_lisi", "李四", "1", "工程师"}, {"g_dev", "研发讨论组", "2", "研发部日常讨论"}, {"a_notice", "公司通知", "5", "公司行政通知与公告"}};
		for (String[] c : chats) {
			NewChatActivity chat = openChat(main, c[0], c[1], Integer.parseInt(c[2]));
			chat.findViewById(R.id.chat_btn_contact_card).performClick();
			// The card is the next activity started by the tap.
			View card = TestScreens.openNext().getWindow().getDecorView();
			assertNotNull(c[1] + ": " + TestScreens.texts(), TestScreens.find(card, c[3]));
		}
	}

	@Test
	public void aServiceInvitationCarriesTheServiceToStart() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			NewChatActivity chat = openChat(main, "g_dev", "研发讨论组", 2);
			// The invitation list opens as the next screen; tapping an entry sends it to the
			// group.
			tapMenu(chat, "邀约");
			TestScreens.openNext();
			TestScreens.click("报销");
			JSONObject got = lisi.next(0x03).json();
			assertEquals(11, got.getInt("msg_type"));
			JSONObject content = new JSONObject(TestPush.decode(got.getString("content")));
			assertEquals("报销", content.getString("title"));
			// The invitation carries the action string of the service to start.
			assertEquals("[OpenApp]\nappCode=expense", content.getString("action_params"));
		}
	}

	/** Waits until a message of this type to the conversation, with text in its content, is sent; returns it. */
	static MessageModel waitForSentOfType(final String talkWithId, final int msgType, final String text) {
		// A one-element array carries the match out of the anonymous class.
		final MessageModel[] found = new MessageModel[1];
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scans the conversation's messages with Long.MAX_VALUE as the bound; when several
				// match, the last one found is kept.
				for (MessageModel m : MessageOperateApi.getMoreMessage(talkWithId, Long.MAX_VALUE))
					if (m.getMsgType() == msgType && m.getContent().contains(text) && m.getSendStatus() == 3)
						found[0] = m;
				return found[0] != null;
			}
		});
		return found[0];
	}

	@Test
	public void aServiceAccountsMenuAndItsAutoAnswerQuestionsAskIt() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		NewChatActivity chat = openChat(main, "a_notice", "公司通知", 5);
		TestScreens.click("常见问题");
		TestScreens.click("报销流程");
		// The menu item sends a type 13 message whose content holds "expense".
		waitForSentOfType("a_notice", 13, "expense");

		try (TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			// The admin peer pushes a msgType 99 announcement to zhangsan only, with one numbered
			// choice whose action carries key 1 and params progress.
			admin.odata("sendAnnouncementWithType", new JSONObject().put("accountInstanceId", "a_notice").put("receiveScope", 2)
					.put("receivers", new JSONArray().put(new JSONObject().put("accountInstanceId", "u_zhangsan").put("accountType", 0)))
					.put("msgType", 99).put("content", new JSONObject().put("type", 6).put("brief", "请回复序号").put("contents", new JSONArray()
							.put(new JSONObject().put("content", "查看报销进度").put("action_param", "[RequestAnswer]\nkey=1\nparams=progress"))).toString()));
		}
		// The screen shows the brief, then each choice as 【key】 and its text, on a new line after
		// \r\n.
		TestScreens.waitForText(chat, "请回复序号\r\n【1】查看报销进度");
		// Replying "1" picks choice 1, so a type 13 message with "progress" and value "1" is sent.
		type((EditText) chat.findViewById(R.id.chat_msg_edit), "1");
		chat.findViewById(R.id.chat_btn_send).performClick();
		JSONObject asked = new JSONObject(waitForSentOfType("a_notice", 13, "progress").getContent());
		assertEquals("1", asked.getString("value"));
	}
}
