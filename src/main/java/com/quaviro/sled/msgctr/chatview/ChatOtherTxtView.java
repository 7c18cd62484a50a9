/*
 * Renders another user's text message as linkified text with emoticons parsed in, where each
 * bracketed shared link becomes an image span that opens the URL. setData builds ssb from the
 * message content, and linkShared rewrites its spans in place before it is set on textView. A
 * quick second tap on the bubble shows that same ssb full screen. In group chats the context menu
 * offers "设为公告" to the owner or an admin, and choosing it hands the message to forwardBulletin,
 * which trims it into a bulletin draft.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.BingoUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.MyImageSpan;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.UnitConverter;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatOtherTxtView extends ChatBaseView{
	
	/**
	 * Bound once in the constructor from the inflated layout; setData writes into it on every
	 * rebind.
	 */
	TextView textView;
	/**
	 * Holds the spannable built by the latest setData; the double-tap listener reads it, so it is
	 * null until setData has run.
	 */
	SpannableStringBuilder ssb;
	
	public ChatOtherTxtView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, 1);
		
		textView = (TextView) findViewById(R.id.cell_text);
		
		bubbleLayout.setOnClickListener(new TxtClickListener());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_refresh_listview_cell_other_txt;
	}
	
	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		int textSize = ModuleApiManager.getSettingApi().getTextSize(); 
		// Ratio of the user's chosen size in pixels to the view's current size, e.g. 18sp at
		// density 2 gives 36px, and with a current 28px size the scale is about 1.29.
		float scale = UnitConverter.applyDimension(getContext(),TypedValue.COMPLEX_UNIT_SP, textSize) / textView.getTextSize();
		// The leading 2 and the scale are passed through unchanged to the expression parser, which
		// returns a new builder for this content.
		ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, msg.getContent(), scale);
		
		// LinkMovementMethod is what makes ClickableSpan regions respond to taps; without it the
		// span handlers added in linkShared never fire.
		textView.setMovementMethod(LinkMovementMethod.getInstance()); // for mention;
		// The auto-link mask is applied during setText, so it must be set before the text goes in.
		textView.setAutoLinkMask(Linkify.ALL);  // for url
		textView.setTextSize(textSize);
		textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
		linkShared(textView, ssb);
		textView.setText(ssb);
		// Cleared right after setText so that any later setText on this view does not linkify
		// again.
		textView.setAutoLinkMask(0);
		
		parseLink(textView);
	}
	
	public static void linkShared(TextView textView, SpannableStringBuilder ssb){
		// Matches a link pattern wrapped in square brackets, with group 1 capturing the URL alone
		// and not the brackets.
		Pattern pattern = Pattern.compile("\\[(" + PatternUtil.LINK_PATTERN.pattern() + ")\\]"); 
		Matcher matcher = pattern.matcher(ssb); 
		while(matcher.find()){
			MatchResult result = matcher.toMatchResult();
			int start = result.start();
			int end = result.end();
			String url = result.group(1);
			SharedImageSpan span = new SharedImageSpan(textView, url){

				@Override
				protected void onClick() {
				}
				
			};
			// Each bracketed match gets its own SharedImageSpan over the matched range; its
			// onClick is empty because taps are handled by the ClickableSpan added below.
			span.appendTo(ssb, start, end);
		}
		
		// The second pass collects every SharedImageSpan in the builder, including any already
		// present, and gives each one a click handler.
		SharedImageSpan [] spans = ssb.getSpans(0,ssb.length(), SharedImageSpan.class);
		for (SharedImageSpan sharedSpan : spans) {
			final String url = sharedSpan.url;
			int start = ssb.getSpanStart(sharedSpan);
			int end = ssb.getSpanEnd(sharedSpan);
			ClickableSpan click_span = new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					BingoUtil.openUrlWithOtherApp(textView.getContext(), url);
				}
			};
			// Any ClickableSpan already covering the image range is removed so that a tap there
			// runs only the new handler that opens the shared URL.
			ClickableSpan [] click_spans = ssb.getSpans(start, end, ClickableSpan.class);
			
			if(click_spans.length != 0) {
                // remove the old spans
                for(ClickableSpan c_span : click_spans)
                    ssb.removeSpan(c_span);
            }
			
			// Exclusive at both ends, so text inserted next to the range does not extend the
			// clickable area.
			ssb.setSpan(click_span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Detects a double tap: two clicks within 400 ms open the full-screen text view.
	 */
	class TxtClickListener implements View.OnClickListener{
		
		/**
		 * Starting at -1 makes the first click's gap roughly the current epoch time, so a single
		 * click never counts as a double tap.
		 */
		long lastClickTime = -1;
		@Override
		public void onClick(View v) {
			// For example, clicks at t=1000 and t=1300 give a 300 ms gap, which is under 400, so
			// full screen opens; a later click at t=1800 is 500 ms on and does not.
			if(System.currentTimeMillis() - lastClickTime < 400){
				chatManager.showTxtFullScreen(ssb);
				
			} 
			lastClickTime = System.currentTimeMillis();
		}
		
	}
	
	@Override
	protected List<String> getContextMenuItemList() {
		List<String> itemList = super.getContextMenuItemList();
		// Inserted at index 1, so the parent list must already hold at least one item or add
		// throws.
		itemList.add(1, "复制");
		//群公告
		if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
			// The group is looked up locally; if it is not found, no announcement item is offered.
			String groupId = msg.getTalkWithId();
			DGroupModel groupModel = DGroupModel.getById(groupId);
			if (groupModel != null) {
				// The login info is fetched twice, and the item shows if the current user is
				// either the group owner or an admin.
				if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(groupModel.getOwnerId()) ||
						groupModel.isAdmin(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
					itemList.add("设为公告");
				}
			}
		}
		return itemList;
	}

	@Override
	protected void onContextMenuItemClick(String text) {
		// Matches the literal label added above; every other item goes to the parent handler.
		if (text.equals("设为公告")) {
			forwardBulletin(getContext(), msg);//发群公告
		}else{
			super.onContextMenuItemClick(text);
		}
		
	}
	
	/**
	 * Builds a bulletin draft from a group message and opens the bulletin send screen for that
	 * group; for non-group messages it does nothing.
	 */
	public static void forwardBulletin(Context context, MessageModel msg){
		if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
			// The title is the sender's display name, a full-width colon, then the whole message
			// text.
			String title = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName()+"："+msg.getContent();
			String content = msg.getContent();
			// Capped at 20 characters, so a 2-character name plus 30 characters of content (33 in
			// all) is cut to the first 20.
			if (title.length() > 20) {
				title = title.substring(0, 20);
			}
			// Content keeps at most its first 500 characters.
			if (content.length() > 500) {
				content = content.substring(0, 500);
			}
			BulletinModel model = new BulletinModel();
			model.setTitle(title);
			model.setContent(content);
			
			ModuleApiManager.getContactApi().startBulletinSendActivity(context, msg.getTalkWithId(), model);
		}
	}
		
	/**
	 * Image span that shows a fixed link background drawable and remembers the URL it stands for;
	 * linkShared reads url to wire up the click.
	 */
	public static class SharedImageSpan extends MyImageSpan {

		protected String url;
		
		public SharedImageSpan(TextView textView, String url) {
			super(createDrawable(), textView);
			this.url = url;
		}
		
		/**
		 * Static because it runs as an argument to the super constructor, before any instance
		 * field exists.
		 */
		protected static Drawable createDrawable(){
			Drawable drawable = CMBaseApplication.Instance.getResources().getDrawable(R.drawable.blog_text_link_bg);
			// Bounds are set to the intrinsic size because a drawable inside a span draws nothing
			// useful without bounds.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
		
	}
	
}
