package com.quaviro.sled.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.util.Method;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text of a blog post. Web addresses in it become links: audio and video files go to the audio
 * and video listeners, other addresses open in the browser. A long press copies the text, unless
 * switched off; links can be switched off too.
 */
public class BlogTextView extends TextView {

	protected static final Pattern URL = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
	protected static final Pattern AUDIO = Pattern.compile(".*\\.(mp3|amr|wav|m4a|aac)(\\?.*)?$");
	protected static final Pattern VIDEO = Pattern.compile(".*\\.(mp4|3gp|mov|avi|mkv)(\\?.*)?$");

	protected Method.Action2<BlogTextView, String> onDiskListener;
	protected Method.Action2<BlogTextView, String> onAudioListener;
	protected Method.Action2<BlogTextView, String> onVideoListener;
	protected boolean hasRichTextClickEvent = true;
	protected boolean hasDefaultLongClick = true;
	protected String blogText;

	public BlogTextView(Context context) {
		super(context);
		initialize();
	}

	public BlogTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!hasDefaultLongClick)
					return false;
				ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("blog", getText()));
				Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	public CharSequence setBlogText(String text) {
		blogText = text == null ? "" : text;
		SpannableString spannable = new SpannableString(blogText);
		if (hasRichTextClickEvent) {
			Matcher m = URL.matcher(blogText);
			while (m.find()) {
				final String url = m.group();
				spannable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						openLink(url);
					}
				}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			setMovementMethod(LinkMovementMethod.getInstance());
		}
		setText(spannable);
		return spannable;
	}

	public String getBlogText() {
		return blogText;
	}

	protected void openLink(String url) {
		String lower = url.toLowerCase(Locale.ENGLISH);
		if (AUDIO.matcher(lower).matches() && onAudioListener != null)
			onAudioListener.invoke(this, url);
		else if (VIDEO.matcher(lower).matches() && onVideoListener != null)
			onVideoListener.invoke(this, url);
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	public void setOnDiskListener(Method.Action2<BlogTextView, String> l) {
		onDiskListener = l;
	}

	public void setOnAudioListener(Method.Action2<BlogTextView, String> l) {
		onAudioListener = l;
	}

	public void setOnVideoListener(Method.Action2<BlogTextView, String> l) {
		onVideoListener = l;
	}

	public void setHasDfaultLongClick(boolean has) {
		hasDefaultLongClick = has;
	}

	public void setHasRichTextClickEvent(boolean has) {
		hasRichTextClickEvent = has;
		if (blogText != null)
			setBlogText(blogText);
	}
}
