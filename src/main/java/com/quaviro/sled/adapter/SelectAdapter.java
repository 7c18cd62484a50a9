/*
 * Shows a list of accounts, each row with a photo, a name and, for some modes, a check mark. The
 * checked state is worked out once in the constructor and kept in a map keyed by the account's
 * instance id joined to its account type. Accounts that also appear in the pre-selected list start
 * out checked. getView reads that map on every bind. getCheckedMap hands out the same map, so a
 * caller that changes it changes what the next bind shows.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.util.MicroblogPhotoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAdapter extends BaseAdapter{

    private Context mContext;
    private List<BlogAccountModel> mData;
    private List<BlogAccountModel> mHasValue;
    /**
     * Keys are built by plain concatenation of instance id and account type, with no separator.
     * initCheckMap, isContain and getView all build them the same way, so any change to the key
     * must be made in all three.
     */
    private Map<String,Boolean> checkedMap;
    private LayoutInflater mInflater;
    private int mType=0;//是否需要显示checkbox 0、10:显示,1、2:不显示

    public SelectAdapter(Context context,List<BlogAccountModel> data,List<BlogAccountModel> hasValue,int type) {
        mContext=context;
        mData=data;
        mHasValue=hasValue;
        mInflater=LayoutInflater.from(mContext);
        mType=type;
        // getView unboxes the stored Boolean, so every non-null item needs an entry built here.
        // Items added to mData after construction have no entry.
        initCheckMap(mData);

    }

    /**
     * Each non-null model gets exactly one entry. It is true only when a model with the same key
     * is in mHasValue. A null or empty mHasValue makes every entry false, and duplicate keys in
     * data collapse into one entry.
     */
    private void initCheckMap(List<BlogAccountModel> data){
        checkedMap=new HashMap<>();
        for(BlogAccountModel model:data){
            if(model!=null) {
                if(mHasValue!=null&&mHasValue.size()>0){
                    if(isContain(model,mHasValue)){
                        checkedMap.put(model.getAccountInstanceId()+model.getAccountType(), true);
                    }else{
                        checkedMap.put(model.getAccountInstanceId()+model.getAccountType(), false);
                    }
                }else {
                    checkedMap.put(model.getAccountInstanceId() + model.getAccountType(), false);
                }
            }
        }
    }

    /**
     * Linear scan that stops at the first element whose concatenated key equals the target's.
     * Across initCheckMap this costs data size times pre-selected size comparisons.
     */
    private boolean isContain(BlogAccountModel target,List<BlogAccountModel> scr){
        boolean isContain=false;
        for (int i = 0; i < scr.size(); i++) {
            BlogAccountModel selectModel=mHasValue.get(i);
            String targetId=target.getAccountInstanceId()+target.getAccountType();
            if(targetId.equals(selectModel.getAccountInstanceId()+selectModel.getAccountType())){
                isContain=true;
                break;
            }
        }
        return isContain;
    }

    @Override
    public int getCount() {
        return mData==null?0:mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; any other position goes straight to List.get.
        return mData.size()>0?mData.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null){
            holder=new ViewHolder();
            // A new row is inflated only when no recycled view is offered. A recycled view carries
            // its holder in the tag, so the findViewById lookups run once per row view.
            convertView=mInflater.inflate(R.layout.adapter_select_item,null);
            holder.photoIv=(ImageView)convertView.findViewById(R.id.photo_iv);
            holder.nameTv=(TextView)convertView.findViewById(R.id.name_tv);
            holder.checkbox=(CheckedTextView)convertView.findViewById(R.id.checked_view);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        BlogAccountModel model=mData.get(position);
        holder.nameTv.setText(model.getAccountName());
        MicroblogPhotoUtil.setMicroblogPhoto(model,holder.photoIv);

        // The check state is set again on every bind because recycled rows keep the last state
        // shown. A type other than 0, 10, 1 or 2 leaves the visibility the recycled row already
        // had.
        if(mType==0||mType==10){
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(checkedMap.get(model.getAccountInstanceId()+model.getAccountType()));
        }else if(mType==1||mType==2) {
            holder.checkbox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public Map<String, Boolean> getCheckedMap() {
        return checkedMap;
    }

    class ViewHolder{
        ImageView photoIv;
        TextView nameTv;
        CheckedTextView checkbox;
    }
}
