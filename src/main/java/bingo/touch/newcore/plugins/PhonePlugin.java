/*
 * "sms" opens the messaging app with the number and body filled in, and "dial" starts a call
 * straight away with ACTION_CALL. An empty number makes dial return false; unknown actions return
 * true.
 */
package bingo.touch.newcore.plugins;

import android.content.Intent;
import android.net.Uri;

import bingo.touch.newcore.ExCordovaPlugin;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PhonePlugin extends ExCordovaPlugin {
	public final String ACTION_SEND_SMS = "SendSMS";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if("sms".equals(action)){
			try {
				Uri smsToUri = Uri.parse("smsto:" + args.getString(0));  
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
				sendIntent.putExtra("sms_body", args.getString(1));   
				cordova.getActivity().startActivity(sendIntent); 
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		} else if ("dial".equals(action)) {
			String phone = args.getString(0);
			if(!"".equals(phone)){
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
				cordova.getActivity().startActivity(intent);
				return true;
			}
			return false;
		}
		return true;
	}
}
