/*
 * Turns raw post text into a styled SpannableStringBuilder in fixed passes: face expressions
 * first, then mention and file markers rewritten in place, then topic colouring and, when clicks
 * are on, tappable web links. The rewriting passes run before the link pass, so link offsets refer
 * to the final text. Link taps go through openLink, which picks the audio, video or browser route
 * by file extension.
 */
package com.quaviro.sled.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;

import org.json.JSONObject;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text of a blog post (see setBlogText). Web addresses in it become links: audio and video files
 * go to the audio and video listeners, other addresses open in the browser. A long press copies
 * the text, unless switched off; links can be switched off too.
 */
public class BlogTextView extends TextView {

	protected static final Pattern URL = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
	/**
	 * Tested against the whole lower-cased address, so a query after the extension still counts,
	 * e.g. a.mp3?t=1.
	 */
	protected static final Pattern AUDIO = Pattern.compile(".*\\.(mp3|amr|wav|m4a|aac)(\\?.*)?$");
	protected static final Pattern VIDEO = Pattern.compile(".*\\.(mp4|3gp|mov|avi|mkv)(\\?.*)?$");
	protected static final int LINK_COLOR = 0xFF576B95;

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
				// Copies the shown text, with markers already rewritten, not the raw blogText.
				cm.setPrimaryClip(ClipData.newPlainText("blog", getText()));
				Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	/**
	 * Shows the post's text: mentions "@{json}" as "@name", faces as their pictures, topics
	 * "#title#" and mentions coloured, disk files " [file:{json}] " as their name (a tap hands the
	 * JSON to the disk listener) and web links as links. Returns the text it shows.
	 */
	public CharSequence setBlogText(String text) {
		blogText = text == null ? "" : text;
		SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(ExpressionsFactory.TYPE_FACE, blogText);
		Matcher m = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
		int from = 0;
		while (m.find(from)) {
			// Set before parsing so that a marker whose JSON fails is skipped rather than matched
			// again without end.
			from = m.end();
			try {
				String name = "@" + new JSONObject(m.group(1)).getString("name");
				ssb.replace(m.start(), m.end(), name);
				ssb.setSpan(new ForegroundColorSpan(LINK_COLOR), m.start(), m.start() + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Resumes right after the inserted name, e.g. a marker at 0 replaced by "@Ann"
				// restarts the search at 4.
				from = m.start() + name.length();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Resets the matcher so the next search sees the edited text and its new length.
			m.reset(ssb);
		}
		m = PatternUtil.LINK_FILE_PATTERN.matcher(ssb);
		from = 0;
		while (m.find(from)) {
			// Drops the first six characters and the last one of the match to get the payload.
			final String raw = m.group().substring(6, m.group().length() - 1);
			String name = raw;
			try {
				name = new JSONObject(raw).getString("name");
			} catch (Exception e) {
				// A payload that is not JSON is shown by its last path segment, e.g.
				// a/b/report.pdf gives report.pdf.
				name = raw.substring(raw.lastIndexOf('/') + 1);
			}
			name = "[文件]" + name;
			int start = m.start();
			ssb.replace(start, m.end(), name);
			if (hasRichTextClickEvent)
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (onDiskListener != null)
							onDiskListener.invoke(BlogTextView.this, raw);
					}
				}, start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Always advances past the inserted label, so replaced text is never matched again.
			from = start + name.length();
			m.reset(ssb);
		}
		m = PatternUtil.TOPIC_PATTERN.matcher(ssb);
		while (m.find())
			ssb.setSpan(new ForegroundColorSpan(LINK_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// With clicks off, no link spans are added, and file labels above were left without click
		// spans.
		if (hasRichTextClickEvent) {
			m = URL.matcher(ssb);
			while (m.find()) {
				final String url = m.group();
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						openLink(url);
					}
				}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Needed for ClickableSpan taps to reach their onClick.
			setMovementMethod(LinkMovementMethod.getInstance());
		}
		setText(ssb);
		return ssb;
	}

	public String getBlogText() {
		return blogText;
	}

	protected void openLink(String url) {
		// Locale.ENGLISH keeps lower-casing independent of the device locale, so .MP4 or .Mp3
		// match the patterns; the listeners still get the original url.
		String lower = url.toLowerCase(Locale.ENGLISH);
		if (AUDIO.matcher(lower).matches() && onAudioListener != null)
			onAudioListener.invoke(this, url);
		else if (VIDEO.matcher(lower).matches() && onVideoListener != null)
			onVideoListener.invoke(this, url);
		else {
			// Also reached when the matching audio or video listener is unset. NEW_TASK lets this
			// start from a context that is not an Activity.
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
		// Spans are built only in setBlogText, so the text is parsed again to apply the new flag.
		if (blogText != null)
			setBlogText(blogText);
	}
}
