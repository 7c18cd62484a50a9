/*
 * Provides a mail module with no inbox screens of its own that can still compose a message through
 * another installed mail app. startEMailSendActivity builds an ACTION_SEND intent from the
 * recipients, CC list, subject and body, then launches it through a system chooser. The other
 * methods call doNothing(), and checkUnseenEMail always reports zero.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.EmailCcModel;
import com.quaviro.sled.model.EmailToModel;
import com.quaviro.sled.module.IEMailApi;

import java.util.ArrayList;

public class EmptyEMailApi extends EmptyApi implements IEMailApi {

    @Override
    String getModuleName() {
        return "邮件";
    }

    @Override
    public void startEMail(Context context) {
        doNothing();
    }

    @Override
    public void startGzEMail(Context context) {
        doNothing();
    }

    @Override
    public void startEMailSendActivity(Context context, String subject, String text, ArrayList<EmailToModel> tos, ArrayList<EmailCcModel> ccs) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // A null list leaves EXTRA_EMAIL unset. For example, two EmailToModel entries give a
        // 2-element array of their getAddress() values in list order.
        if (tos != null) {
            String[] addr = new String[tos.size()];

            for (int i = 0, len = tos.size(); i < len; i++) {
                EmailToModel to = tos.get(i);
                addr[i] = to.getAddress();
            }

            intent.putExtra(Intent.EXTRA_EMAIL, addr);
        }

        if (ccs != null) {
            String[] addr = new String[ccs.size()];

            for (int i = 0, len = ccs.size(); i < len; i++) {
                EmailCcModel cc = ccs.get(i);
                addr[i] = cc.getAddress();
            }

            intent.putExtra(Intent.EXTRA_CC, addr);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        Intent chooserIntent = Intent.createChooser(intent, "选择邮件客户端");
        context.startActivity(chooserIntent);
    }

    @Override
    public int checkUnseenEMail() {
        doNothing();
        return 0;
    }
}
