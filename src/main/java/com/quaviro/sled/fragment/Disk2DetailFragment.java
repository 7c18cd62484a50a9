/*
 * Shows the detail screen for one disk entry passed in through the hosting intent: icon, name,
 * size, an inline preview when one can be built, a download bar, and an option bar for download,
 * share, delete and open. onViewCreated reads the intent extras, then setViews either starts the
 * preview path (tryPreview downloads a preview file on a background thread, then preview builds a
 * view on the UI thread) or goes straight to setViews2. Every preview failure falls back to
 * setViews2, which reads the stored download record to label the download bar and draw its
 * progress. One progressListener instance is added to the listener lists in
 * BaseDiskSdkClient.downloadProgressMap; its presence there marks a download as attached to this
 * screen, and onDestroy removes it. The flags isPreviewing and openEnabled decide what the open
 * option does.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sdk.disk.BaseDiskSdkClient;
import com.quaviro.sdk.disk.ProgressListenerList;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskPreviewModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.photoview.PhotoView;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.text.CharsetDetector;
import com.quaviro.sled.text.TextLoader;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.PDFView;
import com.quaviro.sled.view.ViewUtil;
import com.felipecsl.gifimageview.library.GifImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.Vector;

public class Disk2DetailFragment extends CMBaseFragment {
    /**
     * Result code set just before finishing after a successful delete, so the caller can tell that
     * this entry no longer exists.
     */
    public static final int DELETE_SUCCESS = 99;

    protected View backView;
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView sizeView;
    protected View downloadLayout;
    protected TextView downloadTextView;
    protected View progressView;
    protected TextView previewStatusView;
    protected ViewGroup containerLayout;

    protected View optionBarLayout;
    protected View splitLineView;

    protected View downloadOptionView;
    protected ImageView downloadOptionImageView;
    protected TextView downloadOptionTextView;
    protected View shareOptionView;
    protected ImageView shareOptionImageView;
    protected TextView shareOptionTextView;
    protected View deleteOptionView;
    protected ImageView deleteOptionImageView;
    protected TextView deleteOptionTextView;
    protected View openOptionView;
    protected ImageView openOptionImageView;
    protected TextView openOptionTextView;

    protected DiskModel diskModel;
    protected DownloadDiskModel downloadDiskModel;
    protected TextView previewProgressTextView;
    /**
     * Preformatted size from the intent; when it is null, setViews formats diskModel.getSize()
     * instead.
     */
    protected String sizeString;
    protected DiskShareModel shareModel;
    /**
     * When non-empty, setViews hides the share and delete options; it is also passed to
     * downloadPreview.
     */
    protected String shareLink;
    /**
     * Set to true only after preview() has built and attached a view; while true, the open option
     * opens the preview file instead of the downloaded file.
     */
    protected boolean isPreviewing = false;
    /**
     * False from setViews until setViews2 runs or preview() succeeds; while false, the open option
     * only shows a toast.
     */
    protected boolean openEnabled = false;

    /**
     * The same instance is handed to downloadShare and putDownloadProgress, and the download-bar
     * click uses list.contains(progressListener) to tell whether a running download is attached to
     * this screen. Callbacks may arrive off the UI thread, so each UI change is posted with
     * runOnUiThread, and a null activity (fragment detached) skips the update.
     */
    protected ProgressListener progressListener = new PercentProgressListener() {
        @Override
        public void onPercentProgress(final int percent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgress(percent);
                }
            });
        }

        @Override
        public void onProgress(long current, long maxLen)
        {
            super.onProgress(current, maxLen);
        }

        @Override
        public void onSuccess() {
            super.onSuccess();
        }

        @Override
        public void onComplete() {
            // When the download ends, setViews2 re-reads the stored record, so the bar label and
            // width follow the final state (finished, failed or still partial).
            super.onComplete();
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViews2();
                }
            });
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_detail_fragment, null);
    }

    @Override
    protected void initWithThemes(){
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        iconView = (ImageView)findViewById(R.id.icon_view);
        nameView = (TextView)findViewById(R.id.name_view);
        sizeView = (TextView)findViewById(R.id.size_view);
        previewStatusView = (TextView)findViewById(R.id.preview_status_view);
        downloadLayout = findViewById(R.id.download_layout);
        progressView = findViewById(R.id.progress_view);
        downloadTextView = (TextView)findViewById(R.id.download_text_view);
        containerLayout = (ViewGroup)findViewById(R.id.container_layout);
        previewProgressTextView = (TextView)findViewById(R.id.preview_progress_text_view);

        optionBarLayout = findViewById(R.id.option_bar_layout);
        splitLineView = findViewById(R.id.split_line_view);
        downloadOptionView = findViewById(R.id.download_option_view);
        downloadOptionImageView = (ImageView)findViewById(R.id.download_option_image_view);
        downloadOptionTextView = (TextView)findViewById(R.id.download_option_text_view);
        shareOptionView = findViewById(R.id.share_option_view);
        shareOptionImageView = (ImageView)findViewById(R.id.share_option_image_view);
        shareOptionTextView = (TextView)findViewById(R.id.share_option_text_view);
        deleteOptionView = findViewById(R.id.delete_option_view);
        deleteOptionImageView = (ImageView)findViewById(R.id.delete_option_image_view);
        deleteOptionTextView = (TextView)findViewById(R.id.delete_option_text_view);
        openOptionView = findViewById(R.id.open_option_view);
        openOptionImageView = (ImageView)findViewById(R.id.open_option_image_view);
        openOptionTextView = (TextView)findViewById(R.id.open_option_text_view);
        // The header starts in the theme's common colour; showContainerLayout switches it to dark
        // and hideContainerLayout restores this same theme colour.
        theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        downloadOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // If a root task exists and this screen's listener is already in its listener
                    // list, the download is already running here, so the click returns without
                    // queueing it again.
                    DownloadDiskTaskModel taskModel = DownloadDiskTaskModel.getRootTask(diskModel.getId());
                    if (taskModel != null) {
                        Vector<ProgressListener> progressListenerList = BaseDiskSdkClient.downloadProgressMap.get(taskModel.getDownloadKey());
                        if (progressListenerList != null && progressListenerList.contains(progressListener)) {
                            return;
                        }
                    }
                    // A null listener queues the download without tying its progress to this
                    // screen's bar, unlike the download-bar click.
                    Disk2Util.downloadShare(getActivity(), shareModel, diskModel, null);
                    BaseApplication.Instance.postToast("已添加到下载列表！", 0);
                }
                catch (Exception e)
                {
                    BaseApplication.Instance.postToast("下载失败！", 0);
                    e.printStackTrace();
                }
            }
        });

        shareOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disk2Util.share(getActivity(), diskModel);
            }
        });

        deleteOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a confirmed delete the callback reports DELETE_SUCCESS to the caller and
                // closes the screen.
                Disk2Util.delete(getActivity(), diskModel, new Method.Action() {
                    @Override
                    public void invoke() {
                        setResult(DELETE_SUCCESS);
                        finish();
                    }
                });
            }
        });

        openOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(!openEnabled)
                    {
                        BaseApplication.Instance.postToast("此处应该灰色按钮，不可点，等设计师图标！", 0);
                    }
                    else if (isPreviewing){
                        // While a preview is shown, the open option hands the cached preview file
                        // to an external app through FileUtil.openFile.
                        DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
                        File file = diskPreviewModel.getPreviewFile();
                        if(!file.exists()) {
                            // The message of this exception reaches the toast through
                            // CustomException.formatMessage in the catch below; other exceptions
                            // get the default open-failure text.
                            throw new CustomException("请先下载预览文件！");
                        }
                        FileUtil.openFile(getActivity(), file.getAbsolutePath());
                    }
                    else{
                        // Otherwise the stored download record is used; a missing record and a
                        // missing file both produce the same message.
                        downloadDiskModel = DownloadDiskModel.getById(diskModel.getId());
                        if(downloadDiskModel == null) {
                            throw new CustomException("请先下载文件！");
                        }
                        File file = downloadDiskModel.getFile();
                        if(!file.exists()) {
                            throw new CustomException("请先下载文件！");
                        }
                        FileUtil.openFile(getActivity(), file.getAbsolutePath());
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.Instance.postToast(CustomException.formatMessage(e, "打开失败！"), 0);
                }
            }
        });
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download bar acts as a toggle: a finished file on disk is opened; a running
                // download with this listener attached is paused; anything else starts or resumes
                // the download with progress shown here.
                downloadDiskModel = DownloadDiskTaskModel.getRootTask(diskModel.getId());
                if(downloadDiskModel!=null){
                    File file = downloadDiskModel.getFile();
                    if(file.exists()) {
                        FileUtil.openFile(getActivity(), file.getAbsolutePath());
                        return;
                    }
                    ProgressListenerList progressListenerList = BaseDiskSdkClient.downloadProgressMap.get(downloadDiskModel.getDownloadKey());
                    if(progressListenerList != null && progressListenerList.contains(progressListener)) {
                        // Pausing marks the listener list as cancelled and relabels the bar; the
                        // next click reaches downloadShare again to continue.
                        progressListenerList.setCancel(true);
                        downloadTextView.setText("继续下载");
                        return;
                    }
                }
                try {
                    Disk2Util.downloadShare(getActivity(), shareModel, diskModel, progressListener);
                    downloadTextView.setText("暂停下载");
                }catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.Instance.postToast(CustomException.formatMessage(e, "下载失败！"), 0);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = getIntent();
        // shareLink and shareModel may be absent; diskModel is required for everything below.
        shareLink = intent.getStringExtra("shareLink");
        shareModel = (DiskShareModel)intent.getSerializableExtra("shareModel");
        diskModel = (DiskModel)intent.getSerializableExtra("diskModel");
        sizeString = intent.getStringExtra("sizeString");
        // Without a diskModel nothing can be shown, so the screen closes and setViews is skipped.
        if(diskModel == null) {
            Toast.makeText(getActivity(), "diskModel is null!", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            setViews();
        }
    }

    protected void setViews() {
        // A non-empty preview status marks the entry as not previewable, so the preview path below
        // is skipped and setViews2 shows that status text.
        if (!TextUtils.isEmpty(diskModel.getPreviewStatus())){
            diskModel.setPreviewAble(false);
        }
        headBarTitleView.setText(diskModel.getName());
        iconView.setImageResource(FileUtil.getFileLargeIconByName(diskModel.getName()));
        nameView.setText(diskModel.getName());
        sizeView.setText(sizeString==null?FileUtil.getFileSize(diskModel.getSize()):sizeString);
        // Open stays disabled until either setViews2 or a successful preview finishes.
        setOpenEnabled(false);
        if (diskModel.isPreviewAble() && TextUtils.isEmpty(diskModel.getPreviewStatus())){
            // A null view switches the bars to the dark scheme and shows the empty container while
            // the preview file loads.
            showContainerLayout(null);
            tryPreview();
        } else {
            setViews2();
        }

        // Each capability flag hides its own option; a non-empty shareLink then hides share and
        // delete whatever the flags say.
        if (!diskModel.isDownloadAble()){
            downloadOptionView.setVisibility(View.GONE);
        }
        if (!diskModel.isShareAble()){
            shareOptionView.setVisibility(View.GONE);
        }
        if (!diskModel.isDeleteAble()){
            deleteOptionView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(shareLink)){
            shareOptionView.setVisibility(View.GONE);
            deleteOptionView.setVisibility(View.GONE);
        }
        // Recomputed after the options above so the whole bar disappears when none is left.
        setOperateBarVisibility();
    }

    protected void setViews2() {
        hideContainerLayout();
        // A null record means this entry has never been queued for download.
        downloadDiskModel = DownloadDiskModel.getById(diskModel.getId());
        if (TextUtils.isEmpty(diskModel.getPreviewStatus())) {
            previewStatusView.setText("该文件暂不支持预览，下载后可以用其它应用打开");
        } else {
            previewStatusView.setText(diskModel.getPreviewStatus());
        }
        if (downloadDiskModel == null) {
            setDownloadText("开始下载");
        } else {
            // From here diskModel is the stored download record (it is assigned to a DiskModel
            // field), so getId, getSize and isDownloadAble below read the record.
            diskModel = downloadDiskModel;
            File file = downloadDiskModel.getFile();
            if(downloadDiskModel.getState() == DownloadDiskModel.STATE_ERROR) {
                setDownloadText("下载失败");
            }
            else if(downloadDiskModel.getState() == DownloadDiskModel.STATE_FINISHED) {
                if(!file.exists()){
                    setDownloadText("文件不存在");
                }
                else{
                    setDownloadText("点击打开");
                }
            }
            else {
                File tempFile = downloadDiskModel.getTmpFile();
                // Percent comes from the temp file length against the total size, e.g. 2,500,000
                // of 10,000,000 bytes gives 25.
                setProgress((int) (tempFile.length() * 100.0 / diskModel.getSize()));
                // A download still running gets this listener attached so the bar keeps moving; a
                // stopped partial download offers a restart label instead.
                if (DiskSdkClient.getInstance().isDownloading(downloadDiskModel)) {
                    DiskSdkClient.getInstance().putDownloadProgress(downloadDiskModel, progressListener);
                    downloadTextView.setText("暂停下载");
                } else {
                    downloadTextView.setText("重新下载");
                }
            }
        }
        // Open is hidden for entries that cannot be downloaded, and the bar visibility is
        // rechecked because this may have been the last visible option.
        if(!diskModel.isDownloadAble()) {
            openOptionView.setVisibility(View.GONE);
            setOperateBarVisibility();
        }
        // Reached on every branch, so after setViews2 the open option always tries the downloaded
        // file.
        setOpenEnabled(true);
    }

    protected void setDownloadText(String key){
        downloadTextView.setText(key);
        // Resetting the label also shrinks the progress bar to zero width.
        setProgress(0);
    }

    protected void setProgress(int percent) {
        // Width is the download bar's measured width times percent over 100, multiplied first in
        // integer maths, e.g. 399 px at 25% gives 99. Before the first layout pass the measured
        // width is 0, so measure(0, 0) measures it unconstrained so early calls do not always draw
        // an empty bar.
        if (downloadLayout.getMeasuredWidth() == 0) {
            downloadLayout.measure(0, 0);
        }
        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
        lp.width = downloadLayout.getMeasuredWidth() * percent / 100;
        progressView.setLayoutParams(lp);
    }

    protected void tryPreview(){
        // The cached preview record decides the path: marked not previewable copies its status and
        // falls back to setViews2; an existing preview file is shown at once; no record or a
        // missing file falls through to a download.
        DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
        if (diskPreviewModel != null){
            if (!diskPreviewModel.isPreviewAble()){
                if (!TextUtils.isEmpty(diskPreviewModel.getPreviewStatus())) {
                    diskModel.setPreviewStatus(diskPreviewModel.getPreviewStatus());
                }
                setViews2();
                return;
            }
            File file = diskPreviewModel.getPreviewFile();
            if (file.exists()){
                preview();
                return;
            }
        }
        // The progress text stays visible during the download, which runs on a new thread to keep
        // network work off the UI thread.
        previewProgressTextView.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Percent updates go to the progress text, success renders the preview,
                    // failure records a status and falls back, and completion hides the progress
                    // text; each UI change is posted to the UI thread.
                    DiskSdkClient.getInstance().downloadPreview(DirectoryUtil.getDiskPreviewDir(), shareLink, shareModel, diskModel, new PercentProgressListener() {
                        @Override
                        public void onPercentProgress(final int percent) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    previewProgressTextView.setText("正在加载" + percent + "%");
                                }
                            });
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    preview();
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            // Views are touched only while the activity is still alive; the status
                            // stored on the preview record, when non-empty, replaces the generic
                            // failure text.
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                String previewStatus = "下载预览文件失败";
                                DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
                                if (diskPreviewModel != null && !TextUtils.isEmpty(diskPreviewModel.getPreviewStatus()))
                                    previewStatus = diskPreviewModel.getPreviewStatus();
                                diskModel.setPreviewStatus(previewStatus);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setViews2();
                                    }
                                });
                            }
                        }

                        public void onComplete() {
                            super.onComplete();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    previewProgressTextView.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // An exception thrown by downloadPreview itself also falls back to the
                    // download view, leaving the preview status unchanged.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setViews2();
                        }
                    });
                }

            }
        }.start();
    }

    protected void preview(){
        // The view is chosen by the preview record's type; each branch adds its view to the
        // container, and an unknown type throws so the catch falls back to setViews2.
        DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
        try {
            if ("pdf".equals(diskPreviewModel.getPreviewType())){
                PDFView pdfView = new PDFView(getActivity());
                pdfView.openFile(diskPreviewModel.getPreviewLocalPath());
                showContainerLayout(pdfView);
            } else if ("image".equals(diskPreviewModel.getPreviewType())){
                String localPath = diskPreviewModel.getPreviewLocalPath();
                PhotoView photoView = new PhotoView(getActivity());
                // The local path is wrapped in the file scheme so ImageLoader reads it from disk.
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(localPath), photoView);
                showContainerLayout(photoView);
            } else if ("gif".equals(diskPreviewModel.getPreviewType())){
                String localPath = diskPreviewModel.getPreviewLocalPath();
                GifImageView view = new GifImageView(getActivity());
                // The whole GIF is read into memory as bytes; the animation starts only after the
                // view is attached.
                view.setBytes(FileUtil.File2byte(localPath));
                showContainerLayout(view);
                view.startAnimation();
            } else if ("html".equals(diskPreviewModel.getPreviewType())) {
                File file = new File(diskPreviewModel.getPreviewLocalPath());
                CharsetDetector det = new CharsetDetector();
                // The text is decoded with a CharsetDetector and a simplified Chinese hint; the
                // detected charset is reused below as the WebView encoding.
                TextLoader loader = TextLoader.create(getActivity(), Uri.fromFile(file), "simplified_chinese");
                String text = loader.read(det);
                // Too large to show in a WebView; handled as out of memory
                if (text.length() > 10000000)
                    throw new OutOfMemoryError();
                WebView webView = new WebView(getActivity());
                showContainerLayout(webView);
                // With a null base URL the HTML is loaded as plain data, decoded with the charset
                // found above.
                webView.loadDataWithBaseURL(null, text, "text/html", det.getCharset(), null);
            } else if ("text".equals(diskPreviewModel.getPreviewType())) {
                File file = new File(diskPreviewModel.getPreviewLocalPath());
                CharsetDetector det = new CharsetDetector();
                TextLoader loader = TextLoader.create(getActivity(), Uri.fromFile(file), "simplified_chinese");
                String text = loader.read(det);
                // A 10 dp padding converted to pixels for the current screen density.
                int padding = UnitConverter.dip2px(getActivity(), 10);
                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setBackgroundColor(0xFFFFFFFF);
                TextView textView = new TextView(getActivity());
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextColor(0xff000000);
                scrollView.addView(textView);
                showContainerLayout(scrollView);
                textView.setText(text);
            } else {
                throw new Exception("unkonw previewType!");
            }
            // Reached only after one of the type branches succeeded.
            isPreviewing = true;
            setOpenEnabled(true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            diskModel.setPreviewStatus("该文件太大不支持预览，请尝试下载后用其它应用打开");
            setViews2();
        } catch (Throwable e) {
            e.printStackTrace();
            setViews2();
        }
    }

    protected void showContainerLayout(View v){
        // Dark scheme for header and option bar with white icon and text selectors;
        // hideContainerLayout restores the light scheme.
        headBarLayout.setBackgroundColor(0xFF1A1A1A);
        downloadOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_download_w_selector);
        shareOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_share_w_selector);
        deleteOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_delete_w_selector);
        openOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_open_w_selector);
        optionBarLayout.setBackgroundColor(0xFF1A1A1A);
        splitLineView.setVisibility(View.INVISIBLE);
        for(TextView tv : ViewUtil.findViewsByType(optionBarLayout, TextView.class)) {
            tv.setTextColor(getResources().getColorStateList(R.drawable.disk2_option_text_w_selector));
        }
        // A null view only reveals the container, as used while the preview is still loading.
        if (v != null)
            containerLayout.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        containerLayout.setVisibility(View.VISIBLE);
    }

    protected void hideContainerLayout(){
        // Skipped once the activity is finishing, since setViews2 can be reached from background
        // callbacks after the screen has closed.
        if (!getBaseActivity().isFinishing()) {
            theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
            downloadOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_download_b_selector);
            shareOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_share_b_selector);
            deleteOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_delete_b_selector);
            openOptionImageView.setImageResource(R.drawable.disk2_detail_option_ic_open_b_selector);
            optionBarLayout.setBackgroundColor(0xFFF7F7F7);
            splitLineView.setVisibility(View.VISIBLE);
            for(TextView tv : ViewUtil.findViewsByType(optionBarLayout, TextView.class)) {
                tv.setTextColor(getResources().getColorStateList(R.drawable.disk2_option_text_b_selector));
            }
            previewProgressTextView.setVisibility(View.INVISIBLE);
            containerLayout.setVisibility(View.INVISIBLE);
        }
    }

    protected void setOperateBarVisibility(){
        // The bar is shown when at least one of the four options is visible, and removed from
        // layout otherwise.
        optionBarLayout.setVisibility(openOptionView.getVisibility()==View.VISIBLE || downloadOptionView.getVisibility()==View.VISIBLE || shareOptionView.getVisibility()==View.VISIBLE || deleteOptionView.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
    }

    protected void setOpenEnabled(boolean enabled){
        openEnabled = enabled;
    }

    @Override
    public void onDestroy() {
        // The listener is removed from the lists of both the stored download record and the root
        // task, so downloads stop calling back into this fragment; diskModel is null when
        // onViewCreated finished early.
        if (diskModel != null) {
            removeProgressListener(DownloadDiskModel.getById(diskModel.getId()));
            removeProgressListener(DownloadDiskTaskModel.getRootTask(diskModel.getId()));
        }
        super.onDestroy();
    }

    private void removeProgressListener(DownloadDiskModel model) {
        // No record means no listener list to detach from.
        if (model == null) {
            return;
        }
        // A null list means no listeners were registered for this download key; remove drops the
        // first occurrence of this listener.
        Vector<ProgressListener> list = BaseDiskSdkClient.downloadProgressMap.get(model.getDownloadKey());
        if (list != null) {
            list.remove(progressListener);
        }
    }
}
