/*
 * Shows a location message as a bubble with an address label, and opens BDLocationViewFragment
 * through NormalFragmentActivity when the bubble is tapped. initialize inflates the location
 * content and passes it to setContentView, which in the parent runs one of the two padding hooks
 * depending on which side the message is on. setMessageEntity fills the label from the bound
 * message, and onClick reads the coordinates and address from that same message to build the
 * intent.
 */
package com.quaviro.message.view.viewholder;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.activity.BDLocationViewFragment;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.LocationMessageContent;
import com.quaviro.sled.util.UnitConverter;

public class LocationMessageViewHolder extends MessageOrientationInversionBubbleViewHolder implements View.OnClickListener {
    protected ImageView locationBgView;
    protected TextView locationAddrView;
    protected LocationMessageContent messageContent;

    public LocationMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_location, null);
        locationBgView = (ImageView)contentView.findViewById(R.id.location_bg_view);
        locationAddrView = (TextView)contentView.findViewById(R.id.location_addr_view);
        setContentView(contentView);
        // The listener goes on the inflated content rather than on itemView, so only taps inside
        // the bubble content open the location screen.
        contentView.setOnClickListener(this);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        // Receiver-side cells get 10dp of left padding on the address label; self-side cells get
        // the same amount on the right instead, in initSelfAfterSetContentView below.
        int padding = UnitConverter.dip2px(context, 10);
        locationAddrView.setPadding(padding, locationAddrView.getPaddingTop(), locationAddrView.getPaddingRight(), locationAddrView.getPaddingBottom());
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        int padding = UnitConverter.dip2px(context, 10);
        locationAddrView.setPadding(locationAddrView.getPaddingLeft(), locationAddrView.getPaddingTop(), padding, locationAddrView.getPaddingBottom());
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        super.setMessageEntity(msgEntity);
        // The cast requires the bound message to carry a LocationMessageContent; any other content
        // type throws ClassCastException here.
        messageContent = (LocationMessageContent)msgEntity.getMessageContent();
        // A null or empty address falls back to a text that shows the raw longitude and latitude,
        // so the label is never blank.
        if(TextUtils.isEmpty(messageContent.getAddr()))
            locationAddrView.setText("未获取到地名(经度:" + messageContent.getLongitude() + ", 纬度:" + messageContent.getLatitude() + ")");
        else
            locationAddrView.setText(messageContent.getAddr());
    }

    @Override
    public void onClick(View v) {
        // The content is read again from msgEntity so the tap always uses the message currently
        // bound to this recycled holder.
        messageContent = (LocationMessageContent)msgEntity.getMessageContent();
        Intent intent = NormalFragmentActivity.makeIntent(context, BDLocationViewFragment.class);
        // The screen reads these three extras by key: longitude, latitude and addr; the address
        // may be null or empty.
        intent.putExtra("longitude", messageContent.getLongitude());
        intent.putExtra("latitude", messageContent.getLatitude());
        intent.putExtra("addr", messageContent.getAddr());
        context.startActivity(intent);
    }
}
