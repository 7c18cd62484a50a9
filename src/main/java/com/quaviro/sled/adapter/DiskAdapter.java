/*
 * Binds FileBean rows into recycled row views, showing name, date, icon and, for entries that are
 * not type 0, size. A per-path checked map starts every path unchecked; when
 * DiskFragment.operateType is 7, rows show a checkbox instead of the more icon and reflect that
 * map. Other code reads and changes the same map through getCheckedMap, so a redraw picks up its
 * changes.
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

import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.fragment.DiskFragment;
import com.quaviro.sled.io.FileUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiskAdapter extends BaseAdapter {
	private Context mContext;
    private LayoutInflater mInflater;
    private List<FileBean> data;
    private Map<String,Boolean> checkedMap;
	
	public DiskAdapter(Context c, List<FileBean> d){
		this.mContext = c;
		this.data = d;
		this.mInflater = LayoutInflater.from(mContext);
		initCheckMap(data);
	}
	
	private void initCheckMap(List<FileBean> data){
		// Keys are file paths, so two beans with the same path share one flag; null beans are
		// skipped.
		checkedMap = new HashMap<String,Boolean>();
		for(FileBean bean : data){
			if(bean != null){
				checkedMap.put(bean.getFile_path(), false);
			}
		}
	}
	
	@Override
	public int getCount() {
		// A null list and an empty list both give 0.
		return data!=null && data.size()>0 ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data!=null && data.size()>0 ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reads data directly, so it assumes a non-null list holding this position.
		FileBean bean = data.get(position); 
		ViewHolder mHolder = null;
        // Row widgets are looked up once and kept in a ViewHolder tag; recycled rows reuse it,
        // which is why each branch below sets visibility both ways.
        if(convertView == null){
        	mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_disk_layout_item, null);
            mHolder.iconIV = (ImageView)convertView.findViewById(R.id.icon_iv);
            mHolder.moreIV = (ImageView)convertView.findViewById(R.id.more_iv);
            mHolder.nameTV = (TextView)convertView.findViewById(R.id.name_tv);
            mHolder.sizeTV = (TextView)convertView.findViewById(R.id.size_tv);
            mHolder.dateTV = (TextView)convertView.findViewById(R.id.date_tv);
            mHolder.checkedView = (CheckedTextView)convertView.findViewById(R.id.checked_view);
            convertView.setTag(mHolder);
        }else{
        	mHolder = (ViewHolder)convertView.getTag();
        }
        
        if(DiskFragment.operateType == 7){
        	mHolder.checkedView.setVisibility(View.VISIBLE);
        	mHolder.moreIV.setVisibility(View.GONE);
        	// Beans added after construction have no entry yet; they are put in as unchecked so
        	// setChecked does not unbox a null.
        	if(checkedMap.get(bean.getFile_path()) == null){
        		checkedMap.put(bean.getFile_path(), false);
        	}
        	mHolder.checkedView.setChecked(checkedMap.get(bean.getFile_path()));
        }else{
        	mHolder.checkedView.setVisibility(View.GONE);
            // Outside that mode, type 0 rows get no more icon and all others show it.
            if(bean.getFile_type() == 0){
                mHolder.moreIV.setVisibility(View.GONE);
            }else{
                mHolder.moreIV.setVisibility(View.VISIBLE);
            }
        }
        
        if(bean.getFile_type() == 0){
            mHolder.sizeTV.setVisibility(View.GONE);
        }else{
            mHolder.sizeTV.setVisibility(View.VISIBLE);
            mHolder.sizeTV.setText(FileUtil.getFileSize(bean.getFile_size()));
        }
        
        int iconRes = 0;
        if(bean.getFile_type() == 0){
        	iconRes = R.drawable.file_icon_folder;
        }else{
        	// Icons for entries other than type 0 are chosen from the file name by FileUtil.
        	iconRes = FileUtil.getFileIconByName(bean.getFile_name());
        }

		mHolder.iconIV.setImageResource(iconRes);
		mHolder.nameTV.setText(bean.getFile_name());
		mHolder.dateTV.setText(bean.getFile_date());
        
		return convertView;
	}

	class ViewHolder{
		ImageView iconIV;
		ImageView moreIV;
	    TextView nameTV;
	    TextView sizeTV;
	    TextView dateTV;
	    CheckedTextView checkedView;
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it show on the next getView.
	 */
	public Map<String, Boolean> getCheckedMap() {
		return checkedMap;
	}
}
