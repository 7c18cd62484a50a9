/*
 * Publishes a microblog post for the signed-in user and prepares the data it needs. tweetMicroblog
 * runs in the background: it pulls topics and @-mentions out of the text, uploads or shares the
 * attached resources, serialises the post with generateTweetJson, posts it and reports the result
 * to a listener on the main thread. generateBlog builds a local BlogModel from the same TweetInfo,
 * copying pictures into app storage. Static helpers measure content length, render a view to a
 * bitmap and map file names. The static fileRealMap is shared by every caller of
 * fileNameInvalidate.
 */
package com.quaviro.link.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.file.NewDiskUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicroblogTweetManager
{
	
	/**
	 * Created on the first getInstance call and reused afterwards, so the Context passed on that
	 * first call is the one kept for the process.
	 */
	private static MicroblogTweetManager mbMgr;
	
	/**
	 * Result codes passed to the listener; tweetMicroblog itself only produces NO_ERROR,
	 * PROJECT_EXIST_ERROR or TWEET_ERROR.
	 */
	public static final int NO_ERROR = 0;
	public static final int PARAM_ERROR = 1;
	public static final int CONTENT_LENGTH_ERROR = 2;
	public static final int PARAM_PRIVATE_DEPARTMENT_NULL_ERROR = 3;
	public static final int PARAM_PRIVATE_GROUP_NULL_ERROR = 4;
	public static final int PARAM_PRIVATE_PROJECT_NULL_ERROR = 5;
	public static final int PROJECT_EXIST_ERROR = 6;
	public static final int TWEET_ERROR = 7;
	
	public static final int MAX_CONTENT_LENGTH = 1000;
	
	private Context context;
	
	public static MicroblogTweetManager getInstance(Context context) {
		if (mbMgr == null) {
			mbMgr = new MicroblogTweetManager(context);
		}
		return mbMgr;
	}
	
	private MicroblogTweetManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Callbacks for tweetMicroblog, called from onPostExecute on the main thread. Exactly one of
	 * them runs per call, and only if a listener was given.
	 */
	public interface MicroblogTweetListener {
		public void onTweetSuccess(String blogId, String json, List<BlogResourceModel> resourceList);
		public void onTweetFailed(int errorCode, String message);
	}
	
	/**
	 * Every step runs inside doInBackground, so callers get no result directly and must wait for
	 * the listener. The order matters because generateTweetJson reads what the earlier steps store
	 * on info: topics, mention ids and names, and resource URLs rewritten by generateResource.
	 */
	public void tweetMicroblog(final TweetInfo info, final int imageDefinition, final MicroblogTweetListener tweetListener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			// Written in doInBackground and read in onPostExecute; AsyncTask runs the two in
			// sequence, so these fields need no extra synchronisation.
			String errorMessage;
			String blogId;
			String blogJson;
			List<BlogResourceModel> resList;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Stored on info so that generateTweetJson can emit them as publicTopic;
					// content must be non-null, because Pattern.matcher throws on null and the
					// outer catch then turns that into TWEET_ERROR.
					List<String> topics = getTopics(info.getContent());
					info.setPublicTopic(topics);
					
					getAtInfo(info);
					String publicGroupId = CommonStatic.getDiskPublicGroupId();
					if (info.isPrivate() != 0) {
						if (info.getPrivateType() == TweetInfo.PRIVATE_TYPE_GROUP) {
							//个人微推
							String privateGroungId = info.getPrivateGroup();
						}else if (info.getPrivateType() == TweetInfo.PRIVATE_TYPE_DEPARTMENT) {
							//部门微推
							String privateGroungId= info.getPrivateDepartment();
						}else if (info.getPrivateType() == TweetInfo.PRIVATE_TYPE_PRIVATE) {
							//完全隐私
						}else if (info.getPrivateType() == TweetInfo.PRIVATE_TYPE_PROJECT) {
							//项目隐私
						}
					}
					
					// May throw if a share or upload fails; the outer catch turns that into
					// TWEET_ERROR without posting anything.
					resList = generateResource(info, imageDefinition);
					String paramStr = generateTweetJson(info);
					if (paramStr != null) {
						try {
							// The response wraps the real result as a JSON string under
							// publishBlog, so it is parsed a second time below.
							JSONObject jsonObject = HttpRequestClient.doRequest("odata/publishBlog?$format=json", HttpRequest.HttpType.POST, paramStr, null);
							LogPrint.debug("Tweet microblog param: " + paramStr + "; result: " + jsonObject.toString());

							JSONObject jsonResult = new JSONObject(jsonObject.getString("publishBlog"));
							
							// s == 1 means the server accepted the post; r then holds the created
							// blog as a JSON string, and on failure m may hold a message.
							int status = jsonResult.getInt("s");
							if (status == 1) {
								try {
									blogJson = jsonResult.getString("r");
									
									JSONObject jsonR = new JSONObject(blogJson);
									
									BlogModel blogModel = MicroblogBusiness.parseJsonToBlog(jsonR);
									
									// Caching the parsed blog lets it show in the attention list
									// before the next refresh. A parse failure here still reports
									// success, with blogId possibly null.
									MicroblogBusiness.saveBlogToCache(MicroblogBusiness.DisplayType.ATTENTION, blogModel);
									
									blogId = blogModel.getBlogId();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// 服务器已发布成功，本地解析失败也按成功处理
								return NO_ERROR;
							} else {
								if (jsonResult.has("m")) {
									errorMessage = jsonResult.getString("m");
									// This one server message is mapped to its own code; any other
									// m text is kept in errorMessage and reported with
									// TWEET_ERROR.
									if(errorMessage.equals("\u9879\u76ee\u540d\u91cd\u590d")){
										return PROJECT_EXIST_ERROR;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached for every failure path: thrown exceptions, s other than 1 with an
				// unmatched message, or no m at all.
				return TWEET_ERROR;
			}

			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				// errorMessage may be null on failure when no m was returned or an exception
				// occurred first.
				if (result == NO_ERROR) {
					if (tweetListener != null) {
						tweetListener.onTweetSuccess(blogId, blogJson, resList);
					}
				} else {
					if (tweetListener != null) {
						tweetListener.onTweetFailed(result, errorMessage);
					}
				}
				
			}
		};
		
		task.execute(new Void[0]);
	}
	
	/**
	 * Keys are names already rewritten by fileNameInvalidate and values are the original names;
	 * the map is static, so it is shared across all instances and calls.
	 */
	protected static Map<String, String> fileRealMap = new HashMap<String, String>();
	/**
	 * Returns a "WxH" size string for the file, capped at the blog image limits: a side over its
	 * limit becomes the max value and the other side becomes 0. Null input returns null.
	 */
	private String calculateImgSize(String fullPath) {
		if (fullPath == null) {
			return null;
		}
		
		String retSize = null;
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		// Only the header is read, so outWidth and outHeight are filled without loading pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(fullPath,options);

		// Both sides under their limits keeps the original size. Because every test here is
		// strict, a side exactly equal to its limit matches none of the first four branches and
		// falls to the final else, which also keeps the original size.
		if (options.outHeight < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT && options.outWidth < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH) {//"获取图片原始大小(像素)
			retSize = options.outWidth + "x" + options.outHeight;
		} else if (options.outWidth > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH && options.outHeight < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
			retSize = MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH + "x" + "0"; // 图片宽度压缩到最大宽度
		} else if (options.outWidth < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH && options.outHeight > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
			retSize = "0" + "x" + MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT; // 图片高度压缩到最大高度
		} else if (options.outWidth > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH && options.outHeight > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
			// With both sides over the limit, the side that overshoots by the larger ratio is
			// pinned. For example, width at 2x its limit and height at 1.5x its limit gives 2 >=
			// 1.5, so the result is "MAXWx0".
			if ((float) options.outWidth / MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH >= (float) options.outHeight/MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {// "宽高都大于压缩后的图片，如果压缩宽的比例较大，适应宽,按压缩图片的宽显示大小"
				retSize = MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH + "x" + "0"; // 宽改为最大宽度
			}else{// "如果压缩宽的比例较小，适应高,按压缩图片的高显示大小"
				retSize = "0" + "x" + MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT; // 高改为最大高度
			}
		} else {
			retSize = options.outWidth + "x" + options.outHeight;
		}
		
		return retSize;
	}
    
    /**
     * Returns true only when extraInfo is a JSON object whose source field is "storage"; blank
     * text or malformed JSON gives false.
     */
    private boolean checkInStorage(String extraInfoJsonString) {
    	boolean inStorage = false;
    	if (!StringUtil.isNullOrWhiteSpace(extraInfoJsonString)) {
    		try {
				JSONObject jsonObj = new JSONObject(extraInfoJsonString);
				String source = JsonUtil.getString(jsonObj, "source");
				inStorage = "storage".equals(source);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return inStorage;
    }
    
    /**
     * Rewrites each resource in place so it points at a server-side copy, and returns info's own
     * list (not a copy). Items already marked uploaded are skipped, so a retry does not upload
     * twice.
     */
    public List<BlogResourceModel> generateResource(TweetInfo info, final int imageDefinition) throws Exception {
    	// Missing local files are collected here and removed after the loop, because removing from
    	// info.getResource() while iterating it would fail.
    	List<BlogResourceModel> removeList = new ArrayList<BlogResourceModel>();
    	for (BlogResourceModel resourceModel : info.getResource()) {
    		if (resourceModel.isUploaded())
				continue;
    		
			// 非本地文件，直接使用
			Scheme scheme = Scheme.ofUri(resourceModel.getResourceUrl());
 
			// Resources on the new disk are not uploaded; a share link is created instead and
			// wrapped with the disk id.
			if (scheme == Scheme.NEW_DISK) {
				String diskId = scheme.crop(resourceModel.getResourceUrl());
				
				DiskModel diskModel = new DiskModel();
				diskModel.setId(diskId);
				diskModel.setType(resourceModel.getType());
				diskModel.setShareAble(resourceModel.isShareable());
				
				String shareLink = DiskSdkClient.getInstance().createShare(diskModel, null);
				resourceModel.setResourceUrl(NewDiskUnityUtil.wrap(diskModel.getId(), shareLink));
				resourceModel.setIsUploaded(true);
				continue;
			}
			
			// Remote URLs are sent as they are; everything past this point deals with local files.
			if (scheme == Scheme.HTTP|| scheme == Scheme.HTTPS)
				continue;
			
			// 以下为上传本地文件处理
			
			String path = resourceModel.getResourceLocal();
			
			// Only local files whose extraInfo says source is storage are uploaded; other local
			// items are left as they are.
			if (checkInStorage(resourceModel.getExtraInfo()) && !StringUtil.isNullOrWhiteSpace(path)) {
				File saveFile = new File(path);
				if (!saveFile.exists()) {
					removeList.add(resourceModel);
					continue;
				}
				
				String saveFileName = saveFile.getName();
				
				// Resource type 1 is handled as video: a thumbnail is generated next to the file,
				// uploaded under the video's file name, and stored as a STORE URL of its full file
				// id.
				if (resourceModel.getResourceType() == 1) {
					//如果是视频上传缩略图
					File thumbPath = VideoPlayActivity.getThumbFile(saveFile.getAbsolutePath());
					MediaJNI.generateThumb(saveFile.getAbsolutePath(), thumbPath.getAbsolutePath());
					// Any failure in thumbnail creation or upload propagates out of
					// generateResource and aborts the whole post.
					PutFileResponseContext context = FileStorageClient.getInstance().putFile(saveFileName, thumbPath, null, null, null);
					resourceModel.setResourceThumb(Scheme.STORE.wrap(context.getFullFileId()));
				}
				
				if (resourceModel.getResourceType() == 0) {
					// Any other image definition uploads the image uncompressed.
					if (imageDefinition == CommonStatic.IMAGE_DEFINITION_STANDARD) {
						saveFile = BitmapUtils.compressStandardDefinition(saveFile);
					} else if (imageDefinition == CommonStatic.IMAGE_DEFINITION_HIGH) {
						saveFile = BitmapUtils.compressHighDefinition(saveFile);
					}
				}
				
				// For images, saveFile may now be the compressed copy, but the upload keeps the
				// original file's name.
				PutFileResponseContext context = FileStorageClient.getInstance().putFile(saveFileName, saveFile, null, null, null);
				String uploadId = context.getFileId();
				resourceModel.setResourceUrl(Scheme.STORE.wrap(uploadId));
				resourceModel.setIsUploaded(true);
			}
		}
		
		for (BlogResourceModel resourceModel : removeList) {
			info.getResource().remove(resourceModel);
		}
		
		// Missing files are now dropped, so the returned list may be shorter than the one passed
		// in.
		return info.getResource();
	}
    
    /**
     * Collects capture group 1 of each TOPIC_PATTERN match, in order of appearance; duplicates are
     * kept and no match gives an empty list.
     */
    public static List<String> getTopics(String baseContent) {
    	List<String> topics = new ArrayList<String>();
    	
    	Matcher matcher = PatternUtil.TOPIC_PATTERN.matcher(baseContent);
    	
    	while(matcher.find()) {
    		MatchResult mr = matcher.toMatchResult();

    		int start = mr.start(1);
    		int end = mr.end(1);
    		
    		String singleTopic = baseContent.substring(start, end);
    		LogPrint.debug("topic: " + singleTopic);
    		topics.add(singleTopic);
    	}
    	
    	return topics;
    }
    
    /**
     * Group 1 of each LINK_AT_PATTERN match must be a JSON object with id and name. Both values
     * are read before either is added, so a malformed mention is skipped whole and the two lists
     * stay aligned by index. Both lists are always set, empty if there are no mentions.
     */
    public static void getAtInfo(TweetInfo info) {
    	List<String> atIds = new ArrayList<String>();
    	List<String> atNames = new ArrayList<String>();
    	Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(info.getContent());
    	while(matcher.find()) {
			try {
	    		MatchResult mr = matcher.toMatchResult();
	    		
	    		String account = mr.group(1);
	    		JSONObject job = new JSONObject(account);
	    		String accountId = job.getString("id");
	    		String accountName = job.getString("name");
	    		
	    		atIds.add(accountId);
	    		atNames.add(accountName);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	info.setAtAccountIds(atIds);
    	info.setAtAccountName(atNames);
    }
    
    /**
     * 生成微博对象<br>
     * 注意：<br>
     * 生成微博头像等信息<br>
     * 转存本地的图片文件（若有） <br>
     * @param info
     * @return 微博对象，失败时为 null
     */
    public BlogModel generateBlog(TweetInfo info) {
    	if (info == null) {
			return null;
		}
	    
	    BlogAccountModel account = info.getAccountModel();
	    if (account == null) {
	    	return null;
		}
	    
	    BlogModel blog = new BlogModel();
	    blog.setAccountImage(account.getAccountImage());
	    blog.setAccountName(account.getAccountName());
	    blog.setAccountType(account.getAccountType());
	    blog.setAccountInstanceId(account.getAccountInstanceId());
	    blog.setBaseBlogId(info.getBlogId());
	    blog.setBaseBlogModel(null);
	    blog.setBlogId(info.getBlogId());
	    blog.setCommentedCount(0);
	    blog.setContent(info.getContent());
	    blog.setPublishTime(System.currentTimeMillis());
	    blog.setTransferedCount(0);
	    blog.setLocation(info.getLocation());
	    // Reads the author from the login info, so a user must be signed in before this is called.
	    blog.setAuthorId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
	    int privateType = info.getPrivateType();
		blog.setPrivateType(privateType);
	    // Every type counts as private except PRIVATE_TYPE_PUBLIC, which clears the flag below;
	    // types without a case keep the flag but get no source name.
	    blog.setIsPrivate(1);
	    switch (privateType) {
		case TweetInfo.PRIVATE_TYPE_GROUP:
			blog.setPrivateFromName(info.getPrivateGroupName());
			blog.setPrivateGroup(info.getPrivateGroup());
			break;

		case TweetInfo.PRIVATE_TYPE_DEPARTMENT:
			blog.setPrivateFromName(info.getPrivateDepartmentName());
			blog.setPrivateDepartment(info.getPrivateDepartment());
			break;
		case TweetInfo.PRIVATE_TYPE_PUBLIC:
			blog.setIsPrivate(0);
			break;
		case TweetInfo.PRIVATE_TYPE_PROJECT:
			blog.setPrivateFromName(info.getProjectModel().getTitle());
			break;
		}
	    // Attached before the pictures are handled, so info holds this blog even when the method
	    // later returns null.
	    info.setBlogModel(blog);
	    
	    List<String> tweetPics = info.getTweetPics();
	    if (tweetPics != null && tweetPics.size() > 0) {
	    	List<BlogResourceModel> resources = new ArrayList<BlogResourceModel>();
	    	boolean hasError = false;
	    	for (int i = 0; i < tweetPics.size(); i++) {
				String pic = tweetPics.get(i);
				
				// If the target directory cannot be obtained, the whole method gives up with null
				// and info's resources are left unchanged.
				String dirPath = DirectoryUtil.getDirByFileType(11);
				if (dirPath == null) {
					return null;
				}
				String targetPath = dirPath + "/" + DateUtil.generateFileName();
				// Each picture is compressed into a new timestamp-named file. On failure, an http
				// picture falls back to its cached file, or failing that to the remote URL as a
				// type 0 resource.
				if (BitmapUtils.compressionBitmapAndSave(pic, targetPath)) {
					BlogResourceModel resourceModel = new BlogResourceModel();
					resourceModel.setResourceLocal(targetPath);
					resourceModel.setBlogId(info.getBlogId());
					resources.add(resourceModel);
				} else {
					if (pic.startsWith("http")) {
						File picFile = tryGetFile(pic);
						if (picFile != null && picFile.exists()) {
							BlogResourceModel resourceModel = new BlogResourceModel();
							resourceModel.setResourceLocal(picFile.getAbsolutePath());
							resourceModel.setBlogId(info.getBlogId());
							resources.add(resourceModel);
						} else {
							BlogResourceModel resourceModel = new BlogResourceModel();
							resourceModel.setResourceType(0);
							resourceModel.setResourceUrl(pic);
							resourceModel.setBlogId(info.getBlogId());
							resources.add(resourceModel);
						}
						
					} else {
						// A non-http picture that could not be compressed aborts the loop; info's
						// resource list is then left untouched and null is returned.
						hasError = true;
						break;
					}
				}
			}
	    	if (!hasError) {
	    		info.setResource(resources);
			} else {
				return null;
			}
		}
	    
	    return blog;
	}
    
    /**
     * Looks the URL up in the unlimited disc cache first, then tries the same string as a local
     * path; returns null if neither exists.
     */
    private static File tryGetFile(String imageUrl) {
		File imageFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(imageUrl);
		if (imageFile == null || !imageFile.exists()) {
			File cacheFile = new File(imageUrl);
			if (cacheFile!= null && cacheFile.exists()) {
				imageFile = cacheFile;
			}else {
				imageFile = null;
			}
		}
		
		return imageFile;
	}
    
    /**
     * Builds the request body for publishBlog. Nested objects and arrays are stored as JSON
     * strings rather than as nested JSON, so the server must parse each field again. A
     * JSONException stops the building but still returns what was built so far, never null.
     */
    public static String generateTweetJson(TweetInfo info) {
    	JSONObject jsonObject = new JSONObject();
    	try {
    		JSONObject jsonInfo = new JSONObject();
    		
        	jsonInfo.put("accountType", info.getAccountType());
        	jsonInfo.put("accountInstanceId", info.getAccountInstanceId());
			jsonInfo.put("content", info.getContent());
    		int isComment = info.isComment();
    		jsonInfo.put("isComment", isComment);
    		int isForward = info.isForward();
    		jsonInfo.put("isForward", isForward);
    		// Forwards and comments need the source blog; baseBlogId falls back to srcBlogId when
    		// the source is not itself a forward.
    		if (isForward == 1 || isComment == 1) {
    			jsonInfo.put("srcBlogId", info.getSrcBlogId());
    			if (info.getBaseBlogId() != null) {
    				jsonInfo.put("baseBlogId", info.getBaseBlogId());
				} else {
					jsonInfo.put("baseBlogId", info.getSrcBlogId());
				}
    		}
    		
    		int blogFromType = info.getBlogFromType();
    		jsonInfo.put("blogFromType", blogFromType);
    		// Source display fields are sent only for non-system origins.
    		if (blogFromType != TweetInfo.FROM_TYPE_SYSTEM) {
    			jsonInfo.put("blogFromDisplay", info.getBlogFromDisplay());
    			jsonInfo.put("blogFrom", info.getBlogFrom());
			}
    		
    		int isPrivate = info.isPrivate();
    		jsonInfo.put("isPrivate", isPrivate);
    		
    		String replyCommentBlogId = info.getReplyCommentBlogId();
    		// content is set again here with the same value as above, so the output is unchanged.
    		if (replyCommentBlogId != null) {
    			jsonInfo.put("replyCommentBlogId", replyCommentBlogId);
    			jsonInfo.put("content", info.getContent());
    		}
    		if (isPrivate == 1) {
    			// 是私密的
        		int privateType = info.getPrivateType();
        		jsonInfo.put("privateType", privateType);
        		if (privateType == TweetInfo.PRIVATE_TYPE_DEPARTMENT) {
        			String dprtId = info.getPrivateDepartment();
        			jsonInfo.put("privateDepartment", dprtId);
        		} else if (privateType == TweetInfo.PRIVATE_TYPE_GROUP) {
        			String groupId = info.getPrivateGroup();
        			jsonInfo.put("privateGroup", groupId);
        		}  else if (privateType == TweetInfo.PRIVATE_TYPE_PROJECT) {
        			// 项目
        			BlogProjectTopicModel model = info.getProjectModel();
        			if (model != null) {
        				String title = model.getTitle();
        				if (title != null) {
        					JSONObject jsonProjectTopic = new JSONObject();
        					
        					// An existing project is referenced by topicId alone. A new one is
        					// sent with its title and participants, each marked with accountType
        					// 0. No projectTopic is sent when the model or its title is null.
        					String topicId = model.getTopicId();
        					if (topicId != null) {
        						jsonProjectTopic.put("topicId", topicId);
							} else {
								jsonProjectTopic.put("topicTitle", title);
								List<String> blogAccounts = model.getBlogAccount();
	        					if (blogAccounts != null) {
	        						JSONArray jsonParticipantsArray = new JSONArray();
	        						for (int i = 0; i < blogAccounts.size(); i++) {
	        							String account = blogAccounts.get(i);
	        							JSONObject jsonParticipant = new JSONObject();
	        							jsonParticipant.put("accountInstanceId", account);
	        							jsonParticipant.put("accountType", 0);
	        							jsonParticipantsArray.put(jsonParticipant);
	        						}
	        						jsonProjectTopic.put("participants", jsonParticipantsArray);
	        					}
							}
        					
        					jsonObject.put("projectTopic", jsonProjectTopic.toString());
        				}
        			}
        		}
    		}
    		
    		String location = info.getLocation();
    		if (location != null) {
    			jsonInfo.put("location", location);
			}
    		
    		// info is added only after all of its fields are set, because toString takes a
    		// snapshot at that point.
    		jsonObject.put("info", jsonInfo.toString());
    		
    		List<BlogResourceModel> resource = info.getResource();
    		if (resource != null && resource.size() > 0) {
    			JSONArray jsonResourceArray = new JSONArray();
    			for (BlogResourceModel model : resource) {
    				jsonResourceArray.put(model.toJsonObject());
				}
    			jsonObject.put("resource", jsonResourceArray.toString());
			}
    		
    		List<String> publicTopic = info.getPublicTopic();
    		if (publicTopic != null && publicTopic.size() > 0) {
    			JSONArray jsonPublicTopicArray = new JSONArray();
    			for (int i = 0; i < publicTopic.size(); i++) {
    				jsonPublicTopicArray.put(publicTopic.get(i));
				}
    			
    			jsonObject.put("publicTopic", jsonPublicTopicArray.toString());
			}
    		
    		List<String> atAccountIds = info.getAtAccountIds();
    		if (atAccountIds != null && atAccountIds.size() > 0) {
    			JSONArray jsonAtAccountIdArray = new JSONArray();
    			for (int i = 0; i < atAccountIds.size(); i++) {
    				jsonAtAccountIdArray.put(atAccountIds.get(i));
				}
    			
    			jsonObject.put("atAccountIds", jsonAtAccountIdArray.toString());
			}
    		
    		List<String> atAccountName = info.getAtAccountName();
    		if (atAccountName != null && atAccountName.size() > 0) {
    			JSONArray jsonAtAccountNameArray = new JSONArray();
    			for (int i = 0; i < atAccountName.size(); i++) {
    				jsonAtAccountNameArray.put(atAccountName.get(i));
				}
    			
    			jsonObject.put("atAccountName", jsonAtAccountNameArray.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// Empty lists are left out of the body, not sent as empty arrays.
    	return jsonObject.toString();
    }
    
    /**
     * 计算内容长度
     * @param content
     * @return
     */
	public static int calculateContentLength(String content) {
		// Returns 0 for null or blank text. Otherwise each link counts 10 and the rest counts
		// getLength / 2 (integer division). For example, "ab你好" plus one link gives (2 + 4) / 2 +
		// 10 = 13.
		if (content == null || content.trim().equals("")) {
			return 0;
		}
		
		int retLen = 0;
		String retContent = content.trim();
		int totalLen = retContent.length();
		LogPrint.debug("content length: " + totalLen);
		Pattern p = PatternUtil.LINK_FILE_PATTERN;
		Matcher matcher = p.matcher(retContent);
		
		List<String> fileLinks = new ArrayList<String>();
		while(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			
			String matchedStr = retContent.substring(start, end);
			fileLinks.add(matchedStr);
			
			// Resetting the region makes the next find start right after this match.
			matcher.region(end, retContent.length());
		}
		
		List<String> links = new ArrayList<String>();
		matcher = PatternUtil.LINK_PATTERN.matcher(retContent);
		while(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			
			String matchedStr = retContent.substring(start, end);
			boolean calculate = false;
			// A plain link found inside a file link is not counted again, so each file link costs
			// 10 only once.
			for (int i = 0; i < fileLinks.size(); i++) {
				String fl = fileLinks.get(i);
				if (fl.contains(matchedStr)) {
					calculate = true;
					break;
				}
			}
			if (!calculate) {
				links.add(matchedStr);
			}
			
			matcher.region(end, retContent.length());
		}
		
		int linkContentLen = 0;
		for (int i = 0; i < fileLinks.size(); i++) {
			linkContentLen += fileLinks.get(i).length();
			LogPrint.debug("file link: " + fileLinks.get(i));
			// String.replace removes every copy of the link; the count of 10 per entry still comes
			// from the lists, so repeated links are each counted.
			retContent = retContent.replace(fileLinks.get(i), "");
		}
		
		for (int i = 0; i < links.size(); i++) {
			linkContentLen += links.get(i).length();
			LogPrint.debug("link: " + links.get(i));
			retContent = retContent.replace(links.get(i), "");
		}
		
		int contentLen = getLength(retContent);
		LogPrint.debug("retContent: " + retContent + "; length: " + contentLen);
		
		retLen = contentLen / 2 + ((fileLinks.size() + links.size()) * 10);
		
		return retLen;
	}
	
	/**
	 * 将view转换成位图
	 * @param view
	 * @return
	 */
	public static Bitmap convertViewToBitmap(View view){
    	// UNSPECIFIED specs let the view take its natural size; it must be measured and laid out
    	// before the drawing cache has any content.
    	view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),   
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));   
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());   
        
        view.buildDrawingCache();  
        // The bitmap returned is the view's own drawing cache, not a separate copy made here.
        return view.getDrawingCache(); 
    }
	
	/**
	 * 获取字符串长度，中文占2个字节，英文字符占1个字节
	 * @param value
	 * @return
	 */
	public static int getLength(String value) {    
        int valueLength = 0;    
        // Each char from U+0391 to U+FFE5 counts 2 and every other char counts 1; for example
        // "ab中" gives 4.
        String chinese = "[\u0391-\uFFE5]";    
            /* 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1 */    
            for (int i = 0; i < value.length(); i++) {    
                /* 获取一个字符 */    
                String temp = value.substring( i, i + 1 );    
                /* 判断是否为中文字符 */    
                if ( temp.matches(chinese) ) {    
                    /* 中文字符长度为2 */    
                    valueLength += 2;    
                } else {    
                    /* 其他字符长度为1 */    
                    valueLength += 1;    
                }    
            }    
        return valueLength;    
    }

	/**
	 * If the name is one this method produced earlier, the original is returned. Otherwise a name
	 * containing ']' has both bracket kinds replaced with full-width ones and the pair is
	 * recorded. For example, "a[1].jpg" becomes "a［1］.jpg", and passing "a［1］.jpg" later returns
	 * "a[1].jpg".
	 */
	public static String fileNameInvalidate(String fileName) {
		String validateNmame = fileName;
		
		if (fileRealMap.containsKey(fileName)) {
			validateNmame = fileRealMap.get(fileName);
		} else {
			// Only ']' triggers the rewrite; a name with '[' but no ']' is returned unchanged and
			// nothing is recorded.
			if (fileName.contains("]"))
			{
				// 将方括号替换为全角方括号，并记录原文件名
				validateNmame = validateNmame.replace('[', '［').replace(']', '］');
				fileRealMap.put(validateNmame, fileName);
			}
		}
		
		return validateNmame;
	}
	
}
