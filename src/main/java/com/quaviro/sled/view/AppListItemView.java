/*
 * Builds one app row for list adapters. It inflates the row layout when no recycled view is given,
 * then binds the icon, name, download count, size, rating and AppFuncView action control to the
 * model. Tapping the row opens the app detail screen with the model as an extra. The rank overload
 * shows a numeric badge for a positive rank, and the four-argument form passes 0, which hides it.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.fragment.AppDetailFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AppListItemView {
	public static View getView(final Activity activity, LayoutInflater inflater, View convertView, final AppModel model){
		return getView(activity, inflater, convertView, model, 0);
	}
	
	public static View getView(final Activity activity, LayoutInflater inflater, View convertView, final AppModel model, int rank){
		if(convertView == null)
			convertView = inflater.inflate(R.layout.app_list_item, null); 
		
		TextView rankView = (TextView)convertView.findViewById(R.id.rank_view);
		ImageView imageView = (ImageView)convertView.findViewById(R.id.image_view);
		TextView nameView = (TextView)convertView.findViewById(R.id.name_view);
		TextView downNumView = (TextView)convertView.findViewById(R.id.down_num_view);
		TextView sizeView = (TextView)convertView.findViewById(R.id.size_view);
		RatingBar levelView = (RatingBar)convertView.findViewById(R.id.level_view);
		AppFuncView appFuncView = (AppFuncView)convertView.findViewById(R.id.app_func_view);
		
		if(rank > 0){
			rankView.setVisibility(View.VISIBLE);
			rankView.setText(rank + "");
		}else
			rankView.setVisibility(View.GONE);

		// The default image is set first so a recycled row does not keep the previous app's icon
		// while ImageLoader fetches the new one.
		imageView.setImageResource(R.drawable.app_default_image);
		ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getSmallIcon()), imageView);
		nameView.setText(model.getAppName());
		downNumView.setText(model.getDownloadNum() + "");
		sizeView.setText(Util.FormatFileSize(model.getSize()));
		levelView.setRating(model.getAppLevel());

		// Setting the model makes the action control recompute its download or install state for
		// this app.
		appFuncView.setAppModel(model);

		// A new listener replaces the old one on each bind, so a recycled row opens the model it
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(activity , AppDetailFragment.class);
				intent.putExtra("model", model);
				activity.startActivity(intent);
			}
		});
		
		return convertView;
	}
}
