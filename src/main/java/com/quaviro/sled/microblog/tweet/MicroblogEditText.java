package com.quaviro.sled.microblog.tweet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.view.MultiMediaFieldView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * The composer's editing area: the text box, the card of the post being forwarded or commented,
 * the attached file/link cards and the picture/video field. The text is kept in the bound
 * TweetInfo's content as it is typed. Mentions are stored in the text as "@{id,name,type} " and
 * shown as a name image; faces and #topics# are shown as in the feed.
 */
public class MicroblogEditText extends LinearLayout {

	public interface MicroblogEditCallback {
		/** "#" typed: the topic picker may open. */
		void onTopicInput();
		/** A link prefix typed. */
		void onLinkInput();
		/** "@" typed: the contact picker may open. */
		void onAtInput();
		void onEditTextClick();
		/** The text after every change. */
		void onEditInput(String content);
	}

	public EditText inputBox;
	private View srcCardView;
	private ImageView srcCardImage;
	private TextView srcCardAuthor, srcCardContent;
	private LinearLayout itemsLayout;
	private MultiMediaFieldView fieldView;

	private TweetInfo tweetInfo;
	private MicroblogEditCallback callback;
	/** Set while the text is replaced by code, so the change is not taken as typing. */
	private boolean isSetting;

	public MicroblogEditText(Context context) {
		super(context);
		initialize(context);
	}

	public MicroblogEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		setOrientation(VERTICAL);

