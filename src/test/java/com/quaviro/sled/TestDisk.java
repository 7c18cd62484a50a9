package com.quaviro.sled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Shared test helper for the disks: files on the phone's storage, the stand-in server as another client of a seeded
 * user (a browser, a second phone) sees it, over plain HTTP with that user's SSO token, and pickers that a screen
 * starts for a result (the asker goes to the background meanwhile, as on a phone).
 */
public final class TestDisk {

	private TestDisk() {
	}

	public static File localFile(String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	public static byte[] bytes(File f) throws Exception {
		return read(new FileInputStream(f));
	}

	/** The id the server gave zhangsan's file of this name in 我的文件. */
	public static String serverId(String name) {
		try {
			return serverRow("zhangsan", "/Private", name).getString("id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The row of a folder's listing the stand-in server gives another client of user, or fails. */
	public static JSONObject serverRow(String user, String dir, String name) throws Exception {
		JSONArray rows = new JSONObject(new String(server(user, "/disk/openapi/file/list?bounds=%7B%22offset%22:0,%22limit%22:100%7D&path="
				+ URLEncoder.encode(dir, "UTF-8"), null), "UTF-8")).getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++)
			if (name.equals(rows.getJSONObject(i).getString("name")))
				return rows.getJSONObject(i);
		throw new AssertionError(name + " not in " + rows);
	}

	/** Uploads a file into dir as another client of user (a browser, a second phone) does. */
	public static void serverUpload(String user, String dir, File file) throws Exception {
		server(user, "/disk/openapi/stream/uploadfile?path=" + URLEncoder.encode(dir + "/" + file.getName(), "UTF-8"), file);
	}

	/** What another client of user gets from the stand-in server (GET), or from posting a file there (multipart "file"). */
	public static byte[] server(String user, String path, File post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + TestLogin.ssoToken(user, "admin".equals(user) ? "admin123" : "123456"));
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
			OutputStream out = c.getOutputStream();
			out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + post.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes(post));
			out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
			out.close();
		}
		return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Opens the screen the asker started for a result, the asker going to the background as on a phone. */
	public static ActivityController<Activity> openForResult(ActivityController<? extends Activity> asker) {
		final Activity a = asker.get();
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null;
			}
		});
		asker.pause();
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> c = (Class<Activity>) Class.forName(next[0].intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, next[0].intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Once the screen finished, hands its result back to the asker, which comes to the front again. */
	public static void returnResult(ActivityController<? extends Activity> asker, final ActivityController<Activity> screen) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.get().isFinishing();
			}
		});
		screen.pause().stop();
		shadowOf(asker.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
		asker.resume();
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the activity's own window shows text (other screens may show it too) and returns that view. */
	public static TextView waitIn(final Activity a, final String text) {
		final TextView[] found = new TextView[1];
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (found[0] = TestScreens.find(a.getWindow().getDecorView(), text)) != null;
			}
		});
		return found[0];
	}
}
