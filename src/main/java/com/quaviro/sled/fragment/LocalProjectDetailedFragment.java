/*
 * Shows one project topic read from the host intent: its name, its description and a grid of
 * member tiles. The user can edit the description, add members through a contact selector, and
 * remove members in a delete mode. The topic's member ids are turned into DUserModel entries in
 * blogAccountDetailed, followed by a "del" tile when there is at least one member and an "add"
 * tile that is always present; the grid adapter reads that list directly. Tapping the "del" tile
 * flips it in two rotation halves between its two images, and mStartAnimView, which ends on the
 * image now showing, decides whether a member tap opens a profile card or deletes. Results from
 * the selector and the description editor come back through onActivityResult and update both the
 * model and the grid, and leaving the screen hands the changed model back to the caller.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.MicroblogPhotoUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.RotatedAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * The click listeners, the grid adapter and the animation callbacks all share the fields below, so
 * a change to mStartAnimView, status or blogAccountDetailed in one place changes what the others
 * do.
 */
public class LocalProjectDetailedFragment extends CMBaseFragment {

    private ImageView backView;

    /**
     * Request code for the multi-contact selector opened by the "add" tile; its result replaces
     * the member list in onActivityResult.
     */
    public static final int addContact = 0x100;

    /**
     * Request code for the description editor; its result updates the description text and the
     * model.
     */
    public static final int PRI_DET = 0x101;

    private GridView detailedContactsGridView;
    private LinearLayout myProjectDetailed;
    private LinearLayout projectInDynamic;
    private boolean isOwner = true;//判断是否是创建者
    private GridBaseAdapter gridBaseAdapter = null;


    private TextView actProjectDetails, actProjectName;
    /**
     * Taken from the tapped "del" tile on each tap, so SwapViews and getView compare against that
     * tile's two faces.
     */
    private ImageView imgLinkmanChange = null;
    private ImageView closeImageView = null;

    /**
     * Null until the "del" tile is first tapped. After that it is compared by reference: equal to
     * imgLinkmanChange means delete mode is off, and any other view means it is on.
     */
    private ImageView mStartAnimView = null;
    private View mContainer = null;

    /**
     * Milliseconds for each half of the flip, so one full flip takes about 1000 ms.
     */
    private int mDuration = 500;
    private float mCenterX = 0;
    private float mCenterY = 0;
    private float mDepthZ = 0;
    /**
     * Counts finished first halves; its parity chooses which face SwapViews shows.
     */
    private int mIndex = 0;

    private BlogProjectTopicModel blogProjectTopicModel = null;
    /**
     * Tile data for the grid. Member entries come first, in the same order as the topic's id list,
     * then the "del" and "add" sentinels.
     */
    private List<DUserModel> blogAccountDetailed = new ArrayList<DUserModel>();
    /**
     * Flips on every "del" tap: 0 means the next tap enters delete mode, 1 means it leaves it.
     */
    private int status = 0;
    private BlogAccountModel accountModel = null;

