/*
 * Builds a chat cell that has a receiver side and a self side, with an avatar, a name, a content
 * area and, for own messages, send-status indicators with a resend action. The call order matters:
 * initialize inflates the side-specific cell and finds its views; subclasses then call
 * setContentView, which swaps in their content and runs the matching side hook; setMessageEntity
 * then sets the avatar and, for self messages, the status indicators. Resending marks the message
 * as sending, saves it, re-binds the view and then sends.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageService;

public class MessageOrientationViewHolder extends MessageViewHolder {

    protected ImageView photoView;
    protected TextView nameView;
    public ViewGroup contentLayout;

    public MessageOrientationViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter);
        // isReceiver is set only after the base constructor returns; createCellLayout still sees
        // the right value because the base constructor does not call initialize.
        this.isReceiver = isReceiver;
    }

    protected boolean isReceiver;

    /**
     * Subclasses override this to supply other layouts; the lookups in initialize expect
     * photo_view, name_view and content_layout ids, and findViewById gives null for any that are
     * missing.
     */
    protected View createCellLayout(){
        View cellLayout;
        if(isReceiver)
            cellLayout = layoutInflater.inflate(R.layout.chat_msg_other_cell, null);
        else
            cellLayout = layoutInflater.inflate(R.layout.chat_msg_self_cell, null);
        return cellLayout;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The cell is added to itemView before the lookups, because findViewById searches layout,
        // which is itemView.
        addContentViewToLayout(createCellLayout());
        this.photoView = (ImageView)this.layout.findViewById(R.id.photo_view);
        this.nameView = (TextView)this.layout.findViewById(R.id.name_view);
        this.contentLayout = (ViewGroup)this.layout.findViewById(R.id.content_layout);
    }

    protected View contentView;
    protected void initOtherAfterSetContentView(){}
    protected View sendStatusSending;
    protected View sendStatusFailed;
    /**
     * Runs only for self-side cells, so the send-status views exist only there; the self layout
     * must contain send_status_failed, or setOnClickListener throws NullPointerException.
     */
    protected void initSelfAfterSetContentView(){
        sendStatusSending = layout.findViewById(R.id.send_status_sending);
        sendStatusFailed = layout.findViewById(R.id.send_status_failed);
        sendStatusFailed.setOnClickListener(reSendClickListener);
    }

    protected void setContentView(View contentView){
        this.contentView = contentView;
        // Clearing first keeps exactly one content view even if setContentView runs more than once
        // on a holder.
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(contentView);

        // The side hooks run after the content is attached, so subclasses must assign the views
        // the hooks touch before calling setContentView.
        if(isReceiver)
            initOtherAfterSetContentView();
        else
            initSelfAfterSetContentView();
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        super.setMessageEntity(msgEntity);
        // The avatar is chosen from the sender's type, id and name on the bound message.
        setUserInfoViews();

        // Status indicators are updated only for self messages, because only the self hook looks
        // them up; on a receiver cell they are null.
        if(!isReceiver)
            setMessageEntityOnSelf();
    }

    protected void setUserInfoViews(){
        ModuleApiManager.getContactApi().setAvatar(photoView, msgEntity.getFromType(), msgEntity.getFromId(), msgEntity.getFromName());
    }
    protected void setMessageEntityOnSelf(){
        setSendStatusViews();
    }

    // Send status 1 shows the sending indicator, 2 shows the failed indicator
    protected void setSendStatusViews() {
        if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
            sendStatusSending.setVisibility(View.VISIBLE);
            sendStatusFailed.setVisibility(View.GONE);
        } else if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_FAIL) {
            sendStatusSending.setVisibility(View.GONE);
            sendStatusFailed.setVisibility(View.VISIBLE);
        } else {
            // Any status other than sending or failed, such as a sent message, hides both
            // indicators.
            sendStatusSending.setVisibility(View.GONE);
            sendStatusFailed.setVisibility(View.GONE);
        }
    }

    /**
     * Attached only to the failed indicator, so a resend can only start from a failed self
     * message.
     */
    View.OnClickListener reSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sending status is saved and shown before the send, so the sending indicator
            // appears at once.
            msgEntity.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
            msgEntity.update();
            refresh();
            MessageService.getClient().sendDMessage(msgEntity, null, null);
        }
    };
}
