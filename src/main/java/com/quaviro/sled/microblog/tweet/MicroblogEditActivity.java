/*
 * Activity that composes a new microblog post, a forward of an existing post, or a comment on one,
 * with editType (2, 0 or 1) choosing the mode. initData builds the shared TweetInfo from one of
 * three sources: a saved draft, a map of "blogParams", or plain intent extras. It also loads the
 * account list and shapes the toolbar for the chosen mode. Buttons, the grid menu and the
 * expression panel open other activities, and onActivityResult folds what they return into
 * tweetInfo and the edit text. The tick button runs checkWbVailed and then publishBlog. Back, from
 * the button or the hardware key, goes through DraftBack, which either finishes, saves a draft, or
 * asks first.
 */
package com.quaviro.sled.microblog.tweet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.LocationActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.blog.DraftsUtil;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.fragment.MicroblogProjectTopicListFragment;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one TweetInfo for the whole screen; every handler reads or changes it, and it is what gets
 * validated, sent, or saved as a draft.
 */
public class MicroblogEditActivity extends CMBaseActivity implements View.OnClickListener {

	/**
	 * Indexes into ARR_SECRET_ITEMS; their order must match the entries of
	 * R.array.arr_mb_secret_items, because button labels are built as ARR_SECRET_ITEMS[index].
	 */
	private static final int ITEM_DEPARTMENT = 0;
	private static final int ITEM_GROUP = 1;
	private static final int ITEM_PROJECT = 2;
	private static final int ITEM_PRIVATE = 3;
	private static final int ITEM_PUBLIC = 4;
	
	/**
	 * Sent with the single contact selector for department or group visibility; onActivityResult
	 * tells the two apart by the class of the returned "model".
	 */
	private static final int REQUEST_CODE_GET_TARGET = 20;
	
	/**
	 * Camera output file under DCIM, renamed on every camera launch; on RESULT_OK the current path
	 * is added to the tweet pictures.
	 */
	public String PATH_TAKE_PHOTO; //拍照相片路径
	
	private String[] ARR_SECRET_ITEMS; //可见范围选项
	/**
	 * 2 means a new post, 0 a forward and 1 a comment; read from the intent "type" extra or from a
	 * draft.
	 */
	private int editType = 2;
	/**
	 * 0 or 1 flag; in comment mode the bottom toggle flips it and copies it into tweetInfo.
	 */
	private int isForward = 0;//是否转发
	/**
	 * 0 or 1 flag; comment mode fixes it at 1, forward mode lets the bottom toggle flip it.
	 */
	private int asComment = 0;//是否作为评论
	
	/**
	 * Index of the account last picked in the title popup; the choice itself is applied to
	 * tweetInfo there.
	 */
	private int accountIndex = -1;//微博账号索引
	/**
	 * In comment mode, picks whether the source blog is itself a comment being replied to, which
	 * changes the ids stored in tweetInfo.
	 */
	private boolean isReply;// 转发还是回复评论
	
	/**
	 * One popup shared by the account list and the visibility list; its content view, size and
	 * dismiss listener are replaced each time one of them opens.
	 */
	private PopupWindow popupWindow;
	private int SCREEN_WIDTH; //屏幕宽度
	private MicroblogMenuAdapter menuAdapter;
	
	private View btnAt, btnPic, btnDisk, btnTopic, menuLayout, tagTriangle, btnTakePhoto, posSecretLayout;
	private ImageView btnMore, btnFace;
	private GridView gridView;
	private TextView btnTitle;
	private TextView btnSecret, btnLocCommFw, blogLength;
	private MicroblogPopView secretPopView;
	private MicroblogPopScrollView titlePopView;
	/**
	 * Set when typing in the editor triggers a topic or @ entry; onActivityResult runs before
	 * onResume, so the topic result can still see the flag before onResume clears it.
	 */
	private boolean isTopicInput = false;
	private boolean isAtInput = false;
	private MicroblogEditText microblogEdittext;
	private ExpressionsLayout uiExpressionsLayout;
	private static List<String> picPaths;
	private List<BlogAccountModel> accountModels;
	private TweetInfo tweetInfo;
	/**
	 * True when editing a draft or when an "info" extra is supplied; it decides where the title
	 * text comes from, whether content is restored, and whether DraftBack saves without asking.
	 */
	private boolean hasInfo;

	/**
	 * The post being forwarded or commented on; modes 0 and 1 read its fields without null checks,
	 * so those intents must carry it.
	 */
	private BlogModel srcBlogModel;
	/**
	 * When true, the account title cannot be tapped and the account is fixed to the one matching
	 * the user's name.
	 */
	private boolean isSingleAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout is set before initData, which uses the edit text and the toolbar views
		// straight away.
		setContentView(R.layout.activity_microblog_edit);
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each time the screen resumes, the bottom panel is hidden, the keyboard is raised and the
		// editor is re-bound to tweetInfo with a quarter of the screen width.
		showSoftInput();
		microblogEdittext.setData(tweetInfo, SCREEN_WIDTH / 4);
		isTopicInput = false;
		isAtInput = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		btnAt = findViewById(R.id.microblog_btn_at);
		btnPic = findViewById(R.id.microblog_btn_pic);
		btnDisk = findViewById(R.id.microblog_btn_disk);
		btnTopic = findViewById(R.id.microblog_btn_topic);
		menuLayout = findViewById(R.id.microblog_menu_layout);
		tagTriangle = findViewById(R.id.microblog_tag_triangle);
		btnTakePhoto = findViewById(R.id.microblog_btn_take_photo);
		posSecretLayout = findViewById(R.id.microblog_pos_secret_layout);
		
		btnMore = (ImageView) findViewById(R.id.microblog_btn_more);
		btnFace = (ImageView) findViewById(R.id.microblog_btn_face);
		gridView = (GridView) findViewById(R.id.microblog_gridview);
		btnTitle = (TextView) findViewById(R.id.microblog_title);
		blogLength = (TextView) findViewById(R.id.microblog_info_length);//微博长度
		
		btnSecret = (TextView) findViewById(R.id.microblog_btn_secret);//可见范围
		btnLocCommFw = (TextView) findViewById(R.id.microblog_btn_loc_comm_fw);
		
		uiExpressionsLayout = (ExpressionsLayout) findViewById(R.id.wb_expressions_layout);
		microblogEdittext = (MicroblogEditText) findViewById(R.id.microblog_edittext);
		
		// The popup starts with a placeholder view; the real content is set just before each show.
		popupWindow = new PopupWindow(new View(getApplicationContext()), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable together with focusable and outside-touchable lets a touch outside
		// the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.anim.msgctr_popup_window_animation);
		popupWindow.update();
		int expHeight = (int) getResources().getDimension(R.dimen.wb_bottom_menu_height);
		// Expression type 2 and the bottom menu height are passed in, so the emoji panel fills the
		// same space as the grid menu.
		uiExpressionsLayout.setExpressionType(2, expHeight);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		btnAt.setOnClickListener(this);
		btnPic.setOnClickListener(this);
		btnDisk.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnFace.setOnClickListener(this);
		btnTopic.setOnClickListener(this);
		// When isSingleAccount is already true at this point, the title and triangle get no
		// listener, so the account cannot be switched.
		if(!isSingleAccount){
			btnTitle.setOnClickListener(this);
			tagTriangle.setOnClickListener(this);
		}
		btnSecret.setOnClickListener(this);
		btnLocCommFw.setOnClickListener(this);
		btnTakePhoto.setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_tick).setOnClickListener(this);
		
