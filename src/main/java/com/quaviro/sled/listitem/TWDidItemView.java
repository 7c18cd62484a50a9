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

public class TWDidItemView extends FrameLayout {

    public TWDidItemView(Context context) {
        super(context);

        // Inflated without a parent and added as the only child, so the later findViewById lookups
        // search through it.
        itemView = LayoutInflater.from(context).inflate(com.quaviro.sled.teamwork.R.layout.tw_did_list_item_view, null);
        addView(itemView);
        usersPhotoView = (UsersPhotoView)findViewById(com.quaviro.sled.teamwork.R.id.users_photo_view);
        nameView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.name_view);
        descriptionView = findViewById(com.quaviro.sled.teamwork.R.id.description_view);

        nextNamesView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.next_names_view);
        startTimeView = (TextView)findViewById(com.quaviro.sled.teamwork.R.id.start_time_view);
        todoTypeView = (TextView) findViewById(com.quaviro.sled.teamwork.R.id.todo_type_view);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), TWProcInstDetailFragment.class);
                intent.putExtra("title", model.getTitle());
                intent.putExtra("procInstId", model.getId());
                intent.putExtra("actName", model.getActName());
                getContext().startActivity(intent);
            }
        });
    }

    protected View itemView;
    protected UsersPhotoView usersPhotoView;
    protected TextView nameView;
    protected View descriptionView;
    protected TextView nextNamesView;
    protected TextView startTimeView;
    protected TextView todoTypeView;

    protected TWShortProcInstModel model;

    public void setModel(TWShortProcInstModel model) {
        this.model = model;

        // Any exception is printed and the user photos and names are cleared. This includes a null
        // business data model when the status is not 10.
        try {
            nameView.setText(model.getTitle());
            startTimeView.setText(DateUtil.displayTime(model.getProcessTime()));
            TeamWorkUtil.setTodoTypeView(todoTypeView, model.getTodoType());
            String[] userIds = null;
            String userNames = "";
            // A finished status shows exactly one user, the end user, with that user's name. Every
            // other status takes the next candidates instead.
            if (model.getStatus() == TeamWorkUtil.STATUS_FINISH) {
                userIds = new String[1];
                userIds[0] = model.getEndUserId();
                userNames = model.getEndUserName();
            } else {
                // Ids are split on either an ASCII or a full-width comma, so "a,b，c" gives three
                // ids: a, b and c. The names are shown as one string and are not split.
                userIds = model.getBusinessDataModel().getNextCanditatesIds().split(",|，");
                userNames = model.getBusinessDataModel().getNextCanditatesNames();
            }
            usersPhotoView.setUserIds(userIds);
            nextNamesView.setText(userNames);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Clearing the photos and names keeps a recycled row from showing the previous model's
            // users. Whatever the title, time and type views got before the exception stays.
            usersPhotoView.setUserIds(new String[0]);
            nextNamesView.setText("");
        }
    }

    /**
     * A non-null convertView must be a TWDidItemView. The same view object is returned after
     * binding.
     */
    public static View getView(Context context, View convertView, TWShortProcInstModel model) {
        if(convertView == null)
            convertView = new TWDidItemView(context);
        TWDidItemView itemView = (TWDidItemView)convertView;
        itemView.setModel(model);
        return convertView;
    }
}
