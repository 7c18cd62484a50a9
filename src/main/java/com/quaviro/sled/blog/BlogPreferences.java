/*
 * Stores tweets locally in one private SharedPreferences file. Each tweet is Java-serialized,
 * Base64-encoded and kept under "tweet_info" plus its blog id. An index of the ids is kept under
 * "tweetId" as one tab-terminated string, newest first. setTweetData writes an entry and updates
 * the index; getTweetIds splits the index, getTweetData decodes one entry, and getTweetBlogs joins
 * the two into ids and contents. removeTweetId drops an id from the index and deletes its entry,
 * so the index and the entries stay in step.
 */
package com.quaviro.sled.blog;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.view.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class BlogPreferences {

	private Context context;

	// 临时文件名
	private static final String TEMP_BLOG = "localBlog";
	/**
	 * Holds the tweet last read by getTweetData, which replaces it on every call and returns it.
	 */
	private TweetInfo tweetInfo;
	
	
	public BlogPreferences(Context context) {
		this.context = context;
		tweetInfo = new TweetInfo();
	}
	
	/**
	 * 将动态数据保存到本地
	 * @param tweetInfo 动态对象
	 */
	public void setTweetData(Context context, TweetInfo tweetInfo) {
		// Uses the context passed in, not the stored one, for both the dialog and the preferences;
		// the dialog stays up until success or error is called on it after the write.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("动态保存中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		SharedPreferences settings = context.getSharedPreferences(TEMP_BLOG, Context.MODE_PRIVATE);
		String tweets = settings.getString("tweetId", "");
		SharedPreferences.Editor editor = settings.edit();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(tweetInfo);
			// The whole object graph is serialized, so everything the tweet references must be
			// Serializable; otherwise writeObject throws, the error branch runs and nothing is
			// committed.
			String localBlog = new String(Base64.encodeBase64(baos.toByteArray()));
			// The new id is put in front and ends with a tab. For example, saving "a" and then "b"
			// gives "b\ta\t", which reads back as [b, a]. Saving the same id again moves it to the
			// front and keeps one data entry.
			tweets = ("\t" + tweets).replace("\t" + tweetInfo.getBlogId() + "\t", "\t").substring(1);
			editor.putString("tweetId", tweetInfo.getBlogId()+"\t"+tweets);
			editor.putString("tweet_info" + tweetInfo.getBlogId(), localBlog);
			// Index and data go into one commit, so they are saved together.
			editor.commit();
			progressDialog.success("保存成功！", null);
		} catch (IOException e) {
			e.printStackTrace();
			progressDialog.error("保存失败！", null);
		}
	}
	
	/**
	 * 从本地读取动态数据
	 * @param tweetID 动态Id
	 * @return TweetInfo 获取动态对象
	 */
	public TweetInfo getTweetData(String tweetID) {
		SharedPreferences settings = context.getSharedPreferences(TEMP_BLOG, Context.MODE_PRIVATE);
		// A missing key yields an empty string here, which decodes to zero bytes.
		String objectBase64 = settings.getString("tweet_info" + tweetID, ""); 
		byte[] base64 = Base64.decodeBase64(objectBase64.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		tweetInfo = new TweetInfo();
		try {
			ObjectInputStream bis = new ObjectInputStream(bais);
			try {
				// If reading fails, including when the key is missing, an empty tweet is returned.
				tweetInfo = (TweetInfo)bis.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tweetInfo;
	}
	
	public ArrayList<String> getTweetIds() {
		SharedPreferences settings = context.getSharedPreferences(TEMP_BLOG, Context.MODE_PRIVATE);
		String tweets = settings.getString("tweetId", "");
		String[] tweetId;
		ArrayList<String> tweetIds = null;
		// Returns null, not an empty list, when no id is stored; getTweetBlogs checks for that.
		if (tweets.isEmpty()) {
			return null;
		}
		// split drops trailing empty strings, so "b\ta\t" gives [b, a] with no empty last id.
		tweetId = tweets.split("\t");
		tweetIds = new ArrayList<String>();
		for (String id : tweetId) {
			tweetIds.add(id);
		}
		return tweetIds;
	}
	/**
	 * 获取本地所有动态信息
	 * @return tweetInfo 所有动态信息数据（blogId和Content）
	 * 
	 */
	public ArrayList<ArrayList<String>> getTweetBlogs() {
		// The result is empty when nothing is stored; otherwise element 0 is the id list and
		// element 1 the contents, index for index in the same newest-first order.
		ArrayList<ArrayList<String>> tweetInfo = new ArrayList<ArrayList<String>>();
		ArrayList<String> tweetIds = getTweetIds();
		ArrayList<String> infos = new ArrayList<String>();
		if (tweetIds != null) {
			for (String id : tweetIds) {
				// An unreadable entry still yields a TweetInfo, so a slot is added and the two
				// lists keep the same length.
				infos.add(getTweetData(id).getContent());
			}
			tweetInfo.add(tweetIds);
			tweetInfo.add(infos);
			return tweetInfo;
		}
		return tweetInfo;
	}
		
	/**
	 * 删除某一条动态
	 * @param tweetId 动态Id
	 * @return true 删除成功
	 */
	public boolean removeTweetId(String tweetId) {
		ArrayList<String> tweetIds = getTweetIds();
		// remove(Object) drops the first equal id; ids in the index are unique because
		// setTweetData removes an old copy before adding.
		tweetIds.remove(tweetId);
		
		String tweetID = "";
		SharedPreferences settings = context.getSharedPreferences(TEMP_BLOG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (String id : tweetIds) {
			tweetID = tweetID + id + "\t";
		}
		// With no id left the key is removed, so getTweetIds returns null again.
		if (tweetID.trim().isEmpty()) {
			editor.remove("tweetId");
		}else {
			editor.putString("tweetId", tweetID);
		}
		// The data entry is removed even when the id was not in the index.
		editor.remove("tweet_info"+tweetId);
		editor.commit();
		return true;
	}
}