		inputBox = new InputBox(context);
		inputBox.setGravity(android.view.Gravity.TOP | android.view.Gravity.LEFT);
		inputBox.setMinLines(3);
		inputBox.setBackgroundColor(0x00000000);
		inputBox.setTextColor(getResources().getColor(R.color.input_view));
		addView(inputBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		srcCardView = LayoutInflater.from(context).inflate(R.layout.blog_res_item_layout, this, false);
		srcCardImage = (ImageView) srcCardView.findViewById(R.id.mb_et_card_img);
		srcCardAuthor = (TextView) srcCardView.findViewById(R.id.mb_et_card_author);
		srcCardContent = (TextView) srcCardView.findViewById(R.id.mb_et_card_content);
		srcCardView.findViewById(R.id.del_view).setVisibility(View.GONE);
		srcCardView.setVisibility(View.GONE);
		addView(srcCardView);

		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(VERTICAL);
		addView(itemsLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		fieldView = new MultiMediaFieldView(context);
		addView(fieldView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		inputBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isSetting || callback == null || count != 1 || before != 0) {
					return;
				}
				char c = s.charAt(start);
				if (c == '@') {
					callback.onAtInput();
				} else if (c == '#') {
					callback.onTopicInput();
				} else if (c == '/') {
					String typed = s.subSequence(0, start + 1).toString();
					if (typed.endsWith("http://") || typed.endsWith("https://")) {
						callback.onLinkInput();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				if (tweetInfo != null) {
					tweetInfo.setContent(content);
				}
				if (callback != null) {
					callback.onEditInput(content);
				}
			}
		});
		inputBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onEditTextClick();
				}
			}
		});
	}

	/**
	 * Binds the post being composed and shows the card of its source post, if any. A positive
	 * imageSize sets the card picture's width and height in pixels.
	 */
	public void setData(TweetInfo info, int imageSize) {
		this.tweetInfo = info;
		BlogModel src = info == null ? null : info.getSrcBlog();
		if (src == null) {
			srcCardView.setVisibility(View.GONE);
			return;
		}
		srcCardView.setVisibility(View.VISIBLE);
		if (imageSize > 0) {
			ViewGroup.LayoutParams lp = srcCardImage.getLayoutParams();
			lp.width = imageSize;
			lp.height = imageSize;
			srcCardImage.setLayoutParams(lp);
		}
		srcCardImage.setImageResource(R.drawable.blog_default_user_icon);
		if (!TextUtils.isEmpty(src.getAccountImage())) {
			ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(src.getAccountImage()), srcCardImage);
		}
		srcCardAuthor.setText("@" + src.getAccountName());
		String text = BlogHelper.getBlogText(src.getContent());
		srcCardContent.setText(text == null ? "" : ExpressionsFactory.getInstance().parseExpressionsOfContent(2, text));
	}

	public void setOnMicroblogEditCallback(MicroblogEditCallback callback) {
		this.callback = callback;
	}

	public EditText getEditText() {
		return inputBox;
	}

	public MultiMediaFieldView getFieldView() {
		return fieldView;
	}

	public String getText() {
		return inputBox.getText().toString();
	}

	/**
	 * Replaces the whole text; mentions, faces and topics are shown again from the raw text.
	 */
	public void setText(CharSequence text) {
		isSetting = true;
		inputBox.setText(parse(text == null ? "" : text.toString()));
		isSetting = false;
	}

	public int getSelectionStart() {
		return inputBox.getSelectionStart();
	}

	public void setSelection(int index) {
		int length = inputBox.getText().length();
		inputBox.setSelection(Math.max(0, Math.min(index, length)));
	}

	/**
	 * Inserts raw text (which may hold faces, mentions and topics) at the cursor and leaves the
	 * cursor after it.
	 */
	public void insertContent(String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		String text = getText();
		int index = Math.max(0, inputBox.getSelectionStart());
		if (index > text.length()) {
			index = text.length();
		}
		setText(text.substring(0, index) + content + text.substring(index));
		setSelection(index + content.length());
	}

	/**
	 * A face from the face panel: "delete" erases before the cursor, anything else is inserted.
	 */
	public void addFace(String face) {
		if (TextUtils.isEmpty(face)) {
			return;
		}
		if (face.equals("delete")) {
			inputBox.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		} else {
			insertContent(face);
		}
	}

	/**
	 * Inserts a mention of a user (type 0) or an account (type 3).
	 */
	public void insertAt(String id, String name, int type) {
		try {
			if (!TextUtils.isEmpty(name)) {
				// Braces in the name would end the token early.
				name = name.replace("{", "｛").replace("}", "｝");
			}
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("name", name);
			json.put("type", type);
			insertContent("@" + json.toString() + " ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Adds an attachment card after the others. */
	public void insertItem(View item) {
		itemsLayout.addView(item);
	}

	/** Adds an attachment card at the given position among the cards. */
	public void insertItem(View item, int index) {
		itemsLayout.addView(item, Math.max(0, Math.min(index, itemsLayout.getChildCount())));
	}

	public void removeItem(View item) {
		itemsLayout.removeView(item);
	}

	private SpannableStringBuilder parse(String text) {
		SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, text);
		if (ssb == null) {
			ssb = new SpannableStringBuilder(text);
		}
		Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(text);
		while (matcher.find()) {
			MatchResult result = matcher.toMatchResult();
			try {
				String name = new JSONObject(result.group(1)).getString("name");
				Drawable drawable = BlogHelper.createAtDrawable(getContext(), name, inputBox.getTextSize());
				ssb.setSpan(new AtSpan(drawable), result.start(), result.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Matcher topicMatcher = PatternUtil.TOPIC_PATTERN.matcher(text);
		while (topicMatcher.find()) {
			ssb.setSpan(new ForegroundColorSpan(0xFF576B95), topicMatcher.start(), topicMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	/** The image of a mention; deleting at its end removes the whole token. */
	private static class AtSpan extends ImageSpan {
		AtSpan(Drawable drawable) {
			super(drawable);
		}
	}

	private class InputBox extends EditText {
		InputBox(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL && getSelectionStart() == getSelectionEnd()) {
				Editable editable = getText();
				int cursor = getSelectionStart();
				for (AtSpan span : editable.getSpans(cursor, cursor, AtSpan.class)) {
					if (editable.getSpanEnd(span) == cursor) {
						editable.delete(editable.getSpanStart(span), cursor);
						return true;
					}
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}
}
