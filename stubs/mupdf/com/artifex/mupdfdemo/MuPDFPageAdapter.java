// Stand-in for the MuPDF demo's MuPDFPageAdapter (com.artifex.mupdfdemo), written from the app's
// calls (view/PDFView). See README.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** One view per page of the document: the rendered page, or a plain sheet saying its number. */
public class MuPDFPageAdapter extends BaseAdapter {
	private final Context context;
	private final FilePicker.FilePickerSupport filePickerSupport;
	private final MuPDFCore core;

	public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
		this.context = context;
		this.filePickerSupport = filePickerSupport;
		this.core = core;
	}

	@Override
	public int getCount() {
		return core.countPages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageView pageView = convertView instanceof PageView ? (PageView) convertView : new PageView(context, core);
		pageView.setPage(position);
		return pageView;
	}

	static class PageView extends FrameLayout implements MuPDFView {
		private final MuPDFCore core;
		private final ImageView imageView;
		private final TextView labelView;
		private int page = -1;

		PageView(Context context, MuPDFCore core) {
			super(context);
			this.core = core;
			setBackgroundColor(Color.WHITE);
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			labelView = new TextView(context);
			labelView.setTextColor(Color.GRAY);
			addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}

		@Override
		public void setPage(int page) {
			this.page = page;
			labelView.setText("第 " + (page + 1) + " 页");
			imageView.setImageBitmap(null);
			render();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			render();
		}

		private void render() {
			// This stub draws the page synchronously on the calling thread, unlike MuPDF's page
			// views, which render their bitmaps in background tasks.
			Bitmap bitmap = core.drawPage(page, getWidth());
			imageView.setImageBitmap(bitmap);
			labelView.setVisibility(bitmap == null ? VISIBLE : GONE);
		}

		@Override
		public void deselectAnnotation() {
		}
	}
}
