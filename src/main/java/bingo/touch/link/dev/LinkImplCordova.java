/*
 * Keeps the SSO token handed to ImplCordova in step with the app's stored access token. The
 * constructor seeds it from SharedPrefManager, and a local ACTION_UPDATE_TOKEN broadcast replaces
 * it with the broadcast's "accessToken" extra. refreshSSOToken asks HttpRequestClient for a new
 * token and then rereads the stored one. onCreate registers the receiver and onDestory unregisters
 * it, so the two should be called as a pair.
 */
package bingo.touch.link.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import bingo.touch.newcore.BTFragment;
import bingo.touch.newcore.BTFragmentListener;
import bingo.touch.newcore.ExCordovaInterface;
import bingo.touch.newcore.ImplCordova;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.SharedPrefManager;

import org.apache.cordova.api.CordovaInterface;

public class LinkImplCordova extends ImplCordova implements ExCordovaInterface {

    protected Context context;
    public LinkImplCordova(Context context, CordovaInterface cordovaInterface, BTFragmentListener listener) {
        super(cordovaInterface, listener);
        this.context = context;
        setSSOToken(SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token);
    }
    
    public void onCreate(){
        IntentFilter filter = new IntentFilter(CommonStatic.ACTION_UPDATE_TOKEN);
        CMBaseApplication.Instance.registerLocalBroadcastReceiver(updateTokenReceiver, filter);
    }
    public void onDestory(){
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(updateTokenReceiver);
    }

    /**
     * A missing or empty "accessToken" extra is ignored, and the current token stays in place.
     */
    protected BroadcastReceiver updateTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accessToken = intent.getStringExtra("accessToken");
            if(!TextUtils.isEmpty(accessToken)){
                setSSOToken(accessToken);
            }
        }
    };

    @Override
    public BTFragment getBTFragment() {
        return getBtFragment();
    }

    @Override
    public void refreshSSOToken() {
        // The token is reread only when the refresh reports success. A failed refresh or an
        // exception leaves the previous token set, and the exception is only printed.
        try {
            boolean success = HttpRequestClient.updateRefreshToken();
            if(success){
                String token = SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token;
                setSSOToken(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
