/*
 * Binds a list of conversation summaries to ListView rows, each showing an avatar, name, last
 * content, an optional hint, the send date and an unread marker. getView2 inflates a row once,
 * caches its child views in a ViewHolder stored as the view's tag, and rebinds that holder on
 * every call. When a BezierBadgeView is supplied, each new row's badge is attached to it, so
 * dragging the badge marks that conversation read and sends a local broadcast. sortMsgList
 * reorders the shared list in place by MessageModel's natural ordering.
 */
package com.quaviro.sled.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BezierBadgeView;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Collections;
import java.util.List;

public class MessageCenterAdapter extends BGAdapter{

	private Context mContext;

	/**
	 * Held by reference, not copied, so sortMsgList and any outside change to this list affect
	 * what the rows show.
	 */
	private List<MessageModel> messageData;

	private LayoutInflater mInflater;

	/**
	 * Used only to stop the list from intercepting touch events while a badge is being dragged.
	 */
	protected ListView listView; 
	/**
	 * May be null, in which case badges are shown but cannot be dragged away.
	 */
	protected BezierBadgeView bezierBadgeView;
	
	/**
	 * Holds a row's cached child views and the message currently bound to it, so listeners created
	 * once per row act on the row's present data.
	 */
	class ViewHolder{
		LinearLayout rootView;
		MessageModel message;
		LinearLayout photoLlyt;
		ImageView photoIv;
		TextView nameTv;
		TextView messTv;
		TextView dateTv;
		TextView hintView;
		View noDisturbingUnreadIconView;
		View icNoDisturbingView;
		BadgeView badge;
	}

