/*
 * A Cordova host that also hands out its BTFragment.
 */
package bingo.touch.newcore;

import org.apache.cordova.api.CordovaInterface;

public interface BTCordovaInterface extends CordovaInterface{
	public BTFragment getFragment();
}
