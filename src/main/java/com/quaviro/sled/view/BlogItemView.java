/*
 * initViews builds the child views once, in the constructor. setModel binds a BlogModel: it hands
 * the model to the inner BlogItemViewOld, then refreshes the essential label, the delete button
 * and the three count buttons from the same model. refreshPraise and refreshComment redo only
 * parts of that binding, after the model has been changed in place. Every tap reaches the listener
 * through getOnBlogItemListener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.util.Method;

import java.util.List;

/**
 * A blog post in a list: the post itself (a BlogItemViewOld: author, time, text, pictures, quoted
 * post), an extend bar (R.id.llyt_blog_extend) with praise, forward and comment buttons (and delete on
 * the user's own posts) and the comments under it. Taps go to the OnBlogItemListener. Subclasses may rebuild the parts in
 * initViews and the init*Layout hooks.
 */
public class BlogItemView extends LinearLayout {

	public interface OnBlogItemListener {
		void onPraiseClick();

		void onForwardClick();

		void onCommentClick();

		void onReplyCommentClick(BlogCommentModel comment, View view);

		void onDeleteClick();

		void onFavorBlog();

		void onShared();

		void onSetEssential();

		void onExpandContentView(int line, boolean isExpand);
	}

	/** Listener with every callback empty, to override only some. */
	public static class SimpleOnBlogItemListener implements OnBlogItemListener {
		@Override
		public void onPraiseClick() {
		}

		@Override
		public void onForwardClick() {
		}

		@Override
		public void onCommentClick() {
		}

		@Override
		public void onReplyCommentClick(BlogCommentModel comment, View view) {
		}

		@Override
		public void onDeleteClick() {
		}

		@Override
		public void onFavorBlog() {
		}

		@Override
		public void onShared() {
		}

		@Override
		public void onSetEssential() {
		}

		@Override
		public void onExpandContentView(int line, boolean isExpand) {
		}
	}

	/**
	 * Set by setModel and read by every init*Layout hook, so those hooks must not run before a
	 * model is bound.
	 */
	protected BlogModel blogModel;
	protected OnBlogItemListener onBlogItemListener;
	protected BlogItemViewOld contentItemView;
	protected TextView publishTimeView;
	protected TextView essentialView;
	protected LinearLayout extendLayout;
	protected TextView praiseButton, forwardButton, commentButton, deleteButton;
	protected LinearLayout commentLayout;

	public BlogItemView(Context context) {
		super(context);
		initViews();
	}

