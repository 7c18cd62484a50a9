/*
 * Opens the "url" parameter in LinkWebviewActivity, titled with the "title" parameter.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.activity.LinkWebviewActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class OpenUrlActionInvoker extends BaseActionInvoker {
    public OpenUrlActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String title = params.getProperty("title");
        String url = params.getProperty("url");

        Set<Object> keySet = params.keySet();
        HashMap<String, String> myParams = new HashMap<>();

        if (keySet != null && keySet.iterator().hasNext()) {
            Iterator<Object> it = keySet.iterator();
            while (it.hasNext()) {
                String object = (String) it.next();
                if (!"title".equals(object) && !"url".equals(object)) {
                    myParams.put(object, params.getProperty(object));
                }
            }
        }

        // Only title and url reach the activity, and getProperty gives null for either one when it
        // is absent.
        LinkWebviewActivity.startActivity(context, title, url);
    }
}
