/*
 * Implements a square search screen. Each non-empty edit of the query box clears the four result
 * sections and calls loadSearch. loadSearch runs SquareData.squareSearch on a worker thread, then
 * returns to the UI thread to refill the project, topic, blog and account lists and rebuild their
 * rows through uiSynchronous. A sequence counter makes sure only the newest request changes the
 * lists and hides the loader. Each row stores its list index as a view tag, and shared click
 * listeners use that index to open the matching screen. A popup picks a Classify id that is sent
 * with later searches.
 */
package com.quaviro.sled.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.SquareSearchModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.MicroblogPhotoUtil;
import com.quaviro.sled.view.BlogTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 类名：广场搜索首页面
 */
public class SquareSearchFragment extends CMBaseFragment {

	private LinearLayout memberSearchTip;
	
	private LinearLayout memberSearchPre;
	
	private LinearLayout memberSearchMem;
	
	private LinearLayout memberSearchMicroblog;
	
	private LinearLayout searchMorePre;
	
	private LinearLayout searchMoreTip;
	
	private LinearLayout searchClassify;
	
	private EditText searchBarTextboxView;
	
	/**
	 * Query text of the newest search; empty until the first non-empty edit. The worker thread and
	 * the three "more" listeners read it as the title extra.
	 */
	private String lastWhereValue=null;
	
	/**
	 * Current loading dialog, or null before the first search; showLoader replaces it each time.
	 */
	private ProgressDialog progressDialog =null;
	
	/**
	 * Counts searches started; each loadSearch captures the incremented value so that late results
	 * from older requests are dropped on arrival.
	 */
	private int searchSeq=0;
	
	/**
	 * Built lazily on the first call to getAccountTypePopupWindow and reused afterwards.
	 */
	protected PopupWindow accountTypePopupWindow;
	
	private TextView miSearchClose;
	
	private ImageView searchBarDelView;
	
	private LinearLayout relatedUser;
	
	private LinearLayout relatedPre;
	
	private LinearLayout relatedMicroblog;
	
	private LinearLayout relatedTip;
	
	private TextView chooseConditionsTitle;
	
	private ImageView chooseConditions;
	
	private ImageView searchRight;
	
	/**
	 * Result lists are cleared and refilled only on the UI thread after the newest search, so the
	 * integer tags on rows always index the list that built them.
	 */
	private List<BlogProjectTopicModel> project=new ArrayList<BlogProjectTopicModel>();
	
	private List<BlogProjectTopicModel> topic=new ArrayList<BlogProjectTopicModel>();
	
	private List<BlogModel> blog=new ArrayList<BlogModel>();
	
	private List<BlogAccountModel> account=new ArrayList<BlogAccountModel>();
	
	/**
	 * Search category sent to SquareData.squareSearch: 0 all, 1 projects, 2 topics, 3 users, 4
	 * posts, matching the Classify ids and the switch in loadSearch.
	 */
	private int classifyId=0;
	
	/**
	 * Login account fetched on the worker thread in each search; the comment and forward listeners
	 * do nothing while it is still null.
	 */
	private BlogAccountModel accountModel=null;
	
//	搜项目监听器...
	private OnClickListener linearPreClick = new OnClickListener() {
		
		// Reads the row index from the tag set in uiSynchronous and opens project detail with that
		// project's topic and account ids.
		@Override
		public void onClick(View v){
			int i = (Integer)v.getTag();
			Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ProjectDetailedFragment.class);
			intent.putExtra("topicId", project.get(i).getTopicId());
			intent.putExtra("accountId", project.get(i).getAccountInstanceId());
			startActivity(intent);
		}
		
	};
	
//	搜动态并添加动态监听器... 
    private OnClickListener linearBlogClick=new OnClickListener()
    {

		// The tag is the post's index in blog; the whole post model is passed on as a Serializable
		// extra.
		@Override
		public void onClick(View v) {
			int i=(Integer)v.getTag();
			Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogDetailFragment.class);
			intent.putExtra("model", (Serializable)blog.get(i));
			startActivity(intent);
		}
    	
    };
    
