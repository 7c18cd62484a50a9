/*
 * Shows the device's phone contacts in a multi-select list with a letter side index and returns
 * the chosen entries to the caller. onCreate wires up the views, then a background thread reads
 * contacts through getPhoneContracts, fills the static data list with "name-number" strings and
 * posts bindView to the list's UI thread to attach the adapter. Checked rows are tracked by
 * position in ContactListAdapter.isSelected, and the finish button joins them into the "result"
 * extra.
 */
package bingo.touch.newcore.plugins.contractEx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bingo.touch.newcore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContractActivity extends Activity {

    /**
     * Filled by the loader thread and read by the adapter. This activity clears it when created
     * and in the finish handler.
     */
    public static ArrayList data = new ArrayList();
    /** 联系人listview */
    private ListView lvContact;
    /** 进度条 */
    private ProgressDialog spinnerDialog;

    /** 右侧（字母）索引列表控件 */
    private SideBar indexBar;
    /** 中间显示字母索引inflate */
    private TextView mDialogText;
    /** 侧边索引的中间显示的字母和窗口管理器 */
    private WindowManager mWindowManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        setContentView(R.layout.contract_main);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        ImageView btnOkImageView = (ImageView) this.findViewById(R.id.btnFinish);
        btnOkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String checkedNames = "";

                // Reads the checked state of every row from ContactListAdapter.isSelected, so rows
                // scrolled off screen count too.
                for (int i = 0; i < lvContact.getCount(); i++) {
                    // A position that was never tapped has no entry in the map, so null counts as
                    // unchecked.
                    Boolean checked = ContactListAdapter.isSelected.get(i);
                    if (checked != null && checked) {
                        // Each checked row adds its text plus a comma, so two checked rows give
                        // "A-111,B-222," with a trailing comma, and no checked rows give an empty
                        // string.
                        checkedNames += (lvContact.getItemAtPosition(i) + ",");
                    }
                }
                Intent data = new Intent();
                data.putExtra("result", checkedNames);
                setResult(RESULT_OK, data);
                ContractActivity.data.clear();
                ContractActivity.this.finish();
            }
        });

        // findView has to run before the loader thread starts, because that thread calls
        // lvContact.postDelayed and would fail if lvContact were still null.
        findView();
        data.clear();
        // 在后台线程加载数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, ContractInfo> contracts = getPhoneContracts(ContractActivity.this);
                Iterator<String> it = contracts.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    ContractInfo info = contracts.get(key);
                    // Rows come out in HashMap iteration order rather than sorted by name, with
                    // one row per distinct phone number.
                    data.add(info.getName() + "-" + info.getCellphone());
                }
                // The adapter is set from a posted runnable because views may only be touched on
                // the UI thread. The 1 ms delay simply queues the work there.
                lvContact.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindView();
                    }
                }, 1);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The floating letter view was added directly to the window manager in findView, so it has
        // to be removed here or its window would leak when the activity goes away.
        mWindowManager.removeView(mDialogText);
        super.onDestroy();
    }

    /**
     * 绑定View
     */
    private void bindView() {
        ContactListAdapter adapter = new ContactListAdapter(this, data);
        lvContact.setAdapter(adapter);
    }

    /**
     * 查找View
     */
    private void findView() {
        lvContact = (ListView) findViewById(R.id.lvContact);
        lvContact.setItemsCanFocus(false);
        lvContact.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's ViewHolder comes from the view's tag. The new checkbox state is stored
                // by position so it survives row reuse while the list scrolls.
                ContactListAdapter.ViewHolder vHollder = (ContactListAdapter.ViewHolder) view.getTag();
                vHollder.cBox.toggle();// 反转
                ContactListAdapter.isSelected.put(position, vHollder.cBox.isChecked());
            }
        });

        // 右侧（字母）索引列表控件
        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setListView(lvContact);// 设置ListView

        // 侧边索引的中间显示的字母
        mDialogText = (TextView) LayoutInflater.from(ContractActivity.this).inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // The overlay neither takes focus nor receives touches, so taps pass through to the list
        // underneath while a letter is showing.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, flags, PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);// 设置右侧（字母）索引列表控件的TextView
    }

    /**
     * 得到手机通讯录联系人信息
     * **/
    public HashMap<String, ContractInfo> getPhoneContracts(Context mContext) {
        HashMap<String, ContractInfo> contacts = new HashMap<String, ContractInfo>();
        ContentResolver resolver = mContext.getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, null, null, null, null);

        // When the cursor is null the method returns an empty map, and the list shows no rows.
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {

                // 得到联系人名称
                int nameFieldColumnIndex = phoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
                String contactName = phoneCursor.getString(nameFieldColumnIndex);

                // 得到手机号码
                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                // 当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber))
                    continue;

                ContractInfo info = new ContractInfo();
                info.setName(contactName);
                info.setCellphone(phoneNumber);
                info.setFrom("phone");
                // Entries are keyed by phone number, so two rows with the same number keep only
                // the later one. Different numbers belonging to one contact each become their own
                // entry.
                contacts.put(phoneNumber, info);

            }

            phoneCursor.close();

        }
        return contacts;
    }

}
