/*
 * Renders a generic card from JSON message content with icon, title and desc. On a bubble tap, it
 * forwards the action_params string to the discovery module along with title, targetType and
 * targetId defaults. The layout comes from getLayoutId instead of a constructor argument. The view
 * fields use initializers, which run after ChatBaseView's constructor returns, so they rely on
 * that constructor having already inflated the layout.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.JsonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatOtherCommon1View extends ChatBaseView {
    /**
     * Field initializers run only after the super constructor finishes, so these lookups happen
     * once the base class has set up the view.
     */
    protected ImageView iconView = (ImageView) findViewById(R.id.icon_view);
    protected TextView titleView = (TextView) findViewById(R.id.title_view);
    protected TextView descView = (TextView) findViewById(R.id.desc_view);

    public ChatOtherCommon1View(Context context, NewChatManager chatMgr, MessageModel msg) {
        super(context, chatMgr, msg);
        // Long click uses the base class's default listener; the click listener is set per message
        // in setData.
        bubbleLayout.setOnLongClickListener(new DefaultLongClickListener());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_refresh_listview_cell_other_invitation;
    }

    @Override
    public void setData(final MessageModel msg) {
        super.setData(msg);
        try {
            JSONObject jsonObject = new JSONObject(msg.getContent());
            final String icon = JsonUtil.getString(jsonObject, "icon");
            final String title = JsonUtil.getString(jsonObject, "title");
            final String desc = JsonUtil.getString(jsonObject, "desc");
            final String actionParams = JsonUtil.getString(jsonObject, "action_params");

            // The default icon is set first and stays in place when the icon string is empty or
            // until the loader replaces it.
            iconView.setImageResource(R.drawable.ic_service_default);
            if (!TextUtils.isEmpty(icon)) {
                // The image load goes through chatManager.runOnUiThread, with the icon path turned
                // into a URL by HttpRequestClient.getFileUrl.
                chatManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(icon), iconView);
                    }
                });
            }
            titleView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_TITLE_COLOR);
            descView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_COMMON_DESC_COLOR);

            titleView.setText(title);
            descView.setText(desc);

            // A new listener is installed on every setData so that it captures this message's
            // title and action_params. If the JSON parse above fails, this line is never reached
            // and the previous listener stays.
            bubbleLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Map<String, String> defaultParams = new HashMap<>();
                        defaultParams.put("title", title);
                        // Concatenating with "" turns the talk-with type into a String for the
                        // parameter map.
                        defaultParams.put("targetType", msg.getTalkWithType() + "");
                        defaultParams.put("targetId", msg.getTalkWithId());
                        ModuleApiManager.getDiscoveryApi().invoke(getContext(), actionParams, defaultParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
