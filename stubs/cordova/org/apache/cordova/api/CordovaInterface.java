/*
 * Stand-in for the Cordova 2.x host interface (org.apache.cordova.api.CordovaInterface), written from
 * the app's calls: the activities and ImplCordova that host light apps implement exactly these members.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	/** Starts an activity whose result goes back to the given plugin. */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	/** Names the plugin that receives the next activity result. */
	public void setActivityResultCallback(CordovaPlugin plugin);

	public Activity getActivity();

	/** Messages from the web views (onPageFinished, onReceivedError, …) and the plugins. */
	public Object onMessage(String id, Object data);

	public ExecutorService getThreadPool();
}
