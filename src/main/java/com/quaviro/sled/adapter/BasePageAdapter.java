/*
 * Feeds a ViewPager with one BaseImageView per FileModel, loading a thumbnail first and then the
 * full image through the Universal Image Loader singleton. instantiateItem builds each page via
 * getView, which attaches a per-page loading listener that hides the progress bar, records success
 * on the view and reports it to the OnPageChangedListener. setPrimaryItem tracks the visible page
 * in currIndex and currView and resets the photo view of the page being left. The listener must be
 * set before pages load for their results to be reported.
 */
package com.quaviro.sled.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.BaseImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

@TargetApi(8)
public class BasePageAdapter extends PagerAdapter {
    protected Context context;
    protected List<FileModel> dataList;
    /**
     * Position of the primary page; it starts at 0 but stays paired with a null currView until
     * setPrimaryItem first runs.
     */
    protected int currIndex;
    protected BaseImageView currView;
    protected OnPageChangedListener changedListener;

    public BasePageAdapter(Context context, List<FileModel> dataList) {
        this.context = context;
        this.dataList = dataList;
        currIndex = 0;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, since instantiateItem returns the BaseImageView it
        // added.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this repeatedly for the same page, so work happens only when the
        // position changes or on the first call while currView is still null; e.g. moving from 2
        // to 3 resets page 2's photo view and reports page 3.
        if (currIndex != position || currView == null) {
            if (currView != null) {
                currView.getPhotoView().reset();
            }
            currIndex = position;
            currView = (BaseImageView) object;
            if (changedListener != null) {
                // Reports the page's success flag as it stands now; a load that finishes later is
                // reported separately through onLoadingResult.
                changedListener.onPageChanged(currIndex, currView.isLoadSuccess());
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseImageView convertView = getView(position);
        // Adds the page at child index 0 of the container; destroyItem later removes it by the
        // same object.
        container.addView(convertView, 0);

        return convertView;
    }

    protected BaseImageView getView(int position) {
        BaseImageView convertView = new BaseImageView(context);
        String thumbPath = dataList.get(position).getThumbPath();
        // When a thumbnail path exists it is shown into the same photo view first, and the full
        // image request below then takes over that view.
        if (!StringUtil.isNullOrWhiteSpace(thumbPath)) {
            ImageLoader.getInstance().displayImage(thumbPath, convertView.getPhotoView());
        }
        String path = dataList.get(position).getFilePath();
        // located type 1: local file, needs the file:// scheme
        if (dataList.get(position).getLocatedType() == FileModel.LOCALFILE) {
            path = ImageDownloader.Scheme.FILE.wrap(path);
        }
        ImageLoader.getInstance().displayImage(path, convertView.getPhotoView(), getImageLoadingListener(convertView));

        return convertView;
    }

    public int getCurrIndex() {
        return currIndex;
    }

    public BaseImageView getCurrView() {
        return currView;
    }

    /**
     * Each page gets its own listener bound to its view, so results update that view's flag and
     * widgets; onLoadingResult fires for whichever page finished, not only the current one.
     */
    protected ImageLoadingListener getImageLoadingListener(final BaseImageView imageView) {
        return new ImageLoadingListener() {
            String lastImageUri;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                lastImageUri = imageUri;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (imageUri.equals(lastImageUri)) {
                }

                // On failure the progress bar is still hidden and the photo view shown, and a
                // short toast is displayed.
                imageView.setLoadSuccess(false);
                Toast.makeText(context, "图片加载失败,请检查网络!", Toast.LENGTH_SHORT).show();
                imageView.getProgressBar().setVisibility(View.GONE);
                imageView.getPhotoView().setVisibility(View.VISIBLE);
                if (BasePageAdapter.this.changedListener != null) {
                    BasePageAdapter.this.changedListener.onLoadingResult(false);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setLoadSuccess(true);
                imageView.getProgressBar().setVisibility(View.GONE);
                imageView.getPhotoView().setVisibility(View.VISIBLE);
                if (BasePageAdapter.this.changedListener != null) {
                    BasePageAdapter.this.changedListener.onLoadingResult(true);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };
    }

    /**
     * Replaces any earlier listener; every call site checks for null, so passing null stops
     * callbacks.
     */
    public void setOnPageChangedListener(OnPageChangedListener listener) {
        changedListener = listener;
    }

    public interface OnPageChangedListener {
        void onPageChanged(int selectedIndex, boolean success);

        void onLoadingResult(boolean success);
    }
}