	public MessageCenterAdapter(Context ctx, ListView listView, List<MessageModel> data, BezierBadgeView bezierBadgeView){
		this.mContext = ctx;
		this.listView = listView;
		this.messageData = data;
		this.bezierBadgeView = bezierBadgeView;
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Lists with fewer than two entries are left alone, and a failure during comparison is printed
	 * rather than rethrown.
	 */
	public void sortMsgList(){
		if(messageData != null && messageData.size() > 1){
			try{
				Collections.sort(messageData);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		return messageData == null ? 0 : messageData.size();
	}

	public Object getItem(int position) {
		// Returns null on an empty list; otherwise position must be within range.
		return messageData.size() >0 ? messageData.get(position) : null;
	}

	public long getItemId(int id) {
		return id;
	}

	@SuppressLint("CutPasteId") public View getView2(final int position, View convertView, ViewGroup parent) {
		View view;
		// When logged out, every row is a bare empty View.
		if(!ModuleApiManager.getAuthApi().isLogin())
			view = new View(mContext);
		else{
	        final ViewHolder mHolder;
	        // A recycled view that has no holder tag is treated like no view, and a fresh row is
	        // inflated.
	        if(convertView != null && convertView.getTag() != null){
	        	mHolder = (ViewHolder)convertView.getTag();
	        }else{
	            mHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.adapter_message_center_layout_item, null);
	            mHolder.rootView = (LinearLayout) convertView.findViewById(R.id.ll_root_view_message_center);
	            mHolder.photoLlyt = (LinearLayout) convertView.findViewById(R.id.photo_llyt);
	            mHolder.photoIv = (ImageView) convertView.findViewById(R.id.photo);
	            mHolder.nameTv = (TextView) convertView.findViewById(R.id.name);
	            mHolder.messTv = (TextView) convertView.findViewById(R.id.mess);
	            mHolder.dateTv = (TextView) convertView.findViewById(R.id.date);
	            mHolder.hintView = (TextView) convertView.findViewById(R.id.hint_view);
	            mHolder.noDisturbingUnreadIconView = convertView.findViewById(R.id.no_disturbing_unread_icon_view);
	            mHolder.icNoDisturbingView = convertView.findViewById(R.id.ic_no_disturbing_view);

	            // The badge wraps the photo layout, so it sits over the avatar's top-right corner.
	            mHolder.badge = new BadgeView(mContext, mHolder.photoLlyt);
                mHolder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                mHolder.badge.setBackgroundResource(R.drawable.tab_notify_bg);
                mHolder.badge.setGravity(Gravity.CENTER);
                mHolder.badge.setBadgeMargin(0);
                mHolder.badge.setTextSize(10f);
	            
	            convertView.setTag(mHolder);
	            
	            // The listener is attached once per new holder and reads holder.message when the
	            // event fires; getView2 refreshes that field on every bind.
	            if(bezierBadgeView != null) {
	            	final ViewHolder holder = mHolder;
					bezierBadgeView.attach(mHolder.badge, new BezierBadgeView.Listener() {
						@Override
						public void onStart() {
							// Hides the static badge while the drag copy is on screen and keeps
							// the ListView from taking over the gesture.
							holder.badge.hide();
							listView.requestDisallowInterceptTouchEvent(true);
						}
						@Override
						public void onComplete() {
							// Marks the conversation with this talk-with id read, then tells local
							// receivers through ACTION_RECEIVE_ONE_MSG, passing the bound message
							// as the msg extra.
							ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReaded(holder.message.getTalkWithId());
							holder.badge.hide();
							Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
							intent.putExtra("msg", holder.message);
							CMBaseApplication.Instance.sendLocalBroadcast(intent);
						}
						@Override
						public void onCancel() {
							// A cancelled drag brings the badge back.
							holder.badge.show();
						}
					});
				}
	        }
	        
	        LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mHolder.rootView.getLayoutParams();
	        if(lp == null)
	        	lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        // Only the first row gets a 2 dip top margin; the else branch resets it to zero
	        // because a recycled view may previously have been row 0.
	        if(position == 0) {
	        	lp.setMargins(0, (int)UnitConverter.applyDimension(mContext, TypedValue.COMPLEX_UNIT_DIP, 2), 0, 0);
	        }else {
	        	lp.setMargins(0, 0, 0, 0);
			}
			mHolder.rootView.setLayoutParams(lp);
	        
	        MessageModel message = messageData.get(position);
	        mHolder.message = message;
	        
	        // Pinned conversations, with top order above zero, get their own background selector;
	        // both branches set one so a recycled row never keeps the wrong one.
	        if (message.getTopOrder() > 0) {
	        	convertView.setBackgroundResource(R.drawable.set_top_list_item_bg_selector);
			}else {
				convertView.setBackgroundResource(R.drawable.list_item_bg_selector);
			}
	        
	        ModuleApiManager.getContactApi().setAvatar(mHolder.photoIv, message.getTalkWithType(), message.getTalkWithId(), message.getTalkWithName());
	        
	        mHolder.messTv.setText(message.getContentForUI());
			// The hint view collapses entirely when the hint is null or empty.
			if (TextUtils.isEmpty(message.getHintForUI())) {
				mHolder.hintView.setVisibility(View.GONE);
			}else {
				mHolder.hintView.setVisibility(View.VISIBLE);
				mHolder.hintView.setText(message.getHintForUI());
			}
	        mHolder.nameTv.setText(message.getTalkWithName());
	        mHolder.dateTv.setText(getDateStrFromMessageModel(message.getSendTime()));
	        // With unread messages and no-disturbing on, only a small dot is shown. Otherwise the
	        // badge shows the count, capped: 7 shows "7", while 100 or 150 show "99+". A count of
	        // zero or less hides both the dot and the badge.
	        int count = message.getUnreadCountForUI();
	        if(count > 0){
	        	if(message.isNoDisturbingForUI()) {
	        		mHolder.noDisturbingUnreadIconView.setVisibility(View.VISIBLE);
					mHolder.badge.hide();
				}else {
					mHolder.noDisturbingUnreadIconView.setVisibility(View.INVISIBLE);
					mHolder.badge.show();
					if(count >= 100)
	                   	mHolder.badge.setText("99+");
	                else
	                  	mHolder.badge.setText(count+"");
				}
			}else{
				mHolder.badge.hide();
				mHolder.noDisturbingUnreadIconView.setVisibility(View.INVISIBLE);
			}
	        
	        mHolder.icNoDisturbingView.setVisibility(message.isNoDisturbingForUI() ? View.VISIBLE : View.GONE);
	        view = convertView;
		}
        
        return view;
	}
	
	/**
	 * Returns null if DateUtil throws, and the date TextView then shows empty text.
	 */
	private String getDateStrFromMessageModel(long date){
		String dateContent = null;
		try{
			dateContent = DateUtil.getDateContent(date);
		}catch(Exception e){
			e.printStackTrace();
		}
		return dateContent;
	}
	
	/**
	 * Fixed left padding, in dip, reported to the BGAdapter base class.
	 */
	@Override
	protected int getPaddingLeftDip() {
		return 8;
	}
	
	@SuppressWarnings("unused")
	private SpannableStringBuilder getLastMsg(MessageModel bean){
		return ExpressionsFactory.getInstance().parseExpressionsOfContent(2, bean.getKeyword());
	}

}