		microblogEdittext.setOnMicroblogEditCallback(new MicroblogEditText.MicroblogEditCallback() {
			
			@Override
			public void onTopicInput() {
				gotoTopicActivity();
				isTopicInput = true;
			}
			
			@Override
			public void onLinkInput() {
			}
			
			@Override
			public void onAtInput() {
				isAtInput = true;
			}
			
			@Override
			public void onEditTextClick() {
				showSoftInput();
			}
			
			@Override
			public void onEditInput(String content) {
				// content is first shown as 1000 minus its trimmed length, but the counter is then
				// recomputed with BlogHelper.getBlogTextLength and that value decides what is
				// shown.
				if (content != null) {
					blogLength.setText(String.valueOf(1000 - content.trim().length()));
					
					int length = 1000 - BlogHelper.getBlogTextLength(content);
					// With a blog length of 1003 the counter reads -3 in red, with 995 it reads 5
					// in black, and with 990 or less it is hidden.
					if (length < 0) {
						blogLength.setVisibility(View.VISIBLE);
						blogLength.setText(String.valueOf(length));
						blogLength.setTextColor(getResources().getColor(R.color.red));
					} else if (length < 10) {
						blogLength.setVisibility(View.VISIBLE);
						blogLength.setText(String.valueOf(length));
						blogLength.setTextColor(getResources().getColor(R.color.black));
					} else {
						blogLength.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The view tag is read as the drawable resource id of the menu entry and compared
				// with the known item drawables.
				int picId = (Integer) view.getTag();
				
				if (picId == R.drawable.mb_item_disk_file_selector) { //从网盘中选择
					ModuleApiManager.getDiskApi().goDiskSendMsg(MicroblogEditActivity.this, MicroblogEditActivity.this, 1, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
                } else if (picId == R.drawable.mb_item_local_file_selector) { //从本地文件中选择
                	ModuleApiManager.getDiskApi().goLocalSendMsg(MicroblogEditActivity.this, MicroblogEditActivity.this, 1, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
                } else if (picId == R.drawable.mb_item_at_selector) {
                	String name = "联系人";
        			// For private posts the @ picker offers users only; otherwise it also offers
        			// accounts.
        			if (tweetInfo.getPrivateType() == TweetInfo.PRIVATE_TYPE_PRIVATE) {
                    	ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, CommonStatic.REQUEST_CODE_GET_AT_TARGET, name, IContactApi.DATATYPE_USER, null);
        			} else {
        				ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, CommonStatic.REQUEST_CODE_GET_AT_TARGET, name, IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ACCOUNT, null);
        			}
                } else if (picId == R.drawable.mb_item_topic_selector) {
                	gotoTopicActivity();
                } else if (picId == R.drawable.mb_item_long_wb_selector) {
                }
			}
		});
		
		uiExpressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
			
			@Override
			public void faceClick(String face) {
				microblogEdittext.addFace(face);
			}
		});
	}
	
	private void initData() {
		// "hasDrafts" marks that a DraftModel is being reopened.
		hasInfo = getIntent().getBooleanExtra("hasDrafts", false);
		microblogEdittext.getFieldView().setImageDefinition(CommonStatic.IMAGE_DEFINITION_STANDARD);
		// An "account" extra pins the post to that single account instead of loading all of the
		// user's accounts.
		BlogAccountModel accountModel = (BlogAccountModel) getIntent().getSerializableExtra("account");
		if(hasInfo) {//编辑草稿
			// Draft path: the stored draft text is turned back into a TweetInfo, and both the mode
			// and the source blog come from the draft.
			DraftModel draftModel = (DraftModel) getIntent().getSerializableExtra("draft");
			tweetInfo = DraftsUtil.StringTotweet(draftModel.getDraftData());
			editType = draftModel.getDraftType();
			srcBlogModel = tweetInfo.getSrcBlog();
		}else if(!getIntent().hasExtra("blogParams")){
			tweetInfo = new TweetInfo();
			editType = getIntent().getIntExtra("type", 2);
			srcBlogModel = (BlogModel) getIntent().getSerializableExtra("blogModel");
			tweetInfo.setSrcBlog(srcBlogModel);
			
			if(getIntent().hasExtra("picPath")){
				// An optional "picPath" image is attached only if the file exists.
				File tempFile = new File(getIntent().getStringExtra("picPath"));  
		        if (tempFile.exists()) {
		        	microblogEdittext.getFieldView().addImage(tempFile);
		        }
			}
		}else{//通过参数构造的动态
			tweetInfo = new TweetInfo();
			HashMap<String, String> param=  (HashMap<String, String>) getIntent().getSerializableExtra("blogParams");
			editType = getIntent().getIntExtra("type", 2);		
			// authorID is resolved in turn as a blog account id, a group id and then an account
			// id; the first non-null match is used.
			if(param.containsKey("authorID")&&!StringUtil.isNullOrWhiteSpace(param.get("authorID"))){
				accountModel = MicroblogOperateApi.getBlogAccountModel(param.get("authorID"));
				if(accountModel==null){
					accountModel = MicroblogOperateApi.getBlogAccountModelByGroupId(param.get("authorID"));
				}
				if(accountModel==null){
					accountModel = MicroblogOperateApi.getBlogAccountModelByAccountId(param.get("authorID"));
				}
			}

			if(param.containsKey("privateType")){
				// privateType must be a numeric string; anything else throws NumberFormatException
				// from parseInt.
				int privateType = Integer.parseInt(param.get("privateType"));
				tweetInfo.setPrivateType(privateType);
				
				switch (privateType) {
				case TweetInfo.PRIVATE_TYPE_DEPARTMENT:
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateDepartment(param.get("privateInstanceID"));
					// Without privateName, the department name is looked up by id; an unknown id
					// only shows a toast, and the post keeps the id without a name.
					if(param.containsKey("privateName")){
						tweetInfo.setPrivateDepartmentName(param.get("privateName"));
					} else {
						DOrganizationModel departmentModel = DOrganizationModel.getById(param.get("privateInstanceID"));
						if (departmentModel != null) {
							tweetInfo.setPrivateDepartmentName(departmentModel.getName());
						} else {
							Toast.makeText(currentActivity, "该部门不存在", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case TweetInfo.PRIVATE_TYPE_GROUP:
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateGroup(param.get("privateInstanceID"));
					tweetInfo.setPrivateGroupName(param.get("privateName"));
					// Without privateName, the group lookup supplies the name; an unknown id shows
					// a toast.
					if(param.containsKey("privateName")){
						tweetInfo.setPrivateGroupName(param.get("privateName"));
					}else{
						DGroupModel groupModel = DGroupModel.getById(param.get("privateInstanceID"));
						if (groupModel != null) {
							tweetInfo.setPrivateGroupName(groupModel.getName());
						} else {
							Toast.makeText(currentActivity, "该群组不存在", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case TweetInfo.PRIVATE_TYPE_PROJECT:
					tweetInfo.setPrivate(1);
					// The project visibility keeps only the topic id and an optional title;
					// checkWbVailed later requires a non-empty title.
					BlogProjectTopicModel projModel = new BlogProjectTopicModel();
					projModel.setTopicId(param.get("privateInstanceID"));
					if(param.containsKey("privateName")){
						projModel.setTitle(param.get("privateName"));
					}
					tweetInfo.setProjectModel(projModel);
					break;
				case TweetInfo.PRIVATE_TYPE_PRIVATE:
					tweetInfo.setPrivate(1);
					break;
				default:
					break;
				}
			}
			
			if(param.containsKey("content")){
				tweetInfo.setContent(param.get("content"));
			}
			
			if(param.containsKey("images")){
				String imagePaths = param.get("images");
				try {
					// "images" must be a JSON array of path strings; a parse error is printed, and
					// paths added before the error stay.
					JSONArray arr = new JSONArray(imagePaths);
					for (int i = 0; i < arr.length(); i++) {
						String str = arr.getString(i);
						tweetInfo.addTweetPic(str);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Fills the editor with the content, location and images just collected.
			setView();
		}
		
		if(accountModel != null) {
			// Either the single pinned account or every account of the user; an empty or null
			// result closes the screen with a toast asking to sync account info.
			accountModels = new ArrayList<BlogAccountModel>();
			accountModels.add(accountModel);
		} else {
			accountModels = MicroblogOperateApi.getSelfMicroblogAccount(); //获取用户账号
		}
		
		if (accountModels == null || accountModels.size() <= 0) {
			finish();
			Toast.makeText(getApplicationContext(), "请同步动态账户信息", Toast.LENGTH_LONG).show();
			return;
		}

		String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		// The account whose instance id equals the logged-in user id is moved to the front, for
		// example [groupA, self, groupB] becomes [self, groupA, groupB], so index 0 is the
		// default.
		for (int i = 0; i < accountModels.size(); i++) {
			if(accountModels.get(i).getAccountInstanceId().equals(userId)) {
				BlogAccountModel ba = accountModels.remove(i);
				accountModels.add(0, ba);
				break;
			}
		}
		
		// An "info" extra replaces tweetInfo completely and is bound to the first account.
		if (this.getIntent().hasExtra("info")) {
			tweetInfo = (TweetInfo) getIntent().getSerializableExtra("info");
			tweetInfo.setAccountModel(accountModels.get(0));
			hasInfo = true;
		}
		
		// A restored tweet keeps its own stored account name in the title; a new one takes index
		// 0.
		if (hasInfo) {
			btnTitle.setText(tweetInfo.getAccountModel().getAccountName());
		} else {
			btnTitle.setText(accountModels.get(0).getAccountName());
			tweetInfo.setAccountModel(accountModels.get(0));
		}
		
		if(accountModels.size()==1){
			isSingleAccount = true;
		}
		
		// New post: picPaths starts empty, and topic, @, project, group or department extras
		// prefill a fresh post.
		if (editType == 2) {
			picPaths = new ArrayList<String>();
			
			if (!hasInfo) {
				String topic = getIntent().getStringExtra("topic");
				if (topic != null) {
					// Topic "abc" is stored and inserted at the cursor as "#abc#"; an @ target
					// "bob" becomes "@bob ".
					topic = "#" + topic + "#";
					tweetInfo.setContent(topic);
					microblogEdittext.insertContent(topic);
				}
				
				String at = getIntent().getStringExtra("at");
				if (at != null) {
					at = "@" + at + " ";
					tweetInfo.setContent(at);
					microblogEdittext.insertContent(at);
				}
				
				BlogProjectTopicModel projModel = (BlogProjectTopicModel) getIntent().getSerializableExtra("proj");
				// A project, group or department scope fixes the account to the user's own and
				// marks the post private with that type.
				if (projModel != null) {
					setSingleAccount();
					tweetInfo.setProjectModel(projModel);
					
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_PROJECT);
				}
				
				String groupId = getIntent().getStringExtra("groupId");
				if (groupId != null) {
					setSingleAccount();
					
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_GROUP);
					tweetInfo.setPrivateGroup(groupId);
					tweetInfo.setPrivateGroupName(getIntent().getStringExtra("groupName"));
				}
				String dprtId = getIntent().getStringExtra("dprtId");
				if (dprtId != null) {
					setSingleAccount();
					
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_DEPARTMENT);
					tweetInfo.setPrivateDepartment(dprtId);
					tweetInfo.setPrivateDepartmentName(getIntent().getStringExtra("dprtName"));
				}
			} else {
				setView();
			}
		} else if(editType == 0) { //转发
			btnPic.setVisibility(View.GONE);
			btnTakePhoto.setVisibility(View.GONE);
			btnSecret.setVisibility(View.GONE);
			btnMore.setVisibility(View.INVISIBLE);
			btnDisk.setVisibility(View.GONE);
			btnLocCommFw.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
			btnLocCommFw.setText(getResources().getString(R.string.str_microblog_is_comment) + " " + srcBlogModel.getAccountName());
			btnLocCommFw.setMaxWidth((int) UnitConverter.applyDimension(currentActivity, TypedValue.COMPLEX_UNIT_DIP, 240));
			// A restored forward draft sets the toggle icon from its saved comment flag and puts
			// the cursor at the start.
			if(hasInfo) {//草稿
				microblogEdittext.insertContent(tweetInfo.getContent());
				
				asComment = tweetInfo.isComment();
				if (asComment == 0) {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
				microblogEdittext.setSelection(0);
			} else {
				microblogEdittext.getEditText().setHint("说说分享心得...");
				
				// When the source is itself a forward (it has a base blog id), the chain
				// "//@author:content" is prefilled with expressions parsed, and the cursor is put
				// before it so new text goes in front.
				if(srcBlogModel.getBaseBlogId()!=null){
					String content="";
					content="//@"+srcBlogModel.getAccountName()+":"+srcBlogModel.getContent();
					tweetInfo.setContent(content);
					SpannableStringBuilder spannableString = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, content); //表情图文混排解析
					microblogEdittext.setText(spannableString);
					microblogEdittext.setSelection(0);
				}
				isForward = 1;
				tweetInfo.setForward(isForward);
				tweetInfo.setSrcBlogId(srcBlogModel.getBlogId());
				tweetInfo.setBaseBlogId(srcBlogModel.getBaseBlogId());
				// A forward copies the source's private flag and, for department or group scope,
				// the scope id.
				int isPrivate = srcBlogModel.getIsPrivate();
				tweetInfo.setPrivate(srcBlogModel.getIsPrivate());//是否私密设置同原微博一致
				if (isPrivate == 1) {
					int privateType = srcBlogModel.getPrivateType();
					tweetInfo.setPrivateType(privateType);
					if (privateType == TweetInfo.PRIVATE_TYPE_DEPARTMENT) {
						tweetInfo.setPrivateDepartment(srcBlogModel.getPrivateDepartment());
					} else if (privateType == TweetInfo.PRIVATE_TYPE_GROUP) {
						tweetInfo.setPrivateGroup(srcBlogModel.getPrivateGroup());
					}
				}
			}
		} else if(editType == 1) {//评论
			// Comment mode: asComment is fixed at 1, and the toggle becomes "also forward",
			// starting off.
			asComment = 1;
			tweetInfo.setComment(asComment);
			btnPic.setVisibility(View.GONE);
			btnDisk.setVisibility(View.GONE);
			btnTakePhoto.setVisibility(View.GONE);
			btnSecret.setVisibility(View.GONE);
			btnMore.setVisibility(View.INVISIBLE);
			btnLocCommFw.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
			btnLocCommFw.setText(R.string.str_microblog_is_forward);
			btnLocCommFw.setMaxWidth((int) UnitConverter.applyDimension(currentActivity, TypedValue.COMPLEX_UNIT_DIP, 240));
			if(hasInfo) {
				microblogEdittext.insertContent(tweetInfo.getContent());
				
				isForward = tweetInfo.isForward();
				if (isForward == 0) {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
			} else {
				microblogEdittext.getEditText().setHint("写评论...");
				tweetInfo.setSrcBlog(srcBlogModel);
				tweetInfo.setBaseBlogId(srcBlogModel.getBaseBlogId());
				// A reply stores the source's own source id as srcBlogId and the source blog id as
				// the reply target; a plain comment targets the source blog id.
				isReply=getIntent().getBooleanExtra("is_reply", false);
				if(isReply){
				    tweetInfo.setSrcBlogId(srcBlogModel.getSrcBlogId());
				    tweetInfo.setReplyCommentBlogId(srcBlogModel.getBlogId());
				}else{
					tweetInfo.setSrcBlogId(srcBlogModel.getBlogId());
				}
			}
			// Comments on project-scoped or private sources hide the forward toggle and the
			// position and visibility row.
			int isPrivate = this.srcBlogModel.getIsPrivate();
			if(isPrivate == 1) { //私密
				int privateType = this.srcBlogModel.getPrivateType();
				if(privateType == TweetInfo.PRIVATE_TYPE_PROJECT) {
					btnLocCommFw.setVisibility(View.GONE);
					posSecretLayout.setVisibility(View.GONE);
				} else  if(privateType == TweetInfo.PRIVATE_TYPE_PRIVATE) {
					btnLocCommFw.setVisibility(View.GONE);
					posSecretLayout.setVisibility(View.GONE);
				}
			}
		}
		menuAdapter = new MicroblogMenuAdapter();
		gridView.setAdapter(menuAdapter);
		
		// Must be loaded before the visibility labels below index into it.
		ARR_SECRET_ITEMS = getResources().getStringArray(R.array.arr_mb_secret_items);
		
		DisplayMetrics dm = new DisplayMetrics();
		// SCREEN_WIDTH sizes the account popup and the editor's setData argument.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SCREEN_WIDTH = dm.widthPixels; //获取屏幕宽度
		
		// Later checks overwrite the label: department beats group, group beats project, project
		// beats private; any named scope also disables the button.
		if(tweetInfo.getPrivateType() == TweetInfo.PRIVATE_TYPE_PRIVATE) {
			btnSecret.setText(ARR_SECRET_ITEMS[ITEM_PRIVATE]);
		}
		if(tweetInfo.getProjectModel() != null) {
			btnSecret.setText(ARR_SECRET_ITEMS[ITEM_PROJECT] + ":" + tweetInfo.getProjectModel().getTitle());
			btnSecret.setEnabled(false);
		}
		if(tweetInfo.getPrivateGroupName() != null && !tweetInfo.getPrivateGroupName().trim().equals("")) {
			btnSecret.setText(ARR_SECRET_ITEMS[ITEM_GROUP] + ":" + tweetInfo.getPrivateGroupName());
			btnSecret.setEnabled(false);
		}
		if(tweetInfo.getPrivateDepartmentName() != null && !tweetInfo.getPrivateDepartmentName().trim().equals("")) {
			btnSecret.setText(ARR_SECRET_ITEMS[ITEM_DEPARTMENT] + ":" + tweetInfo.getPrivateDepartmentName());
			btnSecret.setEnabled(false);
		}
		
		// A first photo path is made here; tapping the camera button makes a new one.
		PATH_TAKE_PHOTO = DirectoryUtil.getDCIMDirectory() + "/IMG_" + DateUtil.generateFileName() + ".jpg";
		
		// Applies the single-account state: matching account, hidden triangle, title listener
		// removed.
		if(this.isSingleAccount){
			setSingleAccount();
		}
	}
	
	protected void setView() {
		// Draft or parameter content is inserted at the cursor before the location and images are
		// restored.
		microblogEdittext.insertContent(tweetInfo.getContent());
		String result = tweetInfo.getLocation();
		if (result != null) {
			try {
				JSONObject localJson = new JSONObject(result);
				// getString throws JSONException when "addr" is missing, so the catch leaves the
				// button text unchanged.
				String addrStr = localJson.getString("addr");
				
				if (addrStr == null || addrStr.trim().equals("")) {
					double latitude = localJson.getDouble("latitude");
					double longitude = localJson.getDouble("longitude");
					// With a blank address, coordinates are shown to two decimals, for example
					// 116.4074 becomes "116.41".
					DecimalFormat df = new DecimalFormat("#.00");
					String longitudeStr = df.format(longitude);
					String latitudeStr = df.format(latitude);
					
					addrStr = "未获取到地名(经度:" + longitudeStr + ", " + "纬度:" + latitudeStr + ")";
				}
				btnLocCommFw.setText(addrStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(tweetInfo.getTweetPics() != null){
			// Each stored path becomes a File, and the list replaces the editor's image field.
			List<Object> list = new ArrayList<Object>();
			for(String path : tweetInfo.getTweetPics()){
				list.add(new File(path));
			}
			microblogEdittext.getFieldView().setValue(list);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CommonStatic.REQUEST_CODE_GET_PIC: //选择图片返回
				ArrayList<String> pics = data.getStringArrayListExtra("sel_pics");
				// The picker's selection replaces the pictures in tweetInfo.
				tweetInfo.setTweetPics(pics);
				break;
			case CommonStatic.REQUEST_CODE_GET_TOPIC: //话题页返回刷新
				String topic = data.getStringExtra("topic");
				if (topic != null) {
					// When a typed character opened the topic picker, that character, the one just
					// before the cursor, is removed first: "hi #" with the cursor at 4 becomes "hi
					// " with the cursor at 3; this needs a selection start of at least 1.
					if (isTopicInput) {
						String text = microblogEdittext.getText();
						int selStart = microblogEdittext.getSelectionStart();
						String prevTxt = text.substring(0, selStart-1);
						String nextTxt = text.substring(selStart);
						microblogEdittext.setText(prevTxt + nextTxt);
						microblogEdittext.setSelection(selStart-1);
					}
					// The topic is wrapped in '#' on both sides and followed by a space, so "abc"
					// is inserted as "#abc# ".
					if (!topic.startsWith("#")) {
						topic = "#" + topic;
					}
					if (!topic.endsWith("#")) {
						topic = topic + "#";
					}
					microblogEdittext.insertContent(topic + " ");
				}
				break;
			case CommonStatic.REQUEST_CODE_TAKE_PHOTO: //拍照返回
				tweetInfo.addTweetPic(PATH_TAKE_PHOTO);
				break;
			case CommonStatic.REQUEST_CODE_GET_PROJECT:
				boolean isNew = data.getBooleanExtra("is_new", false);
				LogPrint.debug("isNew: " + isNew);
				
				// The result must carry "projectTopicModel"; its title is read without a null
				// check.
				BlogProjectTopicModel projectModel = (BlogProjectTopicModel) data.getSerializableExtra("projectTopicModel");
				tweetInfo.setProjectModel(projectModel);
				btnSecret.setText(ARR_SECRET_ITEMS[ITEM_PROJECT] + ":" + projectModel.getTitle());
				break;
			case CommonStatic.REQUEST_CODE_GET_LOCATON: //地点
				String result = data.getStringExtra("location");
				if (result != null) {
					 try {
						JSONObject localJson = new JSONObject(result);
						String addrStr = null;
						// Without a usable address, the stored JSON gets a fixed placeholder
						// "addr" while the button shows the coordinates; the updated JSON is what
						// tweetInfo keeps.
						if (localJson.has("addr")) {
							addrStr = localJson.getString("addr");
						}
						
						if (addrStr == null || addrStr.trim().equals("")) {
							double latitude = localJson.getDouble("latitude");
							double longitude = localJson.getDouble("longitude");
							DecimalFormat df = new DecimalFormat("#.00");
							String longitudeStr = df.format(longitude);
							String latitudeStr = df.format(latitude);
							
							localJson.put("addr", "未获取到地名");
							result = localJson.toString();
							addrStr = "未获取到地名(经度:" + longitudeStr + ", " + "纬度:" + latitudeStr + ")";
						}
						btnLocCommFw.setText(addrStr);
						btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.mb_btn_pos_p), null, null, null);
						tweetInfo.setLocation(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null "location" means the place was removed, so the location is cleared
					// and the button goes back to its prompt text.
					tweetInfo.setLocation(null);
					btnLocCommFw.setText(R.string.str_microblog_insert_location);
				}
				break;
			case CommonStatic.REQUEST_CODE_GET_AT_TARGET: //@Activity
				// Every chosen user and account is appended as "@name" with no separator; users A
				// and B give "@A@B ", inserted with one trailing space.
				String atTargets = "";
				if(data.hasExtra("user")){
					ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");//用户值
					for(SelectorModel model : userList){
						atTargets += "@" + model.getName();
					}
				}
				if(data.hasExtra("account")){
					ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>) data.getSerializableExtra("account");//账户值
					for(SelectorModel model : accountList){
						atTargets += "@" + model.getName();
					}
				}
				if (atTargets != null && !atTargets.trim().equals("")){
					microblogEdittext.insertContent(atTargets + " ");
				}
				
				// A bare "name" extra is inserted as a separate @ mention after the list.
				if(data.hasExtra("name")) {
					String accountName = data.getStringExtra("name");
					if(accountName != null) {
						microblogEdittext.insertContent("@" + accountName.trim() + " ");
					}
				}
				break;
			case CommonStatic.REQUEST_CODE_SELECT_DISK_URL: //附件选择
				try {
					// Both extras default to true, so nothing is inserted unless the picker says
					// there was no exception and the file is not local.
					boolean isException = data.getBooleanExtra("exception", true);
					boolean isLocal = data.getBooleanExtra("is_local", true);
					if (!isException && !isLocal) {
						String diskId = data.getStringExtra("disk_url");
						String fileName = data.getStringExtra("name");
						long size = data.getLongExtra("size", 0);
						
						if (diskId != null) {
							String diskUrl = ModuleApiManager.getDiskApi().getDiskUrlByDiskPath(diskId, "user");
							// The disk file is encoded as JSON and inserted into the text as a "
							// [file:{...}] " marker.
							JSONObject jsonFile = new JSONObject();
							jsonFile.put("diskUrl", diskUrl);
							jsonFile.put("name", fileName);
							jsonFile.put("size", size);
							jsonFile.put("diskId", diskId);
							
							LogPrint.debug("url: " + diskId);
							String link = " [file:" + jsonFile.toString().trim() + "] ";
							microblogEdittext.insertContent(link);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CommonStatic.REQUEST_CODE_SELECT_LOCAL_FILE: //本地文件
				String path = data.getStringExtra("path");
				if (path != null) {
					// A local file goes in as a " [file:<path>] " marker after
					// MicroblogTweetManager.fileNameInvalidate processes the trimmed path.
					String link = " [file:" + MicroblogTweetManager.fileNameInvalidate(path.trim()) + "] ";
					microblogEdittext.insertContent(link);
				}
				break;
			case CommonStatic.REQUEST_CODE_GET_LONG_WB:
				String bitmapPath = data.getStringExtra("bitmap_path");
				LogPrint.debug("bitmap path: " + bitmapPath);
				break;
			case REQUEST_CODE_GET_TARGET: //可见范围选择返回
				// A DGroupModel result sets group scope and a DOrganizationModel sets department
				// scope; the label changes only when a name came back.
				Serializable model = data.getSerializableExtra("model");
				String accountInstanceId = data.getStringExtra("id");
				String accountName = data.getStringExtra("name");
				if(model instanceof DGroupModel) {
					tweetInfo.setPrivateGroupName(accountName);
					tweetInfo.setPrivateGroup(accountInstanceId);
					if (accountName != null) {
						btnSecret.setText(ARR_SECRET_ITEMS[ITEM_GROUP] + ":" + accountName);
					}
				} else if(model instanceof DOrganizationModel) {
					tweetInfo.setPrivateDepartmentName(accountName);
					tweetInfo.setPrivateDepartment(accountInstanceId);
					if (accountName != null) {
						btnSecret.setText(ARR_SECRET_ITEMS[ITEM_DEPARTMENT] + ":" + accountName);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			DraftBack();
		} else if (v.getId() == R.id.btn_tick) {
			// Validation runs on tweetInfo's content, so an empty or all-blank text only shows a
			// toast.
			String content = tweetInfo.getContent();
			if (content == null || content.trim().equals("")) {
				Toast.makeText(getApplicationContext(), "您还没有输入任何内容", Toast.LENGTH_LONG).show();
			} else {
				// Each error code gets its own toast, and only NO_ERROR goes on to publish.
				int state = checkWbVailed(tweetInfo);
				if (state == MicroblogTweetManager.CONTENT_LENGTH_ERROR) {
					LogPrint.debug("内容超过1000个字符");
					Toast.makeText(getApplicationContext(), "不能超过1000个字", Toast.LENGTH_LONG).show();
				} else if (state == MicroblogTweetManager.PARAM_PRIVATE_DEPARTMENT_NULL_ERROR) {
					LogPrint.debug("请选择一个部门");
					Toast.makeText(getApplicationContext(), "请选择一个部门", Toast.LENGTH_LONG).show();
				} else if (state == MicroblogTweetManager.PARAM_PRIVATE_GROUP_NULL_ERROR) {
					LogPrint.debug("请选择一个群组");
					Toast.makeText(getApplicationContext(), "请选择一个群组", Toast.LENGTH_LONG).show();
				} else if (state == MicroblogTweetManager.PARAM_PRIVATE_PROJECT_NULL_ERROR) {
					LogPrint.debug("请选择一个项目");
					Toast.makeText(getApplicationContext(), "请选择一个项目", Toast.LENGTH_LONG).show();
				} else if (state == MicroblogTweetManager.PARAM_ERROR) {
					LogPrint.debug("参数出错");
					Toast.makeText(getApplicationContext(), "参数出错", Toast.LENGTH_LONG).show();
				}
				
				if (state == MicroblogTweetManager.NO_ERROR) {
					publishBlog();
				}
			}
		} else if (v.getId() == btnAt.getId()) {
			if(tweetInfo.getPrivateType() == TweetInfo.PRIVATE_TYPE_PRIVATE) {
				ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, CommonStatic.REQUEST_CODE_GET_AT_TARGET, "@的对象", IContactApi.DATATYPE_USER, null);
			} else {
				ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, CommonStatic.REQUEST_CODE_GET_AT_TARGET, "@的对象", IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ACCOUNT, null);
			}
		} else if (v.getId() == btnTopic.getId()) {
			gotoTopicActivity();
		} else if (v.getId() == btnTitle.getId() || v.getId() == tagTriangle.getId()) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible frame is used as the status bar height when placing the popup
			// under the title bar.
			int STATUS_BAR_HEIGHT = frame.top;//状态栏的高度
			
			// The triangle turns to 180 degrees while the list is open, and the dismiss listener
			// turns it back.
			Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(200);
			animation.setFillAfter(true);
			tagTriangle.startAnimation(animation);
			
			if (accountModels != null && accountModels.size() > 0) {
				final String titles[] = new String[accountModels.size()];
				for (int i = 0; i < accountModels.size(); i++) {
					titles[i] = accountModels.get(i).getAccountName();
				}
				
				// The account popup and its titles array are built on the first open and reused
				// afterwards.
				if (titlePopView == null) {
					titlePopView = new MicroblogPopScrollView(getApplicationContext(), 1, titles, SCREEN_WIDTH / 3, 7, new MicroblogPopScrollView.ItemClickListener() {
						@Override
						public void itemClick(int index) {
							accountIndex = index;
							tweetInfo.setAccountModel(accountModels.get(index));
							btnTitle.setText(titles[index]);
							popupWindow.dismiss();
						}
					});
				}
				
				popupWindow.setContentView(titlePopView); //设置内容
				popupWindow.setWidth(SCREEN_WIDTH / 3);
				popupWindow.setHeight(titlePopView.getViewHeight());
				// Shown centred horizontally, 15 px above the sum of the title row's bottom and
				// the status bar height.
				popupWindow.showAtLocation(btnSecret, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ((View) btnTitle.getParent()).getBottom() + STATUS_BAR_HEIGHT - 15);
				popupWindow.setAnimationStyle(R.style.PopDown_Center);
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(200);
						animation.setFillAfter(true);
						tagTriangle.startAnimation(animation);
					}
				});
				
				LogPrint.debug("STATUS_BAR_HEIGHT: " + STATUS_BAR_HEIGHT);
			}
		} else if (v.getId() == btnSecret.getId()) {
			if (secretPopView == null) {
				// The visibility list is built once, three quarters as wide as the button.
				secretPopView = new MicroblogPopView(getApplicationContext(), 0, ARR_SECRET_ITEMS, btnSecret.getMeasuredWidth() * 3 / 4, new MicroblogPopView.ItemClickListener() {
					
					@Override
					public void itemClick(int index) {
						String title = ARR_SECRET_ITEMS[index];
						
						// The dismiss listener is cleared first, so closing this list does not run
						// the title popup's triangle rotation.
						popupWindow.setOnDismissListener(null);
						popupWindow.dismiss();
						
						switch (index) {
						case ITEM_DEPARTMENT:
							setSingleAccount();
							
							String name = tweetInfo.getPrivateDepartmentName();
							if (name != null && !name.equals("")) {
								title += ":" + name;
							}
							tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_DEPARTMENT);
							// The department is chosen in a single contact selector, and the
							// choice comes back under REQUEST_CODE_GET_TARGET.
							ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(MicroblogEditActivity.this, REQUEST_CODE_GET_TARGET, "我的部门", IContactApi.DATATYPE_ORGANIZATION, null);
							break;
						case ITEM_GROUP:
							setSingleAccount();
							name = tweetInfo.getPrivateGroupName();
							if (name != null && !name.equals("")) {
								title += ":" + name;
							}
							tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_GROUP);
							ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(MicroblogEditActivity.this, REQUEST_CODE_GET_TARGET, "我的群组", IContactApi.DATATYPE_GROUP, null, null, null, null, null);
							break;
						case ITEM_PROJECT:
							setSingleAccount();
							BlogProjectTopicModel projModel = tweetInfo.getProjectModel();
							if (projModel != null) {
								name = projModel.getTitle();
								if (name != null) {
									title += ":" + name;
								}
							}
							btnSecret.setText(title);
							tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_PROJECT);
							// The label is set here and then again after the switch; the chosen
							// project returns through REQUEST_CODE_GET_PROJECT.
							gotoProjectActivity();
							break;
						case ITEM_PRIVATE:
							setSingleAccount();
							tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_PRIVATE);
							// Private scope opens the multi contact selector with the @ request
							// code, so the chosen users are inserted as mentions.
							ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, CommonStatic.REQUEST_CODE_GET_AT_TARGET, "联系人", IContactApi.DATATYPE_USER, null);
							break;
						case ITEM_PUBLIC:
							// Going public allows switching accounts again when there is more than
							// one, and clears the private flag.
							setMultiAccount();
							tweetInfo.setPrivate(0);
							tweetInfo.setPrivateType(TweetInfo.PRIVATE_TYPE_PUBLIC);
							break;
						default:
							break;
						}
						
						// The chosen item text, with any name already added, becomes the button
						// label.
						btnSecret.setText(title);
					}
				});
			}
			
			popupWindow.setContentView(secretPopView); //设置内容
			popupWindow.setWidth(btnSecret.getMeasuredWidth() * 3 / 4);
			popupWindow.showAtLocation(btnSecret, Gravity.TOP | Gravity.LEFT, btnSecret.getLeft() + btnSecret.getMeasuredWidth() * 1 / 5, ((View) btnSecret.getParent()).getTop() - secretPopView.getViewHeight() + 30);
		} else if (v.getId() == btnLocCommFw.getId()) {
			// The same button does different jobs: in forward mode it toggles asComment, in
			// comment mode it toggles isForward, and for a new post it opens the location picker.
			switch (editType) {
			case 0:
				if (asComment == 1) {
					asComment = 0;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					asComment = 1;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
				tweetInfo.setComment(asComment);
				break;
			case 1:
				if (isForward == 1) {
					isForward = 0;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					isForward = 1;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
				tweetInfo.setForward(isForward);
				break;
			case 2:
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LocationActivity.class);
				intent.putExtra("from", 1);
				// An existing location is passed back so the picker opens in view and edit mode.
				if (tweetInfo.getLocation() != null && !tweetInfo.getLocation().trim().equals("")) {
					intent.putExtra("is_view", true);
					intent.putExtra("is_edit", true);
					intent.putExtra("loc_addr", tweetInfo.getLocation());
				}
				startActivityForResult(intent, CommonStatic.REQUEST_CODE_GET_LOCATON);
				break;
			default:
				break;
			}
		} else if (v.getId() == btnFace.getId()) {
			btnMore.setImageResource(R.drawable.mb_btn_more_selector);
			
			// When the panel is hidden, the keyboard is closed and the panel opens on the
			// expressions; when it already shows the grid it switches to expressions; when it
			// already shows expressions it goes back to the keyboard.
			if (menuLayout.getVisibility() == View.GONE) {
				showMenuLayout();
				btnFace.setImageResource(R.drawable.mb_btn_keyboard_selector0);
				gridView.setVisibility(View.GONE);
				uiExpressionsLayout.setVisibility(View.VISIBLE);
			} else if(menuLayout.getVisibility() == View.VISIBLE) {
				if (gridView.getVisibility() == View.VISIBLE) {
					btnFace.setImageResource(R.drawable.mb_btn_keyboard_selector0);
					gridView.setVisibility(View.GONE);
					uiExpressionsLayout.setVisibility(View.VISIBLE);
				} else {
					showSoftInput();
				}
			}
			
		} else if (v.getId() == btnMore.getId()) {
			btnFace.setImageResource(R.drawable.tool_ic_face);
			
			// Mirrors the face button, with the grid menu in place of the expressions.
			if (menuLayout.getVisibility() == View.GONE) {
				showMenuLayout();
				btnMore.setImageResource(R.drawable.mb_btn_keyboard_selector0);
				uiExpressionsLayout.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			} else if(menuLayout.getVisibility() == View.VISIBLE) {
				if (uiExpressionsLayout.getVisibility() == View.VISIBLE) {
					btnMore.setImageResource(R.drawable.mb_btn_keyboard_selector0);
					uiExpressionsLayout.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					showSoftInput();
				}
			}
		} else if (v.getId() == btnTakePhoto.getId()) {
			// The camera opens only while tweetInfo holds fewer than 9 pictures; each launch
			// writes to a new DCIM path.
			if(tweetInfo.getTweetPics().size() < 9) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
				PATH_TAKE_PHOTO = DirectoryUtil.getDCIMDirectory() + "/IMG_" + DateUtil.generateFileName() + ".jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PATH_TAKE_PHOTO)));
				startActivityForResult(intent, CommonStatic.REQUEST_CODE_TAKE_PHOTO);
			} else {
				String warn = String.format(getResources().getString(R.string.str_microblog_take_photo_warn), 9);
				Toast.makeText(getApplicationContext(), warn, Toast.LENGTH_SHORT).show();
			}
		} else if(v.getId() == btnPic.getId()) {
			microblogEdittext.getFieldView().tryAdd();
		} else if (v.getId() == btnDisk.getId()) {
			final ActionSheet actionSheet= new ActionSheet(this);
			// Index 0 opens the local file picker and any other index opens the disk picker; the
			// disk entry gets the flag !ATCompileUtil.DISK_ENABLED.
			actionSheet.show(new String[]{"本地文件", getString(R.string._str_disk_name) + "文件"}, new boolean[]{false, !ATCompileUtil.DISK_ENABLED}, new Method.Action1<Integer>() {
				@Override
				public void invoke(Integer arg) {
					switch (arg) {
						case 0:
							ModuleApiManager.getDiskApi().goLocalSendMsg(MicroblogEditActivity.this, MicroblogEditActivity.this, 1, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
							break;

						default:
							ModuleApiManager.getDiskApi().goDiskSendMsg(MicroblogEditActivity.this, MicroblogEditActivity.this, 1, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
							break;
					}
					actionSheet.hide();
				}
			}, null, true);
		}
	}
	
	private void publishBlog() {
		// The picture list is rebuilt from the editor's image field, File entries first and then
		// FileModel entries, so what is sent matches what is shown.
		tweetInfo.clearTweetPics();
		for(File file : microblogEdittext.getFieldView().getFiles(File.class)){
			tweetInfo.addTweetPic(file.getAbsolutePath());
		}
		for(FileModel file : microblogEdittext.getFieldView().getFiles(FileModel.class)){
			tweetInfo.addTweetPic(file.getFilePath());
		}
		final ProgressDialog progressDialog = new ProgressDialog(this);
		if(editType == 2 || editType == 0){
			progressDialog.setMessage("动态发送中...");
		}else if(editType == 1){
			progressDialog.setMessage("评论发送中...");
		}
		// The dialog cannot be cancelled, so the user waits for the send callback.
		progressDialog.setCancelable(false);
		progressDialog.show();
		MicroblogTweetManager.getInstance(getApplicationContext()).tweetMicroblog(tweetInfo, microblogEdittext.getFieldView().getImageDefinition(), new MicroblogTweetManager.MicroblogTweetListener() {//发微博
			@Override
			public void onTweetSuccess(String blogId, final String blogJson, List<BlogResourceModel> resList) {
				// The local BlogModel comes from tweetInfo, and the server id and resources are
				// added; only a new post takes the returned blogId.
				BlogModel blog = MicroblogTweetManager.getInstance(getApplicationContext()).generateBlog(tweetInfo);
				BlogHelper.addNewBlogModel(blog);
				blog.setContent(tweetInfo.getContent());//用于解析内容
				if(resList!=null&&resList.size()>0){
					blog.setResourceList(resList);
				}
				if(editType == 2){
					blog.setBlogId(blogId);
					BlogHelper.sendBlogSuccess(null, null, blog);
				}else if(editType == 1){
					BlogHelper.sendCommentSuccess(blog, srcBlogModel);
				}else if(editType == 0){
					BlogHelper.sendForwardSuccess(blog, srcBlogModel);
				}
				String content = null;
				if(editType == 2 || editType == 0){
					content = "动态发送成功！";
				}else if(editType == 1){
					content = "评论发送成功！";
				}
				// After the success message, the server JSON is returned to the caller as
				// "blogJson" and the screen closes.
				progressDialog.success(content, new Method.Action(){
					@Override
					public void invoke() {
						Intent it = new Intent();
						it.putExtra("blogJson", blogJson);
						setResult(RESULT_OK, it);
						finish();
					}
				});
			}
			@Override
			public void onTweetFailed(int err, String errorMessage) {
				// A server message is shown if present; otherwise a project-exists error or a
				// generic failure message for the mode.
				String content = errorMessage;
				if(TextUtils.isEmpty(content)){
					switch(err){
					case MicroblogTweetManager.PROJECT_EXIST_ERROR:
						content = "发送失败，项目已存在!";
						break;
					default:
						if(editType == 2 || editType == 0){
							content = "动态发送失败!";
						}else if(editType == 1){
							content = "评论发送失败!";
						}
					}
				}
				progressDialog.error(content, null);
			}
		});
	}
	
	/**
	 * Checks run in this order and the first failure wins: missing info or account, then a length
	 * over MAX_CONTENT_LENGTH, then the scope id or title needed by a private department, group or
	 * project post.
	 */
	private int checkWbVailed(TweetInfo info) {
		int err = MicroblogTweetManager.NO_ERROR;
		if (info == null) {
			err = MicroblogTweetManager.PARAM_ERROR;
		} else {
			BlogAccountModel account = info.getAccountModel();
			if (account == null) {
				err = MicroblogTweetManager.PARAM_ERROR;
			} else {
				if(BlogHelper.getBlogTextLength(info.getContent()) > MicroblogTweetManager.MAX_CONTENT_LENGTH) {
					err = MicroblogTweetManager.CONTENT_LENGTH_ERROR;
				} else {
					if(info.isPrivate() == 1) {
						int privateType = info.getPrivateType();
						switch (privateType) {
						case TweetInfo.PRIVATE_TYPE_DEPARTMENT:
							String dpt = info.getPrivateDepartment();
							if (dpt == null || dpt.trim().equals("")) {
								err = MicroblogTweetManager.PARAM_PRIVATE_DEPARTMENT_NULL_ERROR;
							}
							break;
						case TweetInfo.PRIVATE_TYPE_GROUP:
							String group = info.getPrivateGroup();
							if (group == null || group.trim().equals("")) {
								err = MicroblogTweetManager.PARAM_PRIVATE_GROUP_NULL_ERROR;
							}
							break;
						case TweetInfo.PRIVATE_TYPE_PROJECT:
							BlogProjectTopicModel projModel = info.getProjectModel();
							if (projModel == null || projModel.getTitle() == null || projModel.getTitle().trim().equals("")) {
								err = MicroblogTweetManager.PARAM_PRIVATE_PROJECT_NULL_ERROR;
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return err;
	}
	
	/**
	 * 长微博跳转
	 */
	private void gotoLongWbActivity() {
	}

	private void gotoTopicActivity() {
		// Type 1 opens the shared topic/project list as a topic picker.
		Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogProjectTopicListFragment.class);
		intent.putExtra("type", 1);
		intent.putExtra("from", 1);
		startActivityForResult(intent, CommonStatic.REQUEST_CODE_GET_TOPIC);
	}
	
	private void gotoProjectActivity() {
		// Type 0 opens the same list as a project picker, starting from the current project.
		Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogProjectTopicListFragment.class);
		intent.putExtra("pname", "我的项目");
		intent.putExtra("type", 0);
		intent.putExtra("from", 1);
		intent.putExtra("projectTopicModel", tweetInfo.getProjectModel());
		startActivityForResult(intent, CommonStatic.REQUEST_CODE_GET_PROJECT);
	}
	
	private void showMenuLayout() {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is asked to hide first, and the panel appears 200 ms later so the two are
		// not on screen together.
		imm.hideSoftInputFromWindow(microblogEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		menuLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				menuLayout.setVisibility(View.VISIBLE);
			}
		}, 200);
	}
	
	private void showSoftInput() {
		// The bottom panel is hidden and both toolbar icons go back to normal before the keyboard
		// is requested 100 ms later.
		menuLayout.setVisibility(View.GONE);
		btnMore.setImageResource(R.drawable.mb_btn_more_selector);
		btnFace.setImageResource(R.drawable.tool_ic_face);
		
		microblogEdittext.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(microblogEdittext.getEditText(), InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}
	
	private Drawable getDrawable2(int resId){
        Drawable drawable = getResources().getDrawable(resId);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set from the
        // decoded bitmap size; the resource must decode as a bitmap, or b is null.
        Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
        drawable.setBounds(0, 0, b.getWidth(), b.getHeight());
        return drawable;
    }
	
	public void setSingleAccount(){
		// Picks the account whose name equals the logged-in user's name; if none matches, the
		// current account stays.
		String userName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
		isSingleAccount = true;
		for(int i=0;i<accountModels.size();i++){
			BlogAccountModel account = accountModels.get(i);
			if(account.getAccountName().equals(userName)){
				btnTitle.setText(account.getAccountName());
				tweetInfo.setAccountModel(account);
				break;
			}
		}
		tagTriangle.setVisibility(View.GONE);
		btnTitle.setOnClickListener(null);
	}
	public void setMultiAccount(){
		// Has no effect with only one account, which keeps the single-account state.
		if(accountModels.size()>1){
			isSingleAccount = false;
			String userName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
			for(int i=0;i<accountModels.size();i++){
				BlogAccountModel account = accountModels.get(i);
				if(account.getAccountName().equals(userName)){
					btnTitle.setText(account.getAccountName());
					tweetInfo.setAccountModel(account);
					break;
				}
			}
			tagTriangle.setVisibility(View.VISIBLE);
			btnTitle.setOnClickListener(this);
		}
	}
	public void DraftBack(){
		// Pictures are rebuilt from the editor so the draft matches what is shown.
		tweetInfo.clearTweetPics();
		for(File file : microblogEdittext.getFieldView().getFiles(File.class)){
			tweetInfo.addTweetPic(file.getAbsolutePath());
		}
		for(FileModel file : microblogEdittext.getFieldView().getFiles(FileModel.class)){
			tweetInfo.addTweetPic(file.getFilePath());
		}
		// With no text, pictures or location, the screen closes without saving.
		if(StringUtil.isNullOrWhiteSpace(tweetInfo.getContent())&&tweetInfo.getTweetPics().size()<=0&&StringUtil.isNullOrWhiteSpace(tweetInfo.getLocation())){
			finish();
		}else if(hasInfo){//之前保存过的直接更新，没保存过的要弹出菜单
			// The draft id is the current time to the second, so two saves within the same second
			// share an id.
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			String draftId = date;
			String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
			DraftsUtil.saveDraftInTweet(draftId,userId,editType,tweetInfo,date);
			finish();
		}else{
			final ActionSheet actionSheet = new ActionSheet(this);
			// A new post asks whether to save a draft; the screen closes after either choice.
			actionSheet.show(new String[] { "保存草稿", "不保存" }, new Method.Action1<Integer>() {

				@Override
				public void invoke(Integer index) {
					if(index == 0) {
						String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
						String draftId = date;
						String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
						DraftsUtil.saveDraftInTweet(draftId,userId,editType,tweetInfo,date);
					}
					actionSheet.hide();
					finish();
				}
			});
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			DraftBack();
			return true;
		}
		// Back goes through DraftBack instead of closing directly; other keys keep their default
		// handling.
		return super.onKeyDown(keyCode, event);
	}
}
