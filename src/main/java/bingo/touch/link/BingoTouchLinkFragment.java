/*
 * Fragment wrapping a LinkImplCordova and its BTFragment. onCreate builds and starts the Cordova
 * helper. onViewCreated places the BTFragment into a child container and then runs the host's
 * onViewCreatedAction. On resume, the helper is registered with the tab activity. Destroy and
 * activity results are forwarded to the helper.
 */
package bingo.touch.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bingo.touch.link.dev.LinkImplCordova;
import bingo.touch.newcore.BTFragment;

import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.util.Method;

import org.apache.cordova.api.CordovaInterface;

public class BingoTouchLinkFragment extends CMBaseFragment{
	protected LinkImplCordova implCordova;
	protected BTFragment btFragment;
	/** Runs at the end of onViewCreated, once btFragment is added: the host starts its page here. */
	public Method.Action onViewCreatedAction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity must implement CordovaInterface; otherwise this cast throws.
		implCordova = new LinkImplCordova(getActivity(), (CordovaInterface)getActivity(), new EmptyBTFragmentListener());
		implCordova.onCreate();
	}
	
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	FrameLayout view = new FrameLayout(getActivity());
    	// The same id is the target of the child replace in onViewCreated.
    	view.setId(android.R.id.addToDictionary);
        return view;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        btFragment = implCordova.getBtFragment();
        ft.replace(android.R.id.addToDictionary, btFragment);
        ft.commitAllowingStateLoss();
        // The child commit is asynchronous, so the action runs before btFragment is attached; the
        // action may still call its methods.
        if(onViewCreatedAction != null)
        	onViewCreatedAction.invoke();
	}
	
	@Override
	public void onDestroy() {
		// The helper is torn down before the fragment's own destroy.
		implCordova.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requires any current TabActivity.instance to be a BtTabActivity; the fragment resumed
		// last becomes the one that activity forwards to.
		if(TabActivity.instance != null)
			((BtTabActivity)TabActivity.instance).setImplCordova(implCordova);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		implCordova.onActivityResult(requestCode, resultCode, intent);
    }
}
