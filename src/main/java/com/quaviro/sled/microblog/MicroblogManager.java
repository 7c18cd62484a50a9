/*
 * Publishes microblog posts and provides the text, image and filename helpers that publishing
 * uses. tweetMicroblog works in the background: it extracts topics and @ mentions from the
 * content, turns pending resources into server references through generateResource, serializes the
 * post with generateTweetJson, posts it, caches the returned blog, and then reports to a listener
 * on the main thread. generateBlog builds a local BlogModel and compressed image resources from a
 * TweetInfo, which the publishing path can later upload. Content-length counting, image sizing and
 * filename bracket substitution are static helpers; fileRealMap is static state shared by every
 * caller of fileNameInvalidate.
 */
package com.quaviro.sled.microblog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.blog.BlogHelper;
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
import com.nostra13.universalimageloader.core.download.ImageDownloader;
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

public class MicroblogManager {
	/**
	 * Result codes passed to MicroblogTweetListener.onTweetFailed; NO_ERROR is the success value
	 * that onPostExecute tests for.
	 */
	public static final int NO_ERROR = 0;
	public static final int PARAM_ERROR = 1;
	public static final int CONTENT_LENGTH_ERROR = 2;
	public static final int PARAM_PRIVATE_DEPARTMENT_NULL_ERROR = 3;
	public static final int PARAM_PRIVATE_GROUP_NULL_ERROR = 4;
	public static final int PARAM_PRIVATE_PROJECT_NULL_ERROR = 5;
	public static final int PROJECT_EXIST_ERROR = 6;
	public static final int TWEET_ERROR = 7;

	static private MicroblogManager mbMgr = null;
	private Context context = null;

	/**
	 * Maps a filename rewritten by fileNameInvalidate back to the name it came from; entries are
	 * only ever added, and being static the map is shared by all callers.
	 */
	protected static Map<String, String> fileRealMap = new HashMap<String, String>();

	private MicroblogManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance lazily on the first call; the Context from that first call is kept and
	 * contexts passed on later calls are ignored.
	 */
	public static MicroblogManager getInstance(Context context) {
		if (mbMgr == null) {
			mbMgr = new MicroblogManager(context);
		}
		return mbMgr;
	}

	/**
	 * Publishes without a listener, so the outcome is not reported to anyone.
	 */
	public void tweetMicroblog(TweetInfo info) {
		tweetMicroblog(info, null);
	}

	/**
	 * Same as the three-argument form with isHandleCompress set to true.
	 */
	public void tweetMicroblog(TweetInfo info, MicroblogTweetListener tweetListener) {
		tweetMicroblog(info, true, tweetListener);
	}

