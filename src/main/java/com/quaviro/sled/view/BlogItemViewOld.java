/*
 * Renders one microblog post in a list: author avatar and name, publish time, rich content,
 * optional location, attached images, an embedded reposted post and a visibility label. initialize
 * inflates the layout once, binds the child views and installs click handlers. The handlers read
 * the model field only when tapped, so they assume setModel has already run and always act on the
 * most recently bound post. setModel fills every view and calls initResLayout to rebuild the image
 * strip. Image loading follows one pattern throughout: use a local or disk-cached full image if
 * one exists, otherwise load the thumbnail and fall back to the full URL if that fails.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.fragment.BlogDetailFragment;
import com.quaviro.sled.fragment.ProjectDetailedFragment;
import com.quaviro.sled.fragment.RemoteFileOpenFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.MicroblogPhotoUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BlogItemViewOld extends FrameLayout {
    public BlogTextView baseContentView;
    public View baseBlogLayout;
    public ImageView basePhotoView;
    public TextView locationView;

    public ViewGroup resLayout;
    public TextView nameView;
    public TextView blogFromHint;
    public TextView blogFromView;
    public TextView publishTimeView;
    public BlogTextView contentView;
    public View blogFromLayout;
    public ImageView photoView;

    /**
     * Thumbnail edge length for attached images: 75 dip converted to pixels once, when the class
     * loads, from the application instance rather than from this view's context.
     */
    protected static final int IMAGE_SIZE = (int)UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 75);

    /**
     * Assigned only by setModel; the click listeners and media listeners read it at tap time
     * rather than capturing it when they are created.
     */
    protected BlogModel model;

    public BlogItemViewOld(Context context) {
        super(context);
        initialize();
    }

    public BlogItemViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Both constructors call this, so child-view lookups and listener wiring happen exactly once
     * per view instance, independent of how many times setModel rebinds it.
     */
    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.blog_item_view_old, this);

        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.name_view);
        publishTimeView = (TextView) findViewById(R.id.publish_time_view);
        contentView =  (BlogTextView)findViewById(R.id.content_view);
        locationView = (TextView)findViewById(R.id.location_view);
        resLayout = (ViewGroup)findViewById(R.id.res_layout);
        blogFromLayout = findViewById(R.id.blog_from_layout);
        blogFromHint = (TextView)findViewById(R.id.blog_from_hint);
        blogFromView = (TextView)findViewById(R.id.blog_from_view);

        baseBlogLayout = findViewById(R.id.base_blog_layout);
        basePhotoView = (ImageView)findViewById(R.id.base_photo_view);
        baseContentView = (BlogTextView) findViewById(R.id.base_content_view);

        OnClickListener startCardListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // func gates navigation: when it is null the card always opens; otherwise it
                // receives the account name and the card opens only if it returns true. The last
                // argument differs per caller: -1 here, 1 for groups and 2 for departments.
                if(func == null || func.invoke(model.getAccountName()))
                    ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getContext(), model.getAccountName(), model.getAccountInstanceId(), -1);
            }
        };
        photoView.setOnClickListener(startCardListener);
        nameView.setOnClickListener(startCardListener);

        baseBlogLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogDetailFragment.class);
                // Opens the detail screen for the reposted post, not for this one, passing it
                // under the "model" extra.
                intent.putExtra("model", model.getBaseBlogModel());
                getContext().startActivity(intent);
            }
        });

        baseContentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the tap so touching the repost text behaves exactly like touching the
                // repost box around it.
                baseBlogLayout.performClick();
            }
        });

        locationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BlogHelper.startLocationActivity(getContext(), model);
            }
        });

        blogFromLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only group, department and project posts navigate; private posts and any other
                // type ignore the tap.
                switch (model.getPrivateType()) {
                    case TweetInfo.PRIVATE_TYPE_GROUP: //群组
                        ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getContext(), model.getPrivateFromName(), model.getPrivateGroup(), 1);
                        break;
                    case TweetInfo.PRIVATE_TYPE_DEPARTMENT: //部门
                        ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getContext(), model.getPrivateFromName(), model.getPrivateDepartment(), 2);
                        break;
                    case TweetInfo.PRIVATE_TYPE_PROJECT: //项目
                        Intent intent = NormalFragmentActivity.makeIntent(getContext(), ProjectDetailedFragment.class);
                        intent.putExtra("topicName", model.getPrivateFromName());
                        getContext().startActivity(intent);
                        break;
                }
            }
        });

        // Both the main and repost text views send embedded disk, audio and video links to the
        // same three handlers.
        contentView.setOnDiskListener(onDiskListener);
        contentView.setOnAudioListener(onAudioListener);
        contentView.setOnVideoListener(onVideoListener);

        baseContentView.setOnDiskListener(onDiskListener);
        baseContentView.setOnAudioListener(onAudioListener);
        baseContentView.setOnVideoListener(onVideoListener);
    }

    /**
     * rawData must be JSON with "diskUrl", "name" and "size" keys; malformed JSON or a missing key
     * throws, is logged, and nothing opens.
     */
    protected Method.Action2<BlogTextView, String> onDiskListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView view, String rawData) {
            try {
                JSONObject object = new JSONObject(rawData);
                Intent newIntent = NormalFragmentActivity.makeIntent(getContext(), RemoteFileOpenFragment.class);
                newIntent.putExtra("url", object.getString("diskUrl"));
                newIntent.putExtra("fileName", object.getString("name"));
                newIntent.putExtra("size", object.getLong("size"));
                newIntent.putExtra("groupId", BlogHelper.getDiskGroupId(model));
                getContext().startActivity(newIntent);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unlike the disk handler, rawData is used directly as the URL and no file name or size is
     * passed.
     */
    protected Method.Action2<BlogTextView, String> onAudioListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView view, String rawData) {
            Intent newIntent = NormalFragmentActivity.makeIntent(getContext(), RemoteFileOpenFragment.class);
            newIntent.putExtra("url", rawData);
            newIntent.putExtra("groupId", BlogHelper.getDiskGroupId(model));
            getContext().startActivity(newIntent);
        }
    };

    /**
     * Same behaviour as the audio handler: rawData becomes the URL extra, along with the disk
     * group id of the bound post.
     */
    protected Method.Action2<BlogTextView, String> onVideoListener = new Method.Action2<BlogTextView, String>() {

        @Override
        public void invoke(BlogTextView view, String rawData) {
            Intent newIntent = NormalFragmentActivity.makeIntent(getContext(), RemoteFileOpenFragment.class);
            newIntent.putExtra("url", rawData);
            newIntent.putExtra("groupId", BlogHelper.getDiskGroupId(model));
            getContext().startActivity(newIntent);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Binds without a gate, so tapping the avatar or name always opens the author card.
     */
    public void setModel(BlogModel model) {
        setModel(model, null);
    }

    /**
     * Navigation gate for the author card; it is replaced on every setModel call, so null clears
     * any earlier gate.
     */
    private Method.Func1<String, Boolean> func;
    /**
     * Stores the model and gate first, because initResLayout and every listener read the fields
     * rather than parameters. Every view is then refreshed on each call, which lets a recycled
     * view rebind cleanly.
     */
    public void setModel(BlogModel model, Method.Func1<String, Boolean> func) {
        this.model = model;
        this.func = func;

        nameView.setText(model.getAccountName());
        MicroblogPhotoUtil.setMicroblogPhoto(model, photoView);
        // getPublishTime is treated as epoch milliseconds through the Date(long) constructor.
        publishTimeView.setText(DateUtil.displayTime(new Date(model.getPublishTime())));
        contentView.setBlogText(model.getContent());

        // The location is either JSON with an "addr" key or plain text. For example,
        // {"addr":"Harbor St"} displays Harbor St, while a non-JSON value fails to parse and is
        // shown unchanged by the catch block.
        if(TextUtils.isEmpty(model.getLocation())) {
            locationView.setVisibility(GONE);
        }else {
            locationView.setVisibility(VISIBLE);
            try {
                JSONObject object = new JSONObject(model.getLocation());
                locationView.setText(object.getString("addr"));
            }catch (Exception e) {
                e.printStackTrace();
                locationView.setText(model.getLocation());
            }
        }

        // Must run after this.model is assigned, since it reads the resource list from the field.
        initResLayout();

        final BlogModel baseModel = model.getBaseBlogModel();
        // Three cases: no base id hides the repost box; a base id without a model shows the
        // deleted-post notice with no image; a loaded base model shows its full preview.
        if(baseModel == null) {
            if(TextUtils.isEmpty(model.getBaseBlogId()))
                baseBlogLayout.setVisibility(GONE);
            else{
                baseBlogLayout.setVisibility(VISIBLE);
                basePhotoView.setVisibility(GONE);
                // The placeholder reads "This post has been deleted."
                baseContentView.setText("此动态已被删除。");
            }
        }else {
            baseBlogLayout.setVisibility(VISIBLE);
            // Resets to the default icon before any load, so a recycled view never keeps the
            // previous post's avatar while loading or when the base post has no image.
            basePhotoView.setImageResource(R.drawable.blog_default_user_icon);
            if(!TextUtils.isEmpty(baseModel.getAccountImage()))
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(baseModel.getAccountImage()), basePhotoView);

            // Shown as "@name: content", for example "@Ann: hello".
            baseContentView.setBlogText("@"+baseModel.getAccountName()+": "+baseModel.getContent());
            // Only the first resource of the reposted post is previewed; with none, the image view
            // is hidden.
            if(baseModel.getResourceList().size() == 0) {
                basePhotoView.setVisibility(GONE);
            }else {
                final BlogResourceModel blogResourceModel = baseModel.getResourceList().get(0);
                basePhotoView.setVisibility(VISIBLE);
                final DisplayImageOptions imageOptions = BlogHelper.createDisplayImageOptions(baseModel);
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(blogResourceModel.getResourceThumb()), basePhotoView, imageOptions, new EmptyImageLoadingListener(){
                    // Holds the URI most recently started through this listener; the full-size
                    // fallback runs only when the failing URI matches it, i.e. when the thumbnail
                    // request itself failed.
                    String lastImageUri;

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        lastImageUri = imageUri;
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (imageUri.equals(lastImageUri))
                            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(blogResourceModel.getResourceUrl()), basePhotoView, imageOptions);
                    }
                });

                basePhotoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a one-item list from the resource URL and thumb path as stored,
                        // then opens the image browser at index 0. This assumes the context is an
                        // Activity.
                        ArrayList<FileModel> fileData = new ArrayList<FileModel>();
                        FileModel folderModel = new FileModel();
                        final String url = blogResourceModel.getResourceUrl();
                        final String thumbpath = blogResourceModel.getResourceThumb();
                        folderModel.setFilename(FileUtil.getFileName(url));
                        folderModel.setExtension(FileUtil.getFileExtentions(url));
                        folderModel.setFilePath(url);
                        folderModel.setThumbPath(thumbpath);
                        fileData.add(folderModel);
                        BlogHelper.startImageBrowserActivity((Activity) getContext(), true, 0, fileData);
                    }
                });
            }
        }

        // getIsPrivate of 0 means public: the hint is hidden and the label reads "Public". Any
        // other value picks the label from the private type, as group, department or project plus
        // the source name. A private type also hides the hint and shows "Private", and an unknown
        // type leaves the label empty.
        if(model.getIsPrivate() == 0) {
            blogFromHint.setVisibility(GONE);
            blogFromView.setText("公开");
        }else {
            blogFromHint.setVisibility(VISIBLE);
            switch (model.getPrivateType()){
                case TweetInfo.PRIVATE_TYPE_GROUP: //群组
                    blogFromView.setText("群组:"+model.getPrivateFromName());
                    break;
                case TweetInfo.PRIVATE_TYPE_DEPARTMENT: //部门
                    blogFromView.setText("部门:" + model.getPrivateFromName());
                    break;
                case TweetInfo.PRIVATE_TYPE_PRIVATE: //个人
                    blogFromHint.setVisibility(GONE);
                    blogFromView.setText("私密");
                    break;
                case TweetInfo.PRIVATE_TYPE_PROJECT: //项目
                    blogFromView.setText("项目:" + model.getPrivateFromName());
                    break;
                default:
                    blogFromView.setText("");
                    break;
            }
        }
    }

    /**
     * Rebuilds the attachment strip from scratch. A single image gets maximum width and height
     * bounds; several images become fixed IMAGE_SIZE squares. Each click opens the image browser
     * over a shared list with one FileModel per image.
     */
    protected void initResLayout() {
        // Clearing first is required because the view is rebound repeatedly; without it, images
        // from earlier posts would accumulate.
        resLayout.removeAllViews();
        final List<BlogResourceModel> models = model.getResourceList();
        if(models.size() == 0) {
            resLayout.setVisibility(GONE);
        }else {
            final ArrayList<FileModel> fileData = new ArrayList<FileModel>();
            resLayout.setVisibility(VISIBLE);
            if(models.size() == 1) {
                final BlogResourceModel blogResourceModel = models.get(0);
                final ImageView imageView = new ImageView(getContext());
                imageView.setAdjustViewBounds(true);
                imageView.setBackgroundColor(0xffd9d9d9);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
                imageView.setMaxWidth(BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH);
                imageView.setMaxHeight(BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT);
                resLayout.addView(imageView);

                final FileModel folderModel = new FileModel();
                final DisplayImageOptions imageOptions = BlogHelper.createDisplayImageOptions(model);
                final String url = HttpRequestClient.getFileUrl(blogResourceModel.getResourceUrl());
                // If the full image is already in the unlimited disk cache, it is shown directly
                // and the thumbnail step is skipped.
                final File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(url);
                if(imageRawFile.exists()) {
                    ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                }else {
                    ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(blogResourceModel.getResourceThumb()), imageView, imageOptions, new EmptyImageLoadingListener() {
                        String lastImageUri;
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            lastImageUri = imageUri;
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if(imageUri.equals(lastImageUri)) {
                                ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // The thumb path is recorded only once the thumbnail finishes loading;
                            // if the image is tapped before then, the browser receives the entry
                            // without a thumb path.
                            folderModel.setThumbPath(imageUri);
                        }
                    });
                }
                // The name and extension are derived from the full file URL, whichever image
                // source was used for display.
                folderModel.setFilename(FileUtil.getFileName(url));
                folderModel.setExtension(FileUtil.getFileExtentions(url));
                folderModel.setFilePath(url);
                fileData.add(folderModel);
                // The list captured here was built during this binding, so the browser sees
                // exactly this post's single image.
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BlogHelper.startImageBrowserActivity((Activity) getContext(), true, 0, fileData);
                    }
                });
            }else {
                // Multiple attachments: the loop index doubles as the browser start position, and
                // fileData grows in the same order as the added views.
                int len = models.size();
                for (int i = 0; i < len; i++) {
                    final BlogResourceModel blogResourceModel = models.get(i);
                    final ImageView imageView = new ImageView(getContext());
                    imageView.setAdjustViewBounds(true);
                    imageView.setBackgroundColor(0xffd9d9d9);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
                    resLayout.addView(imageView);
                    final DisplayImageOptions imageOptions = BlogHelper.createDisplayImageOptions(model);

                    // Captured copy of the index for the click handler; for example, tapping the
                    // third image opens the browser at position 2.
                    final int finalI = i;
                    final FileModel folderModel = new FileModel();
                    final String localPath = blogResourceModel.getResourceLocal();
                    final String url = HttpRequestClient.getFileUrl(blogResourceModel.getResourceUrl());
                    folderModel.setFilePath(url);
                    File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(url);
                    // Source priority: an existing non-blank local path first, which also switches
                    // the FileModel to that path with LOCALFILE type; then a disk-cached full
                    // image; otherwise the thumbnail with a full-URL fallback.
                    if(!StringUtil.isNullOrWhiteSpace(localPath) && new File(localPath).exists()) {
                        folderModel.setFilePath(localPath);
                        folderModel.setLocatedType(FileModel.LOCALFILE);
                        // Wrapping the path in the file scheme lets the image loader read the
                        // local file like any other URI.
                        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(localPath), imageView, imageOptions);
                    }else if (imageRawFile.exists()) {
                        ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(blogResourceModel.getResourceThumb()), imageView, imageOptions, new EmptyImageLoadingListener() {
                            String lastImageUri;

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                lastImageUri = imageUri;
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (imageUri.equals(lastImageUri)) {
                                    ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                folderModel.setThumbPath(imageUri);
                            }
                        });
                    }

                    // The name and extension always come from the server URL, even when a local
                    // file supplied the path.
                    folderModel.setFilename(FileUtil.getFileName(url));
                    folderModel.setExtension(FileUtil.getFileExtentions(url));
                    fileData.add(folderModel);

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BlogHelper.startImageBrowserActivity((Activity) getContext(), true, finalI, fileData);
                        }
                    });
                }
            }
        }
    }

    /**
     * A loading listener that records the URI of each started request and, on completion, releases
     * the view from its fixed size.
     */
    public static class ReloadImageLoadingListener extends EmptyImageLoadingListener {
        String lastImageUri;
        public ReloadImageLoadingListener(String uri) {

        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
            lastImageUri = imageUri;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Switches the view's layout params to WRAP_CONTENT so the loaded bitmap shows at its
            // natural size instead of the square it was laid out with; super is not called here.
            ViewGroup.LayoutParams vlp = view.getLayoutParams();
            vlp.width = LayoutParams.WRAP_CONTENT;
            vlp.height = LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(vlp);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            if(imageUri.equals(lastImageUri)) {

            }
        }
    }
}
