/*
 * Renders a card for a blog post shared by someone else: title, brief, a "more" line and an
 * optional image. setData only parses the message into appList. addedToUi reads the first item's
 * app content as JSON and fills the views from its title, brief, more and image keys. Taps on the
 * bubble or on the rest of the row both go to handleClick, which passes the first item to
 * ChatActionInvoker. Any parsing or rendering exception is printed and leaves the views as they
 * already were.
 */
package com.quaviro.sled.msgctr.chatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.quaviro.sled.view.CommonPopupWindow;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * 圈子 - 他人分享的信息
 */
public class ChatBlogShareOtherView extends ChatBaseView {
    protected TextView titleView;
    protected ImageView imageView;
    protected TextView briefView;
    protected TextView moreView;

	public ChatBlogShareOtherView(Context context, NewChatManager chatMgr,
			MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_other_blog_shared, 18);
        titleView = (TextView) findViewById(R.id.title_view);
        imageView = (ImageView) findViewById(R.id.image_view);
        briefView = (TextView) findViewById(R.id.brief_view);
        moreView = (TextView) findViewById(R.id.more_view);

        // Both the bubble and the row itself get the same handler, so a tap anywhere on the cell
        // does the same thing.
        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });
	}

	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		// No view is updated here; addedToUi does the rendering from appList.
		appList = MessageContentItemModel.getListFromMsg(msg);
	}
	
	@Override
    @SuppressLint("SetJavaScriptEnabled")
	public void addedToUi() {
		super.addedToUi();
		try {
            if (appList != null && appList.size() > 0) {
                MessageContentItemModel m = appList.get(0);
                // Content that is not valid JSON throws here, so none of the views below are
                // touched.
                JSONObject contentJsonObject = new JSONObject(m.getAppContent());
                String title = JsonUtil.getString(contentJsonObject, "title");
                String brief = JsonUtil.getString(contentJsonObject, "brief");
                String more = JsonUtil.getString(contentJsonObject, "more");
                String image = JsonUtil.getString(contentJsonObject, "image");

                titleView.setText(title);
                // A blank brief leaves briefView with whatever text it already had. A non-blank
                // one has expressions parsed and goes through findAt before display.
                if(!StringUtil.isNullOrWhiteSpace(brief)) {
                    SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, brief);
                    ssb = findAt(ssb);
                    briefView.setText(ssb);
                }
                // Unlike the brief, "more" is set unconditionally, even when it is empty.
                moreView.setText(more);
                if(!TextUtils.isEmpty(image)) {
	                imageView.setVisibility(View.VISIBLE);
	                // The placeholder is set first so that the previous image does not show while
	                // BGImageLoader fetches the new one.
	                imageView.setImageResource(R.drawable.head_image_null);
                    BGImageLoader.getInstance().displayImage(image, imageView);
                } else {
                	imageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    protected String parseEllipsize(String text) {
        // Texts longer than 25 characters keep their first 11 and last 11 characters around "...",
        // which gives exactly 25. For example, a 30-character text keeps indices 0–10, then "...",
        // then indices 19–29. The text must be non-null.
        if(text.length() > 25) {
            return text.substring(0, 11) + "..." + text.substring(text.length() - 11);
        }
        return text;
    }

	private void handleClick() {
        // Without a parsed item there is nothing to invoke, so the tap is ignored.
        if (appList == null || appList.isEmpty()) return;
        MessageContentItemModel item = appList.get(0);
        ChatActionInvoker.invoke(getContext(), msg, item);
	}

    @Override
    public String[] getLongClickItem() {
        // A single delete entry; AppHtmlLongClickListener matches on the "删除" it contains.
        return new String[] { "删除消息" };
    }

	/**
	 * Shows a popup titled with the talk-with name, built from getLongClickItem. An entry
	 * containing "删除" deletes the message through chatManager. Returning false reports the long
	 * click as not consumed.
	 */
	class AppHtmlLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
            final String[] items = getLongClickItem();
            popupWindow.showPopupWindow(v, msg.getTalkWithName(), items, new CommonPopupWindow.PopupWindowItemClickListener() {
				@Override
				public void itemClick(int index) {
					if(items[index].contains("删除"))
						chatManager.deleteMessage(msg);
				}
			});
			return false;
		}
	}

	/**
	 * Shared state: setData fills it, and addedToUi and handleClick read only its first element.
	 * It is protected so subclasses can read it.
	 */
	protected List<MessageContentItemModel> appList;
}
