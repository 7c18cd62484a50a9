/*
 * Shows one piece of message text styled from the same JSON object: background, font color, bold
 * flag and an optional border. A tap runs the object's action. render is called from the
 * constructor after rootData and msgModel are set, so subclasses that override it can read both.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.ColorUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.UnitConverter;

import org.json.JSONObject;

public class TTextView extends TextView implements View.OnClickListener{
    protected MessageModel msgModel;
    protected JSONObject rootData;
    public TTextView(Context context, MessageModel msgModel, JSONObject data) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.setOnClickListener(this);
        this.msgModel = msgModel;
        this.rootData = data;
        render();
    }

    @Override
    public void onClick(View v) {
        BaseLinearItemView.invokeAction(getContext(), this.msgModel, this.rootData);
    }

    public void render() {
        try {
            // Padding of 2dp on the left and right, converted to pixels for this display.
            int paddingLR = UnitConverter.dip2px(getContext(), 2);
            String bgcolorString = JsonUtil.getString(rootData, "bgcolor");
            String fontColorString = JsonUtil.getString(rootData, "font_color");
            String borderColorString = JsonUtil.getString(rootData, "border_color", null);
            Boolean fontBold = JsonUtil.getBoolean(rootData, "font_bold", false);
            // The second arguments are the fallback colors: a transparent white background and
            // black text.
            int bgcolor = ColorUtil.parseColor(bgcolorString, 0x00FFFFFF);
            int fontColor = ColorUtil.parseColor(fontColorString, Color.BLACK);
            this.setBackgroundColor(bgcolor);
            this.setTextColor(fontColor);
            if(fontBold){
                this.getPaint().setFakeBoldText(true);
            }
            this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // Unlike in the grid and form views, content is used directly as the text here, not
            // parsed as JSON.
            this.setText(rootData.getString("content"));
            this.setPadding(paddingLR, 0, paddingLR, 0);
            // A border replaces the plain background with a rectangle that has a 2-pixel stroke
            // and the same fill, so the background color is kept.
            if(!TextUtils.isEmpty(borderColorString)){
                int borderColor = ColorUtil.parseColor(borderColorString);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setStroke(2, borderColor);
                drawable.setColor(bgcolor);
                try {
                    setBackground(drawable);
                } catch (NoSuchMethodError e) {
                    // setBackground is missing on older platforms
                    setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
