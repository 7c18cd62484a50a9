/*
 * Builds its row in code and fills it from a DChatConversationModel each time setModel binds one.
 * Because the holder can be rebound, the tap handler and the badge-drag callbacks read the model
 * field when they fire and act on whichever conversation is bound then. Dragging the badge away
 * marks the conversation read through the message-centre API, zeroes the model's count and sends a
 * local ACTION_MESSAGE_CENTER_UPDATE broadcast. A tap hands the bound message's company, id, name
 * and type to the chat screen.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.ExpressionsFactory;

/**
 * One conversation of the message centre: avatar with the unread count, name, draft or last
 * message, and time. Pinned conversations get the pinned background, muted ones a grey dot instead
 * of the count. A tap opens the chat; the count can be dragged away (through the BezierBadgeView,
 * when there is one) to mark the conversation read.
 */
public class ChatConversationViewHolder extends RecyclerView.ViewHolder {

	protected final Activity activity;
	protected final RecyclerView recyclerView;
	protected ImageView photoView;
	protected TextView badgeView;
	protected View mutedDotView;
	protected TextView nameView;
	protected TextView contentView;
	protected TextView dateView;
	protected DChatConversationModel model;

	public ChatConversationViewHolder(Activity activity, BezierBadgeView bezierBadgeView, RecyclerView recyclerView) {
		super(new LinearLayout(activity));
		this.activity = activity;
		this.recyclerView = recyclerView;
		// Must run before the badge is attached below, which needs badgeView to exist.
		buildViews();
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChat();
			}
		});
		if (bezierBadgeView != null) {
			bezierBadgeView.attach(badgeView, new BezierBadgeView.Listener() {
				@Override
				public void onStart() {
					badgeView.setVisibility(View.INVISIBLE);
					// Stops the list from taking over the touch as a scroll while the badge is
					// dragged.
					if (ChatConversationViewHolder.this.recyclerView != null)
						ChatConversationViewHolder.this.recyclerView.requestDisallowInterceptTouchEvent(true);
				}

				@Override
				public void onComplete() {
					// A drag finished before any setModel has nothing to mark read.
					if (model == null)
						return;
					ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReaded(model.getTalkWithId());
					// Updates the bound model so a later rebind does not bring the count back.
					model.setUnreadCount(0);
					badgeView.setVisibility(View.GONE);
					CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE));
				}

				@Override
				public void onCancel() {
					badgeView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Converts dp to pixels, truncating: 12dp at density 3.0 gives 36.
	 */
	protected int dp(float v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
	}

	protected void buildViews() {
		LinearLayout row = (LinearLayout) itemView;
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(12), dp(10), dp(12), dp(10));

		FrameLayout photoLayout = new FrameLayout(activity);
		photoView = new ImageView(activity);
		photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(dp(44), dp(44));
		// The 4dp top and right margins let the badge and dot, pinned to the frame's top-right
		// corner, overlap the photo's corner.
		plp.setMargins(0, dp(4), dp(4), 0);
		photoLayout.addView(photoView, plp);
		badgeView = new TextView(activity);
		badgeView.setTextColor(Color.WHITE);
		badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badgeView.setGravity(Gravity.CENTER);
		badgeView.setMinWidth(dp(18));
		badgeView.setPadding(dp(4), 0, dp(4), 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.rgb(0xf0, 0x3c, 0x3c));
		// A 9dp radius is half the 18dp height, giving a pill that stays round for one digit and
		// widens for "99+".
		bg.setCornerRadius(dp(9));
		badgeView.setBackgroundDrawable(bg);
		photoLayout.addView(badgeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18), Gravity.RIGHT | Gravity.TOP));
		mutedDotView = new View(activity);
		GradientDrawable dot = new GradientDrawable();
		dot.setColor(Color.GRAY);
		dot.setCornerRadius(dp(4));
		mutedDotView.setBackgroundDrawable(dot);
		photoLayout.addView(mutedDotView, new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.RIGHT | Gravity.TOP));
		row.addView(photoLayout);

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(dp(10), 0, dp(8), 0);
		nameView = new TextView(activity);
		nameView.setTextColor(Color.BLACK);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		nameView.setSingleLine(true);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(nameView);
		contentView = new TextView(activity);
		contentView.setTextColor(Color.GRAY);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		contentView.setSingleLine(true);
		contentView.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(contentView);
		// Zero width with weight 1 lets the text column take the space left over, pushing the date
		// to the right end.
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		dateView = new TextView(activity);
		dateView.setTextColor(Color.GRAY);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		row.addView(dateView);
	}

	public DChatConversationModel getModel() {
		return model;
	}

	public void setModel(DChatConversationModel model) {
		this.model = model;
		// model must be non-null; a null message blanks the name and date but leaves the photo
		// from the previous binding.
		DMessageModel message = model.getMessageModel();
		itemView.setBackgroundResource(model.getTopTime() != null ? R.drawable.set_top_list_item_bg_selector : R.drawable.list_item_bg_selector);
		if (message != null) {
			ModuleApiManager.getContactApi().setAvatar(photoView, message.getTalkWithType(), message.getTalkWithId(), message.getTalkWithName());
			nameView.setText(message.getTalkWithName());
			dateView.setText(formatDate(message.getSendTime()));
		} else {
			nameView.setText("");
			dateView.setText("");
		}
		// the conversation's tags ([有人@我], [待审核] ...) lead its line
		StringBuilder tags = new StringBuilder();
		// getTagList must not return null; tag values are joined with no separator.
		for (DChatConversationTagModel tag : model.getTagList())
			tags.append(tag.getValue());
		// A draft wins over the last message and is shown as plain text, without expression
		// parsing.
		if (!TextUtils.isEmpty(model.getDraft()))
			contentView.setText(tags + "[草稿] " + model.getDraft());
		else
			contentView.setText(ExpressionsFactory.getInstance().parseExpressionsOfContent(2,
					tags + (message == null || message.getKeyword() == null ? "" : message.getKeyword())));

		int count = model.getUnreadCount();
		boolean muted = model.isNoNotify();
		// The badge shows only for unread, unmuted conversations and the dot only for unread,
		// muted ones, so at most one is visible; a count of 0 hides both.
		badgeView.setVisibility(count > 0 && !muted ? View.VISIBLE : View.GONE);
		// Counts of 100 or more read "99+", so 99 shows as 99 and 150 as 99+; the text is set even
		// while hidden.
		badgeView.setText(count >= 100 ? "99+" : String.valueOf(count));
		mutedDotView.setVisibility(count > 0 && muted ? View.VISIBLE : View.GONE);
	}

	protected String formatDate(java.util.Date date) {
		if (date == null)
			return "";
		// Any failure in date formatting shows no time instead of breaking the bind.
		try {
			return DateUtil.getDateContent(date.getTime());
		} catch (Exception e) {
			return "";
		}
	}

	protected void openChat() {
		// Does nothing for a conversation without a last message, since the chat target comes from
		// that message.
		if (model == null || model.getMessageModel() == null)
			return;
		DMessageModel message = model.getMessageModel();
		ModuleApiManager.getMsgCenterApi().goToActivityChat(activity, message.getTalkWithCompany(), message.getTalkWithId(),
				message.getTalkWithName(), message.getTalkWithType());
	}
}
