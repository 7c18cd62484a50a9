/*
 * Drives MainActivity through its TabActivity base. It opens on the tab named by "tabKey" and
 * switches tabs when menu items are tapped. A revisited tab keeps its view shown, badges set
 * through the static notify API appear on the live menu item, and
 * CMBaseActivity.workingActivityNum tracks paused and stopped states. Each test gets its launch
 * intent from TestLogin.login. It idles the main looper after each action so queued UI work runs
 * before the checks.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.view.View;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.fragment.ContactMainFragment;
import com.quaviro.sled.fragment.DcMainFragment;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.MySelfFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

	/** The main tab screen opens on the tab its "tabKey" names, switches on a tab tap and shows a badge. */
	@Test
	public void switchesTabsByKeyAndShowsABadge() {
		Intent intent = TestLogin.login("lisi", "123456");
		intent.putExtra("tabKey", ContactMainFragment.class.getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		// tabKeys holds fragment class names in pager order, so the index of the contact
		// fragment's name is the page the pager must show and the menu item that must be checked.
		int contact = activity.tabKeys.indexOf(ContactMainFragment.class.getName());
		assertEquals(contact, activity.viewPager.getCurrentItem());
		assertTrue(activity.curFragment instanceof ContactMainFragment);
		assertTrue(activity.tabMenu.items.get(contact).isChecked);

		TabActivity.TabMenu.MenuItemView me = activity.getMenuItemView(MySelfFragment.class.getName());
		me.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.tabKeys.indexOf(MySelfFragment.class.getName()), activity.viewPager.getCurrentItem());
		// The current fragment must be the very instance cached in fragmentMap under that class
		// name, not a newly built one.
		assertSame(activity.fragmentMap.get(MySelfFragment.class.getName()), activity.curFragment);
		assertTrue(me.isChecked);
		assertTrue(!activity.tabMenu.items.get(contact).isChecked);

		// a page two or more tabs away comes back with its content
		for (Class<?> tab : new Class<?>[]{MessageCenterFragment.class, DcMainFragment.class, MessageCenterFragment.class,
				MySelfFragment.class, MessageCenterFragment.class}) {
			activity.getMenuItemView(tab.getName()).performClick();
			ShadowLooper.idleMainLooper();
			// isShown needs the view and each ancestor to be visible and attached. A page that
			// came back empty or detached fails here, with the tab's class name as the message.
			assertTrue(tab.getName(), activity.curFragment.getView().isShown());
		}

		// The static setter is keyed by fragment class and reaches the menu item of the running
		// activity, and the getter returns the string last stored.
		TabActivity.setMenuNotifyStatic(MessageCenterFragment.class, "5");
		TabActivity.TabMenu.MenuItemView messages = activity.getMenuItemView(MessageCenterFragment.class.getName());
		assertEquals("5", TabActivity.getMenuNotifyStatic(MessageCenterFragment.class));
		assertEquals("5", messages.notifyTextView.getText().toString());
		assertEquals(View.VISIBLE, messages.notifyTextView.getVisibility());
		// "." is a dot instead of a count; empty clears the badge
		TabActivity.setMenuNotifyStatic(MessageCenterFragment.class, ".");
		assertEquals(View.VISIBLE, messages.dotView.getVisibility());
		assertEquals(View.INVISIBLE, messages.notifyTextView.getVisibility());
		// An empty value must hide the dot shown by the previous call.
		TabActivity.setMenuNotifyStatic(MessageCenterFragment.class, "");
		assertEquals(View.INVISIBLE, messages.dotView.getVisibility());
	}

	/** The main screen counts as running while it is only paused (a dialog over it), and no longer once it stops. */
	@Test
	public void countsAsRunningUntilItStops() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, TestLogin.login("lisi", "123456")).setup();
		// The counter is static and shared with any other activity still counted, so the test
		// measures change from its value after setup rather than a fixed number.
		int running = CMBaseActivity.workingActivityNum;
		// Pause and resume pairs stand for a dialog covering the screen, and the count must not
		// move.
		main.pause().resume().pause().resume();
		assertEquals(running, CMBaseActivity.workingActivityNum);
		main.pause().stop();
		// Stopping must take exactly one off the count.
		assertEquals(running - 1, CMBaseActivity.workingActivityNum);
	}
}
