/*
 * Base class for fragments shown as tab items: it builds no view when the user is not logged in,
 * and on each resume it stops the soft keyboard from resizing or panning the window.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quaviro.sled.module.ModuleApiManager;

public abstract class TabItemFragment extends CMBaseFragment {
    /**
     * Defaults: clearing menu notifications is off and dragging in the tab is allowed; subclasses
     * override these.
     */
    public void onMenuNotifyClear(){}
    public boolean canClearMenuNotify() { return false;}
    public boolean canDragInTab() { return true; }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When not logged in, it calls logout and returns null, so the tab gets no view; otherwise
        // the normal creation path runs.
        if(!ModuleApiManager.getAuthApi().isLogin()) {
            ModuleApiManager.getAuthApi().logout();
            return null;
        }else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        setSoftInputMode();
    }
    protected void setSoftInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
}
