package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.apns.processor.ProcessorBase;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.view.CommonPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * One cell of the chat list (NewChatMsgAdapter). The constructor inflates the cell layout, so
 * subclass field initializers can already look up their views. Every layout may hold the common
 * parts: the time row (cell_time), the sender's avatar (cell_user_img) and name (cell_user_name),
 * the bubble (bubble_layout) and, in own cells, the send status views (send_status_sending,
 * send_status_failed). A long press on the bubble opens the message menu.
 */
public class ChatBaseView extends LinearLayout {

	protected NewChatManager chatManager;
	protected MessageModel msg;
	protected int viewType;
	protected int layoutId;

	protected TextView msgTime;
	public ImageView userImg;
	protected TextView userName;
	protected View bubbleLayout;
	protected View sendStatusSending;
	protected View sendStatusFailed;
	protected CommonPopupWindow popupWindow;

	/**
	 * Set while a link inside the text handles a tap, so the bubble's own tap action is skipped.
	 */
	protected boolean isSpanHandled = false;

	public ChatBaseView(Context context, NewChatManager chatMgr, MessageModel msg) {
		this(context, chatMgr, msg, 0, 0);
	}

	public ChatBaseView(Context context, NewChatManager chatMgr, MessageModel msg, int viewType) {
		this(context, chatMgr, msg, 0, viewType);
	}

	/**
	 * layoutId is what getLayoutId returns unless a subclass overrides it.
	 */
	public ChatBaseView(Context context, NewChatManager chatMgr, MessageModel msg, int layoutId, int viewType) {
		super(context);
		this.layoutId = layoutId;
		init(chatMgr, msg, viewType);
	}

	protected void init(NewChatManager chatMgr, MessageModel msg, int viewType) {
		this.chatManager = chatMgr;
		this.msg = msg;
		this.viewType = viewType;
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);

		msgTime = (TextView) findViewById(R.id.cell_time);
		userImg = (ImageView) findViewById(R.id.cell_user_img);
		userName = (TextView) findViewById(R.id.cell_user_name);
		bubbleLayout = findViewById(R.id.bubble_layout);
		sendStatusSending = findViewById(R.id.send_status_sending);
		sendStatusFailed = findViewById(R.id.send_status_failed);
		popupWindow = new CommonPopupWindow(getContext());

