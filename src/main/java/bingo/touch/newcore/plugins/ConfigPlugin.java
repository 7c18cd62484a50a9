/*
 * Handles the "config" action by turning fields of the first argument object into messages passed
 * to cordova.onMessage, each carrying the CordovaWebView taken from the callback context. A
 * "moreItems" string is forwarded unchanged as "navigationMoreItems", and a "headerColor" string
 * is parsed to a colour int and sent as "setHeaderColor"; no callback result is returned.
 */
package bingo.touch.newcore.plugins;

import android.graphics.Color;
import android.text.TextUtils;

import bingo.touch.newcore.CordovaWebviewMessageData;
import bingo.touch.newcore.ExCordovaPlugin;

import com.quaviro.sled.reflect.Reflector;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPlugin extends ExCordovaPlugin{

	@Override
	public boolean execute(String action,JSONArray data,CallbackContext callbackContext)throws JSONException{
		
		if(action.equals("config")){
			
			JSONObject param = data.getJSONObject(0);
			
			try{
				
				// optString yields "" for a missing key, so an absent "moreItems" just skips this
				// message.
				String moreItemsStr = param.optString("moreItems");
				if(!TextUtils.isEmpty(moreItemsStr)){
					 
					CordovaWebviewMessageData message = new CordovaWebviewMessageData();
					CordovaWebView cordovaWebView = (CordovaWebView)Reflector.get(callbackContext, "webView");
					message.setCordovaWebView(cordovaWebView);
					message.setData(moreItemsStr);
					cordova.onMessage("navigationMoreItems",message);  
				}
				
				// getString throws when "headerColor" is missing; the catch below swallows it
				// after any moreItems message has already gone out.
				String headerColorStr = param.getString("headerColor");
				if(!TextUtils.isEmpty(headerColorStr)){
					// "#FF0000" parses to 0xFFFF0000; an unrecognised string throws into the
					// catch.
					int color = Color.parseColor(headerColorStr);
					CordovaWebviewMessageData message = new CordovaWebviewMessageData();
					CordovaWebView cordovaWebView = (CordovaWebView)Reflector.get(callbackContext, "webView");
					message.setCordovaWebView(cordovaWebView);
					message.setData(color);
					cordova.onMessage("setHeaderColor",message); 
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		return true;
	}
}
