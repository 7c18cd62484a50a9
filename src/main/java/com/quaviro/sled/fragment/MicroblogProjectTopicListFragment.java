/*
 * Shows either the user's projects or hot topics: each load runs on a background thread, and the
 * result is copied on the UI thread into listTop, which the inner adapter renders. The caller's
 * intent sets the list type, the origin (square or tweet) and an optional preselected project; a
 * project with no topic id counts as unsaved and is kept first in the list. Typing in the search
 * bar replaces the list with server results, and a sequence counter drops stale replies. Adding a
 * project goes through a name dialog and then the contact selector, whose result onActivityResult
 * either returns to the caller or submits to the server. When the screen was opened from a tweet,
 * tapping a row returns it to the caller; otherwise the tap opens a topic or project detail
 * screen.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.SquareData;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.SeldTipView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MicroblogProjectTopicListFragment extends CMBaseFragment {
	/**
	 * Read from the "type" extra; any other value, such as the default -1, matches neither
	 * constant, so the adapter reports zero rows.
	 */
	public static final int LIST_TYPE_PROJECT = 0;
	public static final int LIST_TYPE_TOPIC = 1;

	/**
	 * Read from the "from" extra; FROM_TWEET turns row taps into returning a result and finishing.
	 */
	public static final int FROM_SQUARE = 0;
	public static final int FROM_TWEET = 1;

	private TextView titileP;
	private ListView projectListView;
	private SearchBarView searchBarView;
	private ImageView backView;
	private ImageView addView;
	private SeldTipView seldTipView;

	private ProjectBaseAdapter projectBaseAdapter;

	public static final int LOCAL_PRO_ALERT = 0x102; // 本地分组成功返回
	/**
	 * Request code for the project detail screen; its result's "verification" extra is stored in
	 * deletePirVerification and the list is reloaded.
	 */
	public static final int PRIJECT_DETALED_CALLBACK = 0x104;

	private int listType = -1;
	private int fromWhere = FROM_SQUARE;
	/**
	 * newTitle keeps the dialog's project name until the contact selector result comes back, where
	 * both the request-code-1 branch and addProject read it.
	 */
	private String pname, newTitle = null;
	/**
	 * Backing list for the adapter and every click handler, which index it by row position; it is
	 * only rebuilt in UI-thread code.
	 */
	private List<BlogProjectTopicModel> listTop = new ArrayList<BlogProjectTopicModel>();

	/**
	 * Either the preselected project from the intent or the model returned by the local editor; a
	 * null topic id marks it as not yet saved.
	 */
	private BlogProjectTopicModel blogProjectTopicModel = null;

	private String accountInstanceId = null;
	private BlogAccountModel currentAccountModel = null;
	/**
	 * Written by the setHotData thread and read in the Runnable it posts; search results use a
	 * local instead, so a later loadTopicData still rebuilds from the last hot or project load.
	 */
	private List<BlogProjectTopicModel> result = null;
	private int deletePirVerification = 0;// 0不删除 1 删除

	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_microblog_my_project, null);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Intent intent = getIntent();
		pname = intent.getStringExtra("pname");
		listType = intent.getIntExtra("type", -1);
		fromWhere = intent.getIntExtra("from", FROM_SQUARE);
		// 选中的项目
		blogProjectTopicModel = (BlogProjectTopicModel) intent
				.getSerializableExtra("projectTopicModel");
		// Topics cannot be created here, so the add button is hidden for that list.
		if(listType == LIST_TYPE_TOPIC){
			addView.setVisibility(View.GONE);
		}
		setData();
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		String title = pname;
		// Only the topic list gets a fallback title; a project list with an empty pname shows an
		// empty title.
		if (TextUtils.isEmpty(title) && listType == LIST_TYPE_TOPIC) {
			title = "热门话题";
		}
		titileP.setText(title);
		// accountInstanceId lets the adapter show the edit button on the user's own projects;
		// currentAccountModel supplies the default member for new projects.
		currentAccountModel = ModuleApiManager.getAuthApi().getLoginInfo()
				.getBlogAccountModel();
		accountInstanceId = ModuleApiManager.getAuthApi().getLoginInfo()
				.getBlogAccountModel().getAccountInstanceId();

		setHotData();//热搜加载数据
	}

	private void setHotData() {
		showLoader();

		// The network query runs off the UI thread, and a null result means the load failed; the
		// two branches differ only in which query they run.
		new Thread() {
			public void run() {

				if (listType == LIST_TYPE_TOPIC) {
					result = SquareData.hotTopic();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (result == null) {
								hideLoader();
								Toast.makeText(getActivity(), "加载数据失败,请仔细检查网络", Toast.LENGTH_SHORT).show();

							} else {
								// Goes through loadTopicData rather than copying result directly,
								// so an unsaved local project stays at the top.
								loadTopicData();
								hideLoader();
							}

						}
					});

				} else {
					result = SquareData.myProjectData();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (result == null) {
								hideLoader();
								Toast.makeText(getActivity(), "加载数据失败,请仔细检查网络", Toast.LENGTH_SHORT).show();

							} else {
								loadTopicData();
								hideLoader();
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The tip view and the list swap visibility, so only one of them is shown at a time.
	 */
	private void showLoader() {
		seldTipView.setVisibility(View.VISIBLE);
		projectListView.setVisibility(View.GONE);
	}

	private void hideLoader() {
		seldTipView.setVisibility(View.GONE);
		projectListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initViews() {
		super.initViews();

		titileP = (TextView) rootView.findViewById(R.id.head_bar_title_view);
		projectListView = (ListView) rootView
				.findViewById(R.id.project_list_view);
		searchBarView = (SearchBarView) rootView
				.findViewById(R.id.square_search_bar_view);
		backView = (ImageView) rootView.findViewById(R.id.back_view);
		addView = (ImageView) rootView.findViewById(R.id.add_view);

		ViewUtil.initListViewStyle(projectListView);
		projectBaseAdapter = new ProjectBaseAdapter();
		projectListView.setAdapter(projectBaseAdapter);
		seldTipView = (SeldTipView) rootView.findViewById(R.id.upload);
	}

	/**
	 * Coming from the square, RESULT_OK is sent only when the detail screen reported verification
	 * 1, which the field comment marks as a deletion. Coming from a tweet, an unsaved local
	 * project is handed back so the caller keeps it.
	 */
	private void back() {
		if (fromWhere == FROM_SQUARE) {
			if (deletePirVerification == 1) {
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				finish();
			}
		} else {
			if (blogProjectTopicModel != null
					&& blogProjectTopicModel.getTopicId() == null) {
				Intent intent = new Intent();
				intent.putExtra("projectTopicModel", blogProjectTopicModel);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike back(), this check ignores fromWhere.
		if (blogProjectTopicModel != null
				&& blogProjectTopicModel.getTopicId() == null) {
			Intent intent = new Intent();
			intent.putExtra("projectTopicModel", blogProjectTopicModel);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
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

		addView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonDialog commonDialogName = new CommonDialog(
						getActivity());
				commonDialogName.showCommonDialog("新增一个项目", true,
						new Method.Action1<String>() {

							@Override
							public void invoke(String editText) {
								newTitle = editText;
								// An empty or null name stops the flow here, before the contact
								// selector opens.
								if (newTitle == null || newTitle.equals("")) {

									Toast.makeText(getActivity(),
											"项目名不能为空！", Toast.LENGTH_SHORT)
											.show();
								} else {
									if (fromWhere == FROM_SQUARE) {
										// The current account is always preselected as a member;
										// only the second argument differs between the square and
										// tweet branches.
										ArrayList<String> project = addDefaultMember();
										ModuleApiManager
												.getContactApi()
												.startContact2MulitSelectorActivity(
														getActivity(), 0,
														"添加成员", 1, null,
														project, null, null,
														null, null, null,
														null, null);
									} else {
										ArrayList<String> project = addDefaultMember();
										ModuleApiManager
												.getContactApi()
												.startContact2MulitSelectorActivity(
														getActivity(), 1,
														"添加成员", 1, null,
														project, null, null,
														null, null, null,
														null, null);
									}
								}
							}
						});

			}
		});

		searchBarView.addTextChangedListener(new TextWatcher() {
			String lastWhereValue = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String newWhereValue = s.toString();
				// Clearing the search box leaves the last results in place; the hot list is not
				// restored.
				if (!newWhereValue.equals("") && !newWhereValue.equals(null)) {
					lastWhereValue = newWhereValue;
					loadSearchData(lastWhereValue);
				} else {
					System.out.println("newWhereValue===" + newWhereValue);
				}
			}
		});

		projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// From a tweet, a project tap returns the chosen model with is_new true only when
				// the preselected project is unsaved, and false otherwise; a topic tap returns
				// just its title.
				if (fromWhere == FROM_TWEET) {
					Intent intent = new Intent();
					if (listType == LIST_TYPE_PROJECT) {
						if (blogProjectTopicModel != null) {
							if (blogProjectTopicModel.getTopicId() == null) {
								intent.putExtra("projectTopicModel",
										listTop.get(position));
								intent.putExtra("is_new", true);
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								intent.putExtra("projectTopicModel",
										listTop.get(position));
								intent.putExtra("is_new", false);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}

						} else {
							System.out.println(listTop.get(position).getTitle());
							intent.putExtra("projectTopicModel",
									listTop.get(position));
							intent.putExtra("is_new", false);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					} else if (listType == LIST_TYPE_TOPIC) {
						intent.putExtra("topic", listTop.get(position)
								.getTitle());
						setResult(Activity.RESULT_OK, intent);
					}
					if (fromWhere == FROM_TWEET) {
						finish();
					}

				} else if (listType == LIST_TYPE_TOPIC) {
					// Outside the tweet flow, a topic opens its post list by title, while a
					// project opens the detail screen by topic and account id.
					Intent topicListIntent = NormalFragmentActivity
							.makeIntent(getActivity(),
									BlogTopicListFragment.class);
					topicListIntent.putExtra("topicTitle",
							listTop.get(position).getTitle());
					startActivity(topicListIntent);
				} else {
					Intent intent = NormalFragmentActivity.makeIntent(
							getActivity(), ProjectDetailedFragment.class);
					intent.putExtra("topicId", listTop.get(position)
							.getTopicId());
					intent.putExtra("accountId", listTop.get(position)
							.getAccountInstanceId());
					intent.putExtra("fromWhere", 0);

					// On return the list is reloaded from the server, since the project may have
					// been changed or deleted. Started by the activity, as the other screens here are: BaseActivity
					// hands its results to this fragment once, under the plain request code.
					getActivity().startActivityForResult(intent, PRIJECT_DETALED_CALLBACK);

				}

			}
		});
	}

	/**
	 * A new list holding only the current account's id, used to preselect that member in the
	 * contact selector.
	 */
	private ArrayList<String> addDefaultMember() {
		ArrayList<String> project = new ArrayList<String>();
		project.add(currentAccountModel.getAccountInstanceId());
		return project;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; a cancelled selector or detail screen changes nothing, but
		// the base class is still called below.
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<String> blogAccountList;
			// With null data the member list is empty, so a project can still be built or
			// submitted with no members.
			if (data==null){
				blogAccountList = new ArrayList<String>();
			}else{
				// the contact selector hands the picked users back as SelectorModels: their ids are the members
				blogAccountList = new ArrayList<String>();
				ArrayList<SelectorModel> users = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
				if (users != null)
					for (SelectorModel user : users)
						blogAccountList.add(user.getId());
			}

			// Request code 1 builds a project with no topic id and returns it to the caller
			// unsaved, with is_new true.
			if (requestCode == 1) {
				BlogProjectTopicModel blogProjectTopicModel = new BlogProjectTopicModel();
				blogProjectTopicModel.setTitle(newTitle);
				blogProjectTopicModel.setBlogAccount(blogAccountList);

				Intent intent = new Intent();
				intent.putExtra("is_new", true);
				intent.putExtra("projectTopicModel", blogProjectTopicModel);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (requestCode == LOCAL_PRO_ALERT) {// 本地分组返回
				blogProjectTopicModel = (BlogProjectTopicModel) data
						.getSerializableExtra("projectTopicModel");
				loadTopicData();
				data.putExtra("is_new", true);
			} else if (requestCode == PRIJECT_DETALED_CALLBACK) {
				// The list is reloaded after every OK return from the detail screen, whether or
				// not anything was deleted.
				deletePirVerification = data.getIntExtra("verification", 0);
				setHotData();
			} else {
				// Any other code, including 0 from the square flow, submits the project to the
				// server.
				addProject(blogAccountList);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The add call runs in the background and its status code picks the toast: 0 shows success and
	 * reloads the list, 6 means the project already exists, and any other value is shown as a
	 * network failure.
	 */
	private void addProject(final ArrayList<String> blogAccountList) {
		showLoader();
		new Thread() {
			public void run() {
				final int verification = SquareData.addProject(newTitle,
						blogAccountList);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideLoader();
						if (verification == 0) {
							Toast.makeText(getActivity(), "添加项目成功",
									Toast.LENGTH_SHORT).show();
							setHotData();
						} else if (verification == 6) {
							Toast.makeText(getActivity(), "发送失败，项目已存在!",
									Toast.LENGTH_SHORT).show();

						} else {
							Toast.makeText(getActivity(), "提交数据失败,请仔细检查网络", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 用加载结果刷新列表，未保存的本地项目排在最前
	 */
	private void loadTopicData() {
		// For example, an unsaved project A plus 3 loaded projects gives 4 rows with A at position
		// 0, so row positions line up directly with listTop.
		listTop.clear();
		if (blogProjectTopicModel != null
				&& blogProjectTopicModel.getTopicId() == null) {
			listTop.add(blogProjectTopicModel);
		}
		if (result != null) {
			listTop.addAll(result);
		}
		projectBaseAdapter.notifyDataSetChanged();
	}

	/**
	 * Search results replace the list as they are, without re-adding the unsaved local project.
	 */
	private void loadSearchDataData(List<BlogProjectTopicModel> result) {
		listTop.clear();
		listTop.addAll(result);
		projectBaseAdapter.notifyDataSetChanged();
	}

	private int searchSeq = 0;

	private void loadSearchData(final String lastWhereValue) {
		// Each search takes a new number. For example, typing "a" and then "ab" gives seq 1 and 2;
		// if the reply for "a" arrives last, searchSeq is already 2 and that reply is dropped. The
		// counter is only touched on the UI thread.
		final int seq = ++searchSeq;

		new Thread() {
			public void run() {

				final List<BlogProjectTopicModel> result = SquareData
						.hotSearch(lastWhereValue, listType, fromWhere);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (seq != searchSeq) {
							return;
						}
						if (result == null) {
							hideLoader();
							Toast.makeText(getActivity(), "加载数据失败,请仔细检查网络", Toast.LENGTH_SHORT).show();
						} else {
							loadSearchDataData(result);
						}

					}
				});

			}
		}.start();
	}

	/**
	 * Reads listTop, listType and fromWhere from the fragment, and getItem returns the position,
	 * not the model.
	 */
	private class ProjectBaseAdapter extends BGAdapter {
		@Override
		public int getCount() {
			if (listType == LIST_TYPE_PROJECT) {
				return listTop.size();
			} else if (listType == LIST_TYPE_TOPIC) {
				return listTop.size();
			}

			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			if (listType == LIST_TYPE_PROJECT) {
				return arg0;
			} else if (listType == LIST_TYPE_TOPIC) {
				return arg0;
			}
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		protected int getPaddingLeftDip() {
			return 10;
		}

		@Override
		public View getView2(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled, so the holder saves repeated findViewById lookups; every field
			// is set again on each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.adapter_mb_my_project_list_item,
						parent, false);
				holder.proTitle = (TextView) convertView
						.findViewById(R.id.pro_title);
				holder.projectCompile = (Button) convertView
						.findViewById(R.id.project_compile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BlogProjectTopicModel projectTopicModel = listTop.get(position);

			if (listType == LIST_TYPE_TOPIC) {
				holder.proTitle.setText("#" + projectTopicModel.getTitle()
						+ "#");
				holder.projectCompile.setVisibility(View.GONE);
			} else if (listType == LIST_TYPE_PROJECT) {
				// In the tweet flow, the edit button shows for a project with no account id
				// (local) or one owned by the current account.
				if (fromWhere == FROM_TWEET) {
					if (projectTopicModel.getAccountInstanceId() == null) {
						holder.projectCompile.setVisibility(View.VISIBLE);
					} else {
						if (accountInstanceId.equals(projectTopicModel
								.getAccountInstanceId())) {
							holder.projectCompile.setVisibility(View.VISIBLE);
						} else {
							holder.projectCompile.setVisibility(View.GONE);
						}
					}

				} else {
					holder.projectCompile.setVisibility(View.GONE);
				}

				BlogProjectTopicModel BlogProjectTopicModel = listTop
						.get(position);
				holder.proTitle.setText(BlogProjectTopicModel.getTitle());
			}

			holder.projectCompile.setOnClickListener(projectCompileClick);
			// The position tag is reset on every bind because a recycled button may have belonged
			// to another row.
			holder.projectCompile.setTag(position);

			return convertView;
		}
	}

	private class ViewHolder {
		TextView proTitle;
		Button projectCompile;
	}

	/**
	 * 项目编辑 跳转到详情
	 */
	public View.OnClickListener projectCompileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Whenever a preselected project exists, any row's button opens that project in the
			// local editor, and its result comes back as LOCAL_PRO_ALERT; otherwise the button's
			// position tag picks the project to show.
			if (blogProjectTopicModel != null) {

				Intent intentProDetailed = NormalFragmentActivity.makeIntent(
						getActivity(), LocalProjectDetailedFragment.class);
				intentProDetailed.putExtra("projectTopicModel",
						blogProjectTopicModel);
				getActivity().startActivityForResult(intentProDetailed,
						LOCAL_PRO_ALERT);
			} else {
				Intent intent = NormalFragmentActivity.makeIntent(
						getActivity(), ProjectDetailedFragment.class);
				int index = (Integer) v.getTag();
				intent.putExtra("topicId", listTop.get(index).getTopicId());
				intent.putExtra("accountId",
						listTop.get(index).getAccountInstanceId());
				intent.putExtra("fromWhere", 1);
				startActivity(intent);
			}
		}
	};

	@Override
	public boolean onBackPressedIntercept() {
		// Both the back arrow and the system back key go through back(), so the caller gets the
		// same result either way.
		back();
		return super.onBackPressedIntercept();
	}
}
