/*
 * Lists microblog fan accounts and, on the current user's own list, a follow toggle for each row.
 * Follow state lives in valueMap, keyed by account instance id joined with account type, so it
 * stays with the account rather than with a row position. Clicking the toggle calls process, which
 * checks the network, shows a non-cancelable progress dialog and sends the follow or unfollow
 * request on a new thread. On success, process updates valueMap and the row image on the UI
 * thread.
 */
package com.quaviro.sled.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.MicroblogPhotoUtil;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.ProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MicroblogFansAdapter extends BGAdapter{

	private Context mContext;
	private List<BlogAccountModel> mData;
	private LayoutInflater mInflater;
	private Activity mActivity;
	class ViewHolder{
		ImageView photoIv;
		TextView nameTv;
		ImageView relationImg;
	}
	
	private boolean isSelf;

	protected ProgressDialog progressDialog;
	
	/**
	 * Each key is the instance id followed directly by the account type, with no separator. A
	 * value of 1 means followed; any other value means not followed.
	 */
	private Map<String, Integer> valueMap;
	
	public MicroblogFansAdapter(Context context, Activity activity, List<BlogAccountModel> data, boolean isSelf){
		this.mContext = context;
		this.mData = data; 
		this.mActivity = activity;
		this.isSelf = isSelf;
		mInflater = LayoutInflater.from(mContext);
		initValue(mData);
	}
	
	/**
	 * Null entries are skipped, and accounts that produce the same key keep the last isFollow
	 * value seen.
	 */
	private void initValue(List<BlogAccountModel> data){
		valueMap = new HashMap<String, Integer>();
		for (BlogAccountModel model : data) {
			if(model != null)
				valueMap.put(model.getAccountInstanceId() + model.getAccountType(), model.getIsFollow());
			
		}
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null on an empty list, which getView2 checks for.
		return mData.size() >0 ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@SuppressLint("CutPasteId") public View getView2(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

        if(convertView == null){
        	holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_microblog_fans_item, null);
            holder.photoIv = (ImageView) convertView.findViewById(R.id.photo_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.relationImg = (ImageView) convertView.findViewById(R.id.reship_img);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Resets the name and sets a placeholder avatar first, so a recycled row doesn't show the
        // previous account while the new photo loads or when the model is null.
        holder.nameTv.setText("");
        holder.photoIv.setImageResource(R.drawable.contact_ic_all_users);
        
        final BlogAccountModel model = (BlogAccountModel) getItem(position);
        if(model != null){
	        holder.nameTv.setText(model.getAccountName());
	        MicroblogPhotoUtil.setMicroblogPhoto(model, holder.photoIv);
	        
	        if(isSelf){
	    		// Only a stored 1 shows the followed image.
	    		if(valueMap.get(model.getAccountInstanceId() + model.getAccountType()) == 1){
	        		holder.relationImg.setImageResource(R.drawable.microblog_card_attentioned);
	        	}else{
	        		holder.relationImg.setImageResource(R.drawable.microblog_card_attention);
	        	}
	            holder.relationImg.setOnClickListener(new View.OnClickListener() {
	            	
	            	@Override
	            	public void onClick(View v) {
	            		// Read at click time, so a second click sees the state the previous
	            		// successful request stored.
	            		Integer value = valueMap.get(model.getAccountInstanceId() + model.getAccountType());
	            		if(value == 1){
	            			process(model, false, holder, null);
	            		}else{
	            			process(model, true, holder, null);
	            		}
	            	}
				});
	        }
        }
        
		return convertView;
	}
	
	private ProgressDialog createProgressDialog(String text) {
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(text);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	private void process(final BlogAccountModel currAccount, final boolean isAttention, final ViewHolder holder, final Method.Action action) {
		String text = null;
		if (isAttention) {
			text = "添加关注中...";
		}else {
			text = "取消关注中...";
		}
		if(NetworkUtil.checkNetwork(mContext)) {
			final ProgressDialog progressDialog = createProgressDialog(text);   
	        progressDialog.show();
			new Thread(){
				public void run() {
					super.run();
					if (isAttention) {
						if (BlogHelper.attention(currAccount.getAccountInstanceId(), currAccount.getAccountType())) {
							progressDialog.success("关注成功",action);
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// A successful follow stores 1, matching the followed check
									// used when binding and clicking.
									valueMap.put(currAccount.getAccountInstanceId() + currAccount.getAccountType(), 1);
									holder.relationImg.setImageResource(R.drawable.microblog_card_attentioned);
								}
							});
						}else {
							progressDialog.error("关注失败，请重试",null);
						}
					}else {
						if (BlogHelper.cancelAttention(currAccount.getAccountInstanceId(), currAccount.getAccountType())) {
							progressDialog.success("取消关注成功",action);
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// A successful unfollow stores 0, so the next click sends a
									// follow.
									valueMap.put(currAccount.getAccountInstanceId() + currAccount.getAccountType(), 0);
									holder.relationImg.setImageResource(R.drawable.microblog_card_attention);
								}
							});
						}else {
							progressDialog.error("关注失败，请重试",null);
						}
					}
				};
			}.start();
		} else {
			Toast.makeText(mContext, "无网络，操作失败！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Left padding in dip for BGAdapter, wider than the message list's 8.
	 */
	@Override
	protected int getPaddingLeftDip() {
		return 75;
	}

}
