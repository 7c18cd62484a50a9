/*
 * Renders an incoming shared-content message whose content is JSON. If the object has a url key
 * but no action_params key, setData treats it as the older link format. That format shows a fixed
 * title, the text and a link icon, and opens the url in LinkWebviewActivity. Otherwise setData
 * reads the newer fields and renders msg_content with expressions and mentions, and taps go to the
 * discovery module with the action parameters. Both paths load the icon through showIcon, which
 * chooses between ImageLoader and BGImageLoader based on the icon's form and the disk cache.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.JsonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.nostra13.universalimageloader.extension.ThumbObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @cn-description 分享消息
 */
public class ChatOtherSharedView extends ChatBaseView {
    protected ImageView iconView;
    protected TextView briefView;
    protected TextView titleView;

    SpannableStringBuilder ssb;

    public ChatOtherSharedView(Context context, NewChatManager chatMgr, MessageModel msg) {
        super(context, chatMgr, msg);
        briefView = (TextView) findViewById(R.id.brief_view);
        briefView.setText("");
        titleView = (TextView) findViewById(R.id.tv_title_shared);
        titleView.setText("分享的内容");
        iconView = (ImageView) findViewById(R.id.iv_icon_shared);
        bubbleLayout.setOnLongClickListener(new DefaultLongClickListener());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_refresh_listview_cell_other_shared_new;
    }

    @Override
    public void setData(MessageModel msg) {
        super.setData(msg);
        // Any JSON or rendering error is only printed. The title, text, icon and click listener
        // then keep what the constructor or an earlier setData left.
        try {
            final JSONObject jsonObject = new JSONObject(msg.getContent());
            if (jsonObject.has("url") && !jsonObject.has("action_params")) {
                //兼容一下旧的数据，url
                handleOldMsg(jsonObject);
            } else {
                handleNewMsg(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNewMsg(JSONObject jsonObject) {
        final String iconPath = JsonUtil.getString(jsonObject, "iconPath");
        final String shareTitle = JsonUtil.getString(jsonObject, "msgName");
        final String msg_content = JsonUtil.getString(jsonObject, "msg_content");
        final String actionParams = JsonUtil.getString(jsonObject, "action_param");

        titleView.setText(shareTitle);
        // The text is built from msg_content with expressions parsed and then passed through
        // findAt. An empty msg_content clears it.
        if (!TextUtils.isEmpty(msg_content)) {
            ModuleApiManager.getSettingApi().getTextSize();
            ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2,
                    msg_content, 0.8F);
            ssb = findAt(ssb);
            briefView.setText(ssb);
        } else {
            briefView.setText("");
        }

        // These defaults are passed to the discovery module on click. shareTitle is concatenated
        // with an empty string, so a null title is sent as the text null.
        final Map<String, String> defaultParams = new HashMap<>();
        defaultParams.put("iconPath", iconPath);
        defaultParams.put("shareTitle", shareTitle + "");
        String iconId = iconPath;
        if (!TextUtils.isEmpty(iconPath) && iconPath.startsWith("local://")) {
            int identifier = getResources().getIdentifier(iconPath.replace("local://", ""), "drawable", getContext().getPackageName());
            iconId = "drawable://" + identifier;
        }
        showIcon(iconId);

        // The listener is replaced on each setData, so a click always uses the values of the
        // message currently bound.
        ChatOtherSharedView.this.bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ModuleApiManager.getDiscoveryApi().invoke(getContext(), actionParams, defaultParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleOldMsg(JSONObject jsonObject) {
        final String url = JsonUtil.getString(jsonObject, "url");
        final String string = JsonUtil.getString(jsonObject, "brief");
        final String msgContent = JsonUtil.getString(jsonObject, "msg_content");
        // Old messages prefer msg_content and fall back to the brief field for the text.
        briefView.setText(!TextUtils.isEmpty(msgContent) ? msgContent : string);
        titleView.setText("分享文章");
        int identifier = getResources().getIdentifier("chat_ic_share_link", "drawable", getContext().getPackageName());
        showIcon("drawable://" + identifier);
        ChatOtherSharedView.this.bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkWebviewActivity.startActivity(getContext(), null, url);
            }
        });
    }

    private void showIcon(String iconPath) {
        DisplayImageOptions.Builder displayer = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(8));
        displayer.showImageOnLoading(R.drawable.chat_ic_share_default_blog).
                showImageOnFail(R.drawable.chat_ic_share_default_blog).
                cacheInMemory(true).
                cacheOnDisk(true).
                bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions options = displayer.build();

        iconView.setAdjustViewBounds(true);//设置边界对齐
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (!TextUtils.isEmpty(iconPath) && iconPath.startsWith("drawable://")) {
            ImageLoader.getInstance().displayImage(iconPath, iconView, options);
        } else {
            DisplayImageOptions.Builder displayer1 = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(8));
            displayer1.showImageOnLoading(R.drawable.chat_ic_share_default_blog).
                    showImageOnFail(R.drawable.chat_ic_share_default_blog).
                    cacheInMemory().
                    cacheOnDisc();
            DisplayImageOptions options1 = displayer1.build();
            // Other icons are looked up in the unlimited disk cache. A cached file is shown
            // through ImageLoader, while a null or uncached path goes to BGImageLoader with a
            // ThumbObject passed as the downloader extra.
            File imageRawFile = iconPath == null ? null : DirectoryUtil.UNLIMITED_DISC_CACHE.get(iconPath);
            if (imageRawFile != null && imageRawFile.exists()) {
                ImageLoader.getInstance().displayImage(iconPath, iconView, options1);
            } else {
                options1.setExtraForDownloader(new ThumbObject(0, 140));
                BGImageLoader.getInstance().displayImage(iconPath, iconView, options1, null);
            }
        }
    }
}
