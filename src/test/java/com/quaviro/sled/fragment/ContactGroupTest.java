package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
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
import android.widget.EditText;

import com.quaviro.sled.TestLogin;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.GroupUserListItemView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Groups: chats by picking people, my groups, a group's card and members, public groups. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupTest {

	/** A new group of the logged-in user (its owner) and the given users, as the app creates one. */
	static DGroupModel newGroup(String name, boolean isPublic, String... userIds) {
		final ArrayList<SelectorModel> users = new ArrayList<SelectorModel>();
		users.add(new SelectorModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel()));
		for (String id : userIds)
			users.add(new SelectorModel(DUserModel.getUserById(id)));
		final Properties params = new Properties();
		params.setProperty("groupName", name);
		params.setProperty("isPublic", isPublic ? "1" : "0");
		return TestScreens.inBackground(new Callable<DGroupModel>() {
			@Override
			public DGroupModel call() throws Exception {
				return ContactBusiness.createGroup(users, params, false);
			}
		});
	}

	/** The group has left this phone's database. */
	private static Callable<Boolean> gone(final DGroupModel group) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DGroupModel.getById(group.getGroupId()) == null;
			}
		};
	}

	/** Edits a text on EditActivity, the screen the app opens for one, and returns it to the caller. */
	static void edit(Activity caller, String row, String text) {
		click(row);
		Activity editor = openNext();
		((EditText) editor.findViewById(com.quaviro.sled.common.R.id.edit_view)).setText(text);
		click("完成");
		TestScreens.returnResult(editor, caller);
	}

	static void pick(String name) {
		type("搜索联系人", name);
		click(name);
	}

	/** 发起聊天 ([StartChat]) opens a chat with the one user picked, or creates a group chat of several. */
	@Test
	public void startsAChatOrAGroupChatByPickingPeople() throws Exception {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[StartChat]", null);
		openNext();
		pick("王五");
		click("确定(1)");
		Intent chat = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals("u_wangwu", chat.getStringExtra("id"));
		assertEquals(1, chat.getIntExtra("target_type", 0));

		ModuleApiManager.getDiscoveryApi().invoke(main, "[StartChat]", null);
		openNext();
		pick("王五");
		pick("周八");
		click("确定(2)");
		waitForText("创建成功！");
		chat = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(2, chat.getIntExtra("target_type", 0));
		DGroupModel group = DGroupModel.getById(chat.getStringExtra("id"));
		assertNotNull(group);
		assertEquals("u_lisi", group.getOwnerId());
	}

	/** 群组 lists my groups; 添加 > 创建群组 picks the members of a new group, which then is listed. */
	@Test
	public void listsMyGroupsAndCreatesOne() {
		ContactDirectoryTest.openContacts("wangwu", "123456");
		click("群组");
		openNext();
		click("添加");
		click("创建群组");
		openNext();
		pick("李四");
		pick("周八");
		click("确定(2)");
		waitForText("创建成功！");
		Intent chat = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		String name = DGroupModel.getById(chat.getStringExtra("id")).getName();
		waitForText(name);
	}

	/** The create-group picker that light apps open leaves out the user himself, whom the new group gets anyway. */
	@Test
	public void createGroupPickerLeavesOutTheUser() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		main.startActivity(ModuleApiManager.getContactApi().makeCreateGroupIntent(main, new Properties()));
		openNext();
		type("搜索联系人", "李四");
		waitForText("没有与\"李四\"相关的联系人");
	}

	/** On the group's card (the chat's 群组名片) the owner changes its picture, renames and mutes it, hands it to a member, and then, a member, quits. */
	@Test
	public void editsMutesTransfersAndQuitsAGroupOnItsCard() throws Exception {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		final DGroupModel group = newGroup("名片测试群", false, "u_wangwu", "u_zhouba");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		Activity card = openNext();
		click("编辑群资料");
		Activity editor = openNext();
		click("群头像");
		click("选择图片");
		TestScreens.pickPicture(editor, "group.png");
		final Activity crop = openNext();
		click("确定");
		TestScreens.waitFor(SignInTest.finished(crop));
		assertFalse(DGroupModel.getById(group.getGroupId()).getAvatar().isEmpty());
		edit(editor, "群名称", "改名测试群");
		edit(editor, "群简介", "测试用的群");
		click("保存");
		waitForText("提交成功！");
		TestScreens.inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ModuleApiManager.getContactApi().syncGroupData(group.getGroupId());
			}
		});
		assertEquals("改名测试群", DGroupModel.getById(group.getGroupId()).getName());
		assertEquals("测试用的群", DGroupModel.getById(group.getGroupId()).getNotes());

		click(card.findViewById(com.quaviro.sled.contact.R.id.no_disturbing_view));
		assertEquals(1, DGroupModel.getById(group.getGroupId()).getMsgReceiveType());

		click("转让群主");
		openNext();
		pick("王五");
		click("确定");
		waitForText("转让成功！");
		assertEquals("u_wangwu", DGroupModel.getById(group.getGroupId()).getOwnerId());

		click("退出群组");
		click("确定");
		TestScreens.waitFor(gone(group));
		// the server's group has the two others left
		TestScreens.inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ModuleApiManager.getContactApi().syncGroupData(group.getGroupId());
			}
		});
		assertEquals(2, DGroupModel.getById(group.getGroupId()).getMemberCount());
		assertFalse(DGroupModel.getById(group.getGroupId()).hasUser("u_lisi"));
	}

	/** 管理群成员 > 管理: the owner invites a new member, makes a member admin and removes one. */
	@Test
	public void managesTheMembersOfAGroup() {
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		final DGroupModel group = newGroup("成员测试群", false, "u_wangwu");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		openNext();
		click("管理群成员");
		openNext();
		click("管理");
		click("邀请新成员");
		openNext();
		pick("周八");
		click("确定(1)");
		waitForText("提交成功！");
		waitForText("周八");
		assertNotNull(DGroupUserRelationModel.querySingle(group.getGroupId(), "u_zhouba"));

		click("管理");
		click("设置管理员");
		click("王五");
		click("确定");
		click("确定");
		waitForText("提交成功！");
		assertTrue(DGroupUserRelationModel.querySingle(group.getGroupId(), "u_wangwu").isAdmin());

		click("管理");
		click("删除群成员");
		click("周八");
		click("确定");
		click("确定");
		waitForText("提交成功！");
		TestScreens.inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ModuleApiManager.getContactApi().syncGroupData(group.getGroupId());
			}
		});
		assertNull(DGroupUserRelationModel.querySingle(group.getGroupId(), "u_zhouba"));
	}

	/** 群组 > 添加 > 加入公开群组 finds a public group by name; its card joins it. */
	@Test
	public void findsAndJoinsAPublicGroup() {
		TestLogin.login("zhangsan", "123456");
		final DGroupModel group = newGroup("公开讨论群", true, "u_lisi");
		ContactDirectoryTest.openContacts("wangwu", "123456");
		click("群组");
		openNext();
		click("添加");
		click("加入公开群组");
		openNext();
		type("请输入关键字", "公开讨论");
		click("公开讨论群");
		openNext();
		click("加入群组");
		waitForText("提交成功！");
		assertTrue(DGroupModel.getById(group.getGroupId()).hasUser("u_wangwu"));
	}

	/** A plain member's group card offers no owner's actions, and the server refuses them to him. */
	@Test
	public void refusesOwnersActionsToMembers() throws Exception {
		TestLogin.login("zhangsan", "123456");
		final DGroupModel group = newGroup("权限测试群", false, "u_lisi", "u_wangwu");
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		openNext();
		waitForText("退出群组");
		for (String ownerOnly : new String[] { "解散群组", "转让群主", "编辑群资料", "管理群成员" })
			assertNull(ownerOnly, TestScreens.find(ownerOnly));
		click("查看群成员");
		openNext();
		waitForText("王五");
		assertNull(TestScreens.find("管理"));

		String refused = TestScreens.inBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				JSONObject params = new JSONObject().put("groupId", group.getGroupId()).put("newOwnerId", "u_lisi");
				DataResult<String> transfer = new DataResult<String>();
				transfer.init(HttpRequestClient.doRequest("odata/transferGroupOwner?$format=json", HttpRequest.HttpType.POST, params, null)
						.getString("transferGroupOwner"));
				try {
					HttpRequestClient.doRequest("odata/deleteGroup?$format=json&groupId=" + group.getGroupId(), HttpRequest.HttpType.DELETE, null, null);
					return "deleted";
				} catch (HttpRequestClient.HttpRequestClientException e) {
					return transfer.getM() + " " + e.httpCode;
				}
			}
		});
		assertEquals("只有群主可以转让群组 403", refused);
	}

	/** A group admin may edit the group and manage its members but not hand it on or dismiss it; the owner dismisses it. */
	@Test
	public void anAdminEditsButOnlyTheOwnerDismisses() {
		TestLogin.login("zhangsan", "123456");
		final DGroupModel group = newGroup("管理员测试群", false, "u_lisi", "u_wangwu");
		TestScreens.inBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				JSONObject params = new JSONObject().put("groupId", group.getGroupId()).put("userIds", "u_lisi");
				return HttpRequestClient.doRequest("odata/resetGroupAdmin?$format=json", HttpRequest.HttpType.POST, params, null);
			}
		});
		MainActivity main = ContactDirectoryTest.openContacts("lisi", "123456");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		openNext();
		waitForText("编辑群资料");
		assertNotNull(TestScreens.find("管理群成员"));
		assertNotNull(TestScreens.find("退出群组"));
		assertNull(TestScreens.find("转让群主"));
		assertNull(TestScreens.find("解散群组"));

		main = ContactDirectoryTest.openContacts("zhangsan", "123456");
		ModuleApiManager.getContactApi().startContactGroupCardActivity(main, group.getGroupId());
		openNext();
		click("解散群组");
		click("确定");
		TestScreens.waitFor(gone(group));
		TestScreens.inBackground(new Callable<Boolean>() { // a group the server still held would come back
			@Override
			public Boolean call() {
				return ModuleApiManager.getContactApi().syncGroupData(group.getGroupId());
			}
		});
		assertNull(DGroupModel.getById(group.getGroupId()));
	}

	/** 删除群成员 offers no selection on the owner's row, even on a row that showed a member before. */
	@Test
	public void removingMembersOffersNoSelectionOnTheOwnersRow() {
		TestLogin.login("zhangsan", "123456");
		DGroupUserRelationModel member = new DGroupUserRelationModel();
		member.setUserId("u_lisi");
		member.setName("李四");
		DGroupUserRelationModel owner = new DGroupUserRelationModel();
		owner.setUserId("u_zhangsan");
		owner.setName("张三");
		owner.setMemberRole(2);
		GroupUserListItemView row = new GroupUserListItemView(RuntimeEnvironment.getApplication());
		row.setModel(member);
		row.setMode(ContactGroupUsersFragment.MODE_DELETE, 0, true);
		assertEquals(0, row.slideView.getCurrent());
		row.setModel(owner);
		row.setMode(ContactGroupUsersFragment.MODE_DELETE, 0, true);
		assertEquals(1, row.slideView.getCurrent());
	}
}
