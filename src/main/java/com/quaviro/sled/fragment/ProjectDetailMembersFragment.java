/*
 * Shows a project's member list and lets the owning account add members through a multi-select
 * contact picker or pick members to remove, sending each change to the server on a worker thread.
 * initData reads the project id, current account id and project model from the launching intent,
 * and usersList drives the adapter's rows. typeMode switches the list between browsing (0) and
 * delete selection (1); setMode changes the header slide view, clears selectedList on entering
 * selection, and rebinds the list. Both server calls show a progress dialog and apply their result
 * on the UI thread.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.SquareData;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProjectUserListItemView;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.Objects;

public class ProjectDetailMembersFragment extends CMBaseFragment {

    private View backView;
    private View optionView;
    private View okView;
    private ListView membersListView;
    protected SlideView headRightSlideView;
    private BaseAdapter adapter;
    /**
     * Project id sent with every add and delete request.
     */
    private String prjectId;
    private String accountId;
    private BlogProjectTopicModel detailsData;
    private ArrayList<String> usersList;
    private ProgressDialog progressDialog = null;

    /**
     * 0 means browsing, where a tap opens the member's microblog card; 1 means delete selection,
     * where a tap toggles the row's check. Any other value behaves like 0 in the row click
     * handler.
     */
    private int typeMode = 0;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The extras are read before the layout is inflated; detailsData must be present in the
        // intent, since getBlogAccount is called on it right away.
        initData();
        return inflater.inflate(R.layout.activity_project_members, null);
    }

    private void initData(){
        Intent intent = getIntent();
        prjectId = intent.getStringExtra("prjectId");
        accountId = intent.getStringExtra("accountId");
        detailsData = (BlogProjectTopicModel)intent.getSerializableExtra("detailsData");
        usersList = detailsData.getBlogAccount();
    }

    @Override
    protected void initViews() {
        super.initViews();
        headRightSlideView = (SlideView)findViewById(R.id.head_right_slide_view);
        backView=findViewById(R.id.back_view);
        optionView=findViewById(R.id.option_view);
        okView=findViewById(R.id.ok_view);
        membersListView =(ListView)findViewById(R.id.list_members);

        // Only the account whose id matches the project's account instance id keeps the header
        // slide view. INVISIBLE rather than GONE keeps its space in the header layout.
        if(!accountId.equals(detailsData.getAccountInstanceId())){
            headRightSlideView.setVisibility(View.INVISIBLE);
        }
        bindListView();
        ViewUtil.initListViewStyle(membersListView);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode, back leaves selection and returns to browsing instead of
                // closing the screen.
                if(typeMode!=0){
                    setMode(0);
                }else{
                    onBackPressed();
                }
            }
        });

        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionClick();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs at least one checked member; with none, a toast is shown and no
                // request is made.
                if(selectedList.size() ==0 ){
                    Toast.makeText(getActivity(),"请选择操作对象",Toast.LENGTH_SHORT).show();
                    return;
                }
                delProjectMember();
            }
        });

    }
    /**
     * User ids checked in delete selection mode, in the order they were checked. It is cleared
     * only when setMode enters a non-zero mode, so it still holds ids after a successful delete
     * until selection starts again.
     */
    protected ArrayList<String> selectedList = new ArrayList<>();
    private void bindListView(){
        // The adapter is built once; later calls only notify it, because getCount and getItem read
        // usersList and typeMode live.
        if(adapter !=null){
            adapter.notifyDataSetChanged();
            return;
        }
        adapter = new BGAdapter(){
            @Override
            protected int getPaddingLeftDip() {
                return 53;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                ProjectUserListItemView itemView = (ProjectUserListItemView) (convertView == null ?
                        new ProjectUserListItemView(getActivity()) : convertView);
                final DUserModel userModel = (DUserModel) getItem(position);
                // A recycled convertView may still be checked from another row, so every bound row
                // takes its checked state from selectedList.
                itemView.selectView.setChecked(selectedList.contains(userModel.getUserId()));

                itemView.setModel(userModel);
                // The last argument is true only for the row whose user id is the project's
                // account instance id, letting the item view treat that row differently.
                itemView.setMode(typeMode,0, userModel.getUserId().equals(detailsData.getAccountInstanceId()));

                final ProjectUserListItemView finalItemView = itemView;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (typeMode){
                            case 1:  //选择删除
                                // The check toggles only when the row's slide view is at position
                                // 0. Example: an unchecked row becomes checked and its id is
                                // appended to selectedList; tapping again unchecks it and removes
                                // that id.
                                if(finalItemView.slideView.getCurrent() == 0) {
                                    boolean checked = !finalItemView.selectView.isChecked();
                                    finalItemView.selectView.setChecked(checked);
                                    if(checked)
                                        selectedList.add(userModel.getUserId());
                                    else
                                        selectedList.remove(userModel.getUserId());
                                }
                                break;
                            default:
                                // The trailing -1 is passed through unchanged to the microblog
                                // card screen.
                                ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getActivity(),userModel.getName(), userModel.getUserId(), -1);
                                break;
                        }
                    }
                });
                return itemView;
            }

            @Override
            public long getItemId(int position) {
                // Rows have no stable ids, so the position serves as the id.
                return position;
            }

            @Override
            public Object getItem(int position) {
                // Each call resolves the stored user id to a model again through
                // DUserModel.getUserById.
                return DUserModel.getUserById(usersList.get(position));
            }

            @Override
            public int getCount() {
                return usersList.size();
            }
        };
        membersListView.setAdapter(adapter);
    }

    protected  void optionClick(){
        final ActionSheet actionSheet = new ActionSheet(getActivity());
        // Index 0 opens the contact picker to add members; index 1 enters delete selection mode.
        actionSheet.show(new String[]{"添加项目成员", "删除项目成员"}, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                switch (index){
                    case 0:
                           // Builds the picker's fixed selection: the current account first, then
                           // every other existing member. Example: accountId "a" with members
                           // ["b","a"] gives ["a","b"].
                           ArrayList<String> selectedUser = new ArrayList<>();
                           selectedUser.add(accountId);
                           for (int i = 0 ; i<detailsData.getBlogAccount().size();i++)
                                if(!accountId.equals(detailsData.getBlogAccount().get(i)))
                                  selectedUser.add(detailsData.getBlogAccount().get(i));
                        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                        paramContext.setTitle("添加项目成员");
                        paramContext.setDataType(IContactApi.DATATYPE_USER);
                        paramContext.setGroupDataMode(IContactApi.GROUP_DATA_MODE_ALL);
                        paramContext.setUserFixSelectedList(selectedUser);
                        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), paramContext, null);
                        startActivityForResult(intent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                // Only an OK result with data changes anything; an empty pick
                                // leaves the member list as it was.
                                if (resultCode == Activity.RESULT_OK) {
                                    ArrayList<String> blogAccount = new ArrayList<>();
                                    if (data != null) {
                                        ArrayList<SelectorModel> selectorModels = (ArrayList<SelectorModel>)data.getSerializableExtra("user");
                                        for(SelectorModel selectorModel : selectorModels){
                                            blogAccount.add(selectorModel.getId());
                                        }
                                        // Picked ids go in front of the existing members. Example:
                                        // picked ["c"] with members ["a","b"] gives ["c","a","b"],
                                        // which replaces the model's list and refills usersList
                                        // before the whole merged list is sent to the server.
                                        if(blogAccount !=null && !blogAccount.isEmpty()){
                                            blogAccount.addAll(detailsData.getBlogAccount());
                                            detailsData.setBlogAccount(blogAccount);
                                            usersList.clear();
                                            usersList.addAll(blogAccount);
                                            addProjectMember(blogAccount);
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    case 1:  //删除项目成员
                        setMode(1);
                        break;
                }
                // The sheet is hidden after either choice, including after the picker has been
                // launched.
                actionSheet.hide();
            }
        });
    }

    /**
     * Mode 0 slides the header to item 0; any other mode slides it to item 1 and empties the
     * previous selection. Rebinding afterwards redraws every row with the new mode.
     */
    protected void setMode(int _typeMode){
        typeMode = _typeMode;
        if(typeMode==0) {
            this.headRightSlideView.setCurrentItem(0);
        } else{
            this.headRightSlideView.setCurrentItem(1);
            selectedList.clear();
        }
        bindListView();
    }

    private void addProjectMember (final ArrayList<String> blogAccountList){
        showLoader();
        // The network call runs off the UI thread; the result code is handed back with
        // runOnUiThread, and 1 means success.
        new Thread() {
            @Override
            public void run() {
                final int verification = SquareData.addProjectParticipant(prjectId,blogAccountList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        if(verification == 1) {
                            // The adapter already exists here, so this only refreshes the rows
                            // from the updated usersList.
                            bindListView();
                            Toast.makeText(getActivity(), "添加成员成功", Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(getActivity(),"提交失败,请仔细检查网络",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    private void delProjectMember (){
        showLoader();
        new Thread() {
            @Override
            public void run() {
                // The current selectedList is passed to the request; its ids are removed locally
                // only after the server returns 1.
                final int verification = SquareData.delProjectParticipant(prjectId,selectedList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        if(verification == 1) {
                            // Each selected id is removed from both usersList and the model's
                            // account list, then setMode(0) leaves selection and redraws the list.
                            for (int i = 0;i<selectedList.size();i++){
                                String userId = selectedList.get(i);
                                usersList.remove(userId);
                                detailsData.getBlogAccount().remove(userId);
                            }
                            setMode(0);
                            Toast.makeText(getActivity(), "成功删除成员", Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(getActivity(),"提交数据失败,请仔细检查网络",Toast.LENGTH_SHORT).show();                    }
                });
            }
        }.start();
    }

    private void showLoader(){
        // ProgressDialog.show already displays an indeterminate, cancelable dialog; each call
        // replaces the stored reference, so hideLoader dismisses only the most recent dialog.
        progressDialog = ProgressDialog.show(getActivity(), null, "提交数据中，请稍候…", true, true);
        progressDialog.show();
    }
    private void hideLoader(){
        // The null check covers a dismiss before any dialog has been shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