//    评论的监听器...
    private OnClickListener mCommentsClick = new OnClickListener(){
		// Opens the comment screen for the tapped post, acting as the logged-in account; a tap
		// before the first search completes is ignored.
		@Override
		public void onClick(View v) {
				int i = (Integer)v.getTag();
				if(accountModel!=null){
					BlogHelper.startCommentActivity(getActivity(), blog.get(i), false, 
							accountModel);
				}
		}
    };
    
// 转发的监听器...
    private OnClickListener mForwardingClick = new OnClickListener(){
		// Same guard as the comment listener: forwarding needs the account loaded by loadSearch.
		@Override
		public void onClick(View v) {
				int i = (Integer)v.getTag();
				if(accountModel!=null){
					BlogHelper.startForwardActivity(getActivity(), blog.get(i), accountModel);
				}
		}
    };
	
//	搜话题监听器...    
    private OnClickListener linearTopicClick = new OnClickListener(){
		// Topic rows open the topic list by title, not by id.
		@Override
		public void onClick(View v) {
			int i = (Integer)v.getTag();
			Intent topicListIntent = NormalFragmentActivity.makeIntent(getActivity(), BlogTopicListFragment.class);
			topicListIntent.putExtra("topicTitle", topic.get(i).getTitle());
			startActivity(topicListIntent);
			
		}
		
   };
   
//   话题更多监听...
   private OnClickListener moreTipClick = new OnClickListener(){
		// The type extras 2, 1 and 3 used by the three "more" listeners equal the Classify ids for
		// topics, projects and users.
		@Override
		public void onClick(View v) {
			Intent topicListIntent = NormalFragmentActivity.makeIntent(getActivity(), SquareSearchListFragment.class);
			topicListIntent.putExtra("title", lastWhereValue);
			topicListIntent.putExtra("type", 2);
			startActivity(topicListIntent);
		}
		
   };
   
//   项目更多监听
   private OnClickListener moreProjectClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent topicListIntent = NormalFragmentActivity.makeIntent(getActivity(), SquareSearchListFragment.class);
			topicListIntent.putExtra("title", lastWhereValue);
			topicListIntent.putExtra("type", 1);
			startActivity(topicListIntent);
		}
	   
   };
   
//   成员更多监听...
   private OnClickListener moreMemClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent topicListIntent = NormalFragmentActivity.makeIntent(getActivity(), SquareSearchListFragment.class);
			topicListIntent.putExtra("title", lastWhereValue);
			topicListIntent.putExtra("type", 3);
			startActivity(topicListIntent);
		}
	   
   };
   
//   搜成员的监听...
   private OnClickListener linearAccountClick = new OnClickListener(){
		// The last argument, -1, is passed through unchanged to the card screen.
		@Override
		public void onClick(View v) {
			int i = (Integer)v.getTag();
			ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getActivity(), 
					account.get(i).getAccountName(),
					account.get(i).getAccountInstanceId(), -1);
		}
		
  };
	
	
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent; the base class is expected to expose the result as rootView
		// for initViews.
		return inflater.inflate(R.layout.activity_microblog_square_search, null);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
	}
	@Override
	protected void initViews() {
		// The super call comes first, since the lookups below go through rootView.
		super.initViews();
//		选择条件查询
		chooseConditions=(ImageView)rootView.findViewById(R.id.choose_conditions);
		chooseConditionsTitle=(TextView)rootView.findViewById(R.id.choose_conditions_title);
//		查询输入框
		searchBarTextboxView = (EditText)rootView.findViewById(R.id.search_bar_textbox_view);
//		清空查询图标
		searchBarDelView = (ImageView)rootView.findViewById(R.id.search_bar_del_view);
//		相关用户
		relatedUser = (LinearLayout)rootView.findViewById(R.id.related_user);
//		相关项目
		relatedPre = (LinearLayout)rootView.findViewById(R.id.related_pre);
//		相关动态
		relatedMicroblog = (LinearLayout)rootView.findViewById(R.id.related_microblog);
//		相关话题
		relatedTip = (LinearLayout)rootView.findViewById(R.id.related_tip);
//		搜项目详细列表
		memberSearchPre = (LinearLayout)rootView.findViewById(R.id.member_search_pre);
//		搜话题详细列表
		memberSearchTip = (LinearLayout)rootView.findViewById(R.id.member_search_tip);
//		搜成员详细列表
		memberSearchMem = (LinearLayout)rootView.findViewById(R.id.member_search_mem);
//		搜动态列表 
		memberSearchMicroblog = (LinearLayout)rootView.findViewById(R.id.member_search_microblog);
//		项目查看更多
        searchMorePre = (LinearLayout)rootView.findViewById(R.id.search_more_pre);
//		话题查看更多
		searchMoreTip = (LinearLayout)rootView.findViewById(R.id.search_more_tip);
//		筛选查询   popupwindow
		searchClassify = (LinearLayout)rootView.findViewById(R.id.search_classify);
//		成员查看更多
		searchRight = (ImageView)rootView.findViewById(R.id.search_right);
		//箭头图标
		arrowView = (ImageView) rootView.findViewById(R.id.arrow_view);
//		点击关闭
		miSearchClose = (TextView)rootView.findViewById(R.id.mi_search_close);
		miSearchClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
//		清空查询
		searchBarDelView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
//				清空查询框
				searchBarTextboxView.setText("");
			}
		});
