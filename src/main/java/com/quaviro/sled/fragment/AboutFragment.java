/*
 * Builds the About screen: it inflates the layout, shows the app version, appends a menu view
 * built from the XML menu config, and turns the logo into a hidden switch for developer mode. Ten
 * logo taps, each within one second of the previous one, turn the mode on and save it through
 * UserSettingUtil. The handler must exist before initListeners runs, so it is created in
 * onCreateView2.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.extend.EMenuView;

import org.w3c.dom.Node;

public class AboutFragment extends CMBaseFragment implements View.OnClickListener {
    /**
     * Acts as a one-second timer that restores the tap counter.
     */
    protected Handler uiHandler;
    /**
     * Loaded from the saved setting in onViewCreated; once true, logo taps do nothing.
     */
    protected boolean developEnabled = false;
    /**
     * Taps still needed to enable developer mode, counting down from 10.
     */
    protected int developClickCount = 10;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uiHandler = new Handler();
        return inflater.inflate(R.layout.activity_settings_about_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        developEnabled = UserSettingUtil.isDevelopMode();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg=(ImageView)findViewById(R.id.back_img);
        contentLlyt=(LinearLayout)findViewById(R.id.content_lyt);
        versionTx=(TextView)findViewById(R.id.version_tx);
        // Version name from AppGlobal, prefixed with "V".
        versionTx.setText("V"+ AppGlobal.versionName);
        logoView = findViewById(R.id.logo_view);

        // Must run after contentLlyt is assigned above, because the menu view is added to it.
        initExtendsView();
    }


    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(this);
        logoView.setOnClickListener(new View.OnClickListener() {
            // Token for the pending reset, so each tap cancels only the reset scheduled by the
            // previous tap.
            String key = "developClick";
            // One Toast is reused so each hint replaces the last text instead of queuing new
            // toasts.
            Toast toast = Toast.makeText(getActivity(), "", 100);
            @Override
            public void onClick(View v) {
                if(!developEnabled) {
                    developClickCount--;

                    // Reset the tap counter if no further tap follows within a second
                    uiHandler.removeCallbacksAndMessages(key);
                    uiHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            developClickCount = 10;
                        }
                    }, key, SystemClock.uptimeMillis() + 1000);

                    // The tenth tap with no gap over one second reaches zero; the mode is enabled
                    // and saved.
                    if(developClickCount == 0) {
                        developEnabled = true;
                        UserSettingUtil.setDevelopMode(true);
                        toast.setText("开发者模式已开启");
                        toast.show();
                    }

                    // Hints appear only for 4 down to 1 taps left; for example, the sixth tap
                    // leaves 4 and shows a hint.
                    if(developClickCount > 0 && developClickCount < 5) {
                        toast.setText(String.format("再按%s次开启开发者模式", developClickCount));
                        toast.show();
                    }
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id== R.id.back_img) {
            finish();
        }
    }

    private LinearLayout contentLlyt;
    private TextView versionTx;
    private ImageView backImg;
    protected View logoView;

    public void initExtendsView(){
        // Reads the "about" entry under "MySelf", wraps it in an EMenuView, and appends it full
        // width with 20dp top and bottom margins.
        Node menuNode = XmlConfig.getMenuNode("MySelf", "about");
        EMenuView menuView = new EMenuView(getActivity(),menuNode );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = UnitConverter.dip2px(getActivity(),20.0F);
        contentLlyt.addView(menuView, params);
    }
}
