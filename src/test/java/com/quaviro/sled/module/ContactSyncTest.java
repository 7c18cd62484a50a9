package com.quaviro.sled.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.fragment.ContactInviteTest;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

/** The directory sync: the first, full one at login, and ContactApi.syncData after it. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

	static Object call(final Callable<Object> call) {
		return TestScreens.inBackground(call);
	}

	static boolean sync() {
		return (Boolean) call(new Callable<Object>() {
			@Override
			public Object call() {
				return ModuleApiManager.getContactApi().syncData();
			}
		});
	}

	static String addOrg(final String name) {
		return (String) call(new Callable<Object>() {
			@Override
			public Object call() {
				return ((Map<?, ?>) ContactService.Instance.orgAdd(name, "o_root").toBlocking().first().getR()).get("orgId");
			}
		});
	}

	/**
	 * A later sync asks only for what changed since the newest row it holds: new and changed rows arrive, rows
	 * deleted on the server go, and rows it was not told about stay as they are (a full sync would drop them).
	 */
	@Test
	public void syncsOnlyWhatChangedSinceTheNewestRowHeld() {
		TestLogin.login("admin", "admin123");
		DOrganizationModel localOnly = new DOrganizationModel();
		localOnly.setOrgId("o_local");
		localOnly.setName("本地部");
		localOnly.setLastUpdatedDate(new Date(0));
		localOnly.save();
		final String kept = addOrg("增量部");
		final String dropped = addOrg("临时部");
		call(new Callable<Object>() {
			@Override
			public Object call() {
				return ContactService.Instance.enterpriseAddEmployee("13900000013", "郑十一", "o_dev", "").toBlocking().first();
			}
		});
		assertTrue(sync());
		assertEquals("增量部", DOrganizationModel.getById(kept).getName());
		assertNotNull(DOrganizationModel.getById(dropped));
		assertNotNull(DUserModel.getByMobile("13900000013"));

		call(new Callable<Object>() {
			@Override
			public Object call() {
				ContactService.Instance.orgUpdate(kept, "增量二部", null, null, null).toBlocking().first();
				return ContactService.Instance.orgDelete(dropped).toBlocking().first();
			}
		});
		assertTrue(sync());
		assertEquals("增量二部", DOrganizationModel.getById(kept).getName());
		assertNull(DOrganizationModel.getById(dropped));
		assertEquals("本地部", DOrganizationModel.getById("o_local").getName());
		assertEquals("研发部", DOrganizationModel.getById("o_dev").getName());
	}

	/** Logging out while a full sync of the organizations saves them stops it: it fails and the rows held stay. */
	@Test
	public void aLogoutDuringTheFullOrganizationSyncStopsItAndKeepsTheRows() {
		TestLogin.login("admin", "admin123");
		final LoginInfo login = AuthManager.getLoginInfo();
		boolean synced = (Boolean) call(new Callable<Object>() {
			@Override
			public Object call() {
				return ContactOrganizationSync.initOrganizationDataFirst(new ContactApi.DataSyncListener(new Method.Action1<String>() {
					@Override
					public void invoke(String progress) {
						AuthManager.setLoginInfo(null);
					}
				}));
			}
		});
		AuthManager.setLoginInfo(login);
		assertFalse(synced);
		assertEquals("研发部", DOrganizationModel.getById("o_dev").getName());
	}

	/** A full sync of the groups that fails while saving them keeps the groups held before it. */
	@Test
	public void aFailedFullGroupSyncKeepsTheGroups() {
		TestLogin.login("zhangsan", "123456");
		boolean synced = (Boolean) call(new Callable<Object>() {
			@Override
			public Object call() {
				return ContactGroupSync.initGroupDataFirst(new ContactApi.DataSyncListener(new Method.Action1<String>() {
					@Override
					public void invoke(String progress) {
						throw new IllegalStateException(progress);
					}
				}));
			}
		});
		assertFalse(synced);
		assertNotNull(DGroupModel.getById("g_dev"));
	}

	/** Contacts starred on another phone (the recommendation dialog's createXingbiaoUsers) come starred with the first sync. */
	@Test
	public void theFirstSyncBringsTheContactsStarredElsewhere() throws Exception {
		ContactInviteTest.post(TestLogin.ssoToken("zhouba", "123456"), "odata/createXingbiaoUsers?$format=json",
				"xingbiaoUsers=" + URLEncoder.encode("[{\"xingbiaoInstanceType\":1,\"xingbiaoInstanceId\":\"u_wangwu\"}]", "UTF-8"));
		TestLogin.login("zhouba", "123456");
		assertTrue(DUserModel.isFriend("u_wangwu"));
	}
}
