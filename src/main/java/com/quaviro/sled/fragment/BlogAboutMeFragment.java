/*
 * Shows either the posts that mention the blog account passed in the intent or the comments made
 * on it, choosing the mode from the "interface_str" extra. onViewCreated reads the extras, embeds
 * an AboutMeListFragment that loads from an OData URL built from that extra, and then starts a
 * background call that marks the items read. The nested list fragment reads isComment and
 * curAccountModel from this host when it builds requests and item views. Background work posts its
 * outcome to mHandler, which either clears stored unread counts or closes the delete dialog and
 * reloads the list.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.listitem.BlogListItemView;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogAboutMeFragment extends CMBaseFragment implements View.OnClickListener{
	private TextView titleTv;
	private ImageView backImg;
	
	private SharedPrefManager spf;
	
	private BlogAccountModel curAccountModel;
	private String interfaceStr;
	private String url;
	private String title;
	/**
	 * True only when interfaceStr names the comment list; the mention-list name and any other
	 * value leave it false, so an unknown interface gets mention behaviour.
	 */
	private boolean isComment;

	private static final int SET_MENTION_READ_SUCCESS = 1;
	private static final int SET_COMMENT_READ_SUCCESS = 2;
	private static final int DELETE_COMMENT_FAIL = 10;
	private static final int DELETE_COMMENT_SUCCESS = 11;
	
	protected ProgressDialog progressDialog;
	
	/**
	 * The index passed back follows the order of texts: 0 views the original post, 1 replies and 2
	 * deletes. Options 0 and 1 both need the original post and show an alert instead when
	 * getBaseBlogModel is null.
	 */
	private void itemViewClick(final BlogModel model) {
		final ActionSheet actionSheet = new ActionSheet(getActivity());
		String[] texts;
		// The delete option is offered only when the logged-in user wrote this item, so index 2
		// can only arrive in that case.
		if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(model.getAuthorId())) {
			texts = new String[]{"查看原动态", "回复", "删除"};
		}else {
			texts = new String[]{"查看原动态", "回复"};
		}
		actionSheet.show(texts, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				if(index == 0) {
					if(model.getBaseBlogModel() != null) {
						Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogDetailFragment.class);
						intent.putExtra("model", model.getBaseBlogModel());
						startActivity(intent);
					}else {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						};
						new AlertDialog.Builder(getActivity())
						.setTitle("温馨提示")
						.setMessage("此动态已被删除！")
						.setPositiveButton("确认", listener)
						.show();
					}
				}else if(index == 1) {
					if(model.getBaseBlogModel() != null) {
						// Replies are sent under the globally current blog account, not under
						// curAccountModel from the intent.
						BlogAccountModel accountModel = CommonStatic.currBlogAccount;
						BlogHelper.startCommentActivity(getActivity(), model, true, accountModel);
					}else {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						};
						new AlertDialog.Builder(getActivity())
						.setTitle("温馨提示")
						.setMessage("原动态已被删除！")
						.setPositiveButton("确认", listener)
						.show();
					}
					
				}else if(index == 2) {
					deleteCommentBlog(model);
				}
			}
		});
	};
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_about_me_blog_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initLayout must run before initListFragment and setHasReadThread, because both read the
		// isComment, url and curAccountModel values it sets; it also writes to titleTv, which
		// initViews assigns.
		super.onViewCreated(view, savedInstanceState);
		spf = SharedPrefManager.getInstance(getActivity().getApplicationContext());
		initLayout();
        initListFragment();
        setHasReadThread();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		titleTv = (TextView)findViewById(R.id.head_bar_title_view);
		backImg = (ImageView)findViewById(R.id.back_img);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backImg.setOnClickListener(this);
	}

	private void initLayout() {
		Intent intent = getIntent();
		curAccountModel = (BlogAccountModel)intent.getSerializableExtra("model");
		interfaceStr = intent.getStringExtra("interface_str");
		title = intent.getStringExtra("title");
		
		titleTv.setText(title);
		// For example, "getMentionMeBlogByAccount" gives
		// "odata/getMentionMeBlogByAccount?$format=json".
		url = "odata/"+interfaceStr+"?$format=json";
		
		if(interfaceStr.equals("getMentionMeBlogByAccount")) {
			isComment = false;
		}else if(interfaceStr.equals("getCommentMeBlogByAccount")) {
			isComment = true;
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so it stays up until mHandler dismisses it on either delete
	 * outcome.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("删除评论中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
	}
	
	protected RemoteBlogListFragment blogListFragment = new AboutMeListFragment(this);

	/** The mentions or comments: a public static class, as the support library's fragment manager requires of a fragment. */
	public static class AboutMeListFragment extends RemoteBlogListFragment {
		/**
		 * Host that supplies curAccountModel and isComment to every override below.
		 */
		private BlogAboutMeFragment about;

		public AboutMeListFragment() {
		}

		AboutMeListFragment(BlogAboutMeFragment about) {
			this.about = about;
		}

		
		/**
		 * The account type and instance id are added after the parent has filled in its own
		 * parameters.
		 */
		protected void initParams(JSONObject params) throws JSONException {
			super.initParams(params);
			params.put("accountType", about.curAccountModel.getAccountType());
			params.put("accountInstanceId", about.curAccountModel.getAccountInstanceId());
		};
		
		/**
		 * In comment mode the item menu is hidden, and taps on both the row and the embedded
		 * original post go to itemViewClick. In mention mode a row tap opens the row's post and a
		 * tap on the embedded part opens the original post. Each listener reads itemView.model
		 * only at tap time.
		 */
		protected com.quaviro.sled.listitem.BlogListItemView createItemView() {
			final BlogListItemView itemView = super.createItemView();
			if(about.isComment) {
				itemView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
				itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						about.itemViewClick(itemView.model);
					}
				});
				itemView.blogItemView.baseBlogLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						about.itemViewClick(itemView.model);
					}
				});
			}else {
				itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogDetailFragment.class);
						intent.putExtra("model", itemView.model);
						startActivity(intent);
					}
				});
				itemView.blogItemView.baseBlogLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogDetailFragment.class);
						intent.putExtra("model", itemView.model.getBaseBlogModel());
						startActivity(intent);
					}
				});
			}
			
			return itemView;
		};
		
		/**
		 * In comment mode the embedded text is overwritten after the parent binds it. A parent
		 * comment takes precedence and is shown as a reply to its author followed by its content;
		 * otherwise an original post is shown as a comment on my post followed by its text. When
		 * both are null the parent's text stays.
		 */
		protected void setItemView(com.quaviro.sled.listitem.BlogListItemView listItemView, BlogModel model) {
			super.setItemView(listItemView, model);
			if(about.isComment) {
				if(model.getExtraBlogModel() != null) {
					listItemView.blogItemView.baseContentView.setBlogText("回复"+model.getExtraBlogModel().getAccountName()+"的评论:"+model.getExtraBlogModel().getContent());
				}else if(model.getBaseBlogModel() != null) {
					listItemView.blogItemView.baseContentView.setBlogText("评论我的动态:"+model.getBaseBlogModel().getContent());
				}
			}
		};
		
	}
	
	/**
	 * Comment mode passes two more names to setting than mention mode does. Loading starts before
	 * the transaction places the list in list_layout. commitAllowingStateLoss lets the commit go
	 * ahead even after the activity's state has been saved, but the change can then be lost on
	 * restore.
	 */
	protected void initListFragment() {
        if(isComment) {
            blogListFragment.setting(url, interfaceStr, "srcBlog", "commentBlog");
        }else {
            blogListFragment.setting(url, interfaceStr);
        }
        blogListFragment.loadData();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.list_layout, blogListFragment);
        ft.commitAllowingStateLoss();
    }
	
	/**
	 * Runs on the looper of the thread that constructs the fragment, so the worker threads below
	 * post here before touching views or preferences.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_COMMENT_SUCCESS:
				progressDialog.dismiss();
				blogListFragment.loadData();
				Toast.makeText(getActivity(), "删除评论成功！", Toast.LENGTH_SHORT).show();
				break;
			case DELETE_COMMENT_FAIL:
				progressDialog.dismiss();
				Toast.makeText(getActivity(), "删除评论失败！", Toast.LENGTH_SHORT).show();
				break;
			case SET_MENTION_READ_SUCCESS:
				// The preference key is the account instance id followed by its account type; the
				// comment count uses the same key.
				spf.setDynamicMentionNum(curAccountModel.getAccountInstanceId()+curAccountModel.getAccountType(), 0);
			    break;
			case SET_COMMENT_READ_SUCCESS:
                spf.setDynamicCommentNum(curAccountModel.getAccountInstanceId()+curAccountModel.getAccountType(), 0);
                break;
			default:
				break;
			}
		};
	};
	
	/**
	 * The blocking dialog is shown first, then the server call runs off the main thread, and its
	 * boolean result becomes a success or failure message.
	 */
	private void deleteCommentBlog(final BlogModel model) {
		initProgressDialog();
		new Thread() {
			public void run() {
				boolean result = BlogHelper.deleteCommentMeBlog(model.getBlogId());
				if(result) {
					mHandler.sendEmptyMessage(DELETE_COMMENT_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(DELETE_COMMENT_FAIL);
				}
			};
		}.start();

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.back_img){
			// Both the back button and system back report OK.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * The unread count is cleared only when the server call returns true. Any exception is printed
	 * and otherwise ignored, so the count stays as it was.
	 */
	protected void setHasReadThread() {
        new Thread() {
            public void run() {
                super.run();
                try {
                    if(!isComment) { // 设置提到我的为已读
                        
                        boolean result = BlogHelper.setMentionMeBlogRead(curAccountModel);
                        if(result) {
                            mHandler.sendEmptyMessage(SET_MENTION_READ_SUCCESS);
                        }
                    }else { // 设置评论我的为已读
                        
                        boolean result = BlogHelper.setCommentMeBlogRead(curAccountModel);
                        if(result) {
                            mHandler.sendEmptyMessage(SET_COMMENT_READ_SUCCESS);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }
	
	@Override
	public boolean onBackPressedIntercept() {
		setResult(Activity.RESULT_OK);
		return super.onBackPressedIntercept();
	}

}
