package com.quaviro.sled.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.model.DraftModel;

import java.util.List;

/**
 * Stores the microblog drafts of the users (DraftModel, keyed by draftId).
 */
public class DraftOperateApi {

	/**
	 * Saving a draft whose id is already stored replaces that draft.
	 */
	public static void saveDraft(DraftModel draft) {
		draft.save();
	}

	public static void deleteDraft(DraftModel draft) {
		new Delete().from(DraftModel.class).where("draftId=?", draft.getDraftId()).execute();
	}

	/**
	 * The user's drafts, newest first.
	 */
	public static List<DraftModel> getDraftsByUserId(String userId) {
		return new Select().from(DraftModel.class).where("userId=?", userId).orderBy("draftDate desc").execute();
	}

	/**
	 * The user's drafts saved with the given date text.
	 */
	public static List<DraftModel> getDraftsByUserDate(String userId, String date) {
		return new Select().from(DraftModel.class).where("userId=? and draftDate=?", userId, date).execute();
	}

	public static int getDraftsCount(String userId) {
		return new Select().from(DraftModel.class).where("userId=?", userId).count();
	}
}
