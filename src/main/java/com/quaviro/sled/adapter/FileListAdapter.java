/*
 * Binds FileBean rows of a local or disk file browser into recycled row views and routes clicks to
 * an OnItemClickListener. Directories, file type 0, get a context menu whose one entry deletes the
 * directory through deleteDir, which runs on a worker thread under a non-cancelable progress
 * dialog and refreshes the owning BaseListFragment on success. browseLoactionType picks whether
 * the delete goes to DiskUtil or FileUtil, and rows are built in getView2, an override from
 * BGAdapter.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.fragment.BaseListFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import java.util.List;
import java.util.Map;

public class FileListAdapter extends BGAdapter {

    private Context mContext;
    private BaseListFragment listFragment;
    private LayoutInflater mInflater;
    private List<FileBean> data;
    /**
     * Compared with the string "disk" in deleteDir; any other value deletes through FileUtil.
     */
    private String browseLoactionType;//浏览的是本地还是网盘
    private int operateType;
    private Map<String, Boolean> checkedMap;
    protected OnItemClickListener onClickListener;

    public FileListAdapter(Context c, BaseListFragment listFragment, List<FileBean> d, String browseLoactionType, int operate_type) {
        this.mContext = c;
        this.listFragment = listFragment;
        this.data = d;
        this.mInflater = LayoutInflater.from(mContext);
        this.browseLoactionType = browseLoactionType;
        this.operateType = operate_type;
    }

    @Override
    public int getCount() {
        return data != null && data.size() > 0 ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data != null && data.size() > 0 ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    protected int getPaddingLeftDip(){
        return 58;
    }
    @Override
    public View getView2(final int position, View convertView, ViewGroup parent) {
        final FileBean bean = data.get(position);
        ViewHolder mHolder = null;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_file_list_layout_item, null);
            mHolder.iconIV = (ImageView) convertView.findViewById(R.id.icon_iv);
            mHolder.moreIV = (ImageView) convertView.findViewById(R.id.more_iv);
            mHolder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            mHolder.sizeTV = (TextView) convertView.findViewById(R.id.size_tv);
            mHolder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        final View itemView = convertView;
        // A new click listener captures this bind's position, so a recycled row reports its
        // current position, not the one it first showed.
        convertView.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(itemView, position);
                }
            }
        });
        // file type 0: directory
        if (bean.getFile_type() == 0) {
            mHolder.sizeTV.setVisibility(View.GONE);
            mHolder.moreIV.setVisibility(View.GONE);
            // The menu item captures this bean's path, so deleting acts on the row that opened the
            // menu.
            convertView
                    .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                        @Override
                        public void onCreateContextMenu(ContextMenu menu,
                                                        View v, ContextMenu.ContextMenuInfo menuInfo) {
                            menu.add("删除").setOnMenuItemClickListener(
                                    new MenuItem.OnMenuItemClickListener() {

                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            deleteDir(bean.getFile_path());
                                            return true;
                                        }
                                    });

                        }
                    });
        } else {
            mHolder.moreIV.setVisibility(View.VISIBLE);
            mHolder.sizeTV.setVisibility(View.VISIBLE);
            mHolder.sizeTV.setText(FileUtil.getFileSize(bean.getFile_size()));
            // File rows clear the long-click and context-menu listeners, since a recycled view may
            // still carry a directory row's delete menu.
            convertView.setOnLongClickListener(null);
            convertView.setOnCreateContextMenuListener(null);
        }

        int iconRes = 0;
        if (bean.getFile_type() == 0) {
            iconRes = R.drawable.file_icon_folder;
        } else {
            iconRes = FileUtil.getFileIconByName(bean.getFile_name());
        }

        mHolder.iconIV.setImageResource(iconRes);
        mHolder.nameTV.setText(bean.getFile_name());
        mHolder.dateTV.setText(bean.getFile_date());

        return convertView;
    }

    protected void deleteDir(final String path) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The delete runs off the UI thread; the dialog is shown first and setCancelable(false)
        // keeps it up until success or error is reported on it.
        new Thread() {
            @Override
            public void run() {

                boolean result = false;
                // The constant sits first in equals, so a null browse type falls through to
                // FileUtil instead of throwing.
                if ("disk".equals(browseLoactionType)) {
                    result = DiskUtil.getInstance(mContext).deleteFile(path);
                } else {
                    result = FileUtil.deleteFile(mContext, path);
                }

                if (result) {
                    // updateListFragment runs only through the success callback, so the list
                    // refreshes after success is reported; on failure the list is left as is.
                    progressDialog.success("删除成功！", new Method.Action() {

                        @Override
                        public void invoke() {
                            listFragment.updateListFragment();
                        }
                    });
                } else {
                    progressDialog.error("删除失败！", null);
                }
            }
        }.start();
    }


    class ViewHolder {
        ImageView iconIV;
        ImageView moreIV;
        TextView nameTV;
        TextView sizeTV;
        TextView dateTV;
    }

    public Map<String, Boolean> getCheckedMap() {
        return checkedMap;
    }

    public interface OnItemClickListener {
        void onClick(View itemView, int pos);
    }

    /**
     * Replaces any earlier listener; rows check for null before calling it.
     */
    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

}
