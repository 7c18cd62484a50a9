/*
 * Checks that the picture browser started through BlogHelper opens as a NormalFragmentActivity
 * whose ImageBrowserFragment sits in the screen's content container, starting on the page it was
 * given. Three files are built in the caller's cache folder, and only the two JPEGs get written.
 * BlogHelper's started intent is taken from the caller and replayed into a fresh activity. After
 * the image pages finish loading, the test checks the page counter and the more button on a
 * picture page and on a video page, and that the back button finishes the screen.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.TestScreens;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.ImageBrowserFragment;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.view.BaseImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NormalFragmentActivityTest {

	/** The picture browser opens as a NormalFragmentActivity hosting ImageBrowserFragment by class. */
	@Test
	public void hostsTheFragmentNamedByClass() throws Exception {
		Activity caller = Robolectric.setupActivity(Activity.class);
		ArrayList<FileModel> files = new ArrayList<FileModel>();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.mp4" }) {
			File saved = new File(caller.getCacheDir(), name); // pictures that load (a missing one hides the save)
			if (name.endsWith("jpg"))
				ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", saved);
			FileModel file = new FileModel();
			file.setFilename(name);
			// substring(2) drops the one-letter base name and its dot, so "a.jpg" gives "jpg" and
			// "c.mp4" gives "mp4". It only works for names of this shape.
			file.setExtension(name.substring(2));
			file.setFilePath(saved.getPath());
			file.setLocatedType(1);
			files.add(file);
		}
		// Index 1 picks the second of the three files, which is why the counter must read "2/3"
		// once the browser opens.
		BlogHelper.startImageBrowserActivity(caller, true, 1, files);
		// Robolectric records the intent instead of launching it, so the test takes the intent
		// here and builds the target activity from it.
		Intent intent = shadowOf(caller).getNextStartedActivity();

		final NormalFragmentActivity activity = Robolectric.buildActivity(NormalFragmentActivity.class, intent).setup().get();
		// Polls until each BaseImageView child of the pager has its progress bar GONE, so the
		// checks below run only after each image page has loaded. Children of other types are
		// skipped.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup pages = (ViewGroup) activity.findViewById(R.id.view_pager);
				for (int i = 0; i < pages.getChildCount(); i++)
					if (pages.getChildAt(i) instanceof BaseImageView
							&& ((BaseImageView) pages.getChildAt(i)).getProgressBar().getVisibility() != View.GONE)
						return false;
				return true;
			}
		});

		assertTrue(activity.fragment instanceof ImageBrowserFragment);
		View content = activity.findViewById(R.id.normal_fragment_content_id);
		// The fragment's root view must have the content container itself as its parent, which
		// shows the fragment was added into that container.
		assertSame(content, activity.fragment.getView().getParent());
		TextView number = (TextView) activity.findViewById(R.id.current_number);
		assertEquals("2/3", number.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_more).getVisibility());

		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
		// Runs the main-looper tasks queued by the page change before the counter and the button
		// are read.
		ShadowLooper.idleMainLooper();
		assertEquals("3/3", number.getText().toString());
		// a video page offers no save
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_more).getVisibility());

		activity.findViewById(R.id.btn_back).performClick();
		// isFinishing is true only after finish() was called, so this shows the back button closes
		// the screen.
		assertTrue(activity.isFinishing());
	}
}
