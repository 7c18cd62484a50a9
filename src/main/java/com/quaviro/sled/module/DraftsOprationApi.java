/*
 * Stores and reloads a user's tweet drafts. When saving, a TweetInfo is Java-serialized,
 * Base64-encoded into a String and wrapped in a DraftModel together with its id, user, type,
 * generated title and date, then handed to DraftOperateApi. When reading, the stored draft strings
 * for a user, or a user and date, are decoded back into TweetInfo objects by StringTotweet.
 * tweetToString and StringTotweet must stay exact mirror images, since a stored draft can only be
 * read back by reversing the same encoding.
 */
package com.quaviro.sled.module;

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

public class DraftsOprationApi {

	public static void saveDraftInTweet(String id, String userId, int type, TweetInfo o, String time){
		DraftModel model = new DraftModel();
		// If serialization throws, tweetToString returns null and the draft is still saved, with
		// null as its data.
		String data = tweetToString(o);
		model.setDraftId(id);
		model.setUserId(userId);
		model.setDraftType(type);
		model.setDraftTitle(generateTitle(o));
		model.setDraftData(data);
		model.setDraftDate(time);
		DraftOperateApi.saveDraft(model);
	}
	
	/**
	 * Picks the first usable source for the title: non-blank content text; otherwise a fixed
	 * placeholder when there is at least one picture; otherwise the location between a fixed
	 * prefix and ">"; otherwise a generic fixed placeholder. For example, blank content, no
	 * pictures and location "X" give the prefix followed by "X>".
	 */
	private static String generateTitle(TweetInfo o){
		if(!StringUtil.isNullOrWhiteSpace(o.getContent()))
			return o.getContent();

		if(o.getTweetPics().size() > 0)
			return "<\u56fe\u7247\u8349\u7a3f>";

		if(!StringUtil.isNullOrWhiteSpace(o.getLocation()))
			return new StringBuffer("<\u4f4d\u7f6e\uff1a").append(o.getLocation()).append(">").toString();

		return "<\u52a8\u6001\u8349\u7a3f>";
	}
	/**
	 * 获取同一用户存储的草稿
	 */
	public static ArrayList<TweetInfo> getTweetInfoByUserId(String userId){
		ArrayList<TweetInfo> tweetList = new ArrayList<TweetInfo>();
		List<DraftModel> draftList = DraftOperateApi.getDraftsByUserId(userId);
		// Each draft is decoded on its own, and one that fails to decode adds a null entry, so the
		// result always has one entry per draft that DraftOperateApi returned.
		for (DraftModel model : draftList) {
			TweetInfo tweet = StringTotweet(model.getDraftData());
			tweetList.add(tweet);
		}
		return tweetList;
	}
	
	/**
	 * 获取每个用户当天存储的草稿
	 */
	public static ArrayList<TweetInfo> getTweetInfoByUserDate(String userId, String time){
		ArrayList<TweetInfo> tweetList = new ArrayList<TweetInfo>();
		List<DraftModel> draftList = DraftOperateApi.getDraftsByUserDate(userId, time);
		for (DraftModel model : draftList) {
			TweetInfo tweet = StringTotweet(model.getDraftData());
			tweetList.add(tweet);
		}
		return tweetList;
	}
	
	/** TweetInfo 转换成 String*/
	public static String tweetToString(TweetInfo o) {
		String data = null;
		// The object stream writes into memory, and the bytes are then Base64-encoded so the
		// result is plain ASCII text rather than raw binary.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			data = new String(Base64.encodeBase64(baos.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/** String 转换成 TweetInfo*/
	public static TweetInfo StringTotweet(String data){
		TweetInfo info = null;
		// data must not be null, since getBytes is called on it directly. Any stream or
		// class-loading failure prints its stack trace and leaves info null, so callers get null
		// instead of an exception.
		byte[] base64 = Base64.decodeBase64(data.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		ObjectInputStream bis;
		try {
			bis = new ObjectInputStream(bais);
			try {
				info = (TweetInfo) bis.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
}