//		当查询框内容发生变化时重新搜索
		searchBarTextboxView.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while the box has text.
				searchBarDelView.setVisibility(TextUtils.isEmpty(s.toString())?View.INVISIBLE:View.VISIBLE);
				String newWhereValue = s.toString();
				// Clearing the box starts no search and removes no rows, so the last results stay
				// visible.
				if(newWhereValue.equals("")||newWhereValue.equals(null)){
					System.out.println("newWhereValue==="+newWhereValue);
				}else{
					// Sections are hidden and emptied before every search; uiSynchronous only
					// appends rows, so skipping this would duplicate them.
					relatedUser.setVisibility(View.GONE);
					relatedPre.setVisibility(View.GONE);
					relatedMicroblog.setVisibility(View.GONE);
					relatedTip.setVisibility(View.GONE);
					memberSearchPre.removeAllViews();
					memberSearchTip.removeAllViews();
					memberSearchMem.removeAllViews();
					memberSearchMicroblog.removeAllViews();
					// Stored before loadSearch because the worker thread reads this field rather
					// than a captured copy.
					lastWhereValue = newWhereValue;
					loadSearch();
				}
			}
		});
//		筛选查询类型
		searchClassify.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Pressing the filter bar toggles the popup: it closes if open, otherwise it opens
				// just below the bar.
				PopupWindow popupWindow = getAccountTypePopupWindow();
				if(popupWindow.isShowing()){
					getAccountTypePopupWindow().dismiss();
				}else{
					int[] outLocation= new int[2];
					searchClassify.getLocationOnScreen(outLocation);
					// x is fixed at 20 px. y is the bar's screen top plus its height minus its top
					// padding; for example, a bar at y=200 with height 96 and padding 10 places
					// the popup at 286.
					getAccountTypePopupWindow().showAtLocation(
							searchClassify, 
							Gravity.LEFT | Gravity.TOP,
							20,
							outLocation[1]+searchClassify.getHeight()-
							searchClassify.getPaddingTop());
				}
			}
		});
	}
	
	private void loadSearch() {
		// The dialog opens before the counter is bumped, so the newest request always has a
		// visible loader that only it dismisses.
		showLoader();
		// Example: typing "ab" then "abc" starts seq 1 and seq 2. If seq 1 finishes later, it sees
		// searchSeq=2 and returns without touching the lists or the loader.
		final int seq=++searchSeq;
		new Thread(){
			public void run() {
				// This blocking work runs off the UI thread; results are applied only inside
				// runOnUiThread.
				accountModel=ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
				final SquareSearchModel squareSearch=SquareData.squareSearch(lastWhereValue,classifyId);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A stale response is dropped whole: no toast, no loader change and no
						// list change.
						if(seq!=searchSeq){
							return;
						}
						hideLoader();
						// A null result is shown as a network failure. The lists keep their old
						// contents, but the rows were already removed when the text changed.
						if(squareSearch==null){							
							Toast.makeText(getActivity(), "" +
								"加载数据失败,请仔细检查网络", Toast.LENGTH_SHORT).show();
						}else{
							project.clear();
							project.addAll(squareSearch.getProjectModel());
							topic.clear();
							topic.addAll(squareSearch.getTopicModel());
							blog.clear();
							blog.addAll(squareSearch.getBlogModel());
							account.clear();
							account.addAll(squareSearch.getAccountModel());
							// The no-results toast checks only the list for the chosen category;
							// in "all" mode it appears only when all four lists are empty.
							switch(classifyId)
							{
								case 0:
									if(project.size()==0
									&&topic.size()==0
									&&blog.size()==0
									&&account.size()==0){
										Toast.makeText(getActivity(), "" +
												"没有找到相关数据！", Toast.LENGTH_SHORT).show();
									}
									break;
								case 1:
									if(project.size()==0){
										Toast.makeText(getActivity(), "" +
												"没有找到相关数据！", Toast.LENGTH_SHORT).show();
									}
									break;
								case 2:
									if(topic.size()==0){
										Toast.makeText(getActivity(), "" +
												"没有找到相关数据！", Toast.LENGTH_SHORT).show();
									}
									break;
								case 3:
									if(account.size()==0){
										Toast.makeText(getActivity(), "" +
												"没有找到相关数据！", Toast.LENGTH_SHORT).show();
									}
									break;
								case 4:
									if(blog.size()==0){
										Toast.makeText(getActivity(), "" +
												"没有找到相关数据！", Toast.LENGTH_SHORT).show();
									}
									break;
							}
							// Rows are only ever added here. The containers are emptied in
							// afterTextChanged, and only the newest search gets this far.
							uiSynchronous();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Rebuilds the topic and project sections here, then delegates users and posts. Backgrounds
	 * give grouped rows a top, middle or bottom shape based on position.
	 */
	private void uiSynchronous() {
//		搜话题
		final int size=topic.size();
		// One topic gets a single row with no "more" link. Two get up/down rows. Three or more
		// show the "more" link and at most five rows.
		switch(size){
		case 0:
			relatedTip.setVisibility(View.GONE);
			break;
		case 1:
			relatedTip.setVisibility(View.VISIBLE);
			searchMoreTip.setVisibility(View.GONE);
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_search_up, null ,false);
			LinearLayout itemSearch = (LinearLayout) view.findViewById(R.id.item_search);
			itemSearch.setBackgroundResource(R.drawable.mb_btn_search_down);
			TextView itemTitle = (TextView) view.findViewById(R.id.item_title);
			itemTitle.setText(topic.get(0).getTitle());
			view.setTag((Integer)0);
			view.setOnClickListener(linearTopicClick);
			memberSearchTip.addView(view);
			break;
		case 2:
			relatedTip.setVisibility(View.VISIBLE);
			searchMoreTip.setVisibility(View.GONE);
			for (int i = 0; i < topic.size();i++) {
				View viewTwo = getActivity().getLayoutInflater().inflate(R.layout.item_search_up, null, false);
				LinearLayout itemSearchTwo = (LinearLayout) viewTwo.findViewById(R.id.item_search);
				if(i == 0){
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_up);
				}else{
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_down);
				}
				TextView itemTitleTwo = (TextView) viewTwo.findViewById(R.id.item_title);
				itemTitleTwo.setText(topic.get(i).getTitle());
				viewTwo.setTag((Integer)i);
				viewTwo.setOnClickListener(linearTopicClick);
				memberSearchTip.addView(viewTwo);
			}
			break;
		default:
			relatedTip.setVisibility(View.VISIBLE);
			searchMoreTip.setVisibility(View.VISIBLE);
			searchMoreTip.setOnClickListener(moreTipClick);
			for (int i = 0; i < topic.size();i++) {
				View viewTwo = getActivity().getLayoutInflater().inflate(R.layout.item_search_up, null, false);
				LinearLayout itemSearchTwo = (LinearLayout) viewTwo.findViewById(R.id.item_search);
				if(i == 0){
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_up);
				}else{
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_middle);
				}
				TextView itemTitleTwo = (TextView) viewTwo.findViewById(R.id.item_title);
				itemTitleTwo.setText(topic.get(i).getTitle());
				viewTwo.setTag((Integer)i);
				viewTwo.setOnClickListener(linearTopicClick);
				// The check runs after the row is inflated but before it is added. With 7 topics,
				// rows 0–4 are added and the loop stops at i=5.
				if(i>4){
					break;
				}
				memberSearchTip.addView(viewTwo);
			}
			break;
		}	
	
