/*
 * Builds click and long-click listeners that open a CommonPopupWindow menu anchored on the tapped
 * view and then run the picked action: copy text, dial a phone number, or open the email module's
 * send screen. Each factory captures its text, number or address when the listener is created.
 * Every copy ends in saveToClipboardCore, which writes to the system clipboard and shows a toast.
 * Phone and email listeners do nothing for empty values, and their dial and send actions skip
 * values equal to "-1" or containing an asterisk.
 */
package com.quaviro.sled.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EmailToModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.CommonPopupWindow;

import java.util.ArrayList;

public class ClipboardManagerUtil {
    /**
     * With showPopup true, the long press offers a single "复制" (copy) item; otherwise it copies at
     * once.
     */
    public static View.OnLongClickListener createSaveToClipboardLongClickListener(final Context context, final String text, final boolean showPopup){
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(showPopup){
                    showPopupWindowCore(v, context, text);
                }else{
                    saveToClipboardCore(context, text);
                }
                // Returning false reports the long press as not consumed, so the view's own
                // long-press handling can still run.
                return false;
            }
        };
        return listener;
    }

    public static View.OnClickListener createSaveToClipboardClickListener(final Context context, final String text){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindowCore(v, context, text);
            }
        };
        return listener;
    }

    private static void showPopupWindowCore(View v, final Context context, final String text) {
        // The menu has only this one entry, so index 0 is the copy action.
        String[] items = {"复制"};
        CommonPopupWindow popupWindow = new CommonPopupWindow(context);
        popupWindow.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
            @Override
            public void itemClick(int index) {
                if(index==0){
                    saveToClipboardCore(context, text);
                }
            }
        });
    }

    public static void saveToClipboardCore(Context context, String text){
        // Null or empty text copies nothing and shows no toast.
        if(!TextUtils.isEmpty(text)) {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(text);
            Toast.makeText(context, "已复制到粘贴板", Toast.LENGTH_SHORT).show();
        }
    }

    public static View.OnLongClickListener createPhoneLongClicklistener(String telNum, final Context context){
        final String telNum2 = telNum;
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The value returned by onLongClick tells the framework whether the press was
                // consumed, so an empty number leaves the press unhandled.
                boolean isHandle = !TextUtils.isEmpty(telNum2);
                if(isHandle) {
                    phoneClickEventCore(v, context, telNum2);
                }
                return isHandle;
            }
        };
        return onLongClickListener;
    }
    public static View.OnClickListener createPhoneClicklistener(String telNum, final Context context){
        final String telNum2 = telNum;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(telNum2)) {
                    phoneClickEventCore(v, context, telNum2);
                }
            }
        };
        return onClickListener;
    }

    private static void phoneClickEventCore(View v, final Context context, final String telNum) {
        final String[] items = {"拨号", "复制"};
        CommonPopupWindow popupWindow = new CommonPopupWindow(context);
        popupWindow.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
            @Override
            public void itemClick(int index) {
                // Items are matched by label rather than by index, so reordering the array keeps
                // each action bound to its label.
                if ("拨号".equals(items[index])) {
                    // Values equal to "-1" or containing "*" are not dialed, although the copy
                    // item still accepts them.
                    if(!TextUtils.isEmpty(telNum)&&!"-1".equals(telNum) && !telNum.contains("*")) {
                        try {
                            // 直接拨打电话
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                                    + telNum));
                            // ACTION_CALL places the call without a confirmation step and needs
                            // the CALL_PHONE permission. Without that permission, startActivity
                            // throws the SecurityException handled below, which shows a toast
                            // instead.
                            context.startActivity(callIntent);
                        } catch (SecurityException e) {
                            // 没有拨打电话权限
                            e.printStackTrace();
                            Toast.makeText(context,"获取执行权限失败！",Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("复制".equals(items[index])) {
                    saveToClipboardCore(context, telNum);
                }
            }
        });
    }

    public static View.OnClickListener createEmailClicklistener(String email, final Context context){
        final String email2 = email;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(email2)) {
                    emailClickEventCore(v, context, email2);
                }
            }
        };
        return onClickListener;
    }

    public static View.OnLongClickListener createEmailLongClicklistener(String email, final Context context){
        final String email2 = email;
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean isHandle = !TextUtils.isEmpty(email2);
                if(isHandle) {
                    emailClickEventCore(v, context, email2);
                }
                return isHandle;
            }
        };
        return onLongClickListener;
    }

    private static void emailClickEventCore(View v, final Context context, final String email) {
        final String[] items = {"发送邮件", "复制"};
        CommonPopupWindow popupWindow = new CommonPopupWindow(context);
        popupWindow.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
            @Override
            public void itemClick(int index) {
                if ("发送邮件".equals(items[index])) {
                    EmailToModel email2 = new EmailToModel();
                    // When a user is logged in, their name is set as the personal name on the
                    // recipient model; otherwise only the address is set.
                    LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                    if(loginInfo!=null && loginInfo.getUserModel()!=null){
                        DUserModel currentUser = loginInfo.getUserModel();
                        email2.setPersonal(currentUser.getName());
                    }
                    email2.setAddress(email);
                    // Same guard as dialing: an empty address, "-1", or an address containing "*"
                    // does not open the compose screen.
                    if(!TextUtils.isEmpty(email2.getAddress())&&!"-1".equals(email2.getAddress()) && !email2.getAddress().contains("*")) {
                        ArrayList<EmailToModel> emails = new ArrayList<EmailToModel>();
                        emails.add(email2);
                        // The one recipient is passed as a single-item list, and the other
                        // arguments are left null.
                        ModuleApiManager.getEmailApi().startEMailSendActivity(context, null, null, emails, null);
                    }
                } else if ("复制".equals(items[index])) {
                    saveToClipboardCore(context, email);
                }
            }
        });
    }
}
