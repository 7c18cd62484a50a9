/*
 * Opens ContractActivity for a result on "getContracts" and, when it comes back with RESULT_OK,
 * turns its "result" extra into an array-like string for the JavaScript callback. execute stores
 * the callback context in a field that onActivityResult reads later, so a second call replaces the
 * pending context.
 */
package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.plugins.contractEx.ContractActivity;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ContractExPlugin extends ExCordovaPlugin{
	public final static int REQUEST_CODE = 1212;
	CallbackContext callbackContext;
	
	@Override
	public boolean execute(String action,JSONArray data,CallbackContext callbackContext)throws JSONException{
		
		this.callbackContext = callbackContext;
		
		if(action.equals("getContracts")){
			
			try{
				Intent intent = new Intent(cordova.getActivity(),ContractActivity.class);
				// Registering this plugin before starting the activity routes the activity's
				// result to onActivityResult below.
				cordova.setActivityResultCallback(this);
				cordova.getActivity().startActivityForResult(intent, REQUEST_CODE);
				//过渡ANIMATION
				cordova.getActivity().overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
			}catch(Exception e){
				e.printStackTrace();
				// The exception message goes to the JavaScript error callback, so the caller is
				// not left waiting when the activity cannot start.
				callbackContext.error(e.getMessage());
			}

		}
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
	
		if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
			String result_str = intent.getStringExtra("result");
			if(!result_str.isEmpty()){
				// Entries are split on "," and each entry on "-" into name and phone;
				// "Ann-123,Bob-456" yields two objects.
				String[] contacts = result_str.split(",");
				StringBuilder callbackString = new StringBuilder();
				callbackString.append("[");
				for (int i = 0; i < contacts.length; i++){
					String tempStr = contacts[i];
					// Empty entries, as from ",," in the extra, are skipped.
					if (!tempStr.isEmpty()) {
						String[] temp = tempStr.split("-");
						// Only the last entry is written without a trailing comma.
						if (i == contacts.length - 1)
							callbackString.append("{'name':'" + temp[0] 
									+ "','phone':'" + temp[1]
									+ "'}");
						else
							callbackString.append("{'name':'" + temp[0] 
									+ "',phone:'" + temp[1]
									+ "'},");
					}
				}
				callbackString.append("]");
				callbackContext.success(callbackString.toString());
			}else{
				// An empty "result" extra is reported as an error to the caller.
				callbackContext.error("抱歉,什么都没扫描到!");
			}
		}
	}
}