    public static final int LOCAL_PRO_ALERT = 0x102;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The model may be absent; loadData then leaves the views and the tile list empty, so the
        // grid shows no tiles at all.
        blogProjectTopicModel = (BlogProjectTopicModel) getIntent().getSerializableExtra("projectTopicModel");
        return inflater.inflate(R.layout.ui_activity_project_detailed_true, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadData writes into views bound in initViews, so those views must already exist at this
        // point.
        loadData();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private void back() {
        // Hands the possibly edited model back under the same key it was read from, so the caller
        // sees added or removed members and a new description.
        Intent intent = new Intent();
        intent.putExtra("projectTopicModel", blogProjectTopicModel);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void loadData() {
        // The logged-in account is fetched on every load; its instance id is what marks the user's
        // own tile throughout the class.
        accountModel = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
        if (blogProjectTopicModel != null) {

            //项目名称
            actProjectName.setText(blogProjectTopicModel.getTitle());
            //项目详情
            if (!StringUtil.isNullOrWhiteSpace(blogProjectTopicModel.getTopicDescription())) {
                // Set only when the description is not blank, so a blank one leaves the layout's
                // default text in place.
                actProjectDetails.setText(blogProjectTopicModel.getTopicDescription());
            }

            blogAccountDetailed.clear();
            // Rebuilt in id order, so tile i is the member with id i. With ids [a, b, c], tiles 0
            // to 2 are a, b and c.
            for (int i = 0; i < blogProjectTopicModel.getBlogAccount().size(); i++) {
                DUserModel userModel = DUserModel.getUserById(blogProjectTopicModel.getBlogAccount().get(i));
                blogAccountDetailed.add(userModel);
            }
            // Must run after the members are added, since the sentinels have to come last.
            administratorControl();
            if (gridBaseAdapter != null)
                gridBaseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加删除权限控制
     */
    private void administratorControl() {
        // With 3 members this gives 5 tiles: 0 to 2 are members, 3 is "del" and 4 is "add". With
        // no members it gives only the "add" tile.
        if (blogAccountDetailed.size() != 0) {
            DUserModel userModel = new DUserModel();
            userModel.setUserId("del");
            blogAccountDetailed.add(userModel);
        }
        DUserModel userModel = new DUserModel();
        userModel.setUserId("add");
        blogAccountDetailed.add(userModel);
    }


    @Override
    protected void initViews() {
        super.initViews();
        backView = (ImageView) rootView.findViewById(R.id.back_view);

        detailedContactsGridView = (GridView) findViewById(R.id.detailed_contacts_layout);
        myProjectDetailed = (LinearLayout) rootView.findViewById(R.id.my_project_detailed);
        // One listener serves both rows and picks its action by view id.
        myProjectDetailed.setOnClickListener(linearLayoutClick);
        //项目详情
        actProjectDetails = (TextView) rootView.findViewById(R.id.act_project_details);

        //项目名称
        actProjectName = (TextView) rootView.findViewById(R.id.act_project_name);

        //我的动态
        projectInDynamic = (LinearLayout) rootView.findViewById(R.id.project_in_dynamic);
        projectInDynamic.setOnClickListener(linearLayoutClick);


        gridBaseAdapter = new GridBaseAdapter();
        detailedContactsGridView.setAdapter(gridBaseAdapter);
        // A fully transparent selector, so tapped tiles show no highlight.
        detailedContactsGridView.setSelector(new ColorDrawable(0x00000000));
        detailedContactsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sentinel tiles are recognised by their literal ids "del" and "add"; every other
                // entry is a member.
                DUserModel userModel = blogAccountDetailed.get(position);
                if (userModel.getUserId().equals("del")) {
                    imgLinkmanChange = (ImageView) view.findViewById(R.id.img_linkman);
                    imgLinkmanChange.setImageResource(R.drawable.micro_contact_group_start_remove_user);
                    closeImageView = (ImageView) view.findViewById(R.id.close_image_view);
                    mContainer = view.findViewById(R.id.container);
                    // Entering delete mode flips from the remove-user image; leaving it flips from
                    // the close image.
                    if (status == 0){
                        status =1;
                        mStartAnimView = imgLinkmanChange;
                    }else {
                        status = 0;
                        mStartAnimView =closeImageView;
                    }

                    // Child views are indexed from the first visible item. Tiles off screen have
                    // no child; getView gives them their badge when they are shown.
                    for (int i = 0; i < parent.getCount(); i++) {
                        View v = parent.getChildAt(i - parent.getFirstVisiblePosition());
                        if (position == i) {
                            // Integer division before the widening to float, so a 121-pixel-wide
                            // container gives a centre of 60.
                            mCenterX = mContainer.getWidth() / 2;
                            mCenterY = mContainer.getHeight() / 2;
                            // Only the first half of the flip starts here; DisplayNextView and
                            // SwapViews swap the face and finish it.
                            applyRotation(mStartAnimView, 0, 90);
                        } else if (v != null) {
                            ImageView delImage = (ImageView) v.findViewById(R.id.delete_img_view);
                            // mStartAnimView has not flipped yet, so equal to imgLinkmanChange
                            // here means delete mode is being entered and badges are shown.
                            if (mStartAnimView == imgLinkmanChange) {
                                    // The last index is the "add" tile, which never gets a badge;
                                    // with 3 members that is index 4.
                                    if (i != parent.getCount() - 1) {
                                        if (i != parent.getCount() - 1) {
                                            // The user's own tile never gets a delete badge.
                                            if (accountModel.getAccountInstanceId().equals(blogAccountDetailed.get(i).getUserId())) {
                                                delImage.setVisibility(View.GONE);
                                            } else {
                                                delImage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                }
                            } else {
                                // Leaving delete mode hides every visible badge.
                                delImage.setVisibility(View.GONE);
                            }

                        }
                    }
                } else if (userModel.getUserId().equals("add")){
                    ArrayList<String> projectAccount = new ArrayList<>();
                    ArrayList<String> userDel = new ArrayList<>();
                    // userDel holds only the current user's id, and projectAccount holds every
                    // other member id. Both go to the selector together.
                    userDel.add(accountModel.getAccountInstanceId());
                    for (int i = 0; i < blogProjectTopicModel.getBlogAccount().size(); i++){
                        if (!accountModel.getAccountInstanceId().equals(blogProjectTopicModel.getBlogAccount().get(i))){
                            projectAccount.add(blogProjectTopicModel.getBlogAccount().get(i));
                        }
                    }
                    // The selection comes back in onActivityResult under addContact.
                    ModuleApiManager.getContactApi().
                            startContact2MulitSelectorActivity(getActivity(),addContact, "添加成员",
                                                0xffbf, null, projectAccount, null, null,
                                                null, userDel,null ,null ,null);

                }else {
                    // The "del" tile has never been tapped, so a member tap always opens the
                    // profile card.
                    if (mStartAnimView == null) {
                        ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getActivity(), blogAccountDetailed.get(position).getName(), blogAccountDetailed.get(position).getUserId(), 3);
                    }else {
                        // Position can index the id list directly because member tiles come before
                        // the sentinels. Tapping your own tile while mStartAnimView is set does
                        // nothing.
                        if (!accountModel.getAccountInstanceId().equals(blogProjectTopicModel.getBlogAccount().get(position))) {
                            // Delete mode is off after at least one round trip of flips, so the
                            // tap opens the card.
                            if (mStartAnimView == imgLinkmanChange){
                                ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getActivity(), blogAccountDetailed.get(position).getName(), blogAccountDetailed.get(position).getUserId(), 3);
                        }else  {
                            // The last remaining member cannot be removed.
                            if (blogProjectTopicModel.getBlogAccount().size() == 1) {
                                Toast.makeText(getActivity(), "项目成员为1个,此成员不能删除", Toast.LENGTH_SHORT).show();
                            } else {
                                status = 1;
                                // The tapped position is both the tile index and the id index.
                                delProjectMember(position);
                            }
                        }
                        }
                    }
                }
            }
        });
    }

    private View.OnClickListener linearLayoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.my_project_detailed) {
                // The editor gets the current name and description; its reply is read under
                // PRI_DET in onActivityResult.
                Intent intent = NormalFragmentActivity.makeIntent(LocalProjectDetailedFragment.this.getActivity(), ProjectDescribeAltersFragment.class);
                intent.putExtra("projectDet", actProjectDetails.getText().toString());
                // The literal string "null" is passed as the topic id, not a null reference.
                intent.putExtra("topicId", "null");
                intent.putExtra("projectName",actProjectName.getText().toString());
                LocalProjectDetailedFragment.this.startActivityForResult(intent, PRI_DET);
            } else if (view.getId() == R.id.project_in_dynamic) {
                // Nothing opens until the login account has been loaded.
                if (accountModel != null) {
                    BlogHelper.startTweetProjectActivity(getActivity(), blogProjectTopicModel, accountModel);
                }
            }
        }
    };

    private View.OnClickListener viewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the blog detail screen with an empty blog id.
            Intent bDetailIntent = NormalFragmentActivity.makeIntent(LocalProjectDetailedFragment.this.getActivity(), BlogDetailFragment.class);
            bDetailIntent.putExtra("blogId", "");
            LocalProjectDetailedFragment.this.startActivity(bDetailIntent);
        }
    };

    /**
     * 删除成员
     */
    private void delProjectMember(int position) {
        // Removes the id from the model itself, so back() returns the smaller list.
        blogProjectTopicModel.getBlogAccount().remove(position);
        blogAccountDetailed.clear();
        for (int i = 0; i < blogProjectTopicModel.getBlogAccount().size(); i++) {
            DUserModel userModel = DUserModel.getUserById(blogProjectTopicModel.getBlogAccount().get(i));
            blogAccountDetailed.add(userModel);
        }
        administratorControl();
        // Setting the adapter again makes the grid rebind every tile through getView, so each
        // badge and the "del" face follow the current mode.
        detailedContactsGridView.setAdapter(gridBaseAdapter);
        gridBaseAdapter.notifyDataSetChanged();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the model and the grid unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == addContact) {

                ArrayList<String> blogAccountList;
                if (data == null) {
                    // A missing reply clears the project's members, leaving only the "add" tile.
                    blogAccountList = new ArrayList<String>();
                } else {
                    // the contact selector hands the picked users back as SelectorModels: their ids are the members
                    blogAccountList = new ArrayList<String>();
                    for (SelectorModel user : (ArrayList<SelectorModel>) data.getSerializableExtra("user"))
                        blogAccountList.add(user.getId());
                }
                // The old list object is emptied before it is replaced, so any other holder of
                // that list also sees it empty.
                blogProjectTopicModel.getBlogAccount().clear();
                // The selection replaces the whole member list; it is not merged with the old one.
                blogProjectTopicModel.setBlogAccount(blogAccountList);
                blogAccountDetailed.clear();
                for (int i = 0; i < blogProjectTopicModel.getBlogAccount().size(); i++) {
                    DUserModel userModel = DUserModel.getUserById(blogProjectTopicModel.getBlogAccount().get(i));
                    blogAccountDetailed.add(userModel);
                }
                administratorControl();
                detailedContactsGridView.setAdapter(gridBaseAdapter);
                gridBaseAdapter.notifyDataSetChanged();
            } else if(requestCode == PRI_DET){
                // The editor replies with the text under "projectDet". It is stored in the view
                // and the model so that back() returns it.
                String det = data.getStringExtra("projectDet");
                actProjectDetails.setText(det);
                blogProjectTopicModel.setTopicDescription(det);

            }
        }


    }


    /**
     * Caches a tile's child views so that recycled tiles skip the lookups.
     */
    private class ViewHolder {
        TextView cyName;
        ImageView imgLinkman;
        ImageView delImage;
        ImageView closeImageView;

    }

    /**
     * Draws tiles straight from blogAccountDetailed, so callers must rebuild that list before
     * notifying or resetting the adapter.
     */
    private class GridBaseAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return blogAccountDetailed.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the click handler reads blogAccountDetailed instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A tile is inflated only when no recycled view is offered; otherwise its holder comes
            // back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pro_detailed_linkman_item, parent, false);
                viewHolder.imgLinkman = (ImageView) convertView.findViewById(R.id.img_linkman);
                viewHolder.delImage = (ImageView) convertView.findViewById(R.id.delete_img_view);
                viewHolder.closeImageView = (ImageView) convertView.findViewById(R.id.close_image_view);
                viewHolder.cyName = (TextView) convertView.findViewById(R.id.cy_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DUserModel userModel = blogAccountDetailed.get(position);
            // The "add" tile shows only the add icon, with no name and no badge.
            if (userModel.getUserId().equals("add")) {
                viewHolder.cyName.setVisibility(View.GONE);
                viewHolder.delImage.setVisibility(View.GONE);
                viewHolder.imgLinkman.setImageResource(R.drawable.micro_contact_group_add_user);

            } else if (userModel.getUserId().equals("del")) {
                viewHolder.cyName.setVisibility(View.GONE);
                // Before the first tap the "del" tile shows the remove-user image. After that, its
                // face follows mStartAnimView, so tiles rebuilt by setAdapter keep the current
                // mode.
                if (mStartAnimView == null) {
                    viewHolder.imgLinkman.setImageResource(R.drawable.micro_contact_group_start_remove_user);
                    viewHolder.imgLinkman.setVisibility(View.VISIBLE);
                }else {
                    if (mStartAnimView == imgLinkmanChange) {
                        viewHolder.imgLinkman.setVisibility(View.VISIBLE);
                        viewHolder.imgLinkman.setImageResource(R.drawable.micro_contact_group_start_remove_user);
                        viewHolder.closeImageView.setVisibility(View.GONE);
                    }else {
                        viewHolder.imgLinkman.setVisibility(View.GONE);
                        viewHolder.closeImageView.setVisibility(View.VISIBLE);
                    }
                }
                viewHolder.delImage.setVisibility(View.GONE);
            } else {
                // Member tiles show a photo and a name. The delete badge appears only in delete
                // mode and never on the user's own tile.
                MicroblogPhotoUtil.setMicroblogUserPhoto(userModel, viewHolder.imgLinkman);
                viewHolder.cyName.setVisibility(View.VISIBLE);
                viewHolder.cyName.setText(userModel.getName());
                if (mStartAnimView ==null){
                    viewHolder.delImage.setVisibility(View.GONE);
                }else if(mStartAnimView == imgLinkmanChange){
                    viewHolder.delImage.setVisibility(View.GONE);
                }else if (accountModel.getAccountInstanceId().equals(userModel.getUserId())) {
                        viewHolder.delImage.setVisibility(View.GONE);
                }else {
                    viewHolder.delImage.setVisibility(View.VISIBLE);
                }

            }
            return convertView;
        }

    }

    /**
     * Setup a new 3D rotation on the given view.
     *
     * @param myStartAnimView
     *            the view to rotate
     * @param start
     *            the start angle at which the rotation must begin
     * @param end
     *            the end angle of the rotation
     */
    private void applyRotation(View myStartAnimView ,float start, float end) {
        // Find the center of the container
        final float centerX = mCenterX;
        // Both centre values were set from the tapped tile's container just before this call.
        final float centerY = mCenterY;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final RotatedAnimation rotation =
                new RotatedAnimation(start, end, centerX, centerY, mDepthZ, true);
        // Fill-after keeps the view turned to 90 degrees, edge-on, until SwapViews replaces it.
        rotation.setDuration(mDuration);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // When this half ends, the listener schedules the face swap.
        rotation.setAnimationListener(new DisplayNextView());

        myStartAnimView.startAnimation(rotation);
    }


    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Posted to the container so the swap runs after the current animation callback
            // returns.
            mContainer.post(new SwapViews());
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }
    }

    /**
     * This class is responsible for swapping the views and start the second
     * half of the animation.
     */
    private final class SwapViews implements Runnable {
        @Override
        public void run() {
            // Both faces are hidden first so that only the chosen one becomes visible.
            imgLinkmanChange.setVisibility(View.GONE);
            closeImageView.setVisibility(View.GONE);
            mIndex++;
            // The first flip makes mIndex 1 and shows the close image, which means delete mode is
            // on. The second makes it 2 and shows the remove-user image again, which turns delete
            // mode off.
            if (mIndex % 2 == 0) {
                mStartAnimView = imgLinkmanChange;
            } else {
                mStartAnimView = closeImageView;
            }
            mStartAnimView.setVisibility(View.VISIBLE);
            mStartAnimView.requestFocus();

            // The second half turns from -90 back to 0 degrees and slows down as it lands.
            final RotatedAnimation rotation =
                    new RotatedAnimation(-90, 0, mCenterX, mCenterY, mDepthZ, false);
            rotation.setDuration(mDuration);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mStartAnimView.startAnimation(rotation);
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Sets the result and finishes the screen before the base class handles the back press.
        back();
        return super.onBackPressedIntercept();
    }

}