	public BlogItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	protected int dp(float v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	protected void initViews() {
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		contentItemView = new BlogItemViewOld(getContext());
		// This is the inner view's own TextView, not a new one, so changes through either field
		// show in the same place.
		publishTimeView = contentItemView.publishTimeView;
		addView(contentItemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		essentialView = new TextView(getContext());
		essentialView.setText("精华");
		essentialView.setTextColor(Color.rgb(0xf5, 0x8c, 0x00));
		essentialView.setPadding(dp(12), 0, 0, 0);
		essentialView.setVisibility(GONE);
		addView(essentialView);

		extendLayout = new LinearLayout(getContext());
		extendLayout.setId(R.id.llyt_blog_extend);
		extendLayout.setOrientation(HORIZONTAL);
		// The buttons appear in the order they are added; their labels are filled in only when a
		// model is bound.
		praiseButton = addExtendButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getOnBlogItemListener().onPraiseClick();
			}
		});
		forwardButton = addExtendButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getOnBlogItemListener().onForwardClick();
			}
		});
		commentButton = addExtendButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getOnBlogItemListener().onCommentClick();
			}
		});
		// shown on the user's own posts only
		deleteButton = addExtendButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getOnBlogItemListener().onDeleteClick();
			}
		});
		// Its label is fixed here, unlike the other three, whose labels are rebuilt on each bind.
		deleteButton.setText("删除");
		addView(extendLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		commentLayout = new LinearLayout(getContext());
		commentLayout.setOrientation(VERTICAL);
		commentLayout.setPadding(dp(12), 0, dp(12), dp(6));
		addView(commentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected TextView addExtendButton(OnClickListener listener) {
		TextView button = new TextView(getContext());
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.DKGRAY);
		button.setPadding(0, dp(8), 0, dp(8));
		button.setOnClickListener(listener);
		// A width of 0 with weight 1 splits the bar evenly; when the delete button is GONE, the
		// other three widen to fill its share.
		extendLayout.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public BlogModel getModel() {
		return blogModel;
	}

	public void setModel(BlogModel blogModel) {
		setModel(blogModel, null);
	}

	/** func, if given, vetoes opening the author's card by account name. */
	public void setModel(BlogModel blogModel, Method.Func1<String, Boolean> func) {
		this.blogModel = blogModel;
		contentItemView.setModel(blogModel, func);
		// Only the value 1 counts as essential; any other value hides the label.
		setEssentialImageVisibility(blogModel.getIsEssential() == 1);
		// equals is called on the login user id, so that id must be non-null here.
		String me = com.quaviro.sled.module.ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		deleteButton.setVisibility(me.equals(blogModel.getAuthorId()) ? VISIBLE : GONE);
		initPraiseLayout();
		initForwardLayout();
		initCommentLayout();
	}

	/** true shows the whole text of the post; false keeps it to a few lines. */
	public void setOpenContentView(boolean open) {
		// With false, a long post is cut to 6 lines.
		contentItemView.contentView.setMaxLines(open ? Integer.MAX_VALUE : 6);
	}

	/** Opens the blog card of the personal account of a user (type 0). */
	protected void startBlogCardWithId(String userId) {
		com.quaviro.sled.module.ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getContext(), null, userId, 0);
	}

	public void setEssentialImageVisibility(boolean visible) {
		essentialView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void refreshPraise() {
		initPraiseLayout();
	}

	public void refreshComment() {
		// The comment count is set in initForwardLayout, so that hook has to run again along with
		// the comment list.
		initForwardLayout();
		initCommentLayout();
	}

	protected void initPraiseLayout() {
		boolean praised = blogModel.getIsPraised() == 1;
		// the praisers the server listed, the user counted by the current isPraised
		String me = com.quaviro.sled.module.ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		// The user is counted from isPraised and skipped in the list, so the total is right
		// whether or not the list already holds the user. For example, praised with the list [me,
		// A, B] gives 1 + 2 = 3, and not praised with [me, A] gives 1.
		int count = praised ? 1 : 0;
		for (com.quaviro.sled.model.BlogPraiseModel p : blogModel.getPraiseList())
			if (!me.equals(p.getUserId()))
				count++;
		praiseButton.setText((praised ? "\u2665 已赞 " : "\u2661 赞 ") + countText(count));
		praiseButton.setTextColor(praised ? Color.rgb(0xf0, 0x3c, 0x3c) : Color.DKGRAY);
	}

	protected void initForwardLayout() {
		forwardButton.setText("转发 " + countText(blogModel.getTransferedCount()));
		// This takes the larger of the server count and the loaded comments: a count of 2 with 3
		// comments loaded shows 3.
		commentButton.setText("评论 " + countText(Math.max(blogModel.getCommentedCount(), blogModel.getCommentList().size())));
	}

	protected void initCommentLayout() {
		// The old rows are cleared first, so repeated binds on a recycled view do not stack
		// comments.
		commentLayout.removeAllViews();
		List<BlogCommentModel> comments = blogModel.getCommentList();
		for (final BlogCommentModel comment : comments) {
			final TextView view = new TextView(getContext());
			view.setTextColor(Color.DKGRAY);
			view.setPadding(0, dp(3), 0, dp(3));
			String replied = comment.getRepliedUserName();
			// This gives "A 回复 B：text" when a replied-to name is set, and "A：text" otherwise.
			view.setText(comment.getAuthorName() + (replied == null || replied.length() == 0 ? "" : " 回复 " + replied) + "：" + comment.getContent());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getOnBlogItemListener().onReplyCommentClick(comment, view);
				}
			});
			commentLayout.addView(view);
		}
	}

	protected String countText(int count) {
		// Zero and negative counts give an empty string, so the button shows only its label.
		return count > 0 ? String.valueOf(count) : "";
	}

	public OnBlogItemListener getOnBlogItemListener() {
		// With no listener set, a new empty listener is returned on each call, so taps are ignored
		// rather than failing.
		return onBlogItemListener != null ? onBlogItemListener : new SimpleOnBlogItemListener();
	}

	public void setOnBlogItemListener(OnBlogItemListener listener) {
		onBlogItemListener = listener;
	}
}
