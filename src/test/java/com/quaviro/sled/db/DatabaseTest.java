/*
 * Exercises the per-user database after real logins. User sync saves, updates and deletes users,
 * and a message is stored once and read in send order. Each login switches to that user's own
 * data. The bug-log database exports, a conversation load runs alongside an open transaction
 * without either blocking for good, and maps fill model fields. Each login goes through the local
 * helper, which resets the contact module's base-data flag first. Server changes are made with
 * blocking calls before each sync, so the sync always sees them.
 */
package com.quaviro.sled.db;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.ResourceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The per-user database as the app's DAOs and managers use it after login. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Logs in as on a device without the user's data yet, so login runs the first sync on its screen and leaves no
	 * background sync behind.
	 */
	static void login(String userId, String loginId, String password) {
		// The flag is cleared before login, so login runs its first sync rather than leaving one
		// in the background that could race the checks.
		ModuleApiManager.getContactApi().resetHasBaseDataFlag(userId);
		TestLogin.login(loginId, password);
	}

	@Test
	public void userSyncSavesUpdatesAndDeletesUsers() throws Exception {
		login("u_admin", "admin", "admin123");
		assertEquals("张三", DUserModel.getUserById("u_zhangsan").getName());
		assertEquals("u_lisi", DUserModel.getByMobile("13800000002").getUserId());

		// The remainder keeps at most eight digits, for example 1700000012345 % 100000000 = 12345,
		// which gives "13912345". A new value on each run keeps the added employee from clashing
		// with earlier runs on the server.
		String mobile = "139" + (System.currentTimeMillis() % 100000000L);
		// toBlocking().first() waits for the server call to complete, so the sync below sees the
		// new employee.
		ContactService.Instance.enterpriseAddEmployee(mobile, "孙七", "o_dev", "测试").toBlocking().first();
		assertTrue(ModuleApiManager.getContactApi().syncUserData());
		DUserModel added = DUserModel.getByMobile(mobile);
		assertEquals("孙七", added.getName());
		List<DUserModel> found = DUserModel.getDefaultQuery("孙七").queryList();
		// Exactly one match shows that the sync stored the new user once.
		assertEquals(1, found.size());

		ContactService.Instance.userUpdate(added.getUserId(), "孙七七", mobile, "测试", "o_dev", "").toBlocking().first();
		assertTrue(ModuleApiManager.getContactApi().syncUserData());
		assertEquals("孙七七", DUserModel.getUserById(added.getUserId()).getName());

		ContactService.Instance.userDelete(added.getUserId()).toBlocking().first();
		assertTrue(ModuleApiManager.getContactApi().syncUserData());
		assertNull(DUserModel.getUserById(added.getUserId()));
		// The delete must remove only that user, and earlier synced users must stay.
		assertNotNull(DUserModel.getUserById("u_zhangsan"));
	}

	@Test
	public void receivedMessageIsStoredOnceAndReadInOrder() throws Exception {
		login("u_admin", "admin", "admin123");
		// The nanoTime suffix gives each run its own conversation, so rows left by other tests in
		// the same database don't change the counts below.
		String talkWith = "t" + System.nanoTime();
		for (int i = 0; i < 2; i++) {
			MessageModel msg = new MessageModel();
			msg.setMsgId(talkWith + "-" + i);
			msg.setTalkWithId(talkWith);
			msg.setTalkWithType(MessageModel.TALK_WITH_TYPE_PRIVATE);
			msg.setMsgType(MessageModel.MSG_TYPE_TEXT);
			msg.setContent("消息" + i);
			// Send times 1000 and 1001 fix the order the two rows must come back in.
			msg.setSendTime(1000 + i);
			assertTrue(ModuleApiManager.getMsgCenterApi().saveMessage(msg));
		}
		MessageModel again = new MessageModel();
		again.setMsgId(talkWith + "-0");
		again.setTalkWithId(talkWith);
		// A message with an id already stored is refused even though its other fields are empty,
		// so duplicates are detected by message id.
		assertFalse(ModuleApiManager.getMsgCenterApi().saveMessage(again));

		// The list comes back oldest first by send time, with message 0 before message 1.
		List<MessageModel> list = MessageOperateApi.getInitiateMessage(talkWith);
		assertEquals(2, list.size());
		assertEquals("消息0", list.get(0).getContent());
		assertEquals("消息1", list.get(1).getContent());
		assertEquals("消息1", DMessageModel.getById(talkWith + "-1").getContent());
	}

	@Test
	public void loginSwitchesToTheUsersOwnDatabase() throws Exception {
		login("u_admin", "admin", "admin123");
		String msgId = "m" + System.nanoTime();
		MessageModel msg = new MessageModel();
		msg.setMsgId(msgId);
		msg.setTalkWithId("u_zhangsan");
		msg.setContent("只在管理员的库里");
		assertTrue(ModuleApiManager.getMsgCenterApi().saveMessage(msg));

		login("u_zhangsan", "zhangsan", "123456");
		// After the second login the admin's message is found neither by the DAO check nor by id,
		// so the data really lives in a separate per-user database.
		assertFalse(MessageOperateApi.isMsgExist(msgId));
		assertNull(DMessageModel.getById(msgId));
		// getContextUser runs on its own thread. get() blocks until it returns, and rethrows any
		// exception it raised wrapped in an ExecutionException.
		FutureTask<DUserModel> contextUser = new FutureTask<DUserModel>(new Callable<DUserModel>() {
			@Override
			public DUserModel call() throws Exception {
				return ModuleApiManager.getAuthApi().getContextUser();
			}
		});
		new Thread(contextUser).start();
		DUserModel me = contextUser.get();
		assertEquals("u_zhangsan", me.getUserId());
		assertEquals("o_dev", me.getOrgId());
		assertEquals("demo.example", me.getECode());
		assertEquals("示例科技有限公司", me.getEName());
		assertTrue(me.isEnable());
		// The context user built after login carries no last-updated date.
		assertNull(me.getLastUpdatedDate());
		assertEquals("张三", DUserModel.getUserById("u_zhangsan").getName());

		login("u_admin", "admin", "admin123");
		// Logging back in as admin reopens that user's database, where the message written earlier
		// is still stored.
		assertTrue(MessageOperateApi.isMsgExist(msgId));
		assertEquals("只在管理员的库里", DMessageModel.getById(msgId).getContent());
	}

	/** The bug log's database, opened by its name alone, exports to a copy that holds its rows. */
	@Test
	public void theBugLogExportsToACopyHoldingItsRows() throws Exception {
		String content = "崩溃" + System.nanoTime();
		BugSQLiteOpenHelper.insert(content, "sled", "1.0", new Date(), null);
		File copy = File.createTempFile("bug", ".db");
		// Copies the bug-log database file to the temp path, which is then opened read-only so the
		// check reads the copy and not the live database.
		BugSQLiteOpenHelper.getInstance().exprotdb(copy.getPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertTrue(BaseSQLiteOpenHelper.exists(db, "bug", "content=?", new String[] { content }));
		db.close();
	}

	/**
	 * The message centre loads its conversations on its own thread (MessageCenterFragment.loadData) while a contact
	 * sync, inside its transaction, looks up a group's conversation (ContactGroupSync): neither may wait for ever.
	 */
	@Test
	public void conversationsLoadWhileASyncTransactionLooksThemUp() throws Exception {
		login("u_admin", "admin", "admin123");
		final ChatConversationManager conversations = ChatConversationManager.getInstance();
		// Clears the manager's cached conversations so that both the list load and the find below
		// have to reach the database.
		conversations.reset();
		FutureTask<Thread> sync = new FutureTask<Thread>(new Callable<Thread>() {
			@Override
			public Thread call() throws Exception {
				Thread loader = new Thread() {
					@Override
					public void run() {
						conversations.getListByOrder();
					}
				};
				// The transaction is begun on the sync thread before the loader starts, so the
				// loader competes for the connection the transaction holds.
				ActiveAndroid.beginTransaction();
				try {
					loader.start();
					// Polls every 10 ms, for at most 5 s, until the loader ends or its stack shows
					// it parked in waitForConnection. The find below then runs while the loader is
					// waiting.
					long deadline = System.currentTimeMillis() + 5000;
					while (loader.isAlive() && System.currentTimeMillis() < deadline
							&& !Arrays.toString(loader.getStackTrace()).contains("waitForConnection"))
						Thread.sleep(10);
					// An id made from nanoTime matches no group, so find has to query inside the
					// open transaction and return null without blocking.
					assertNull(conversations.find("g" + System.nanoTime()));
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					// endTransaction sits in finally so the connection is released even if the
					// assertion fails, and the loader can then finish.
					ActiveAndroid.endTransaction();
				}
				return loader;
			}
		});
		new Thread(sync).start();
		// Both waits are bounded by TIMEOUT_MS. sync.get throws a TimeoutException if the
		// transaction thread never returns.
		Thread loader = sync.get(TestLogin.TIMEOUT_MS, TimeUnit.MILLISECONDS);
		loader.join(TestLogin.TIMEOUT_MS);
		// The loader must have completed once the transaction ended, or the two threads waited on
		// each other.
		assertFalse(loader.isAlive());
	}

	/** A map holding a small number as an Integer (as JSON maps do) fills a long field with it. */
	@Test
	public void aMapsIntegerFillsALongField() throws Exception {
		Map<String, Object> file = new HashMap<String, Object>();
		file.put("name", "议程.docx");
		// Autoboxing stores 2048 as an Integer, so mapListToList has to widen it to fill the long
		// size field, which must read back as 2048L.
		file.put("size", 2048);
		List<ResourceModel> read = ModelHelper.mapListToList(Collections.singletonList(file), ResourceModel.class);
		assertEquals(2048L, read.get(0).getSize());
	}
}
