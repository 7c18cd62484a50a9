/*
 * Turns tweets into draft records and back. A TweetInfo is Java-serialized and Base64-encoded into
 * the string stored as the draft data through DraftOperateApi. Drafts read back by user, or by
 * user and date, are decoded with StringTotweet. Encoding and decoding print errors and return
 * null instead of throwing.
 */
package com.quaviro.sled.blog;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.dao.DraftOperateApi;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class DraftsUtil {
	
	/**
	 * The blog id doubles as the draft id, the title comes from generateTitle, and the date string
	 * is stored as given.
	 */
	public static void saveDraftInTweet(String blogId, String userId, int draftType, TweetInfo tweetInfo, String tipDate) {
		DraftModel draft = new DraftModel();
		String tweetInfoString = tweetToString(tweetInfo);
		
		draft.setDraftId(blogId);
		draft.setUserId(userId);
		draft.setDraftType(draftType);
		draft.setDraftTitle(generateTitle(tweetInfo));
		draft.setDraftData(tweetInfoString);
		draft.setDraftDate(tipDate);
		DraftOperateApi.saveDraft(draft);
	}
	
	/**
	 * Picks a title in this order: the content if not blank, else a picture label if any picture
	 * is attached, else a location label, else the default. For example, blank content with two
	 * pictures and a location gives "<图片草稿>"; only a location "X" gives "<位置：X>".
	 */
	private static String generateTitle(TweetInfo tweetInfo) {
		String title = "<动态草稿>";
		if (!StringUtil.isNullOrWhiteSpace(tweetInfo.getContent())){
			title = tweetInfo.getContent();
		}
		else if(tweetInfo.getTweetPics().size() > 0){
			title = "<图片草稿>";
		}
		else if(!StringUtil.isNullOrWhiteSpace(tweetInfo.getLocation())){
			title = new StringBuffer("<位置：")
				.append(tweetInfo.getLocation())
				.append(">")
				.toString();
		}
		return title;
	}
	
	public static ArrayList<TweetInfo> getTweetInfoByUserId(String userId) {
		ArrayList<TweetInfo> tweetInfoList = new ArrayList<TweetInfo>();
		List<DraftModel> drafts = DraftOperateApi.getDraftsByUserId(userId);
		// A draft whose data cannot be decoded adds null, so the result may hold null elements, in
		// draft order.
		for (DraftModel e : drafts) {
			TweetInfo tweetInfo = StringTotweet(e.getDraftData());
			tweetInfoList.add(tweetInfo);
		}
		return tweetInfoList;
	}
	/**
	 * Same decoding as getTweetInfoByUserId, but only over the drafts of that user on the given
	 * date.
	 */
	public static ArrayList<TweetInfo> getTweetInfoByUserDate(String userId, String date) {
		ArrayList<TweetInfo> tweetInfoList = new ArrayList<TweetInfo>();
		List<DraftModel> drafts = DraftOperateApi.getDraftsByUserDate(userId, date);
		for (DraftModel e : drafts) {
			TweetInfo tweetInfo = StringTotweet(e.getDraftData());
			tweetInfoList.add(tweetInfo);
		}
		return tweetInfoList;
	}
	
	/**
	 * 将tweetinfo对象转换成String
	 * @param tweetInfo 动态对象
	 * @return String 包含动态信息的Base64格式的字符串
	 */
	public static String tweetToString(TweetInfo tweetInfo) {
		// Stays null if serialization fails, such as when an object reached from the tweet is not
		// Serializable.
		String tweetInfoString = null;
		//先将动态对象序列化为byte[]，再转为Base64字符串
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(tweetInfo);
			tweetInfoString = new String(Base64.encodeBase64(baos.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tweetInfoString;
	}
	
	public static TweetInfo StringTotweet(String tweetInfoString) {
		TweetInfo tweetInfo = null;
		// The input must not be null, since getBytes is called on it; an empty or damaged string
		// makes the stream or readObject fail, and null is returned.
		byte[] base64 = Base64.decodeBase64(tweetInfoString.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		try {
			ObjectInputStream bis = new ObjectInputStream(bais);
			try {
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
	
}
