/*
 * Shows one project topic's details above its feed of blog posts, and lets the topic's creator
 * edit the description or delete the topic. The intent supplies either a topic name or a topic id,
 * plus an origin flag. onCreateView2 creates a nested ProjectDetailListFragment, and initViews
 * inflates a header into it. Each onResume reads the logged-in account and fetches details on a
 * worker thread, then on the UI thread places the list fragment into R.id.list_layout and fills
 * the header. The edit and delete controls act only when the logged-in account id equals the
 * topic's account id.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CommonDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailedFragment extends CMBaseFragment {
    /**
     * Request codes for startActivityForResult. PRI_DET is used for the description editor; an
     * addContact result is accepted and ignored.
     */
    public static final int addContact = 256;
    public static final int PRI_DET = 257;

    /**
     * Values of fromWhere. The delete button is shown to the owner only when the origin is
     * FROM_SQUARE.
     */
    public static final int FROM_SQUARE = 0;//项目详情来自于数广场
    public static final int FROM_TWEET = 1;//来自于动态

    private String topicName;//项目名字
    /**
     * Besides the intent, initDetailsData writes this from its worker thread after a lookup by
     * name. The UI thread then reads it for the list, edit, members and delete actions.
     */
    private String topicId;//项目Id,如果这是null,只有topicName得到一个项目数据
    private String projectAccountId;
    private boolean isOwner = true;

    private ScrollView sv;
    /**
     * Stays null until a details fetch succeeds. A later failed fetch keeps the previous value, so
     * every click handler checks for null first.
     */
    private BlogProjectTopicModel detailsData;
    private LinearLayout myProjectDetailed, projectInDynamic;
    private ImageView backView, imgLinkmanChange = null, closeImageView = null;
    private TextView actProjectName, actProjectDetails, projectMembers;
    private ImageView projectRightArrows;
    private ImageView mStartAnimView = null;
    private View mContainer = null;
    private int mDuration = 500;
    protected ProjectDetailListFragment blogListFragment;

    private float mCenterX = 0f;
    private float mCenterY = 0f;
    private float mDepthZ = 0f;
    private int mIndex = 0;
    private String accountId = null;
    private LinearLayout projectMembersLlyt;
    private View deleteView;
    private ProgressDialog progressDialog = null;

    private int status = 0; //项目状态
    private BlogAccountModel accountModel = null;

    private int fromWhere = FROM_SQUARE;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A "topicName" extra takes precedence: when it is present, topicId stays null even if a
        // "topicId" extra was also sent.
        Intent intent = getIntent();
        if (intent.hasExtra("topicName")) {
            topicName = intent.getStringExtra("topicName");
        }else {
            topicId = intent.getStringExtra("topicId");
        }
        projectAccountId = intent.getStringExtra("accountId");

        fromWhere = intent.getIntExtra("fromWhere",FROM_SQUARE);
        super.onCreate(savedInstanceState);

        // Created here, before initViews runs, so that initViews can attach the header to it. Its
        // topic id may still be null at this point.
        this.blogListFragment = new ProjectDetailListFragment();
        this.blogListFragment.setTopicId(topicId);
        return inflater.inflate(R.layout.activity_project_detailed, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both calls run on every resume. So returning from the description editor or the members
        // screen refetches the details and reloads the list.
        loadData();
        initDetailsData();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog dialog = new CommonDialog(getActivity());
                dialog.showCommonDialog("温馨提示", "确定要删除此项目吗?", new Method.Action1<String>() {
                    @Override
                    public void invoke(String s) {
                        // ProgressDialog.show already displays the dialog. The last argument makes
                        // it cancelable with back while the delete request runs.
                        progressDialog = ProgressDialog.show(getActivity(), null, "删除数据中，请稍候…", true, true);
                        progressDialog.show();
                        deleteProject();
                    }
                });
            }
        });
    }

    //删除项目
    private void deleteProject() {
        // The network call runs off the main thread, and its result is handled through
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                final HashMap<String, String> delProjectMap = SquareData.deleteProject(topicId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (delProjectMap != null) {
                            // Field "s" is parsed as an integer, and 1 means deleted. Any other
                            // value shows the server message "m", or a generic error when "m" is
                            // absent.
                            if (Integer.parseInt(delProjectMap.get("s")) == 1) {
                                Toast.makeText(getActivity(), "项目删除成功", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                // RESULT_OK with "verification" = 1 tells the calling screen that
                                // the project no longer exists.
                                intent.putExtra("verification", 1);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                String mess = delProjectMap.get("m");
                                if(mess!=null){
                                    Toast.makeText(getActivity(), mess, Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getActivity(), "服务器异常,请联系管理员", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // A null map means no usable response. With a network available the
                            // failure is reported as a server fault, otherwise as a connectivity
                            // problem.
                            if(NetworkUtil.checkNetwork(getActivity())){
                                Toast.makeText(getActivity(), "服务器异常,请联系管理员", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getActivity(), "删除项目失败,请仔细检查网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void loadData() {
        accountModel = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
        accountId = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel().getAccountInstanceId();
        // With an id known up front the list loads at once. With only a name it loads after
        // initDetailsData resolves the id; initListFragment also runs again when details arrive.
        if (!StringUtil.isNullOrWhiteSpace(topicId)) {
            initListFragment();
        }
    }

    private void initDetailsData() {
        new Thread() {
            @Override
            public void run() {
                BlogProjectTopicModel tmp = null;

                // The id lookup is preferred. Lookup by name is used only when no id exists yet.
                if (!StringUtil.isNullOrWhiteSpace(topicId)) {
                    tmp = SquareData.detailsData(topicId);
                } else if (!StringUtil.isNullOrWhiteSpace(topicName)) {
                    tmp = SquareData.detailsDataByName(topicName);

                    if (tmp != null) {
                        topicId = tmp.getTopicId();
                        // The nested fragment gets the resolved id before initListFragment runs on
                        // the UI thread, so its request body carries "topicId".
                        blogListFragment.setTopicId(topicId);
                    }
                }
                if (tmp != null) {
                    detailsData = tmp;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Still null here only if no fetch has ever succeeded for this fragment.
                        if (detailsData == null) {
                            Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_SHORT).show();
                        } else {
                            initListFragment();
                            updateUIData();
                        }
                    }
                });
            }
        }.start();
    }

    private void updateUIData() {
        actProjectName.setText(detailsData.getTitle());
        // The description can come back as the literal string "null", which is shown as empty
        // text.
        if (detailsData.getTopicDescription().equals("null")) {
            actProjectDetails.setText("");
        } else {
            actProjectDetails.setText(detailsData.getTopicDescription());
        }
        // The member count is the size of the topic's blog account list.
        projectMembers.setText(detailsData.getBlogAccount().size() + "");
        // The owner sees the edit arrow, and sees delete only when the topic was opened from the
        // square. Everyone else sees neither.
        if (accountId.equals(detailsData.getAccountInstanceId())) {
            if(fromWhere==FROM_SQUARE)
                deleteView.setVisibility(View.VISIBLE);
            projectRightArrows.setVisibility(View.VISIBLE);
        } else {
            projectRightArrows.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The header comes from its own layout and lives inside the list, while deleteView and
        // backView belong to this fragment's root view.
        View header = getActivity().getLayoutInflater().inflate(R.layout.ui_activity_project_detailed, null, false);
        deleteView = rootView.findViewById(R.id.delete_view);
        backView = (ImageView) rootView.findViewById(R.id.back_view);
        myProjectDetailed = (LinearLayout) header.findViewById(R.id.my_project_detailed);
        actProjectDetails = (TextView) header.findViewById(R.id.act_project_details);
        myProjectDetailed.setOnClickListener(linearLayoutClick);
        actProjectName = (TextView) header.findViewById(R.id.act_project_name);
        projectMembers = (TextView) header.findViewById(R.id.project_members_num);
        projectInDynamic = (LinearLayout) header.findViewById(R.id.project_in_dynamic);
        projectMembersLlyt = (LinearLayout) header.findViewById(R.id.project_member);
        projectInDynamic.setOnClickListener(linearLayoutClick);
        projectMembersLlyt.setOnClickListener(linearLayoutClick);
        projectRightArrows = (ImageView) header.findViewById(R.id.project_right_arrows);

        // Added as a non-selectable header, so it scrolls with the posts.
        blogListFragment.addHeaderView(header, null, false);
    }

    protected void initListFragment() {
        // ProjectDetailListFragment adds "topicId" to the POST body. "getBlogByTopicId" names the
        // response field that holds the payload.
        String url = "odata/getBlogByTopicId?$format=json";

        blogListFragment.setting(url, "getBlogByTopicId");
        blogListFragment.loadData();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.list_layout, blogListFragment);
        // This also runs from runOnUiThread callbacks, which can arrive after the state is saved.
        // A plain commit would throw IllegalStateException in that case.
        ft.commitAllowingStateLoss();
    }

    /**
     * One listener serves the three header rows and dispatches on the clicked view's id.
     */
    private OnClickListener linearLayoutClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.my_project_detailed) {
                if (detailsData != null) {
                    // For a non-owner a tap on the description row does nothing.
                    if (accountId.equals(detailsData.getAccountInstanceId())) {
                        //项目详情编辑
                        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ProjectDescribeAltersFragment.class);
                        intent.putExtra("projectDet", actProjectDetails.getText().toString());
                        intent.putExtra("topicId", topicId);
                        intent.putExtra("projectName", actProjectName.getText().toString());
                        startActivityForResult(intent, PRI_DET);
                    }
                } else {
                    Toast.makeText(getActivity(), "数据未加载完毕！", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.project_in_dynamic) {
                if (detailsData != null) {
                    if (accountModel != null) {
                        BlogHelper.startTweetProjectActivity(getActivity(), detailsData, accountModel);
                    }
                } else {
                    Toast.makeText(getActivity(), "数据未加载完毕！", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.project_member) {
                if (detailsData == null) {
                    Toast.makeText(getActivity(), "数据未加载完毕！", Toast.LENGTH_SHORT).show();
                } else {
                    //查看项目成员
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ProjectDetailMembersFragment.class);
                    // The key is spelled "prjectId" here, and the members screen must read it
                    // under that exact spelling.
                    intent.putExtra("prjectId", topicId);
                    intent.putExtra("accountId", accountId);
                    intent.putExtra("detailsData", detailsData);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume. So the edited description shown here is later
        // replaced by whatever the refetch returns.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case addContact:
                    break;
                case PRI_DET:
                    String det = data.getStringExtra("projectDet");
                    actProjectDetails.setText(det);
                    detailsData.setTopicDescription(det);
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A feed of blog posts for one topic: it adds "topicId" to the base request parameters. When
     * the id is null, JSONObject.put removes the key instead of sending it.
     */
    public static class ProjectDetailListFragment extends RemoteBlogListFragment {
        protected String topicId;

        @Override
        protected void initParams(JSONObject param) throws JSONException {
            super.initParams(param);

            param.put("topicId", topicId);
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }
    }

    private OnClickListener viewClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent bDetailIntent = NormalFragmentActivity.makeIntent(getActivity(), BlogDetailFragment.class);
            bDetailIntent.putExtra("blogId", "");
            startActivity(bDetailIntent);
        }
    };
}
