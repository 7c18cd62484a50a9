/*
 * Tab activity that serves as the Cordova host for web apps in its tabs. Each Cordova call is
 * forwarded to whichever LinkImplCordova was last set, which BingoTouchLinkFragment does on
 * resume.
 */
package bingo.touch.link;

import android.content.Intent;
import android.os.Bundle;

import bingo.touch.link.dev.LinkImplCordova;
import bingo.touch.newcore.BTFragment;
import bingo.touch.newcore.ExCordovaInterface;
import bingo.touch.newcore.ImplCordova;

import com.quaviro.sled.activity.TabActivity;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CordovaPlugin;

public class BtTabActivity extends TabActivity implements ExCordovaInterface{
	/**
	 * Null until a fragment resumes; only onMessage guards against that.
	 */
	protected LinkImplCordova implCordova;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
									   int requestCode) {
		implCordova.startActivityForResult(command, intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		implCordova.setActivityResultCallback(plugin);
	}

	@Override
	public Object onMessage(String id, Object data) {
		return implCordova == null ? null : implCordova.onMessage(id, data);
	}

	@Override
	public ExecutorService getThreadPool() {
		return implCordova.getThreadPool();
	}

	/**
	 * Replaced on each BingoTouchLinkFragment resume, so calls go to the tab shown last.
	 */
	public void setImplCordova(LinkImplCordova implCordova) {
		this.implCordova = implCordova;
	}

	@Override
	public BTFragment getBTFragment() {
		return implCordova.getBTFragment();
	}

	@Override
	public ImplCordova getImplCordova() {
		// Returns the helper's own getImplCordova result rather than the field itself.
		return implCordova.getImplCordova();
	}

	@Override
	public void refreshSSOToken() {
		implCordova.refreshSSOToken();
	}
}
