package com.quaviro.sled.service.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.VideoRecordStartActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionInvokerManagerTest {

	/**
	 * An action string handed to DiscoveryApi.invoke runs the invoker its section names, with the caller's
	 * parameters filling the keys the string lacks; an OpenBuiltIn key reaches its screen; an unknown section fails.
	 */
	@Test
	public void dispatchesBySection() throws Exception {
		CMBaseActivity activity = Robolectric.buildActivity(CMBaseActivity.class).setup().get();

		ModuleApiManager.getDiscoveryApi().invoke(activity, "[SendSms]\ntel=13800000001",
				Collections.singletonMap("content", "明天开会"));
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getData().toString());
		assertEquals("明天开会", sms.getStringExtra("sms_body"));

		ModuleApiManager.getDiscoveryApi().invoke(activity, "[OpenBuiltIn]\nkey=VideoCapture", null);
		assertEquals(VideoRecordStartActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		try {
			ModuleApiManager.getDiscoveryApi().invoke(activity, "[NoSuchAction]\nkey=x", null);
			fail("an unknown section must not pass");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NoSuchAction"));
		}
	}

	/** Reflector.get, on which the invokers' key dispatch is built, gives null for a path naming a method the object lacks. */
	@Test
	public void reflectorGetGivesNullForAMissingMethod() {
		assertNull(Reflector.get(new StringBuilder("x"), "noSuchMethod()"));
	}
}
