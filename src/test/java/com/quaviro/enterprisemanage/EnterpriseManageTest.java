package com.quaviro.enterprisemanage;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.activeandroid.query.Select;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactDirectoryTest;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Enterprise management (管理 on the contact tab, for admins): departments, employees, the card, invitations. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseManageTest {

	/** The management tree, opened on the company's root department. */
	static MainActivity openManagement() {
		return openManagement(ContactDirectoryTest.openContacts("admin", "admin123"));
	}

	static MainActivity openManagement(MainActivity main) {
		ContactDirectoryTest.scrollToCompany(main);
		click("管理");
		openNext();
		click("示例科技");
		return main;
	}

	/** Taps the photo of the row showing name (in the management tree it opens the editor). */
	static void clickPhoto(String name) {
		View row = waitForText(name);
		while (row.findViewById(R.id.photo_view) == null)
			row = (View) row.getParent();
		click(row.findViewById(R.id.photo_view));
	}

	/** A call of the app's own API made off the main thread, then the directory synced as the app syncs it. */
	static <T> T call(final rx.Observable<DataResult<T>> call) {
		return TestScreens.inBackground(new Callable<T>() {
			@Override
			public T call() {
				T r = call.toBlocking().first().getR();
				ModuleApiManager.getContactApi().syncUserData();
				ModuleApiManager.getContactApi().syncOrganizationData();
				return r;
			}
		});
	}

	static void waitForOrg(final String name, final boolean exists) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (DOrganizationModel.getDefaultQuery(name).querySingle() != null) == exists;
			}
		});
	}

	/** 添加部门 adds a department under the one open in the tree, which then lists it. */
	@Test
	public void addsADepartment() {
		openManagement();
		click("市场部");
		click("添加部门");
		openNext();
		type("请输入部门名称", "测试部");
		click("保存");
		waitForOrg("测试部", true);
		assertEquals("o_mkt", DOrganizationModel.getDefaultQuery("测试部").querySingle().getParentId());
		TestScreens.back();
		waitForText("测试部");

		// the company's sync command reaches the admin's own phone too, and makes no conversation there
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new Select().from(MessageModel.class).where("content like ?", "%\"cmd\":7%").count() > 0;
			}
		});
		assertNull(ChatConversationManager.getInstance().find("u_admin"));
	}

	/** 添加部门 opened with its parent department alone (no id) adds the new one under that department. */
	@Test
	public void addsADepartmentUnderTheParentItIsOpenedWith() {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		Intent intent = NormalFragmentActivity.makeIntent(main, EnterpriseAddOrganFragment.class);
		intent.putExtra(EnterpriseAddOrganFragment.INTENT_PARENT_ORGAN_MODEL_FLAG, DOrganizationModel.getById("o_mkt"));
		TestScreens.open(intent);
		type("请输入部门名称", "模型部");
		click("保存");
		waitForOrg("模型部", true);
		assertEquals("o_mkt", DOrganizationModel.getDefaultQuery("模型部").querySingle().getParentId());
	}

	/** A reload asked for while the tree's last load is still handing its rows over shows the departments all the same. */
	@Test
	public void aReloadDuringALoadKeepsTheDepartments() throws Exception {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		ContactDirectoryTest.scrollToCompany(main);
		click("管理");
		EnterpriseManageMainFragment manage = TestScreens.fragment(openNext());
		click("示例科技");
		waitForText("市场部");
		manage.mOrganListFragment.refreshCurrentListFragment();
		Thread.sleep(1000); // the load has read the departments; its result waits for the main thread
		manage.mOrganListFragment.refreshCurrentListFragment();
		ShadowLooper.idleMainLooper();
		assertNotNull(find("市场部"));
	}

	/** A department's photo opens its editor: rename it, move it under another department, then delete it. */
	@Test
	public void editsMovesAndDeletesADepartment() {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		call(ContactService.Instance.orgAdd("待改部", "o_mkt"));
		openManagement(main);
		click("市场部");
		clickPhoto("待改部");
		openNext();
		type("请输入部门名称", "已改部");
		click("上级部门");
		openNext();
		click("示例科技");
		click("研发部");
		click("保存");
		waitForText("保存成功");
		waitForOrg("已改部", true);
		assertEquals("o_dev", DOrganizationModel.getDefaultQuery("已改部").querySingle().getParentId());

		TestScreens.back(); // the editor closed itself: back on 市场部
		TestScreens.back(); // up to the company's departments
		click("研发部");
		clickPhoto("已改部");
		openNext();
		click("更多");
		click("确定");
		waitForText("已删除");
		waitForOrg("已改部", false);
	}

	/** A department's editor opened with the department alone (no id) saves it on the server. */
	@Test
	public void savesADepartmentOpenedWithItsModelAlone() {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		call(ContactService.Instance.orgAdd("原名部", "o_mkt"));
		Intent intent = NormalFragmentActivity.makeIntent(main, EnterpriseOrganEditFragment.class);
		intent.putExtra(EnterpriseOrganEditFragment.INTENT_ORGAN_MODEL_FLAG, DOrganizationModel.getDefaultQuery("原名部").querySingle());
		TestScreens.open(intent);
		type("请输入部门名称", "新名部");
		click("保存");
		waitForText("保存成功");
		waitForOrg("新名部", true);
	}

	/** 添加员工 in a department adds an employee there; the server texts him his password. */
	@Test
	public void addsAnEmployee() {
		openManagement();
		click("市场部");
		click("添加员工");
		openNext();
		type("请输入姓名", "钱九");
		type("请输入手机号", "13900000009");
		type("请输入职位", "销售");
		click("保存");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DUserModel.getByMobile("13900000009") != null;
			}
		});
		assertEquals("o_mkt", DUserModel.getByMobile("13900000009").getOrgId());
		assertNotNull(SledTestApplication.server.lastMessageTo("13900000009"));
	}

	/** An employee's photo opens his editor: change his post, then delete him. */
	@Test
	public void editsAndDeletesAnEmployee() {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		call(ContactService.Instance.enterpriseAddEmployee("13900000010", "吴十", "o_mkt", "文员"));
		openManagement(main);
		click("市场部");
		clickPhoto("吴十");
		openNext();
		waitForText("文员");
		type("请输入职位", "主管");
		click("保存");
		waitForText("保存成功");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DUserModel u = DUserModel.getByMobile("13900000010");
				return u != null && "主管".equals(u.getPostDescription());
			}
		});
		final String userId = DUserModel.getByMobile("13900000010").getUserId();
		TestScreens.back(); // the editor closed itself
		clickPhoto("吴十");
		openNext();
		click("更多");
		click("确定");
		waitForText("已删除");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "sole.com".equals(DUserModel.getUserById(userId).getECode()); // no longer of the company
			}
		});
		TestScreens.back();
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find("吴十") == null;
			}
		});
	}

	/** The enterprise card's edit (编辑组织) changes the company's introduction on the server. */
	@Test
	public void editsTheEnterpriseCard() {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		ContactDirectoryTest.scrollToCompany(main);
		click(main.findViewById(R.id.iv_organization_icon_contact_main));
		Activity card = openNext();
		waitForText("一家做企业办公软件的示例公司");
		click(card.findViewById(R.id.iv_edit_enterprise_card));
		click("编辑组织");
		openNext();
		waitForText("示例市示例路1号");
		type("请输入企业简介", "一家做移动办公软件的示例公司");
		click("保存");
		waitForText("保存成功");
		Object info = call(ContactService.Instance.enterpriseInfo("demo.example"));
		assertTrue(info.toString().contains("一家做移动办公软件的示例公司"));
	}

	/** 邀请记录 lists the invitations the admin sent; 取消 withdraws one after a confirmation, which it then lists as 已取消. */
	@Test
	public void showsAndCancelsSentInvitations() {
		MainActivity main = ContactDirectoryTest.openContacts("admin", "admin123");
		call(ContactService.Instance.enterpriseInvite("13900000011", true));
		ContactDirectoryTest.scrollToCompany(main);
		click("管理");
		openNext();
		click("邀请记录");
		openNext();
		waitForText("13900000011");
		click("取消");
		click("确定");
		waitForText("取消成功");
		TestScreens.back();
		click("邀请记录");
		openNext();
		waitForText("已取消");
	}

	/** Only admins see 管理; the server refuses the management calls of anyone else. */
	@Test
	public void refusesManagementToOthers() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		ContactDirectoryTest.scrollToCompany(main);
		waitForText("研发部");
		assertNull(find("管理"));
		for (rx.Observable<DataResult<Object>> call : java.util.Arrays.asList(ContactService.Instance.orgAdd("越权部", "o_root"),
				ContactService.Instance.orgDelete("o_mkt"), ContactService.Instance.userDelete("u_wangwu"),
				ContactService.Instance.enterpriseAddEmployee("13900000012", "越权", "o_dev", ""))) {
			final rx.Observable<DataResult<Object>> c = call;
			Throwable refused = TestScreens.inBackground(new Callable<Throwable>() {
				@Override
				public Throwable call() {
					try {
						c.toBlocking().first();
						return null;
					} catch (RuntimeException e) {
						return e.getCause();
					}
				}
			});
			assertEquals("没有权限，请联系管理员", refused.getMessage());
		}
	}
}