		if (bubbleLayout != null)
			bubbleLayout.setOnLongClickListener(new DefaultLongClickListener());
		if (userImg != null) {
			userImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NewChatManager.gotoActivityContactCard(chatManager.getActivityInstance(), ChatBaseView.this.msg.getFromType(), ChatBaseView.this.msg.getFromId());
				}
			});
		}
		if (sendStatusFailed != null) {
			sendStatusFailed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resend();
				}
			});
		}
	}

	protected int getLayoutId() {
		return layoutId;
	}

	public MessageModel getMsgModel() {
		return msg;
	}

	/**
	 * Binds the common parts: time row, avatar and, for received group and department messages,
	 * the sender's name.
	 */
	public void setData(MessageModel msg) {
		this.msg = msg;
		updateMsgTime();
		if (userImg != null)
			ModuleApiManager.getContactApi().setAvatar(userImg, msg.getFromType(), msg.getFromId(), msg.getFromName());
		if (userName != null) {
			boolean showName = msg.getIsReceived() == 1 && (msg.getTalkWithType() == 2 || msg.getTalkWithType() == 4);
			userName.setVisibility(showName ? View.VISIBLE : View.GONE);
			userName.setText(msg.getFromName());
		}
	}

	/**
	 * Shows the send time above the bubble when the message asks for it.
	 */
	public void updateMsgTime() {
		if (msgTime == null || msg == null)
			return;
		if (msg.isNeedShowTime()) {
			try {
				msgTime.setText(DateUtil.getDateContent(msg.getSendTime(), true));
				msgTime.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				msgTime.setVisibility(View.GONE);
			}
		} else {
			msgTime.setVisibility(View.GONE);
		}
	}

	/**
	 * 1 sending, 2 failed (tap to resend), anything else sent.
	 */
	public void setSendStatus(int status) {
		if (sendStatusSending != null)
			sendStatusSending.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
		if (sendStatusFailed != null)
			sendStatusFailed.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
	}

	protected void resend() {
		msg.setSendStatus(1);
		setSendStatus(1);
		chatManager.resendMessage(msg);
	}

	/**
	 * Called once the cell is in the list.
	 */
	public void addedToUi() {
	}

	public void onActivityResume() {
	}

	public void onActivityPause() {
	}

	protected void updateUIByFileState(MessageModel msg) {
	}

	public void updateFileProgress(MessageModel msg, int progress, boolean isDownload) {
	}

	protected String getMenuDeleteText() {
		return "删除";
	}

	/**
	 * Delete and forward for every message (a text's view adds copy); an own message adds resend
	 * when it failed and recall once it was sent.
	 */
	protected List<String> getContextMenuItemList() {
		List<String> items = new ArrayList<>();
		items.add(getMenuDeleteText());
		items.add("转发");
		if (msg.getIsReceived() == 0) {
			if (msg.getSendStatus() == 2)
				items.add("重新发送");
			else if (msg.getSendStatus() == 3)
				items.add("撤回");
		}
		return items;
	}

	public String[] getLongClickItem() {
		List<String> items = getContextMenuItemList();
		return items == null ? null : items.toArray(new String[items.size()]);
	}

	protected void onContextMenuItemClick(String text) {
		if (text.equals(getMenuDeleteText()) || text.contains("删除")) {
			chatManager.deleteMessage(msg);
		} else if (text.equals("复制")) {
			chatManager.copyMessage(msg);
		} else if (text.equals("转发")) {
			chatManager.forwardMessage(msg);
		} else if (text.equals("重新发送")) {
			resend();
		} else if (text.equals("撤回")) {
			recall();
		}
	}

	/**
	 * A recalled message stays in the list as a notice; the refresh broadcast redraws its cell.
	 */
	protected void recall() {
		final MessageModel recallMsg = msg;
		chatManager.cancelMessage(recallMsg, new Method.Action() {
			@Override
			public void invoke() {
				ProcessorBase.changeMessageToCancelState(recallMsg);
				recallMsg.save();
				Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
				intent.putExtra("msgId", recallMsg.getMsgId());
				CMBaseApplication.Instance.sendLocalBroadcast(intent);
			}
		}, new Method.Action1<String>() {
			@Override
			public void invoke(String error) {
				CMBaseApplication.Instance.postToast(TextUtils.isEmpty(error) ? "撤回失败！" : error, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Text used for a mention's name; subclasses may shorten it.
	 */
	protected String parseEllipsize(String text) {
		return text;
	}

	/**
	 * Replaces each mention tag ("@" + {"name":…} JSON) by "@name", coloured. Tags whose JSON can't
	 * be read stay as they are.
	 */
	protected SpannableStringBuilder findAt(SpannableStringBuilder ssb) {
		if (ssb == null)
			return null;
		List<int[]> ranges = new ArrayList<>();
		List<String> names = new ArrayList<>();
		Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb.toString());
		while (matcher.find()) {
			try {
				names.add(new JSONObject(matcher.group(1)).getString("name"));
				ranges.add(new int[]{matcher.start(), matcher.end()});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// From the end backwards, so earlier ranges keep their positions.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			int[] range = ranges.get(i);
			String text = parseEllipsize("@" + names.get(i));
			ssb.replace(range[0], range[1], text);
			ssb.setSpan(new ForegroundColorSpan(0xff5691bd), range[0], range[0] + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	/**
	 * Web links found by auto-link open in the app's web view instead of the browser; a tapped link
	 * marks the tap as handled. Other links (phone, mail) keep their default action.
	 */
	protected void parseLink(TextView textView) {
		CharSequence text = textView.getText();
		if (!(text instanceof Spannable))
			return;
		Spannable spannable = (Spannable) text;
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) {
			final String url = span.getURL();
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				continue;
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					isSpanHandled = true;
					LinkWebviewActivity.startActivity(getContext(), "", url);
					widget.post(new Runnable() {
						@Override
						public void run() {
							isSpanHandled = false;
						}
					});
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Shows the message menu (getLongClickItem) over the bubble; nothing when there are no items.
	 */
	public class DefaultLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			final String[] items = getLongClickItem();
			if (items == null || items.length == 0)
				return false;
			popupWindow.showPopupWindow(v, msg.getTalkWithName(), items, new CommonPopupWindow.PopupWindowItemClickListener() {
				@Override
				public void itemClick(int index) {
					onContextMenuItemClick(items[index]);
				}
			});
			return true;
		}
	}
}
