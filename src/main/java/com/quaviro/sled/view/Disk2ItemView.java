/*
 * Shows one disk entry, file or directory, as a list row with a collapsible option bar holding
 * download, share and delete actions. setModel fills the row, resets the bar to collapsed, and
 * then hides each action the model does not allow; directories never get a download action.
 * setShareModel, called after setModel, hides share and delete for shared entries. Each of
 * setModel, setShareModel (with a non-null share model) and setReadOnly(false) ends in
 * setExpandOptionViewVisibility, so the expand button appears only when some action is left. The
 * expand button animates the bar's height open or closed.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.fragment.Disk2TransportFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.util.UnitConverter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class Disk2ItemView extends FrameLayout {
	protected ImageView iconView;
	protected ImageView lockedView;
	protected TextView nameView;
	protected TextView dateView;
	protected TextView sizeView;
	protected View expandOptionView;
	public View optionBarLayout;
	public View downloadOptionView;
	public View shareOptionView;
	public View deleteOptionView;
	
	/**
	 * The bound entry. The download and share handlers read it when clicked.
	 */
	protected DiskModel model;
	/**
	 * Set only through setShareModel, and passed to Disk2Util.downloadShare, which gets null when
	 * it is unset.
	 */
	protected DiskShareModel shareModel;
	
	public Disk2ItemView(Context context) {
		super(context);
		initialize();
	}

	public Disk2ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Disk2ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	protected void initialize(){
		inflate(getContext(), R.layout.disk2_item_view, this);
		iconView = (ImageView) findViewById(R.id.icon_view);
		lockedView = (ImageView) findViewById(R.id.locked_view);
		nameView = (TextView) findViewById(R.id.name_view);
		dateView = (TextView) findViewById(R.id.date_view);
		sizeView = (TextView) findViewById(R.id.size_view);
		expandOptionView = findViewById(R.id.expand_option_view);
		optionBarLayout = findViewById(R.id.option_bar_layout);
		downloadOptionView = findViewById(R.id.download_option_view);
		shareOptionView = findViewById(R.id.share_option_view);
		deleteOptionView = findViewById(R.id.delete_option_view);
		
		expandOptionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar's visibility serves as the toggle state: hide leaves it GONE, and show
				// makes it VISIBLE.
				if(optionBarLayout.getVisibility() == View.VISIBLE){
					hideOptionBarLayout();
				}
				else{
					showOptionBarLayout();
				}
			}
		});
		
		downloadOptionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If a root download task already exists for this id, no second download
					// starts and a toast is shown instead.
					DownloadDiskModel downloadDiskModel = DownloadDiskTaskModel.getRootTask(model.getId());
					if(downloadDiskModel != null){
						BaseApplication.Instance.postToast("已存在下载列表！", Toast.LENGTH_SHORT);
					} else{
						// Starts the download and then opens the transport screen. Any exception
						// shows the failure toast instead.
						Disk2Util.downloadShare(getContext(), shareModel != null ? shareModel : null, model, null);
						
						Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2TransportFragment.class);
						getContext().startActivity(intent);
					}
				} catch (Exception e) {
					BaseApplication.Instance.postToast("下载失败！", Toast.LENGTH_SHORT);
					e.printStackTrace();
				}
			}
		});
		
		shareOptionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Disk2Util.share(getContext(), model);
			}
		});
	}
	
	public void setModel(DiskModel model){
		this.model = model;
		nameView.setText(model.getName());
		dateView.setText(AppGlobal.sdf3.format(model.getModifiedTime()));
		// All three actions are shown again first, because a recycled row may still have actions
		// hidden for its previous entry; the permission checks below hide them again where needed.
		downloadOptionView.setVisibility(View.VISIBLE);
		shareOptionView.setVisibility(View.VISIBLE);
		deleteOptionView.setVisibility(View.VISIBLE);
		// "D" marks a directory entry
		if("D".equals(model.getType())){
			iconView.setImageResource(FileUtil.getFileIconByName(".dir", "file_ic1_"));
			sizeView.setVisibility(View.INVISIBLE);
			downloadOptionView.setVisibility(View.GONE);
		}
		else{
			iconView.setImageResource(FileUtil.getFileIconByName(model.getName(), "file_ic1_"));
			sizeView.setVisibility(View.VISIBLE);
			sizeView.setText(FileUtil.getFileSize(model.getSize()));
		}
		if(model.isLocked()){
			// Locked entries get a half-transparent icon and the lock badge.
			ViewHelper.setAlpha(iconView, 0.5F);
			lockedView.setVisibility(View.VISIBLE);
		}
		else{
			ViewHelper.setAlpha(iconView, 1F);
			lockedView.setVisibility(View.INVISIBLE);
		}
		// Collapses the bar to zero height and GONE, so a row recycled while expanded starts
		// closed and showOptionBarLayout always animates up from 0.
		ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
		lp.height = 0;
		optionBarLayout.setLayoutParams(lp);
		optionBarLayout.setVisibility(View.GONE);
		
		if(!model.isDownloadAble()){
			downloadOptionView.setVisibility(View.GONE);
		}
		if(!model.isShareAble()){
			shareOptionView.setVisibility(View.GONE);
		}
		if(!model.isDeleteAble()){
			deleteOptionView.setVisibility(View.GONE);
		}
		setExpandOptionViewVisibility();
	}
	
	/**
	 * Shows the expand button when at least one action is VISIBLE, and otherwise makes it
	 * INVISIBLE so it keeps its space in the layout. For example, a directory that disallows share
	 * and delete has all three actions hidden and gets no button.
	 */
	protected void setExpandOptionViewVisibility(){
		expandOptionView.setVisibility(View.VISIBLE);
		expandOptionView.setVisibility(downloadOptionView.getVisibility() == View.VISIBLE || 
				shareOptionView.getVisibility() == View.VISIBLE || 
				deleteOptionView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void showOptionBarLayout(){
		optionBarLayout.setVisibility(View.VISIBLE);
		final ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
		// The open height is a fixed 50dp converted to pixels, not measured from the bar's
		// content.
		final int originalHeight = UnitConverter.dip2px(getContext(), 50);
		ValueAnimator animator = ValueAnimator.ofInt(0, originalHeight).setDuration(300);
		animator.start();
		// The end listener writes the full height into the layout params once more after the last
		// frame.
		animator.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
				lp.height = originalHeight;
				optionBarLayout.setLayoutParams(lp);
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Each frame writes the animated pixel value into the layout params, so the bar
				// grows over 300 ms.
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				optionBarLayout.setLayoutParams(lp);
			}
		});
	}
	
	public void hideOptionBarLayout(){
		final ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
		// Starts from the bar's current laid-out height, so closing it partway through opening
		// shrinks it from wherever it is.
		int originalHeight = optionBarLayout.getHeight();
		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 0).setDuration(300);
		animator.start();
		animator.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation) {
				// The bar becomes GONE only at the end, so it stays visible while it shrinks and
				// the toggle treats it as open until then.
				optionBarLayout.setVisibility(View.GONE);
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				optionBarLayout.setLayoutParams(lp);
			}
		});
	}
	
	/**
	 * Read-only hides the expand button without touching the actions; turning read-only off
	 * recomputes the button from the actions' current visibility.
	 */
	public void setReadOnly(boolean readOnly){
		if(readOnly){
			expandOptionView.setVisibility(View.INVISIBLE);
		}
		else{
			setExpandOptionViewVisibility();
		}
	}

	public DiskShareModel getShareModel() {
		return shareModel;
	}

	/**
	 * Must be called after setModel, because setModel makes share and delete visible again. A null
	 * share model leaves the current visibility unchanged.
	 */
	public void setShareModel(DiskShareModel shareModel) {
		this.shareModel = shareModel;
		if(this.shareModel != null){
			shareOptionView.setVisibility(View.GONE);
			deleteOptionView.setVisibility(View.GONE);
			setExpandOptionViewVisibility();
		}
	}
}
