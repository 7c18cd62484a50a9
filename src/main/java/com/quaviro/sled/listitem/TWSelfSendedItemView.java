/*
 * Builds a list row for a process instance the user started, showing its title, start time,
 * approval status and the users it is waiting on. getView reuses or creates a row, and setModel
 * binds a TWShortProcInstModel. Tapping the row opens TWProcInstDetailFragment with the title and
 * the instance id from the stored model, so binding must come first. A finished instance shows its
 * end user. Otherwise the next candidates come from the business data, and no users are shown when
 * that data is missing.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.link.model.TWShortProcInstModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.TWProcInstDetailFragment;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.UsersPhotoView;

public class TWSelfSendedItemView extends FrameLayout {

    public TWSelfSendedItemView(Context context) {
        super(context);

        // Inflated without a parent and added as the only child, so the lookups below search
        // through it.
        itemView = LayoutInflater.from(context).inflate(com.quaviro.sled.teamwork.R.layout.tw_self_sended_list_item_view, null);
        addView(itemView);
        usersPhotoView = (UsersPhotoView)findViewById(com.quaviro.sled.teamwork.R.id.users_photo_view);
        nameView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.name_view);
        nextNamesView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.next_names_view);
        startTimeView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.start_time_view);
        statusView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.status_view);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), TWProcInstDetailFragment.class);
                intent.putExtra("title", model.getTitle());
                intent.putExtra("procInstId", model.getId());
                getContext().startActivity(intent);
            }
        });
    }

    protected View itemView;
    protected UsersPhotoView usersPhotoView;
    protected TextView nameView;
    protected TextView nextNamesView;
    protected TextView startTimeView;
    protected TextView statusView;

    protected TWShortProcInstModel model;

    public void setModel(TWShortProcInstModel model) {
        this.model = model;

        // A missing business data model or next-candidate ids when the status is not 10 shows no
        // users. Any other exception is printed, and the remaining views are not updated and can
        // keep a reused view's old text.
        try {
            String[] userIds = null;
            String userNames = "";
            // A finished status shows exactly one user, the end user, with that user's name.
            if (model.getStatus() == TeamWorkUtil.STATUS_FINISH) {
                userIds = new String[1];
                userIds[0] = model.getEndUserId();
                userNames = model.getEndUserName();
            } else if (model.getBusinessDataModel() != null
                    && model.getBusinessDataModel().getNextCanditatesIds() != null) {
                // Ids are split on ASCII or full-width commas, so "u1，u2" gives two ids. The names
                // stay one string.
                userIds = model.getBusinessDataModel().getNextCanditatesIds().split(",|，");
                userNames = model.getBusinessDataModel().getNextCanditatesNames();
            } else {
                // With no candidates, an empty id array clears the photos, and userNames stays the
                // empty string.
                userIds = new String[0];
            }
            usersPhotoView.setUserIds(userIds);
            nextNamesView.setText(userNames);
            nameView.setText(model.getTitle());
            startTimeView.setText(DateUtil.displayTime(model.getStartTime()));
            // The status view is styled from the raw status value through TeamWorkUtil.
            TeamWorkUtil.setApproveStatusView(statusView, model.getStatus());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null convertView must be a TWSelfSendedItemView. The same view object is returned
     * after binding.
     */
    public static View getView(Context context, View convertView, TWShortProcInstModel model) {
        if(convertView == null)
            convertView = new TWSelfSendedItemView(context);
        TWSelfSendedItemView itemView = (TWSelfSendedItemView)convertView;
        itemView.setModel(model);
        return convertView;
    }
}
