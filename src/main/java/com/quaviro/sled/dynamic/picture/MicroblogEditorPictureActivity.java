package com.quaviro.sled.dynamic.picture;

import android.app.Activity;
import android.content.Intent;

import com.quaviro.sled.microblog.tweet.MicroblogPictureSelectActivity;

/**
 * The picture pager in edit mode: the right button removes the current picture. Leaving returns
 * the remaining paths under "sel_pics" (RESULT_OK).
 */
public class MicroblogEditorPictureActivity extends MicroblogDynamicPictureActivity {

	@Override
	protected String getActionText() {
		return "删除";
	}

	@Override
	protected void onAction() {
		if (origImgs.isEmpty()) {
			return;
		}
		origImgs.remove(index);
		if (thumbImgs != null && index < thumbImgs.size()) {
			thumbImgs.remove(index);
		}
		if (origImgs.isEmpty()) {
			onBack();
			return;
		}
		if (index >= origImgs.size()) {
			index = origImgs.size() - 1;
		}
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(index);
		refreshTitle();
	}

	@Override
	protected void onBack() {
		Intent data = new Intent();
		data.putStringArrayListExtra(MicroblogPictureSelectActivity.SEL_PICS, origImgs);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
