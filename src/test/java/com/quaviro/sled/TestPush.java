package com.quaviro.sled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.module.ModuleApiManager;

import com.quaviro.sled.tcp.link.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Shared test helper for the push socket. The system's part: the app's startService calls for its push service
 * (MessageService) are run on one service instance, as Android would. And a second user for the other end of a
 * chat: a plain socket client of the stand-in server's push port, logged in over SSO, written from the frame rules
 * (SERVER.md 5), not from the app's classes.
 */
public final class TestPush {

	private static ServiceController<MessageService> service;
	private static Object serviceApp;

	private TestPush() {
	}

	/** Runs the intents started for MessageService so far through onStartCommand; others are dropped. */
	public static void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (intent.getAction() == null || !intent.getAction().contains(".action.APNS_"))
				continue;
			if (service == null || serviceApp != RuntimeEnvironment.getApplication()) {
				service = Robolectric.buildService(MessageService.class).create();
				serviceApp = RuntimeEnvironment.getApplication();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/**
	 * Ends a session an earlier test left as a user logs out (AuthApi.cancellation stops the push service), and waits
	 * until its push connection is closed: it stops within seconds, and what it still read would be taken for the next
	 * user's.
	 */
	public static void endSession() {
		if (AuthManager.isLogin())
			ModuleApiManager.getAuthApi().cancellation(RuntimeEnvironment.getApplication());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().equals("SendThread") || t.getName().equals("ReceiveThread")) // the push client's two threads
						return false;
				return true;
			}
		});
	}

	/**
	 * Logs a seeded user in (TestLogin) with the push service started as the app starts it, and returns the main tab
	 * screen once the app's push socket is verified and through its offline messages. A session an earlier test left
	 * is ended first (endSession).
	 */
	public static MainActivity loginAndOpenMain(String loginId, String password) {
		Application app = RuntimeEnvironment.getApplication();
		endSession();
		final boolean[] offlineEnd = new boolean[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				offlineEnd[0] = true;
			}
		};
		app.registerReceiver(receiver, new IntentFilter(CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG));
		MainActivity main = TestLogin.loginAndOpenMain(loginId, password);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return offlineEnd[0];
			}
		});
		app.unregisterReceiver(receiver);
		return main;
	}

	/** Like TestLogin.waitFor, running the started push service intents as time passes. */
	public static void waitFor(final Callable<Boolean> done) {
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				runServices();
				return done.call();
			}
		});
	}

	/** The push content encoding: UTF-8, each byte inverted, Base64 without line breaks. */
	public static String encode(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) ~b[i];
		return Base64.getEncoder().encodeToString(b);
	}

	public static String decode(String s) {
		byte[] b = Base64.getDecoder().decode(s);
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) ~b[i];
		return new String(b, StandardCharsets.UTF_8);
	}

	/** A push frame: 0x05, the command, option 0, the segment count (0 or 1), each segment as a big-endian length and its UTF-8 bytes. */
	public static byte[] frame(int cmd, String payload) {
		byte[] data = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[4 + (payload == null ? 0 : 4 + data.length)];
		frame[0] = 0x05;
		frame[1] = (byte) cmd;
		frame[3] = (byte) (payload == null ? 0 : 1);
		if (payload != null) {
			frame[4] = (byte) (data.length >>> 24);
			frame[5] = (byte) (data.length >>> 16);
			frame[6] = (byte) (data.length >>> 8);
			frame[7] = (byte) data.length;
			System.arraycopy(data, 0, frame, 8, data.length);
		}
		return frame;
	}

	/** One frame as read: command byte (unsigned) and the first segment as text, or null. */
	public static final class Frame {
		public final int cmd;
		public final String payload;

		Frame(int cmd, String payload) {
			this.cmd = cmd;
			this.payload = payload;
		}

		public JSONObject json() throws Exception {
			return new JSONObject(payload);
		}
	}

	/** A second user (or another device of a user) on the push socket. */
	public static final class Peer implements AutoCloseable {
		public final String userId;
		private final String token;
		private final Socket socket;
		private final OutputStream out;
		private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
		private volatile long lastSendTime;

		/** Logs loginId in over SSO, connects, verifies and reads the offline flow to its end (0x61), section by section. */
		public Peer(String loginId, String password) throws Exception {
			this(loginId, password, false);
		}

		/** As above; with force, as a phone that takes over the account, which signs the user's other devices out. */
		public Peer(String loginId, String password, boolean force) throws Exception {
			String sso = SledTestApplication.server.baseUrl() + "/sso/v2?openid.mode=checkid_setup&openid.ex.client_id=clientId"
					+ "&openid.ex.client_secret=clientSecret&username=" + URLEncoder.encode(loginId, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			HttpURLConnection http = (HttpURLConnection) new URL(sso).openConnection();
			String token = null;
			for (String line : new String(readAll(http.getInputStream()), StandardCharsets.UTF_8).split("\n"))
				if (line.startsWith("ex.oauth_access_token:"))
					token = line.substring(line.indexOf(':') + 1);
			this.token = token;
			userId = "u_" + loginId;
			socket = new Socket("127.0.0.1", SledTestApplication.server.tcpPort());
			socket.setSoTimeout(0);
			out = socket.getOutputStream();
			Thread reader = new Thread("test-push-peer") {
				@Override
				public void run() {
					try {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						while (true) {
							if (in.readUnsignedByte() != 0x05)
								throw new IOException("frame without 0x05");
							int cmd = in.readUnsignedByte();
							in.readUnsignedByte();
							int n = in.readByte();
							String payload = null;
							for (int i = 0; i < n; i++) {
								byte[] data = new byte[in.readInt()];
								in.readFully(data);
								if (i == 0)
									payload = new String(data, StandardCharsets.UTF_8);
							}
							if (cmd == 0x03) { // a client confirms each message it gets with its msg_id
								JSONObject m = new JSONObject(payload);
								send(0x0D, m.getString("msg_id"));
								lastSendTime = m.getLong("send_time");
							} else if (cmd == 0x65) { // a section of offline messages ended: ask for the next
								send(0x66, new JSONObject().put("startSendTime", lastSendTime).put("pageSize", 50).toString());
							}
							frames.add(new Frame(cmd, payload));
						}
					} catch (Exception e) {
						// closed
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			send(0x0B, new JSONObject().put("DeviceName", "peer").put("DeviceUID", "peer-" + UUID.randomUUID())
					.put("AccessToken", token).put("Force", force).toString());
			if (next(0xC8, 0x63).cmd != 0xC8)
				throw new AssertionError("the push socket refused " + loginId + "'s token " + token);
			next(0x61);
			frames.clear(); // what was kept for this user before: tests look at what comes after
		}

		public void send(int cmd, String payload) throws IOException {
			synchronized (out) {
				out.write(frame(cmd, payload));
				out.flush();
			}
		}

		/** Sends a chat message (plain content, sent encoded) and returns its msg_id. */
		public String sendMessage(String toId, String toName, int toType, int msgType, String content) throws Exception {
			String msgId = UUID.randomUUID().toString();
			send(0x03, new JSONObject().put("msg_id", msgId).put("msg_type", msgType).put("from_id", userId)
					.put("from_type", 1).put("to_id", toId).put("to_name", toName).put("to_type", toType)
					.put("content", encode(content)).toString());
			return msgId;
		}

		/** This user's call of an OData function on the stand-in server (as the web console would make it); returns the body. */
		public String odata(String fn, JSONObject body) throws IOException {
			HttpURLConnection http = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + "/uam/odata/" + fn
					+ "?$format=json").openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Authorization", "Bearer " + token);
			http.setRequestProperty("Content-Type", "application/json");
			http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			return new String(readAll(http.getInputStream()), StandardCharsets.UTF_8);
		}

		/** The next frame with one of these commands (others are skipped), running the app meanwhile (TestPush.waitFor). */
		public Frame next(final int... cmds) {
			final Frame[] hit = new Frame[1];
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (Frame f; hit[0] == null && (f = frames.poll()) != null; )
						for (int cmd : cmds)
							if (f.cmd == cmd)
								hit[0] = f;
					return hit[0] != null;
				}
			});
			return hit[0];
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** A file the app put in the stand-in server's file storage, as a receiving client fetches it. */
	public static byte[] fetchFile(String fileId) throws IOException {
		return readAll(new URL(SledTestApplication.server.baseUrl() + "/fs/store/getFile?fileId=" + URLEncoder.encode(fileId, "UTF-8")).openStream());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
