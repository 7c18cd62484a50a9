/*
 * Lists microblog accounts and, when the list belongs to the current user, adds a follow toggle to
 * each row. The constructor copies each account's isFollow value into valueData by position, and
 * the row image and click handler read that array rather than the model. A click calls process,
 * which checks the network, shows a non-cancelable progress dialog and sends the follow or
 * unfollow request on a new thread. On success, process updates valueData and the row image on the
 * UI thread.
 */
package com.quaviro.sled.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.List;

public class MicroblogAttentionAdapter extends BaseAdapter{

	private Context mContext;
	private List<BlogAccountModel> mData;
	private LayoutInflater mInflater;
	private Activity mActivity;
	class ViewHolder{
		ImageView photoIv;
		TextView nameTv;
		ImageView relationImg;
	}
	
	/**
	 * True for the user's own list; only then are the toggle images and click handlers bound.
	 */
	private boolean isSelf;

	protected ProgressDialog progressDialog;

	/**
	 * Follow state per row position, sized once from the list passed to the constructor.
	 */
	private int[] valueData;

	public MicroblogAttentionAdapter(Context context, Activity activity, List<BlogAccountModel> data, boolean isSelf){
		this.mContext = context;
		this.mData = data; 
		this.isSelf = isSelf;
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mContext);
		initValue(mData);
	}
	
	private void initValue(List<BlogAccountModel> data){
		// An empty list gives an empty array; a null list throws here.
		valueData = new int[data.size()];
		for (int i = 0; i < valueData.length; i++) {
			valueData[i] = data.get(i).getIsFollow();
		}
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.size() >0 ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@SuppressLint("CutPasteId") public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

        if(convertView == null){
        	holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_microblog_attention_item, null);
            holder.photoIv = (ImageView) convertView.findViewById(R.id.photo_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.relationImg = (ImageView) convertView.findViewById(R.id.reship_img);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        final BlogAccountModel model = mData.get(position);
        holder.nameTv.setText(model.getAccountName());
        // Clears a recycled row's old avatar before the new one loads.
        holder.photoIv.setImageDrawable(null);
        MicroblogPhotoUtil.setMicroblogPhoto(model, holder.photoIv);
        
        if(isSelf){
        	// States 0 and 1 both show the followed image. Any other value, such as the -1 stored
        	// after an unfollow, shows the follow image.
        	if(valueData[position] == 1){
        		holder.relationImg.setImageResource(R.drawable.microblog_card_attentioned);
        	}else if(valueData[position] == 0){
        		holder.relationImg.setImageResource(R.drawable.microblog_card_attentioned);
        	}else{
        		holder.relationImg.setImageResource(R.drawable.microblog_card_attention);
        	}
            holder.relationImg.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
            	public void onClick(View v) {
            		// The state is read at click time, so a second click sees whatever the first
            		// successful request stored. Values 0 and 1 lead to an unfollow, and anything
            		// else leads to a follow.
            		int value = valueData[position];
            		if(value == 0 || value == 1){
            			process(model, false, position, holder, null);
            		}else{
            			process(model, true, position, holder, null);
            		}
            	}
			});
        }
		return convertView;
	}
	
	private ProgressDialog createProgressDialog(String text) {
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(text);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	private void process(final BlogAccountModel currAccount, final boolean isAttention, final int position, final ViewHolder holder, final Method.Action action) {
		String text = null;
		if (isAttention) {
			text = "添加关注中...";
		}else {
			text = "取消关注中...";
		}
		// Without a network, only a toast is shown and the state stays unchanged.
		if(NetworkUtil.checkNetwork(mContext)) {
			final ProgressDialog progressDialog = createProgressDialog(text);   
	        progressDialog.show();
			// The request runs off the UI thread; valueData and the row image are changed only
			// inside runOnUiThread.
			new Thread(){
				public void run() {
					super.run();
					if (isAttention) {
						if (BlogHelper.attention(currAccount.getAccountInstanceId(), currAccount.getAccountType())) {
							progressDialog.success("关注成功",action);
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// A successful follow stores 0, which the binding code treats
									// as followed.
									valueData[position] = 0;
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
									// A successful unfollow stores -1, so the next click follows
									// again.
									valueData[position] = -1;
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

}
