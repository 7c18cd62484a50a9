/*
 * A text view drawn bold in dark grey. It writes font_bold and font_color into the caller's JSON
 * object before the base render reads them, overriding any values already there.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.util.TypedValue;

import com.quaviro.sled.model.MessageModel;

import org.json.JSONObject;

public class TitleView extends TTextView {
    public TitleView(Context context, MessageModel msgModel, JSONObject data) {
        super(context, msgModel, data);
    }

    @Override
    public void render(){
        try {
            rootData.put("font_bold", true);
            rootData.put("font_color", "#ff333333");
            super.render();
            this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
