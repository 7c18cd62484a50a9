/*
 * Keeps one process-wide implementation per module interface in static fields. Modules fill them
 * through the setters, and the rest of the app reads them through the getters. Each getter falls
 * back lazily: while its field is null it creates the matching Empty* object, stores it and
 * returns it, so a getter never returns null. A setter overwrites whatever is stored, including
 * such a fallback, so a caller that fetched and kept a reference before registration still holds
 * the old object.
 */
package com.quaviro.sled.module;

import com.quaviro.sled.module.empty.EmptyAppApi;
import com.quaviro.sled.module.empty.EmptyAuthApi;
import com.quaviro.sled.module.empty.EmptyBingoTouchApi;
import com.quaviro.sled.module.empty.EmptyBusinessCenterApi;
import com.quaviro.sled.module.empty.EmptyContactApi;
import com.quaviro.sled.module.empty.EmptyDiscoveryApi;
import com.quaviro.sled.module.empty.EmptyDisk2Api;
import com.quaviro.sled.module.empty.EmptyDiskApi;
import com.quaviro.sled.module.empty.EmptyEMailApi;
import com.quaviro.sled.module.empty.EmptyLauncherApi;
import com.quaviro.sled.module.empty.EmptyMessageCenterApi;
import com.quaviro.sled.module.empty.EmptyMicroblogApi;
import com.quaviro.sled.module.empty.EmptyScheduleApi;
import com.quaviro.sled.module.empty.EmptySettingApi;
import com.quaviro.sled.module.empty.EmptySignInApi;
import com.quaviro.sled.module.empty.EmptyTeamWorkApi;

/**
 * The registry of module APIs. Each module's setup() registers its implementation; a module that
 * registered nothing answers through its Empty*Api (which only says the module is not supported).
 */
public class ModuleApiManager {

	/**
	 * Each slot stays null until its setter or getter first runs; null means nothing has been
	 * registered or created for that module yet.
	 */
	private static IAuthApi authApi;
	private static IContactApi contactApi;
	private static IDiskApi diskApi;
	private static IDisk2Api disk2Api;
	private static ILauncherApi launcherApi;
	private static IMessageCenterApi msgCenterApi;
	private static ISettingApi settingApi;
	private static IMicroblogApi microblogApi;
	private static IAppApi appApi;
	private static ISignInApi signInApi;
	private static ITeamWorkApi teamWorkApi;
	private static IDiscoveryApi discoveryApi;
	private static IBingoTouchApi bingoTouchApi;
	private static IScheduleApi scheduleApi;
	private static IBusinessCenterApi businessCenterApi;
	private static IEMailApi emailApi;

	/**
	 * Same pattern in every getter below: a null field is replaced by a new Empty* instance that
	 * is kept, so repeated calls return the same object until a setter replaces it.
	 */
	public static IAuthApi getAuthApi() {
		if (authApi == null) authApi = new EmptyAuthApi();
		return authApi;
	}

	/**
	 * Same pattern in every setter: stores the argument as is; passing null clears the slot, and
	 * the next get call then installs a fresh Empty* fallback.
	 */
	public static void setAuthApi(IAuthApi api) {
		authApi = api;
	}

	/**
	 * ChatBaseView.setData calls getContactApi().setAvatar for every bound cell, so with no
	 * contact module registered the avatar call goes to EmptyContactApi.
	 */
	public static IContactApi getContactApi() {
		if (contactApi == null) contactApi = new EmptyContactApi();
		return contactApi;
	}

	public static void setContactApi(IContactApi api) {
		contactApi = api;
	}

	public static IDiskApi getDiskApi() {
		if (diskApi == null) diskApi = new EmptyDiskApi();
		return diskApi;
	}

	public static void setDiskApi(IDiskApi api) {
		diskApi = api;
	}

	/**
	 * Disk2 has its own slot and fallback, separate from the disk slot above; setting one leaves
	 * the other unchanged.
	 */
	public static IDisk2Api getDisk2Api() {
		if (disk2Api == null) disk2Api = new EmptyDisk2Api();
		return disk2Api;
	}

	public static void setDisk2Api(IDisk2Api api) {
		disk2Api = api;
	}

	public static ILauncherApi getLauncherApi() {
		if (launcherApi == null) launcherApi = new EmptyLauncherApi();
		return launcherApi;
	}

	public static void setLauncherApi(ILauncherApi api) {
		launcherApi = api;
	}

	public static IMessageCenterApi getMsgCenterApi() {
		if (msgCenterApi == null) msgCenterApi = new EmptyMessageCenterApi();
		return msgCenterApi;
	}

	public static void setMsgCenterApi(IMessageCenterApi api) {
		msgCenterApi = api;
	}

	public static ISettingApi getSettingApi() {
		if (settingApi == null) settingApi = new EmptySettingApi();
		return settingApi;
	}

	public static void setSettingApi(ISettingApi api) {
		settingApi = api;
	}

	public static IMicroblogApi getMicroblogApi() {
		if (microblogApi == null) microblogApi = new EmptyMicroblogApi();
		return microblogApi;
	}

	/**
	 * MicroblogModule.setup stores a new MicroblogApi here; before that runs, getMicroblogApi
	 * answers with the EmptyMicroblogApi it creates.
	 */
	public static void setMicroblogApi(IMicroblogApi api) {
		microblogApi = api;
	}

	public static IAppApi getAppApi() {
		if (appApi == null) appApi = new EmptyAppApi();
		return appApi;
	}

	public static void setAppApi(IAppApi api) {
		appApi = api;
	}

	public static ISignInApi getSignInApi() {
		if (signInApi == null) signInApi = new EmptySignInApi();
		return signInApi;
	}

	public static void setSignInApi(ISignInApi api) {
		signInApi = api;
	}

	public static ITeamWorkApi getTeamWorkApi() {
		if (teamWorkApi == null) teamWorkApi = new EmptyTeamWorkApi();
		return teamWorkApi;
	}

	public static void setTeamWorkApi(ITeamWorkApi api) {
		teamWorkApi = api;
	}

	public static IDiscoveryApi getDiscoveryApi() {
		if (discoveryApi == null) discoveryApi = new EmptyDiscoveryApi();
		return discoveryApi;
	}

	public static void setDiscoveryApi(IDiscoveryApi api) {
		discoveryApi = api;
	}

	public static IBingoTouchApi getBingoTouchApi() {
		if (bingoTouchApi == null) bingoTouchApi = new EmptyBingoTouchApi();
		return bingoTouchApi;
	}

	public static void setBingoTouchApi(IBingoTouchApi api) {
		bingoTouchApi = api;
	}

	public static IScheduleApi getScheduleApi() {
		if (scheduleApi == null) scheduleApi = new EmptyScheduleApi();
		return scheduleApi;
	}

	public static void setScheduleApi(IScheduleApi api) {
		scheduleApi = api;
	}

	public static IBusinessCenterApi getBusinessCenterApi() {
		if (businessCenterApi == null) businessCenterApi = new EmptyBusinessCenterApi();
		return businessCenterApi;
	}

	public static void setBusinessCenterApi(IBusinessCenterApi api) {
		businessCenterApi = api;
	}

	public static IEMailApi getEmailApi() {
		if (emailApi == null) emailApi = new EmptyEMailApi();
		return emailApi;
	}

	public static void setEmailApi(IEMailApi api) {
		emailApi = api;
	}
}
