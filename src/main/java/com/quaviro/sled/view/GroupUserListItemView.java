/*
 * Binds one group member to a list row and shows the member's name, organisation, avatar, a
 * disabled mark and, on the logged-in user's own row, an owner or admin label. setMode picks the
 * SlideView page. Page 0 shows the selection control, tinted red for mode 1 and green for mode 2.
 * Page 1 is used for any other mode and for members that cannot be picked. setModel must run
 * before setMode with mode 1 or 2, because those branches read model's owner and admin flags.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

public class GroupUserListItemView extends FrameLayout {
    public SlideView slideView;
    public View itemView;
    public ImageView photoView;
    public TextView nameView;
    public TextView orgView;
    public TextView levelView;
    public CheckedTextView selectView;
    public View disableView;
    public DGroupUserRelationModel model;
    /**
     * 1 and 2 choose red or green selection. Other values mean no selection.
     */
    protected int mode;
    public DUserModel userModel;

    public GroupUserListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GroupUserListItemView(Context context) {
        super(context);
        initialize();
    }

    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.contact_group_users_list_item,
                this);
        slideView = (SlideView) findViewById(R.id.slide_view);
        itemView = findViewById(R.id.item_view);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        orgView = (TextView) findViewById(R.id.org_view);
        levelView = (TextView) findViewById(R.id.level_view);
        selectView = (CheckedTextView) findViewById(R.id.select_view);
        disableView = findViewById(R.id.disable_view);
        // Dragging is turned off, so the page changes only through setMode.
        slideView.setCanDrag(false);
    }

    public void setModel(DGroupUserRelationModel model) {
        this.model = model;
        String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        nameView.setText(model.getName());
        // Clears the organisation and disabled mark first, so a member with no DUserModel shows
        // neither.
        orgView.setText(null);
        disableView.setVisibility(View.GONE);
        userModel = DUserModel.getUserById(model.getUserId());
        if (userModel != null) {
            orgView.setText(userModel.getOrgName());
            disableView.setVisibility(userModel.isEnable() ? View.GONE : View.VISIBLE);
        }
        // Applies the tint of the current mode again when a new model is bound. Any other mode
        // keeps the previous background.
        if (mode == 1) {
            selectView.setBackgroundResource(R.drawable.ic_selected_red);
        } else if (mode == 2) {
            selectView.setBackgroundResource(R.drawable.ic_selected_green);
        }
        levelView.setVisibility(View.GONE);
        // The label appears only on the logged-in user's own row, and owner is checked before
        // admin.
        if (model.getUserId().equals(loginUserId)) {
            if (model.isOwner()) {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("群主");
            } else if (model.isAdmin()) {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("管理员");
            }
        }
        setEnabled(true);
        ContactAvatarManager.getInstance().setAvatar(photoView, 1, model.getUserId(), model.getName());
    }

    public void setMode(int mode, Integer duration) {
        // Uses isManager true, which allows admins to be selected in mode 1.
        setMode(mode, duration, true);
    }

    public void setMode(int mode, Integer duration, boolean isManager) {
        this.mode = mode;
    	setEnabled(true);
        if (mode == 1) {
            // Owners can never be selected. A non-manager also cannot select admins. Unselectable
            // rows hide the selection control.
            boolean canSelect = isManager ? !model.isOwner() : !model.isAdmin() && !model.isOwner();
            if (canSelect) {
                slideView.setCurrentItem(0, duration);
                selectView.setBackgroundResource(R.drawable.ic_selected_red);
            } else {
                slideView.setCurrentItem(1, duration);
            }
        } else if (mode == 2) {
            if (!model.isOwner()) {
                slideView.setCurrentItem(0, duration);
                selectView.setBackgroundResource(R.drawable.ic_selected_green);
            } else {
                slideView.setCurrentItem(1, duration);
            }
        } else {
            slideView.setCurrentItem(1, duration);
        }
    }
}
