/*
 * Fills one category row for a list adapter, reusing a recycled row when one is given and
 * otherwise inflating a new one. It sets the name, an optional memo, the item count and an icon
 * loaded asynchronously from a file URL.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceCategoryModel;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class ServiceCategoryListItemView
{
	public static View getView(Activity activity, View convertView, final ServiceCategoryModel model)
	{
		if(convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.service_category_item, null);
		}
		final ImageView imageView = (ImageView)convertView.findViewById(R.id.image_view);
		TextView nameView = (TextView)convertView.findViewById(R.id.name_view);

		TextView remarkView = (TextView)convertView.findViewById(R.id.memo_view);
		TextView numView = (TextView)convertView.findViewById(R.id.num_view);
		nameView.setText(model.getCategoryName());
		// A null or blank memo hides the memo view entirely, so a recycled row does not keep the
		// previous memo.
		if (!StringUtil.isNullOrWhiteSpace(model.getMemo())) {
			remarkView.setText(model.getMemo());
			remarkView.setVisibility(View.VISIBLE);
		} else {
			remarkView.setVisibility(View.GONE);
		}
		numView.setText(""+model.getCount());
		// The default icon is set first so a recycled row does not show the previous category's
		// image while the new one loads, and the failure callback restores the same default.
		imageView.setImageResource(R.drawable.service_category);
		if (!StringUtil.isNullOrWhiteSpace(model.getCategoryIcon())) {
			ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getCategoryIcon()), imageView, new EmptyImageLoadingListener()
			{
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					imageView.setImageResource(R.drawable.service_category);
				}
			});
		}
		return convertView;
	}

}
