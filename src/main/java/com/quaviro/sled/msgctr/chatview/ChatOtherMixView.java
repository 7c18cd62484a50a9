/*
 * Renders a received chat message whose content is a JSON array of text and image parts, stacking
 * them vertically in one content layout. setData parses the array and calls addText, addPic or
 * addSpace for each part, then calcContentSize shrinks the bubble to its widest child, capped at
 * the parent's width. Each image starts as a placeholder, is fetched asynchronously, and then
 * calls calcContentSize again. imageSourceList is shared by every image's click listener, so a tap
 * opens the picture browser over all images in this message, positioned at the tapped one.
 */
package com.quaviro.sled.msgctr.chatview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatOtherMixView extends ChatBaseView {
	
	/**
	 * Read once, when the class loads, as a pixel size from a dimension resource; loaded images
	 * with both sides below it are scaled up.
	 */
	public static final int MIN_IMAGE_SIZE = BaseApplication.Instance.getResources().getDimensionPixelSize(R.dimen.chat_msg_cell_image_min_size);
	
	ViewGroup contentLayout;
	/**
	 * Download URLs of the image parts in the order they were added; every click listener reads
	 * this list when tapped.
	 */
	List<String> imageSourceList;

	public ChatOtherMixView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, 1);
		contentLayout = (ViewGroup) findViewById(R.id.content_layout);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ui_refresh_listview_cell_other_mix;
	}
	
	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		imageSourceList = new ArrayList<>();
		try {
			// Each entry needs an int msg_type; text parts carry a plain content string, while
			// image parts carry a content string that is itself JSON holding download_url. Entries
			// of other types are skipped.
			JSONArray jsonArray = new JSONArray(msg.getContent());
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int msgType = jsonObject.getInt("msg_type");
				switch (msgType) {
				case BaseMessageModel.MSG_TYPE_TEXT:
					String content = jsonObject.getString("content");
					// Keyed on the array index rather than on parts added, so a skipped first
					// entry still puts a spacer before the next part.
					if(i > 0)
						addSpace();
					addText(content);
					break;
				case BaseMessageModel.MSG_TYPE_IMAGE: 
					String info = jsonObject.getString("content");
					JSONObject subJsonObject = new JSONObject(info);
					String source = subJsonObject.getString("download_url");
					if(i > 0)
						addSpace();
					addPic(source);
					break;
				default:
					break;
				}
			}
			// If a part fails to parse, the catch below skips the remaining parts and this width
			// pass, while parts already added stay in the layout.
			calcContentSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected TextView addText(String content) throws Exception {
		TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ui_refresh_listview_cell_mix_txt, null);
		int textSize = ModuleApiManager.getSettingApi().getTextSize();
		textView.setTextSize(textSize);
		textView.setTextColor(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR);
		textView.setLineSpacing(0, 1.5f);
		textView.setText(content);
		contentLayout.addView(textView);
		return textView;
	}
	
	protected ImageView addPic(final String source) throws Exception  {
		imageSourceList.add(source);
		final ImageView imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.ui_refresh_listview_cell_mix_picture, null);
		contentLayout.addView(imageView);
		// Placeholder shown until the delayed load below replaces it.
		imageView.setImageResource(R.drawable.chat_msg_default_img_bg);
		BaseApplication.uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				BGImageLoader.getInstance().loadImage(source, new EmptyImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// Scale up images smaller than the minimum size on both sides
						if(loadedImage.getWidth() < MIN_IMAGE_SIZE && loadedImage.getHeight() < MIN_IMAGE_SIZE) {
							// Uses the smaller ratio so that neither side overshoots; for example,
							// with a 200 px minimum, a 50x100 image gives ratios 4 and 2, so it is
							// scaled by 2 to 100x200.
							float zoomFactor = Math.min(MIN_IMAGE_SIZE * 1.0f / loadedImage.getWidth(), MIN_IMAGE_SIZE * 1.0f / loadedImage.getHeight());
							Matrix matrix = new Matrix();
							matrix.postScale(zoomFactor, zoomFactor); 
							loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
						}
						imageView.setImageBitmap(loadedImage);
						// Switching to WRAP_CONTENT lets the view take the bitmap's size, and the
						// following calcContentSize widens the bubble to fit it.
						ViewGroup.LayoutParams vlp = imageView.getLayoutParams();
						vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						imageView.setLayoutParams(vlp);
						calcContentSize();
					}
				});
			}
		}, 50);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = -1;
				final ArrayList<FileModel> data = new ArrayList<>();
				int len = imageSourceList.size();
				for (int i = 0; i < len; i++) {
					String url = imageSourceList.get(i);
					FileModel fileModel = new FileModel();
					fileModel.setDiskId(url);
					fileModel.setFilename(FileUtil.getFileName(url));
					fileModel.setExtension(FileUtil.getFileExtentions(url));
					fileModel.setFilePath(url);
					data.add(fileModel);
					// If the same URL appears more than once, the last match wins, because the
					// loop keeps overwriting index.
					if(source.equals(url))
						index = i;
				}
				if(index != -1) {
					Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(BaseActivity.currentActivity);
					intent.putExtra("isView", true);
					intent.putExtra("currIndex", index);
					intent.putExtra("fileData", data);
					BaseActivity.currentActivity.startActivity(intent);
				}
			}
		});
		return imageView;
	}
	
	protected void addSpace() throws Exception  {
		View view = new View(getContext());
		// A zero-width, 10 dp tall gap between parts; these are LinearLayout params, so
		// contentLayout is expected to be a LinearLayout.
		view.setLayoutParams(new LinearLayout.LayoutParams(0, UnitConverter.dip2px(getContext(), 10)));
		contentLayout.addView(view);
	}
	
	protected void calcContentSize() {
		if(contentLayout.getParent() != null) {
			ViewGroup parent = (ViewGroup) contentLayout.getParent();
			int parentWidth = parent.getWidth();
			// A width of 0 means the parent has not been laid out yet, so the bubble keeps its
			// current width until a later call.
			if(parent.getWidth() != 0) {
				int maxChildWidth = 0;
				int len = contentLayout.getChildCount();
				for (int i = 0; i < len; i++) {
					View child = contentLayout.getChildAt(i);
					// UNSPECIFIED gives each child its natural width, with no wrapping to the
					// current bubble.
					child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
				}
				ViewGroup.LayoutParams vlp = contentLayout.getLayoutParams();
				// Example: paddings 10 and 10 with a widest child of 300 give 320; inside a 280 px
				// parent, this is clamped to 280.
				vlp.width = contentLayout.getPaddingLeft() + maxChildWidth + contentLayout.getPaddingRight();
				if(vlp.width > parentWidth)
					vlp.width = parentWidth;
				contentLayout.setLayoutParams(vlp);
			}
		}
	}
}
