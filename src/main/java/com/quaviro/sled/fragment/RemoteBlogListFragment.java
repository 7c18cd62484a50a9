/*
 * Loads pages of blog posts from a server endpoint and turns each JSON entry into a BlogModel,
 * with optional nested base and extra posts. setting stores the url, the response field holding
 * the payload, and the keys of the nested posts. initParams builds the POST body, and subclasses
 * extend it. loadMoreData, also used for the first load, sends that body, plays a sound when the
 * server reports new posts, and drops entries whose blogId is already in blogList.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBlogListFragment extends BlogListFragmentOld {
    /**
     * Defaults used by the shorter setting overloads, kept with the spelling the server expects.
     */
    public static final String DEFAULT_BASE_DATA_KEY = "baseBlog";
    public static final String DEFAULT_EXTRA_DATA_KEY = "unkonw";

    protected String url;
    protected String dataKey;
    protected String baseDataKey;
    protected String extraDataKey;
    /**
     * Taken from the latest response, and set to 0 when the response has no "newBlogCount".
     */
    protected int newBlogCount;

    @Override
    public void setting(String url, String dataKey) {
        setting(url, dataKey, DEFAULT_BASE_DATA_KEY);
    }

    /**
     * The overloads chain down to the four-argument form, filling in DEFAULT_BASE_DATA_KEY and
     * then DEFAULT_EXTRA_DATA_KEY.
     */
    public void setting(String url, String dataKey, String baseDataKey) {
        setting(url, dataKey, baseDataKey, DEFAULT_EXTRA_DATA_KEY);
    }

    public void setting(String url, String dataKey, String baseDataKey, String extraDataKey) {
        this.url = url;
        this.dataKey = dataKey;
        this.baseDataKey = baseDataKey;
        this.extraDataKey = extraDataKey;
    }

    /**
     * Requests 25 posts. "lastQueryTime" is left out while the inherited lastPublishTime is null,
     * so the request then has no time bound.
     */
    protected void initParams(JSONObject param) throws JSONException {
        param.put("top", 25);
        if (lastPublishTime != null) {
            param.put("lastQueryTime", lastPublishTime);
        }
    }

    @Override
    protected List<BlogModel> loadFirstData(LoadHandlerResult context) throws Exception {
        return loadMoreData(context);
    }

    @Override
    protected List<BlogModel> loadMoreData(LoadHandlerResult context) throws Exception {
        JSONObject param = new JSONObject();

        initParams(param);

        JSONObject response = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
        // The dataKey field holds the payload as a JSON string, so it is parsed a second time. For
        // example, {"getBlogByTopicId":"{\"blogs\":[...]}"} yields an object with a "blogs" array.
        JSONObject result = new JSONObject(response.getString(dataKey));
        final JSONArray blogsJsonArray = result.getJSONArray("blogs");

        if(result.has("newBlogCount")){
            newBlogCount = result.getInt("newBlogCount");
            if (newBlogCount > 0) {
                // The refresh sound plays at the current notification stream volume, and the
                // player releases itself when playback ends.
                AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.blog_refresh);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }
        }else{
            newBlogCount = 0;
        }

        List<BlogModel> data = new ArrayList<BlogModel>();

        for (int i = 0, len = blogsJsonArray.length(); i < len; i++) {
            JSONObject blogJsonObject = blogsJsonArray.getJSONObject(i);
            JSONObject blogObject = blogJsonObject.getJSONObject("blog");
            boolean isExists = false;
            // Each entry is compared by blogId against every post already held in blogList.
            // Entries repeated within one response are not compared with each other, because only
            // blogList is searched.
            for (BlogModel blogModel : blogList) {
                if (blogModel.getBlogId().equals(blogObject.getString("blogId"))) {
                    isExists = true;
                    break;
                }
            }
            if (isExists) {
                continue;
            }

            BlogModel blogModel = jsonToBlogModel(blogJsonObject, baseDataKey, extraDataKey);

            data.add(blogModel);
        }
        return data;
    }

    /**
     * A "blog" object is required, since getJSONObject throws when it is missing. The base and
     * extra keys are optional, and a null lookup skips that nested model.
     */
    public static BlogModel jsonToBlogModel(JSONObject blogJsonObject, String baseDataKey, String extraDataKey) throws Exception {
        JSONObject blogObject = blogJsonObject.getJSONObject("blog");
        JSONObject baseBlogObject = JsonUtil.getJSONObject(blogJsonObject, baseDataKey);
        final JSONObject extraBlogObject = JsonUtil.getJSONObject(blogJsonObject,
                extraDataKey);

        BlogModel blogModel = new BlogModel();
        ModelHelper.fill(blogModel, blogObject);
        // Every resource list starts empty, so callers can iterate it even when the JSON has no
        // "resources".
        blogModel.setResourceList(new ArrayList<BlogResourceModel>());
        if (blogObject.has("resources")) {
            JSONArray resourceArray = blogObject.getJSONArray("resources");
            int resourceCount = resourceArray.length();
            for (int i = 0; i < resourceCount; i++) {
                JSONObject jsonObject = resourceArray.getJSONObject(i);
                BlogResourceModel resourceModel = new BlogResourceModel();
                ModelHelper.fill(resourceModel, jsonObject);
                blogModel.getResourceList().add(resourceModel);
            }
        }

        // The nested base post is filled the same way as the main post, including its own resource
        // list.
        if (baseBlogObject != null) {
            final BlogModel baseBlogModel = new BlogModel();
            ModelHelper.fill(baseBlogModel, baseBlogObject);
            baseBlogModel.setResourceList(new ArrayList<BlogResourceModel>());
            blogModel.setBaseBlogModel(baseBlogModel);
            if (baseBlogObject.has("resources")) {
                JSONArray resourceArray = baseBlogObject.getJSONArray("resources");
                int resourceCount = resourceArray.length();
                for (int i = 0; i < resourceCount; i++) {
                    JSONObject jsonObject = resourceArray.getJSONObject(i);
                    BlogResourceModel resourceModel = new BlogResourceModel();
                    ModelHelper.fill(resourceModel, jsonObject);
                    baseBlogModel.getResourceList().add(resourceModel);
                }
            }
        }
        // The extra post follows the same steps and is attached through setExtraBlogModel.
        if (extraBlogObject != null) {
            BlogModel extraBlogModel = new BlogModel();
            ModelHelper.fill(extraBlogModel, extraBlogObject);
            extraBlogModel.setResourceList(new ArrayList<BlogResourceModel>());
            blogModel.setExtraBlogModel(extraBlogModel);
            if (extraBlogObject.has("resources")) {
                JSONArray resourceArray = extraBlogObject.getJSONArray("resources");
                int resourceCount = resourceArray.length();
                for (int i = 0; i < resourceCount; i++) {
                    JSONObject jsonObject = resourceArray.getJSONObject(i);
                    BlogResourceModel resourceModel = new BlogResourceModel();
                    ModelHelper.fill(resourceModel, jsonObject);
                    extraBlogModel.getResourceList().add(resourceModel);
                }
            }
        }
        return blogModel;
    }
}
