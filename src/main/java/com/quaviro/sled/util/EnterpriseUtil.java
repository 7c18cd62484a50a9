/*
 * Switches the logged-in user to another enterprise. It rewrites the user's enterprise code and
 * name, wipes the locally cached user, group, organisation and account data, and stores the new
 * code and name in preferences. It then recomputes the disk service URL from the new enterprise's
 * record. changeEnterpriseAndLogout wraps the switch with a notice dialog and a logout.
 * reloadDiskUrl writes the shared ATCompileUtil.DISK_URL field.
 */
package com.quaviro.sled.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.DUserOrgRelationModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.raizlabs.android.dbflow.sql.language.Delete;

public class EnterpriseUtil {

	public static void changeEnterprise(String eCode, String eName) {
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		DUserModel currentUser = loginInfo.reloadUserModel();
		ActiveAndroid.beginTransaction();
		try {
			ModuleApiManager.getContactApi().resetHasBaseDataFlag(loginInfo.getUserId());
			currentUser.setECode(eCode);
			currentUser.setEName(eName);
			currentUser.setLastUpdatedDate(null);
			currentUser.save();
			// The current user row is kept and rewritten, and every other user row is deleted, so
			// the current user is the only DUserModel left.
			new Delete().from(DUserModel.class).where(DUserModel_Table.userId.notEq(currentUser.getUserId())).execute();

			// where() with no condition deletes every row of these tables.
			new Delete().from(DGroupModel.class).where().execute();
			new Delete().from(DGroupUserRelationModel.class).where().execute();
			new Delete().from(DOrganizationModel.class).where().execute();
			new Delete().from(DUserOrgRelationModel.class).where().execute();
			new Delete().from(DAccountModel.class).where().execute();
			ServiceModel.clear();
			// Reached only if every step above succeeded. Without it, endTransaction in the
			// finally block does not commit.
			ActiveAndroid.setTransactionSuccessful();
			// The preferences are written only after the database steps succeeded, so a failed
			// switch leaves the stored code and name unchanged.
			SharedPrefManager.getInstance(BaseApplication.Instance).saveECode(eCode);
			SharedPrefManager.getInstance(BaseApplication.Instance).saveEName(eName);
		} finally {
			ActiveAndroid.endTransaction();
		}
		// Runs after endTransaction, so it reads the user's new enterprise code.
		reloadDiskUrl();
	}

	public static void changeEnterpriseAndLogout(String newECode, String newEName){
		changeEnterpriseAndLogout(newECode, newEName, null);
	}

	public static void changeEnterpriseAndLogout(String newECode, String newEName, String fromEName){

		String message;
		// With no fromEName the plain message is used. Otherwise fromEName, for example "A",
		// replaces each %s in the second message.
		if(TextUtils.isEmpty(fromEName)){
			message = BaseApplication.Instance.getString(com.quaviro.sled.common.R.string.enterprise_changed_and_login_again);
		}else{
			message = BaseApplication.Instance.getString(com.quaviro.sled.common.R.string.enterprise_changed_and_login_again2).replace("%s", fromEName);
		}

		final String finalMessage = message;

		// The builder is passed as a factory so the auth API supplies the Context. The dialog only
		// informs the user, and its button just dismisses it.
		ModuleApiManager.getAuthApi().showLoginAlertDialog(new Method.Func1<Context, AlertDialog.Builder>() {
			@Override
			public AlertDialog.Builder invoke(Context param) {
				return new AlertDialog.Builder(param)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setTitle("提示")
						.setMessage(finalMessage);
			}
		});

		// changeEnterprise reads the current login info, so it is called before logout.
		changeEnterprise(newECode, newEName);
		ModuleApiManager.getAuthApi().logout();
	}

	public static void reloadDiskUrl() {
		DEnterpriseModel eModel = null;
		// Reset to the built-in URL first, so an override from the previous enterprise never
		// survives a switch. It is replaced only when the current enterprise record has a
		// non-empty disk service URL.
		ATCompileUtil.DISK_URL = ATCompileUtil.ORIGINAL_DISK_URL;
		DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
		if(self != null) {
			String eCode = self.getECode();
			eModel = DEnterpriseModel.getEnterpriseByECode(eCode);
			if(eModel != null && !TextUtils.isEmpty(eModel.getDiskServiceUrl())) {
				ATCompileUtil.DISK_URL = eModel.getDiskServiceUrl();
				LogPrint.debug("changed disk url:" + ATCompileUtil.DISK_URL);
			}
		}
	}
}
