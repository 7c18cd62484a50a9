package com.quaviro.contact.selector;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.ContactDirectoryTest;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.selectorold.CSGroupUserActivity;
import com.quaviro.sled.view.OrganizationSelectorListItemView;
import com.quaviro.sled.view.UserSelectorListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The selector other screens open (ContactApi.makeContact2Multi/SingleSelectorIntent) to pick contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectorTest {

	static List<String> ids(List<SelectorModel> models) {
		List<String> ids = new ArrayList<String>();
		for (SelectorModel m : models)
			ids.add(m.getId());
		return ids;
	}

	/** A listener that keeps what was picked in result[0]. */
	static IContactApi.OnMulitSelectedListener keepIn(final IContactApi.MulitSelectedResultContext[] result) {
		return new IContactApi.OnMulitSelectedListener() {
			@Override
			public boolean onSelectBefore(int checkedSize, Object model) {
				return false;
			}

			@Override
			public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
				result[0] = resultContext;
				return false;
			}
		};
	}

	/** Ticks the check box of the department row showing name (a tap on the row itself opens it). */
	static void tickDepartment(String name) {
		View row = waitForText(name);
		while (!(row instanceof OrganizationSelectorListItemView))
			row = (View) row.getParent();
		click(((OrganizationSelectorListItemView) row).checkedView);
	}

	/** One multiple pick of a user, a group, a department and a service account comes back split by kind. */
	@Test
	public void picksUsersGroupsDepartmentsAndAccounts() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		final IContactApi.MulitSelectedResultContext[] result = new IContactApi.MulitSelectedResultContext[1];
		ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(main, 1, "选择", 15, keepIn(result));
		Activity selector = openNext();
		type("搜索联系人", "王五");
		click("王五");
		type("搜索联系人", "");
		click("群组");
		click("研发讨论组");
		TestScreens.back();
		click("示例科技");
		click("示例科技");
		tickDepartment("市场部");
		TestScreens.back();
		TestScreens.back();
		click("服务号");
		click("系统消息");
		click("确定(4)");
		assertTrue(selector.isFinishing());
		assertEquals(Arrays.asList("u_wangwu"), ids(result[0].getUserList()));
		assertEquals(Arrays.asList("g_dev"), ids(result[0].getGroupList()));
		assertEquals(Arrays.asList("o_mkt"), ids(result[0].getOrganizationList()));
		assertEquals(Arrays.asList("a_sys"), ids(result[0].getAccountList()));
	}

	/** Departments and service accounts preselected by id start in the bar and come back as picks. */
	@Test
	public void startsWithPreselectedDepartmentsAndAccounts() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		IContactApi.SelectorParamContext params = new IContactApi.SelectorParamContext();
		params.setOrganizationSelectedList(new ArrayList<String>(Arrays.asList("o_mkt")));
		params.setAccountSelectedList(new ArrayList<String>(Arrays.asList("a_sys")));
		final IContactApi.MulitSelectedResultContext[] result = new IContactApi.MulitSelectedResultContext[1];
		main.startActivity(ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(main, params, keepIn(result)));
		openNext();
		click("确定(2)");
		assertEquals(Arrays.asList("o_mkt"), ids(result[0].getOrganizationList()));
		assertEquals(Arrays.asList("a_sys"), ids(result[0].getAccountList()));
	}

	/** The group member picker searched again while the page of the last search is on its way lists only the members found. */
	@Test
	public void aGroupMemberSearchDropsThePageOfTheSearchBefore() throws Exception {
		MainActivity main = ContactDirectoryTest.openContacts("zhangsan", "123456");
		IContactApi.SelectorParamContext params = new IContactApi.SelectorParamContext();
		params.setTitle("选择成员");
		Activity picker = TestScreens.open(ModuleApiManager.getContactApi().makeContactGroupUserSingleSelectorIntent(main, "g_dev", params, null));
		ListView list = (ListView) picker.findViewById(R.id.list_view);
		type("按文字、拼音搜索", "张");
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list); // the loader row is shown: its page is read
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(CSGroupUserActivity.class.getName()))
				t.join();
		type("按文字、拼音搜索", "李四");
		assertNotNull(waitForText(picker, "李四"));
		assertNull(find(picker.getWindow().getDecorView(), "张三"));
	}

	/** The group member picker that leaves some members of a full first page out still goes on to the next page. */
	@Test
	public void aGroupMemberPickerLeavingMembersOutLoadsTheNextPage() {
		MainActivity main = ContactDirectoryTest.openContacts("zhangsan", "123456");
		for (int i = 1; i <= 12; i++) {
			DGroupUserRelationModel member = new DGroupUserRelationModel();
			member.setGroupId("g_dev");
			member.setUserId("u_m" + i);
			member.setName(String.format("组员%02d", i));
			member.save();
		}
		IContactApi.SelectorParamContext params = new IContactApi.SelectorParamContext();
		params.setUserIgnoreList(new ArrayList<String>(Arrays.asList("u_m1", "u_m2", "u_m3")));
		TestScreens.open(ModuleApiManager.getContactApi().makeContactGroupUserSingleSelectorIntent(main, "g_dev", params, null));
		assertNotNull(waitForText("组员12")); // on the second page of ten
	}

	/**
	 * Single mode: no check boxes, the first tap hands the pick back (listener and result) and closes. Multiple mode:
	 * preselected users start in the bar, fixed ones stay ticked, ignored ones are not offered, and a tap in the bar
	 * drops a pick.
	 */
	@Test
	public void singleAndMultipleModes() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		final String[] picked = new String[1];
		ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(main, 2, "选择同事", 1, new IContactApi.OnSingleSelectedListener() {
			@Override
			public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
				picked[0] = id;
				return false;
			}
		});
		Activity single = openNext();
		type("搜索联系人", "王五");
		View row = waitForText("王五");
		while (!(row instanceof UserSelectorListItemView))
			row = (View) row.getParent();
		assertEquals(View.GONE, ((UserSelectorListItemView) row).checkedView.getVisibility());
		click("王五");
		assertTrue(single.isFinishing());
		assertEquals("u_wangwu", picked[0]);
		assertEquals("u_wangwu", shadowOf(single).getResultIntent().getStringExtra("id"));

		IContactApi.SelectorParamContext params = new IContactApi.SelectorParamContext();
		params.setDataType(1);
		params.setUserSelectedList(new ArrayList<String>(Arrays.asList("u_wangwu")));
		params.setUserFixSelectedList(new ArrayList<String>(Arrays.asList("u_zhangsan")));
		params.setUserIgnoreList(new ArrayList<String>(Arrays.asList("u_zhouba")));
		final IContactApi.MulitSelectedResultContext[] result = new IContactApi.MulitSelectedResultContext[1];
		main.startActivity(ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(main, params, keepIn(result)));
		openNext();
		waitForText("确定(1)");
		type("搜索联系人", "周八");
		waitForText("没有与\"周八\"相关的联系人");
		type("搜索联系人", "张三");
		click("张三");
		waitForText("确定(1)"); // fixed: stays ticked, is no pick of this selector
		click("王五"); // in the bar
		waitForText("确定(0)");
		type("搜索联系人", "李四");
		click("李四");
		click("确定(1)");
		assertEquals(Arrays.asList("u_lisi"), ids(result[0].getUserList()));
	}
}