//		搜项目
		final int sizePre = project.size();
		// Same layout as the topics, except a single project uses its own single-row background.
		// Here the tag and listener go on the inner item_search layout, not on the inflated root.
		switch(sizePre){
		case 0:
			relatedPre.setVisibility(View.GONE);
			break;
		case 1:
			relatedPre.setVisibility(View.VISIBLE);
			searchMorePre.setVisibility(View.GONE);
			View view1 = getActivity().getLayoutInflater().inflate(R.layout.item_search_up, null ,false);
			LinearLayout itemSearch1 = (LinearLayout) view1.findViewById(R.id.item_search);
			itemSearch1.setBackgroundResource(R.drawable.mb_btn_tip_search_single);
			TextView itemTitle1 = (TextView) view1.findViewById(R.id.item_title);
			itemTitle1.setText(project.get(0).getTitle());
			itemSearch1.setTag((Integer)0);
			itemSearch1.setOnClickListener(linearPreClick);
			memberSearchPre.addView(view1);
			break;
		case 2:
			relatedPre.setVisibility(View.VISIBLE);
			searchMorePre.setVisibility(View.GONE);
			for (int i = 0; i < project.size();i++) {
				View viewTwo = getActivity().getLayoutInflater().inflate(R.layout.item_search_up, null, false);
				LinearLayout itemSearchTwo = (LinearLayout) viewTwo.findViewById(R.id.item_search);
				if(i == 0){
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_up);
				}else{
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_down);
				}
				TextView itemTitleTwo = (TextView) viewTwo.findViewById(R.id.item_title);
				itemTitleTwo.setText(project.get(i).getTitle());
				itemSearchTwo.setTag((Integer)i);
				itemSearchTwo.setOnClickListener(linearPreClick);
				memberSearchPre.addView(viewTwo);
			}
			break;
		default:
			relatedPre.setVisibility(View.VISIBLE);
			searchMorePre.setVisibility(View.VISIBLE);
			searchMorePre.setOnClickListener(moreProjectClick);
			for (int i = 0; i < project.size();i++) {
				View viewTwo = getActivity().getLayoutInflater().inflate(R.layout.item_search_up, null, false);
				LinearLayout itemSearchTwo = (LinearLayout) viewTwo.findViewById(R.id.item_search);
				if(i == 0){
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_up);
				}else{
					itemSearchTwo.setBackgroundResource(R.drawable.mb_btn_search_middle);
				}
				TextView itemTitleTwo = (TextView) viewTwo.findViewById(R.id.item_title);
				itemTitleTwo.setText(project.get(i).getTitle());
				itemSearchTwo.setTag((Integer)i);
				itemSearchTwo.setOnClickListener(linearPreClick);
				// The same five-row cap as for topics; the full list is reached through
				// searchMorePre.
				if(i>4){
					break;
				}
				memberSearchPre.addView(viewTwo);
			}
			break;
		}
		// Users and posts are appended after topics and projects, into their own containers.
		uiSynchronousMembers();
		uiSynchronousMicroblog();
	}
