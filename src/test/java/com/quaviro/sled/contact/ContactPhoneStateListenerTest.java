/*
 * Checks the card shown for an incoming call. With a user logged in and a phone address book that
 * knows no one, a ringing call from a colleague's mobile opens a window holding a UserCardView
 * with the colleague's name, and the window goes once the call state is idle again.
 */
package com.quaviro.sled.contact;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.quaviro.sled.TestProvider;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.view.UserCardView;
import com.quaviro.sled.view.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactPhoneStateListenerTest {

	/** The phone's own address book, which doesn't know the caller. */
	public static class AddressBook extends TestProvider {
		/**
		 * Answers every query with an empty cursor that has only a data1 column, so a lookup of
		 * the caller's number finds no phone contact.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return new MatrixCursor(new String[]{"data1"});
		}
	}

	/**
	 * Returns the first window that is a UserCardView or contains one, or null when there is none.
	 * The test polls it until the card appears and checks it again after the call ends.
	 */
	static View card() {
		for (View w : TestScreens.windows())
			if (!ViewUtil.findViewsByType(w, UserCardView.class).isEmpty() || w instanceof UserCardView)
				return w;
		return null;
	}

	/** A call from a colleague's mobile shows their card over the screen until the call ends. */
	@Test
	public void aCallFromAColleagueShowsTheirCardUntilItEnds() {
		TestPush.loginAndOpenMain("zhangsan", "123456");
		// Registers AddressBook under the contacts authority so the app's queries to the system
		// contacts reach it instead of an empty provider.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The ringing state and number are set on the TelephonyManager shadow and then broadcast
		// with the same number, so the state and the intent the app may read agree.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13800000002"));
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return card() != null;
			}
		});
		assertNotNull(TestScreens.find(card(), "李四"));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "13800000002");
		// The idle broadcast carries no number, so the card has to close on the state change
		// alone.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// Runs the queued main-thread work that removes the card's window before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(card() == null);
	}
}
