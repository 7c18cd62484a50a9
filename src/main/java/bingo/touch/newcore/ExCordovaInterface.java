/*
 * A Cordova host that also exposes its BTFragment and ImplCordova.
 */
package bingo.touch.newcore;

import org.apache.cordova.api.CordovaInterface;

public interface ExCordovaInterface extends CordovaInterface {
	public BTFragment getBTFragment();
	public ImplCordova getImplCordova();
	public void refreshSSOToken();
}