	public void tweetMicroblog(final TweetInfo info, final boolean isHandleCompress, final MicroblogTweetListener tweetListener) {
		// doInBackground runs off the main thread and leaves its results in these fields;
		// AsyncTask then runs onPostExecute on the main thread, so the listener is always called
		// there.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			String blogId;
			String blogJson;
			List<BlogResourceModel> resList;
			String errorMessage;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Topics and @ mentions are written into info before serializing, because
					// generateTweetJson reads publicTopic and atAccountName from it; the content
					// must not be null or the matcher throws.
					List<String> topics = getTopics(info.getContent());
					info.setPublicTopic(topics);
					//对@内容进行解析
					getAtInfo(info);

					CommonStatic.getDiskPublicGroupId();

					if (info.isPrivate() != 0) {
						if (info.getPrivateType() == TweetInfo.PRIVATE_TYPE_GROUP) {
							info.getPrivateGroup();
						} else if (info.getPrivateType() == TweetInfo.PRIVATE_TYPE_DEPARTMENT) {
							info.getPrivateDepartment();
						}
					}
					// Uploads or shares pending resources and drops missing storage files; any
					// exception thrown here reaches the outer catch and yields TWEET_ERROR.
					resList = generateResource(info);
					String paramStr = generateTweetJson(info);
					if (paramStr == null)
						return TWEET_ERROR;

					try {
						// The reply is wrapped: publishBlog holds a JSON string whose s is 1 on
						// success, r carries the blog JSON and m an error message.
						JSONObject jsonObject = HttpRequestClient.doRequest("odata/publishBlog?$format=json", HttpRequest.HttpType.POST, paramStr, null);
						LogPrint.debug("Tweet microblog param: " + paramStr + "; result: " + jsonObject.toString());
						
						JSONObject jsonResult = new JSONObject(jsonObject.getString("publishBlog"));
						if (jsonResult.getInt("s") == 1) {
							try {
								String json = jsonResult.getString("r");
								blogJson = json;
								JSONObject jsonBlog = new JSONObject(json);
								BlogModel blogModel = BlogHelper.parseJsonToBlog(jsonBlog);
								BlogHelper.saveBlogToCache(MicroblogBusiness.DisplayType.ATTENTION, blogModel);
								blogId = blogModel.getBlogId();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Returning from finally makes the result NO_ERROR whenever s is
								// 1, even if parsing or caching the blog throws; blogJson is set
								// first, so in that case blogId may be null while blogJson is
								// filled.
								return NO_ERROR;
							}
						} else {
							if (jsonResult.has("m")) {
								String msg = jsonResult.getString("m");
								errorMessage = msg;
								// One specific server message maps to PROJECT_EXIST_ERROR; any
								// other message falls through to TWEET_ERROR, with errorMessage
								// keeping the text for the listener.
								if (msg.equals("项目名重复")) {
									return PROJECT_EXIST_ERROR;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return TWEET_ERROR;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == NO_ERROR) {
					if(tweetListener != null) {
						tweetListener.onTweetSuccess(blogId, blogJson, resList);
					}
				} else {
					if(tweetListener != null) {
						// errorMessage is null unless the server reply had an m field.
						tweetListener.onTweetFailed(result, errorMessage);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * 计算图片的尺寸
	 * @param filePath
	 * @return
	 */
	private String calculateImgSize(String filePath) {
		// Returns "WxH" when both sides are under their limits; when one side exceeds its limit,
		// that side is written as the limit and the other as 0. When both exceed, the side with
		// the larger ratio wins: a width 3 times and a height 2 times the limit gives ratioWidth 3
		// >= 2, so the result is the width limit followed by "x0". A null path gives null.
		String imgSize = null;
		if (filePath == null) {
			imgSize = null;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inJustDecodeBounds fills only outWidth and outHeight without allocating pixels, so
			// the bitmap that decodeFile returns is null and is not used.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			// If the file cannot be decoded, both dimensions are -1, which falls into this branch
			// and gives "-1x-1".
			if (opts.outHeight < BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT && opts.outWidth < BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH) {
				imgSize = opts.outWidth + "x" + opts.outHeight;
			} else if (opts.outWidth > BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH && opts.outHeight < BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
				imgSize = BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH + "x" + "0";
			} else if (opts.outWidth < BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH && opts.outHeight > BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
				imgSize = "0" + "x" + BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT;
			} else if (opts.outWidth > BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH && opts.outHeight > BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
				float ratioWidth = (float) opts.outWidth / BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH;
				float ratioHeight = (float) opts.outHeight / BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT;
				if (ratioWidth >= ratioHeight) {
					imgSize = BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH + "x" + "0";
				} else {
					imgSize = "0" + "x" + BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT;
				}
			} else {
				imgSize = opts.outWidth + "x" + opts.outHeight;
			}
		}
		return imgSize;
	}

	/**
	 * 判断文件资源源是否是存储在网盘中
	 * @param extraInfo
	 * @return
	 */
	private boolean checkInStorage(String extraInfo) {
		// True only when extraInfo parses as a JSON object whose source is "storage"; blank text
		// or malformed JSON gives false.
		boolean inStorage = false;
		if (!StringUtil.isNullOrWhiteSpace(extraInfo)) {
			try {
				JSONObject obj = new JSONObject(extraInfo);
				String source = JsonUtil.getString(obj, "source");
				inStorage = ("storage".equals(source));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return inStorage;
	}

	
	/**
	 * 生成微博的资源
	 * @param info
	 * @throws Exception 
	 */
	public List<BlogResourceModel> generateResource(TweetInfo info) throws Exception {
		// Entries to drop are collected and removed after the loop, because removing from
		// resourceList inside the for-each would throw ConcurrentModificationException.
		List<BlogResourceModel> removeList = new ArrayList<BlogResourceModel>();
		List<BlogResourceModel> resourceList = info.getResource();
		for (BlogResourceModel blogResourceModel : resourceList) {
			// Resources already marked uploaded keep their URL, so running this twice does not
			// upload them again.
			if (blogResourceModel.isUploaded())
				continue;
			String resUrl = blogResourceModel.getResourceUrl();
			Scheme scheme = ImageDownloader.Scheme.ofUri(resUrl);
			// For NEW_DISK, crop strips the scheme to leave the disk file id, a share is created
			// for that id with type "F", and the URL is replaced by the id wrapped together with
			// the share link.
			if (scheme == Scheme.NEW_DISK) {
				String id = scheme.crop(blogResourceModel.getResourceUrl());
				DiskModel diskModel = new DiskModel();
				diskModel.setId(id);
				diskModel.setType("F");
				String shareLink = DiskSdkClient.getInstance().createShare(diskModel, null);
				blogResourceModel.setResourceUrl(NewDiskUnityUtil.wrap(diskModel.getId(), shareLink));
				blogResourceModel.setIsUploaded(true);
			} else if(scheme == Scheme.HTTP || scheme == Scheme.HTTPS) {
				
			} else {
				// Other schemes are handled only when extraInfo marks them as stored: a blank
				// local path leaves the resource unchanged, an existing file is uploaded and
				// referenced through the STORE scheme, and a missing file is removed from the
				// post.
				String resPath = blogResourceModel.getResourceLocal();
				if (checkInStorage(blogResourceModel.getExtraInfo())) {
					if (!StringUtil.isNullOrWhiteSpace(resPath)) {
						File f = new File(resPath);
						if (f.exists()) {
							//上传网盘服务器
							PutFileResponseContext fileContext =  FileStorageClient.getInstance().putFile(f.getName(), f, null, null, null);
							String fileId = fileContext.getFileId();
							blogResourceModel.setResourceUrl(Scheme.STORE.wrap(fileId));
							blogResourceModel.setIsUploaded(true);
						}else {
							removeList.add(blogResourceModel);
						}
					}
				}
			}
		}
		
		for (BlogResourceModel blogResourceModel : removeList) {
			info.getResource().remove(blogResourceModel);
		}
		// Returns info's own list, changed in place, rather than a copy.
		return info.getResource();
	}

	/**
	 * 根据内容获取主题列
	 * @param content
	 * @return
	 */
	public static List<String> getTopics(String content) {
		// Each match contributes capture group 1 of TOPIC_PATTERN, in order of appearance;
		// duplicate topics are kept.
		List<String> retList = new ArrayList<String>();
		Matcher matcher = PatternUtil.TOPIC_PATTERN.matcher(content);
		while (matcher.find()) {
			MatchResult matchResult = matcher.toMatchResult();
			int start = matchResult.start(1);
			int end = matchResult.end(1);
			String topic = content.substring(start, end);
			LogPrint.debug("topic: " + topic);
			retList.add(topic);
		}
		return retList;
	}

	/**
	 * 根据内容获取@ 信息
	 * @param info
	 */
	public static void getAtInfo(TweetInfo info) {
		List<String> retList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		// Group 1 of each mention must be a JSON object with id and name. Both values are read
		// before either is added, so a malformed mention is skipped as a whole and the id and name
		// lists stay index-aligned. The new lists replace whatever info held before.
		Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(info.getContent());
		while (matcher.find()) {
			try {
				MatchResult matchResult = matcher.toMatchResult();
				String atStr = matchResult.group(1);
				JSONObject obj = new JSONObject(atStr);
				String id = obj.getString("id");
				String name = obj.getString("name");
				retList.add(id);
				nameList.add(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		info.setAtAccountIds(retList);
		info.setAtAccountName(nameList);
	}

	public BlogModel generateBlog(TweetInfo info) {
		if (info == null) {
			return null;
		}

		// Returns null when there is no TweetInfo or no account.
		BlogAccountModel accountModel = info.getAccountModel();
		if (accountModel == null)
			return null;
		BlogModel blogModel = new BlogModel();
		blogModel.setAccountImage(accountModel.getAccountImage());
		blogModel.setAccountName(accountModel.getAccountName());
		blogModel.setAccountType(accountModel.getAccountType());
		blogModel.setAccountInstanceId(accountModel.getAccountInstanceId());

		blogModel.setBaseBlogId(info.getBlogId());
		blogModel.setBaseBlogModel(null);
		blogModel.setBlogId(info.getBlogId());
		blogModel.setCommentedCount(0);
		blogModel.setContent(info.getContent());
		blogModel.setPublishTime(System.currentTimeMillis());
		blogModel.setTransferedCount(0);
		blogModel.setLocation(info.getLocation());
		blogModel.setAuthorId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		int type = info.getPrivateType();
		blogModel.setPrivateType(type);
		// isPrivate starts at 1 and only PRIVATE_TYPE_PUBLIC resets it to 0; a type matching no
		// case stays private with no source name. The project case needs getProjectModel to be
		// non-null.
		blogModel.setIsPrivate(1);
		switch (type) {
			case TweetInfo.PRIVATE_TYPE_GROUP:
				blogModel.setPrivateFromName(info.getPrivateGroupName());
				blogModel.setPrivateGroup(info.getPrivateGroup());
				break;
			case TweetInfo.PRIVATE_TYPE_DEPARTMENT:
				blogModel.setPrivateFromName(info.getPrivateDepartmentName());
				blogModel.setPrivateDepartment(info.getPrivateDepartment());
				break;
			case TweetInfo.PRIVATE_TYPE_PROJECT:
				blogModel.setPrivateFromName(info.getProjectModel().getTitle());
				break;
			case TweetInfo.PRIVATE_TYPE_PUBLIC:
				blogModel.setIsPrivate(0);
				break;
		}
		// From here on, info holds the new model, even if a later image step returns null.
		info.setBlogModel(blogModel);

		List<String> picList = info.getTweetPics();
		if (picList != null && picList.size() > 0) {
			List<BlogResourceModel> resourceList = new ArrayList<BlogResourceModel>();
			boolean hasError = false;
			// Each picture is first compressed into the blog image cache under a generated name.
			// If that fails, an http path uses a cached or local file when one exists, or is
			// otherwise kept as a remote URL with resource type 0; a failure on any other path
			// returns null for the whole blog.
			for (int i = 0; i < picList.size(); i++) {
				String srcPath = picList.get(i);
				// 11: blog image cache directory
				String blogImgDir = DirectoryUtil.getDirByFileType(11);
				if (blogImgDir == null) {
					return null;
				}
				String fileName = DateUtil.generateFileName();
				String savePath = blogImgDir + "/" + fileName;
				if (BitmapUtils.compressionBitmapAndSave(srcPath, savePath)) {
					BlogResourceModel imgRes = new BlogResourceModel();
					imgRes.setResourceLocal(savePath);
					imgRes.setBlogId(info.getBlogId());
					resourceList.add(imgRes);
				} else {
					if (HttpRequestClient.isStartWithHTTP(srcPath)) {
						File f = tryGetFile(srcPath);
						if (f != null && f.exists()) {
							BlogResourceModel imgRes = new BlogResourceModel();
							imgRes.setResourceLocal(f.getAbsolutePath());
							imgRes.setBlogId(info.getBlogId());
							resourceList.add(imgRes);
						} else {
							BlogResourceModel imgRes = new BlogResourceModel();
							imgRes.setResourceType(0);
							imgRes.setResourceUrl(srcPath);
							imgRes.setBlogId(info.getBlogId());
							resourceList.add(imgRes);
						}
					} else {
						return null;
					}
				}
			}
			if (!hasError) {
				info.setResource(resourceList);
			}
		}
		return blogModel;
	}

	private static File tryGetFile(String srcPath) {
		// Looks the string up as a key in the image disk cache first, then treats it as a local
		// path; returns null when neither names an existing file.
		File f = DirectoryUtil.UNLIMITED_DISC_CACHE.get(srcPath);
		if (f == null || !f.exists()) {
			File imgFile = new File(srcPath);
			if ((imgFile != null) && imgFile.exists()) {
				f = imgFile;
			} else {
				f = null;
			}
		}
		return f;
	}

	/**
	 * 将发送微博的内容格式化为Json字符串
	 * @param info
	 * @return
	 */
	public static String generateTweetJson(TweetInfo info) {
		// The outer object holds string values, not nested objects: info, resource, publicTopic,
		// atAccountName and projectTopic are each serialized with toString before being put. A
		// JSONException stops building, but the fields added so far are still returned, so the
		// result is never null.
		JSONObject jsonTweet = new JSONObject();
		try {
			JSONObject jsonInfo = new JSONObject();
			jsonInfo.put("accountType", info.getAccountType());
			jsonInfo.put("accountInstanceId", info.getAccountInstanceId());
			jsonInfo.put("content", info.getContent());
			int isComment = info.isComment();
			jsonInfo.put("isComment", isComment);
			int isForward = info.isForward();
			jsonInfo.put("isForward", isForward);
			// For a forward or a comment, baseBlogId falls back to srcBlogId when none is set.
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
			// blogFromDisplay and blogFrom are sent only for sources other than the system type.
			if (blogFromType != TweetInfo.FROM_TYPE_SYSTEM) {
				jsonInfo.put("blogFromDisplay", info.getBlogFromDisplay());
				jsonInfo.put("blogFrom", info.getBlogFrom());
			}
			int isPrivate = info.isPrivate();
			jsonInfo.put("isPrivate", isPrivate);
			String replyCommentBlogId = info.getReplyCommentBlogId();
			if (replyCommentBlogId != null) {
				jsonInfo.put("replyCommentBlogId", replyCommentBlogId);
				jsonInfo.put("content", info.getContent());
			}
			// The private target is added only when isPrivate equals 1. A project reuses an
			// existing topic through topicId, or otherwise creates one from its title, with each
			// listed account as a participant of accountType 0; a project without a title adds no
			// projectTopic.
			if (isPrivate == 1) {
				int privateType = info.getPrivateType();
				jsonInfo.put("privateType", privateType);
				if (privateType == TweetInfo.PRIVATE_TYPE_DEPARTMENT) {
					String dprtId = info.getPrivateDepartment();
					jsonInfo.put("privateDepartment", dprtId);
				} else if (privateType == TweetInfo.PRIVATE_TYPE_GROUP) {
					String groupId = info.getPrivateGroup();
					jsonInfo.put("privateGroup", groupId);
				} else if (privateType == TweetInfo.PRIVATE_TYPE_PROJECT) {
					BlogProjectTopicModel projectModel = info.getProjectModel();
					if (projectModel != null) {
						String projectTitle = projectModel.getTitle();
						if (projectTitle != null) {
							JSONObject jsonProjectTopic = new JSONObject();
							String topicId = projectModel.getTopicId();
							if (topicId != null) {
								jsonProjectTopic.put("topicId", topicId);
							} else {
								jsonProjectTopic.put("topicTitle", projectTitle);
								List<String> accounts = projectModel.getBlogAccount();
								if (accounts != null) {
									JSONArray jsonParticipantsArray = new JSONArray();
									for (int i = 0; i < accounts.size(); i++) {
										JSONObject jsonParticipant = new JSONObject();
										jsonParticipant.put("accountInstanceId", accounts.get(i));
										jsonParticipant.put("accountType", 0);
										jsonParticipantsArray.put(jsonParticipant);
									}
									jsonProjectTopic.put("participants", jsonParticipantsArray);
								}
							}
							// projectTopic sits on the outer object beside info, not inside it.
							jsonTweet.put("projectTopic", jsonProjectTopic.toString());
						}
					}
				}
			}

			String location = info.getLocation();
			if (location != null) {
				jsonInfo.put("location", location);
			}
			jsonTweet.put("info", jsonInfo.toString());

			List<BlogResourceModel> resourceList = info.getResource();
			if (resourceList != null && resourceList.size() > 0) {
				JSONArray jsonResourceArray = new JSONArray();
				for (BlogResourceModel blogResourceModel : resourceList) {
					jsonResourceArray.put(blogResourceModel.toJsonObject());
				}
				jsonTweet.put("resource", jsonResourceArray.toString());
			}

			List<String> publicTopicList = info.getPublicTopic();
			if (publicTopicList != null && publicTopicList.size() > 0) {
				JSONArray jsonPublicTopicArray = new JSONArray();
				for (int i = 0; i < publicTopicList.size(); i++) {
					jsonPublicTopicArray.put(publicTopicList.get(i));
				}
				jsonTweet.put("publicTopic", jsonPublicTopicArray.toString());
			}
			List<String> atAccountNameList = info.getAtAccountName();
			if (atAccountNameList != null && atAccountNameList.size() > 0) {
				JSONArray jsonAtaccountArray = new JSONArray();
				for (int i = 0; i < atAccountNameList.size(); i++) {
					jsonAtaccountArray.put(atAccountNameList.get(i));
				}
				jsonTweet.put("atAccountName", jsonAtaccountArray.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonTweet.toString();
	}

	/**
	 * File links and other links count 10 each and are stripped out; half the weighted length of
	 * the remaining text is then added, using integer division. Example: "hi 中文" has no links,
	 * getLength gives 1+1+1+2+2 = 7, and the result is 7/2 = 3. Text leaving 3 characters after
	 * removing one link gives 3/2 + 10 = 11. Null or all-whitespace content gives 0.
	 */
	public static int calculateContentLength(String content) {
		int length = 0;
		String contentFinal;

		if (content == null || content.trim().equals("")) {
			length = 0;
		} else {
			contentFinal = content.trim();
			int contentFinalLength = contentFinal.length();
			LogPrint.debug("content length: " + contentFinalLength);

			int fileLinkLength = 0;

			Pattern pattern = PatternUtil.LINK_FILE_PATTERN;
			Matcher matcher = pattern.matcher(contentFinal);
			List<String> fileLinkList = new ArrayList<String>();
			int linkStart = 0, linkEnd = 0;
			while (matcher.find()) {
				linkStart = matcher.start();
				linkEnd = matcher.end();
				fileLinkList.add(contentFinal.substring(linkStart, linkEnd));
				// 下次从该条语句结束处开始查找
				matcher.region(linkEnd, contentFinal.length());
			}

			List<String> linkList = new ArrayList<String>();
			// 获取有效链接
			pattern = PatternUtil.LINK_PATTERN;
			matcher = pattern.matcher(contentFinal);
			int start = 0, end = 0;
			while (matcher.find()) {
				start = matcher.start();
				end = matcher.end();

				String link = contentFinal.substring(start, end);
				boolean isInFileList = false;
				for (int i = 0; i < fileLinkList.size(); i++) {
					// A link found inside an already recorded file link is left to the file-link
					// count, so it is not counted twice.
					if (fileLinkList.get(i).contains(link)) {
						isInFileList = true;
						break;
					}
				}
				if (!isInFileList) {
					linkList.add(link);
				}

				matcher.region(end, contentFinal.length());
			}
			for (int i = 0; i < fileLinkList.size(); i++) {
				fileLinkLength += fileLinkList.get(i).length();
				LogPrint.debug("file link: " + fileLinkList.get(i));
				// replace removes every occurrence at once, but each match stays in its list, so a
				// link that appears twice still adds 10 twice.
				contentFinal = contentFinal.replace(fileLinkList.get(i), "");
			}

			for (int i = 0; i < linkList.size(); i++) {
				fileLinkLength += linkList.get(i).length();
				LogPrint.debug("link: " + linkList.get(i));
				contentFinal = contentFinal.replace(linkList.get(i), "");
			}

			int contentLength = getLength(contentFinal);
			LogPrint.debug("retContent: " + contentFinal + "; length: " + contentLength);
			int x = (fileLinkList.size() + linkList.size()) * 10;
			length = contentLength / 2 + x;
		}
		return length;
	}

	/**
	 * 将View转换为Bitmap
	 * @param view
	 * @return
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its own preferred size; it is laid out at
		// that size, and the view's drawing cache bitmap is returned rather than a separate copy.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * 获取字符串的长度，如果有中文，则每个中文字符计为2位
	 * 
	 * @param value
	 *            指定的字符串
	 * @return 字符串的长度
	 */
	public static int getLength(String value) {
		int valueLength = 0;
		String chinese = "[\u0391-\uFFE5]";
		// 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		for (int i = 0; i < value.length(); i++) {
			// 获取一个字符
			String temp = value.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为2
				valueLength += 2;
			} else {
				// 其他字符长度为1
				valueLength += 1;
			}
		}
		return valueLength;
	}
	
	public static String fileNameInvalidate(String name){
		// Passing a name that was produced by an earlier rewrite returns the original: after
		// "a[1].txt" becomes "a［1］.txt", calling with "a［1］.txt" gives back "a[1].txt".
		if (fileRealMap.containsKey(name))
			return fileRealMap.get(name);
		String retStr = null;
		// Only a closing bracket triggers the rewrite, which then swaps both bracket kinds for
		// their fullwidth forms and records the way back; "a[1.txt" is returned unchanged.
		if (name.contains("]")) {
			retStr = name.replace('[', '［').replace(']', '］');
			fileRealMap.put(retStr, name);
		} else {
			retStr = name;
		}
		return retStr;
	}
	
	/**
	 * Receives the outcome of tweetMicroblog on the main thread. On success, resList is the
	 * resource list after generateResource; on failure, error is one of the codes above, together
	 * with the server's message if there was one.
	 */
	public interface MicroblogTweetListener{
		void onTweetSuccess(String blogId, String blogJson, List<BlogResourceModel> resList);
		
		void onTweetFailed(int error, String errorMsg);
	}
}
