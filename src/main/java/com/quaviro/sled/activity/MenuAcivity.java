/*
 * Shows a menu screen built from configuration. The intent's params map supplies module and key to
 * XmlConfig.getMenuNode, the node's text attribute becomes the title, and an EMenuView built from
 * the node is placed in the scroll view. Back finishes the screen. A menu action whose key
 * property is ThemeColor applies its color to the theme, redraws with initWithThemes and saves the
 * color.
 */
package com.quaviro.sled.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.extend.EMenuView;

import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Node;

public class MenuAcivity extends CMBaseActivity {
    protected EMenuView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Requires a params extra holding a HashMap; without it, the get calls below throw a
        // NullPointerException.
        HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("params");
        Node menu = XmlConfig.getMenuNode(params.get("module"), true, params.get("key"));
        TextView tvTitle = (TextView) findViewById(R.id.head_bar_title_view);
        tvTitle.setText(menu.getAttributes().getNamedItem("text").getNodeValue()); // 只把第一级的title显示出来
        menuView = new EMenuView(getActivity(), menu);

        // 最后一个必须留出空间来
        View lastView = menuView.getChildAt(menuView.getChildCount() - 1);
        // Assumes the menu view has at least one child and that its layout params are LinearLayout
        // params; 20 dip is converted to pixels for the current screen density.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lastView.getLayoutParams();
        llp.bottomMargin = UnitConverter.dip2px(getActivity(), 20);
        lastView.setLayoutParams(llp);
        ((ScrollView) findViewById(R.id.scroll_view)).addView(menuView);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        menuView.setOnViewActionInvokeListener(new EMenuView.OnViewActionInvokeListener() {
            @Override
            public boolean onInvokerBefore(String mainKey, Properties params) {
                // Returning false lets every action proceed unchanged; this screen reacts only
                // after the action has run.
                return false;
            }

            @Override
            public void onInvokerAfter(String mainKey, Properties params) {
                if ("ThemeColor".equals(params.getProperty("key"))) {
                    String colorString = params.getProperty("color");
                    // A malformed color string makes Color.parseColor throw before the theme is
                    // updated or the color is saved.
                    theme.setColor(Color.parseColor(colorString));
                    initWithThemes();
                    XmlConfig.saveColor(colorString);
                }
            }
        });
    }
}
