/*
 * Shows one item shared with the user as a row with an icon, the item name and a line naming who
 * shared it and when. The owner binds a DiskShareModel through setModel, and a tap on the row
 * opens Disk2SharedFileListFragment inside NormalFragmentActivity with that model attached.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2SharedFileListFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskShareModel;

public class Disk2SharedToMeItemView extends FrameLayout
{
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView descriptionView;
	protected View nextIndicatorView;
	/**
	 * Set by setModel and read by the click listener, so a tap before setModel sends a null extra.
	 */
	protected DiskShareModel model;
	public Disk2SharedToMeItemView(Context context)
	{
		super(context);

		initialize();
	}

	public Disk2SharedToMeItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	public Disk2SharedToMeItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initialize();
	}

	protected void initialize()
	{
		inflate(getContext(), R.layout.disk2_shared_to_me_item_view, this);

		iconView = (ImageView)findViewById(R.id.icon_view);
		nameView = (TextView)findViewById(R.id.name_view);
		descriptionView = (TextView)findViewById(R.id.description_view);
		nextIndicatorView = findViewById(R.id.next_indicator_view);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model is read when the tap happens, not when the listener is built, so a
				// later setModel on the same view changes which share opens.
				Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2SharedFileListFragment.class);
				intent.putExtra("model", model);
				getContext().startActivity(intent);
			}
		});
	}

	public void setModel(DiskShareModel model)
	{
		this.model = model;

		nameView.setText(model.getName());

		// The name picks a type-specific icon with the "file_ic1_" prefix, and disk2_ic_share_dir
		// is passed as the fallback resource.
		iconView.setImageResource(FileUtil.getFileIconByName(model.getName(), "file_ic1_", R.drawable.disk2_ic_share_dir));

		// Built as sharedBy, then "在" and the sdf1-formatted creation time, then "分享"; when the
		// creation time is null the middle part is skipped and the text is just sharedBy followed
		// by "分享".
		String descript = model.getSharedBy();
		if(model.getCreatedTime() != null)
			descript += "在" + AppGlobal.sdf1.format(model.getCreatedTime());
		descript += "分享";

		descriptionView.setText(descript);
	}
}
