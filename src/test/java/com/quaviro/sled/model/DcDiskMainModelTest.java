/*
 * Checks that the disk home page built by DcDiskMainFragment shows a newly uploaded file first in
 * its document list. The test logs in as wangwu and uploads a temporary text file under a unique
 * name on a separate thread. It then opens the page and drives the main looper until the loaded
 * view appears. Finally it compares the first document row's name with the uploaded name.
 */
package com.quaviro.sled.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.fragment.DcDiskMainFragment;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The old disk's home page fills its lists of latest files from the server's diskindex answer. */
@RunWith(RobolectricTestRunner.class)
public class DcDiskMainModelTest {

	@Test
	public void homePageListsTheLatestDocument() throws Exception {
		ModuleApiManager.getContactApi().resetHasBaseDataFlag("u_wangwu");
		TestLogin.login("wangwu", "123456");
		// System.nanoTime makes the name unique on each run, so the first row can match only this
		// upload and not a file left by an earlier run.
		final String name = "周报" + System.nanoTime() + ".txt";
		final File file = File.createTempFile("report", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("本周完成".getBytes("UTF-8"));
		out.close();
		Thread upload = new Thread() {
			@Override
			public void run() {
				ModuleApiManager.getDiskApi().putFile(RuntimeEnvironment.getApplication(), file, "", name, "user",
						"u_wangwu", null);
			}
		};
		// join waits for putFile to finish, so the file is already on the server when the page
		// asks for its lists.
		upload.start();
		upload.join();

		Activity page = Robolectric.buildActivity(NormalFragmentActivity.class,
				NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), DcDiskMainFragment.class)).setup().get();
		View loaded = page.findViewById(R.id.loaded_view);
		// The loop idles the main looper so the page's posted updates run, then sleeps 20 ms,
		// until loaded_view is visible or TIMEOUT_MS has passed. A timeout does not throw here;
		// the assertions below fail instead.
		long deadline = System.currentTimeMillis() + TestLogin.TIMEOUT_MS;
		while (loaded.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
			shadowOf(page.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ViewGroup docs = (ViewGroup) page.findViewById(R.id.doc_container);
		assertEquals(View.VISIBLE, docs.getVisibility());
		// Child 0 is taken to be the newest document, so it has to be the file uploaded above.
		TextView first = (TextView) docs.getChildAt(0).findViewById(R.id.name_view);
		assertNotNull(first);
		assertEquals(name, first.getText().toString());
	}
}
