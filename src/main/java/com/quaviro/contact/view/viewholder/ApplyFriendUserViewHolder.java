/*
 * Binds one friend-request row: the target's name, the request text, an avatar and a status label.
 * setModel picks the label from whether the target is already a friend and whether this side
 * received the request, and only the receiver case gets a clickable label. Clicking it shows a
 * blocking progress dialog and runs ContactHelper.approveFriend off the main thread. The dialog
 * reports the outcome, and on success the same model is rebound so the label is recomputed.
 * Tapping the row itself opens the target user's card.
 */
package com.quaviro.contact.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.ProgressDialog;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApplyFriendUserViewHolder extends RecyclerView.ViewHolder
{
    protected ApplyFriendUserModel model;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView contentView;
    protected TextView statusView;

    protected Context context;

    public ApplyFriendUserViewHolder(Context context)
    {
        // The layout is inflated without a parent, so the root has no layout params, and
        // initialize supplies full width and wrapped height.
        this(LayoutInflater.from(context).inflate(R.layout.apply_friend_user_view_holder, null));
    }

    public ApplyFriendUserViewHolder(View v)
    {
        super(v);
        context = v.getContext();
        initialize();
    }


    protected void initialize()
    {
        // Params are filled only when absent, so a view inflated into a parent keeps its own.
        if(itemView.getLayoutParams() == null)
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        photoView = (ImageView)itemView.findViewById(R.id.photo_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);
        contentView = (TextView)itemView.findViewById(R.id.content_view);
        statusView = (TextView)itemView.findViewById(R.id.status_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads model at click time, so it follows whatever setModel bound last, and
                // setModel must have run before the first click.
                ModuleApiManager.getContactApi().startContactUserCardActivity(context, model.getTargetUserId());
            }
        });
    }

    /**
     * Field initializers run after super(v) returns but before the rest of the constructor body,
     * so this listener already exists when setModel attaches it.
     */
    protected View.OnClickListener onStatusViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("提交中...");
            // Not cancelable, so the dialog stays up until the request ends in success or error.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The request runs on the io scheduler and results come back on the main thread, which
            // the dialog calls and setModel need.
            ContactHelper.approveFriend(model)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Shows the text CustomException.formatMessage builds from the error,
                            // with a fixed fallback message passed in.
                            progressDialog.error(CustomException.formatMessage(e, "提交失败！"), null);
                        }

                        @Override
                        public void onNext(Object obj) {
                            progressDialog.success("提交成功！", null);
                            // Rebinding with the same model re-evaluates DUserModel.isFriend, so
                            // the label switches to the disabled friend state once that check
                            // reports true.
                            setModel(model);
                        }
                    });
        }
    };



    public void setModel(ApplyFriendUserModel model)
    {
        this.model = model;
        nameView.setText(model.getTargetUserName());
        contentView.setText(model.getContent());
        ModuleApiManager.getContactApi().setAvatar(photoView, 1, model.getTargetUserId(), model.getTargetUserName());
        // Friend status wins over direction, so a friend is shown disabled whichever side sent the
        // request.
        if(DUserModel.isFriend(model.getTargetUserId())){
            statusView.setText("已添加");
            statusView.setEnabled(false);
            // The listener is cleared as well as disabled because holders are recycled and could
            // otherwise keep the accept listener from an earlier row.
            statusView.setOnClickListener(null);
        }
        else if(model.isReceiver()){
            statusView.setText("接受");
            statusView.setEnabled(true);
            statusView.setOnClickListener(onStatusViewClickListener);
        }else {
            statusView.setText("待验证");
            statusView.setEnabled(false);
            statusView.setOnClickListener(null);
        }
    }

    public ApplyFriendUserModel getModel()
    {
        return model;
    }
}