//	添加动态内容...
	private void uiSynchronousMicroblog(){
		// Every post gets a card, with no cap or "more" link, unlike the other sections.
		if(blog.size()==0){
			relatedMicroblog.setVisibility(View.GONE);
		}else{
			relatedMicroblog.setVisibility(View.VISIBLE);
			for (int i = 0; i < blog.size();i++) {
				// A copy of the index for the disk listener below, since an anonymous class can
				// capture only a final local.
				final int finalI = i;
				View viewTwo = getActivity().getLayoutInflater().inflate(R.layout.project_detailed_announcement_item, null,false);
				LinearLayout microblogCard = (LinearLayout)viewTwo.findViewById(R.id.microblog_card);
				microblogCard.setOnClickListener(linearBlogClick);
				ImageView microblogUserImage = (ImageView)viewTwo.findViewById(R.id.microblog_user_image);
				TextView microblogTitle = (TextView)viewTwo.findViewById(R.id.microblog_title);
				TextView microblogTime = (TextView)viewTwo.findViewById(R.id.microblog_time);
				BlogTextView microblogText = (BlogTextView)viewTwo.findViewById(R.id.microblog_text);
				LinearLayout microblogForwarding = (LinearLayout)viewTwo.findViewById(R.id.microblog_forwarding);
//				转发
				LinearLayout mForwarding = (LinearLayout)viewTwo.findViewById(R.id.m_forwarding);
				mForwarding.setOnClickListener(mForwardingClick);
//				评论
				LinearLayout mComments = (LinearLayout)viewTwo.findViewById(R.id.m_comments);
				mComments.setOnClickListener(mCommentsClick);
				BlogTextView microblogContent =  (BlogTextView)viewTwo.findViewById(R.id.microblog_content);
				System.out.println("blog.get(i).getIsForward()=="+blog.get(i).getIsForward());
				// isForward 0 hides the quoted block. Otherwise the original post's content is
				// shown when getBaseBlogModel is present.
				if(blog.get(i).getIsForward()==0){
					microblogForwarding.setVisibility(View.GONE);
				}else{
					if(blog.get(i).getBaseBlogModel()!=null){
						microblogContent.setBlogText(blog.get(i).getBaseBlogModel().getContent());
						microblogForwarding.setVisibility(View.VISIBLE);
					}
				}
				microblogTitle.setText(blog.get(i).getAccountName());
				// publishTime is treated as epoch milliseconds for Date before DateUtil formats
				// it.
				microblogTime.setText(DateUtil.displayTime(new Date(blog.get(i).getPublishTime())));
				microblogText.setBlogText(blog.get(i).getContent());
				// The same index is put on the forward, comment and card views, so all three
				// listeners resolve the same post.
				mForwarding.setTag((Integer)i);
				mComments.setTag((Integer)i);
				microblogCard.setTag((Integer)i);
				microblogCard.setOnClickListener(linearBlogClick);
				// Builds a minimal account from the post's author fields so the shared photo
				// helper can load the avatar.
				BlogAccountModel blogAccountModel=new BlogAccountModel();
				blogAccountModel.setAccountImage(blog.get(i).getAccountImage());
				blogAccountModel.setAccountInstanceId(blog.get(i).getAccountInstanceId());
				blogAccountModel.setAccountName(blog.get(i).getAccountName());
				blogAccountModel.setAccountType(blog.get(i).getAccountType());
				MicroblogPhotoUtil.setMicroblogPhoto(blogAccountModel, microblogUserImage);
				// Receives a JSON string with diskUrl, name and size for an attached file and
				// opens it remotely. Parse or key errors are printed and the tap is ignored.
				Method.Action2<BlogTextView,String> onDiskListener=new Method.Action2<BlogTextView,String>(){
					@Override
					public void invoke(BlogTextView t1, String t2){
						try{
							JSONObject jsonObject=new JSONObject(t2);
							Intent intent=NormalFragmentActivity.makeIntent(getActivity(),RemoteFileOpenFragment.class);
							intent.putExtra("url", jsonObject.getString("diskUrl"));
							intent.putExtra("fileName", jsonObject.getString("name"));
							intent.putExtra("size", jsonObject.getLong("size"));
							// The group id comes from the post this card was built for, through
							// the captured finalI.
							intent.putExtra("groupId", BlogHelper.getDiskGroupId(blog.get(finalI)));
							getActivity().startActivity(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				};
				// One listener serves both the post text and the quoted original.
				microblogText.setOnDiskListener(onDiskListener);
				microblogContent.setOnDiskListener(onDiskListener);
				memberSearchMicroblog.addView(viewTwo);
			}
		}
	}
	
//	添加搜成员内容...
	private void uiSynchronousMembers() {
		// More than four users shows the arrow that opens the full list; at most four user rows
		// are added.
		final int sizeMem = account.size();
		if(sizeMem==0){
			relatedUser.setVisibility(View.GONE);
		}else{
			if(sizeMem<=4){
				searchRight.setVisibility(View.GONE);
			}else{
				searchRight.setVisibility(View.VISIBLE);
				searchRight.setOnClickListener(moreMemClick);
			}
			relatedUser.setVisibility(View.VISIBLE);
			for (int i = 0; i < account.size();i++) {
				View viewTwo = getActivity().getLayoutInflater().inflate(R.layout.item_search_user, null, false);
				ImageView image = (ImageView) viewTwo.findViewById(R.id.user_image);
				MicroblogPhotoUtil.setMicroblogPhoto(account.get(i), image);
				TextView itemTitleTwo = (TextView) viewTwo.findViewById(R.id.item_name);
				itemTitleTwo.setText(account.get(i).getAccountName());
				viewTwo.setTag((Integer)i);
				viewTwo.setOnClickListener(linearAccountClick);
				// Rows for i=0..3 are added. With 6 accounts, four appear and the arrow is
				// visible.
				if(i>3){
					break;
				}
				memberSearchMem.addView(viewTwo);
			}
		}
	}

	private void showLoader()
	{
		
		// Passing true as the last argument makes the dialog cancelable. Cancelling does not stop
		// the search, and its result is still applied. Each call dismisses the previous dialog
		// and replaces the field.
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(getActivity(), null,"加载数据中，请稍候…", true, true);
		progressDialog.show();
	}


	private void hideLoader()
	{
		// The dialog is only dismissed, not nulled; showLoader dismisses it again before replacing
		// it.
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 账号种类PopupWindow... 
	 * @return PopupWindow
	 */
	protected PopupWindow getAccountTypePopupWindow() {
		// The window, its arrow animations and the category handlers are created once. Later calls
		// only reapply the window settings below.
		if(accountTypePopupWindow == null) {
			final View popupView = inflater.inflate(R.layout.blog_search_popup_window, null);
			accountTypePopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT) {
				@Override
				public void showAtLocation(View parent, int gravity, int x, int y) {
					// The arrow turns 0→180 on show and back on dismiss; fillAfter keeps the final
					// angle between the two.
					super.showAtLocation(parent, gravity, x, y);
					RotateAnimation animation = new RotateAnimation(0, 180, 
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					arrowView.startAnimation(animation);
				}
	
				@Override
				public void dismiss() {
					super.dismiss();
					RotateAnimation animation = new RotateAnimation(180, 0, 
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					arrowView.startAnimation(animation);
				}
			};
			
			final Method.Action1<Classify> loadAction = new Method.Action1<Classify>() {
				@Override
				public void invoke(Classify classify) {
					// Choosing a category only stores the id and updates the bar label; the next
					// text change sends it with the search.
					classifyId=classify.classifyId;
					// "All" shows the default filter icon. Any other category replaces the icon
					// with that category's name.
					if(classify.classifyId==0){
						chooseConditionsTitle.setVisibility(View.GONE);
						chooseConditions.setVisibility(View.VISIBLE);
					}else{
						chooseConditionsTitle.setVisibility(View.VISIBLE);
						chooseConditionsTitle.setText(classify.text);
						chooseConditions.setVisibility(View.GONE);
					}
					accountTypePopupWindow.dismiss();
				}
			};
			
			popupView.findViewById(R.id.all_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(Classify.ALL);
				}
			});
			popupView.findViewById(R.id.relevant_user_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(Classify.RELEVANT_USER);
				}
			});
			popupView.findViewById(R.id.related_topics_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(Classify.RELEVANT_TOPICS);
				}
			});
			popupView.findViewById(R.id.related_project_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(Classify.RELEVANT_PROJECT);
				}
			});
			popupView.findViewById(R.id.related_news_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(Classify.RELEVANT_NEWS);
				}
			});
		}
		// These settings are reapplied on each call; the background drawable with outside-touch
		// enabled lets taps outside the window close it.
		accountTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		accountTypePopupWindow.setFocusable(true);
		accountTypePopupWindow.setOutsideTouchable(true);
		accountTypePopupWindow.setAnimationStyle(R.style.PopDown_Center);
		
		return accountTypePopupWindow;
	}
	/**
	 * Arrow inside the filter bar, found in initViews and rotated by the popup's show and dismiss
	 * overrides.
	 */
	private ImageView arrowView;
	
	/**
	 * 枚举帐号种类类名...
	 */
	public enum Classify {
		/**
		 * The number is the classifyId sent with the search, and the text replaces the filter icon
		 * when chosen. The declaration order does not follow the ids.
		 */
		ALL("全部",0),
		RELEVANT_USER("搜用户",3),
		RELEVANT_TOPICS("搜话题",2),
		RELEVANT_PROJECT("搜项目",1),
		RELEVANT_NEWS("搜动态",4);
		
		protected String text;
		protected int classifyId;
		Classify (String text,int id) {
			this.text = text;
			this.classifyId = id;
		}
	}
}
