/*
 * An EditText that watches what is inserted into it and, when an insertion is the path of an
 * existing file that decodes to a bitmap, shows a preview popup and removes the path from the
 * text. Tapping yes in the popup passes the path to the paste listener. imgPath carries the path
 * from the watcher to the button handler. addFace inserts an expression code at the cursor, or
 * deletes one character, then re-parses the whole text into spans and moves the cursor by the
 * change in length.
 */
package com.quaviro.sled.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.CommonPopupWindow;

import java.io.File;

public class ChatEditText extends EditText{

	/**
	 * One popup instance is reused for every preview.
	 */
	private CommonPopupWindow popupWindow;
	private OnPasteImgListener pasteImgListener;
	/**
	 * Set only when a preview is shown; the yes button reads the most recent value.
	 */
	private String imgPath = null;

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		popupWindow = new CommonPopupWindow(context);
		this.addTextChangedListener(new TextWatcher() {
			
			// When the inserted text is a path to an existing image file, offer to send it as an image
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the inserted part is tested: pasting "/a/b.png" (8 chars) after "hi " gives
				// start 3 and count 8.
				String changedText = s.toString().substring(start, start + count);
				File file = new File(changedText);
				// Every insertion is tested this way, including a single typed character.
				if(file.exists()){
					LayoutInflater inflater = (LayoutInflater) ChatEditText.this.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.ui_chat_edittext_paste_img, null);
					ImageView pasteImg = (ImageView) v.findViewById(R.id.msgctr_chat_paste_img_iv);
					Bitmap bm = BitmapUtils.getBitmap(changedText, 350, 350);
					// If the file does not decode, no preview appears and the inserted text stays
					// as it is.
					if(bm != null){
						imgPath = changedText;
						View viewLayout = v.findViewById(R.id.msg_ctr_paste_img_view_layout);
						View btnYes = v.findViewById(R.id.msgctr_chat_paste_img_btn_yes);
						View btnNo = v.findViewById(R.id.msgctr_chat_paste_img_btn_no);
						pasteImg.setImageBitmap(bm);
						viewLayout.setOnClickListener(btnClickListener);
						btnYes.setOnClickListener(btnClickListener);
						btnNo.setOnClickListener(btnClickListener);
						popupWindow.showPasteImgWindow(ChatEditText.this, v);
						// Removes the inserted path from the text and puts the cursor where it was
						// inserted. setText runs this watcher again with the whole remaining text
						// as the insertion.
						String text = s.toString();
						ChatEditText.this.setText(text.substring(0, start) + text.substring(start + count));
						ChatEditText.this.setSelection(start);
					}
					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
			private View.OnClickListener btnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    LogPrint.mark();
					// pasteImgListener must be set before yes is tapped, because it is called
					// without a null check. Taps on the preview layout match neither id, so the
					// popup stays open.
					if(v.getId() == R.id.msgctr_chat_paste_img_btn_yes){
						pasteImgListener.imgPaste(imgPath);
						popupWindow.dismiss();
					}else if(v.getId() == R.id.msgctr_chat_paste_img_btn_no){
						popupWindow.dismiss();
					}
				}
			};

		});
	}

	/**
	 * Null or empty input does nothing. "delete" sends a backspace key through onKeyDown; any
	 * other value is inserted at the cursor. The resulting text is then re-parsed into spans.
	 */
	public void addFace(String face) {
		if (face == null || face.equals("")) {
			return;
		}
		int index = getSelectionEnd();
		String str = getText().toString();
		int oldLength = str.length();
		if (face.equals("delete")) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			onKeyDown(KeyEvent.KEYCODE_DEL, event);
			str = getText().toString();
		} else {
			String s1 = str.substring(0, getSelectionEnd());
			String s2 = str.substring(getSelectionEnd(), str.length());
			str = s1+face+s2;
		}

		SpannableStringBuilder spanString = ExpressionsFactory.getInstance().parseExpressionsOfContent(
				2, str);
		if (spanString != null) {
			int newLength = str.length();
			// The cursor moves by the change in length: with the cursor at 5, inserting a 7-char
			// code puts it at 12, and a one-char delete puts it at 4. If parsing returns null, an
			// insertion is dropped, but a delete has already happened.
			index += (newLength - oldLength);
			setText(spanString);
			setSelection(index);
		}
	}
	
	/**
	 * addFace, then hands the re-parsed text to transform (which may add spans of its own) and
	 * shows what it returns, keeping the cursor.
	 */
	public void addFace(String face, com.quaviro.sled.util.Method.Func1<SpannableStringBuilder, SpannableStringBuilder> transform) {
		addFace(face);
		if (transform != null) {
			// The cursor is read after addFace and clamped below, because the transform may return
			// shorter text.
			int index = getSelectionEnd();
			SpannableStringBuilder result = transform.invoke(new SpannableStringBuilder(getText()));
			if (result != null) {
				setText(result);
				setSelection(Math.min(index, result.length()));
			}
		}
	}

	public void setOnPasteImgListener(OnPasteImgListener pasteImgListener){
		this.pasteImgListener = pasteImgListener;
	}
	
	public interface OnPasteImgListener{
		public void imgPaste(String imgPath);
	}
}
