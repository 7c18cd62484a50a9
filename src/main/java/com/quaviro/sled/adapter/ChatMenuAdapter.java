/*
 * Supplies the chat attachment menu entries, each an icon with a label. The icon and label arrays
 * are parallel, and initItemData copies them into lists while dropping the disk entry when disk
 * support is disabled, so the adapter shows five or four items.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.messagecenter.R;

import java.util.ArrayList;
import java.util.List;

public class ChatMenuAdapter extends BaseAdapter {
    private final int[] IMG_RES_ARR = {R.drawable.chat_menu_item_local_pic_selector,
            R.drawable.chat_menu_item_take_photo_selector,
            R.drawable.chat_menu_item_location_selector,
            R.drawable.chat_menu_item_disk_selector,
            R.drawable.chat_menu_item_local_file_selector};
    /**
     * Must stay in step with IMG_RES_ARR by index; the fourth label is read from a string resource
     * through the application instance when the adapter is built.
     */
    private final String[] STR_RES_ARR = new String[]{"图片", "拍照", "位置", BaseApplication.Instance.getString(R.string._str_disk_name), "文件"};
    private final List<Integer> imgResList = new ArrayList();
    private final List<String> strResList = new ArrayList();
    /**
     * Index of the disk entry in both arrays, the one initItemData skips.
     */
    private static final int DISK_INDEX = 3;

    public ChatMenuAdapter() {
        initItemData();
    }

    private void initItemData() {
        for (int i = 0; i < IMG_RES_ARR.length; i++) {
            if (!ATCompileUtil.DISK_ENABLED && i == DISK_INDEX) {
                continue;
            }

            imgResList.add(IMG_RES_ARR[i]);
            strResList.add(STR_RES_ARR[i]);
        }
    }

    @Override
    public int getCount() {
        return imgResList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the icon or label.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chat_menu_item, null);

        ImageView img = (ImageView) view.findViewById(R.id.chat_menu_item_img);
        img.setImageResource(imgResList.get(position));

        TextView  textView = (TextView) view.findViewById(R.id.chat_menu_item_text);
        String text = strResList.get(position);
        textView.setText(text);

        // Tags the view with its icon resource id, which still identifies the entry when the disk
        // item is skipped and later positions shift down by one.
        view.setTag(imgResList.get(position));

        return view;
    }
}
