/*
 * Robolectric tests of the second disk module, opened through its built-in action. Each test
 * checks both the screens and the server's own records through the TestDisk helpers. Files arrive
 * either through upload, which answers the system file chooser with a file URI, or through
 * serverUpload, which sends them straight to the server. The tests then drive list rows, the
 * detail screen, the trash, search and sharing, and compare bytes with what the server streams
 * back. Gallery registers under MediaStore's authority so the picture picker finds exactly one
 * image. Group shares are checked on the receiving side through TestPush peers.
 */
package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestDisk.bytes;
import static com.quaviro.sled.TestDisk.localFile;
import static com.quaviro.sled.TestDisk.server;
import static com.quaviro.sled.TestDisk.serverId;
import static com.quaviro.sled.TestDisk.serverRow;
import static com.quaviro.sled.TestDisk.serverUpload;
import static com.quaviro.sled.TestDisk.waitIn;
import static com.quaviro.sled.msgctr.NewChatDiskFileLoaderTest.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quaviro.sled.TestProvider;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.Disk2SearchListActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.SearchActivity;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.Disk2SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

/** The new disk from its menu entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Disk2MainTabFragmentTest {

	@Test
	public void uploadedFileShowsInTheListTheTransferListAndOnTheServer() throws Exception {
		Activity disk = openDisk("zhangsan");
		File local = localFile("上传周报.txt", "本周完成：网盘上传");
		upload(disk, local);

		// serverRow looks up the uploaded file under /Private. Its id is used both to download the
		// bytes back and to match the local upload record.
		String id = serverRow("zhangsan", "/Private", "上传周报.txt").getString("id");
		assertArrayEquals(bytes(local), server("zhangsan", "/disk/openapi/stream/download?fileId=" + id, null));
		// The local upload record is keyed by file path and folder, and it must hold the server's
		// id.
		assertEquals(id, UploadDiskModel.getSingle(local.getAbsolutePath(), "/Private").getRefDiskId());

		TestScreens.click("更多");
		TestScreens.click("传输列表");
		Activity transport = TestScreens.openNext();
		TestScreens.click("上传列表");
		// The uploads tab of the transfer list must show both the file's name and its finished
		// state.
		waitIn(transport, "上传周报.txt");
		waitIn(transport, "已上传");
	}

	@Test
	public void pictureChosenFromTheGalleryIsUploaded() throws Exception {
		// The picture is set before the provider is registered, because query reads it from this
		// static field.
		Gallery.picture = localFile("相册-团建合影.jpg", "jpeg");
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Activity disk = openDisk("zhangsan");
		TestScreens.click("更多");
		// Intents started for a result earlier are drained first, so the next one read is the
		// picker's.
		while (shadowOf(disk).getNextStartedActivityForResult() != null)
			;
		TestScreens.click("上传图片");
		ShadowActivity.IntentForResult pick = shadowOf(disk).getNextStartedActivityForResult();
		Activity gallery = TestScreens.open(pick.intent);
		// The test picks the first cell of the first GridView on the gallery screen.
		TestScreens.click(ViewUtil.findViewsByType((ViewGroup) gallery.getWindow().getDecorView(), GridView.class).get(0).getChildAt(0));
		// The gallery's result code and result intent are handed back to the disk screen, as the
		// system would return them.
		shadowOf(disk).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		TestScreens.waitForText("相册-团建合影.jpg");
		assertArrayEquals(bytes(Gallery.picture), server("zhangsan", "/disk/openapi/stream/download?fileId=" + serverId("相册-团建合影.jpg"), null));
	}

	/** The phone's picture library (the system's MediaStore) holding one picture. */
	public static class Gallery extends TestProvider {
		/**
		 * The picture is static because the provider instance is created by Robolectric, and the
		 * tests set it before that happens.
		 */
		static File picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any query gets one row with a single DATA column holding the picture's path.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			c.addRow(new Object[]{picture.getPath()});
			return c;
		}
	}

	@Test
	public void openedFileIsPreviewedDownloadedAndOpened() throws Exception {
		Activity disk = openDisk("zhangsan");
		File local = localFile("预览说明.txt", "第一行：预览的文字");
		upload(disk, local);

		TestScreens.click("预览说明.txt");
		Activity detail = TestScreens.openNext();
		TestScreens.waitForText("第一行：预览的文字");
		TestScreens.click(detail.findViewById(R.id.download_option_view));
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				DownloadDiskModel d = DownloadDiskModel.getById(serverId("预览说明.txt"));
				// The download counts as done only once its record exists and its state is
				// STATE_FINISHED.
				return d != null && d.getState() == DownloadDiskModel.STATE_FINISHED;
			}
		});
		File saved = DownloadDiskModel.getById(serverId("预览说明.txt")).getFile();
		assertArrayEquals(bytes(local), bytes(saved));

		// Any started intent is read first with a zero timeout, so the intent read after "打开" is
		// the one that button started.
		TestLogin.nextStartedActivity(0);
		TestScreens.click("打开");
		Intent view = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The VIEW intent must point to a local file with the same bytes as the uploaded one.
		assertArrayEquals(bytes(local), bytes(new File(view.getData().getPath())));
	}

	@Test
	public void downloadStartedOnTheDetailScreenFinishesAfterTheScreenIsLeft() throws Exception {
		Activity disk = openDisk("zhangsan");
		StringBuilder text = new StringBuilder();
		// The file gets 20000 lines, from "第0行" to "第19999行", so it is large enough that the
		// download is still running when the screen is left.
		for (int i = 0; i < 20000; i++)
			text.append("第").append(i).append("行\n");
		File local = localFile("离开-资料.zip", text.toString());
		upload(disk, local);
		final String id = serverId("离开-资料.zip");

		TestScreens.click("离开-资料.zip");
		Activity detail = TestScreens.openNext();
		TestScreens.click(detail.findViewById(R.id.download_layout));
		// The detail screen is left right after the download starts, and the test then waits for
		// the download to finish anyway.
		TestScreens.back();
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				DownloadDiskModel d = DownloadDiskModel.getById(id);
				return d != null && d.getState() == DownloadDiskModel.STATE_FINISHED;
			}
		});
		assertArrayEquals(bytes(local), bytes(DownloadDiskModel.getById(id).getFile()));
	}

	@Test
	public void switchingTheViewShowsTeamDepartmentAndPublicFiles() throws Exception {
		// Three users upload to a team folder, a department folder and the public folder, one for
		// each view checked below.
		serverUpload("zhangsan", "/Team/g_dev", localFile("团队-接口文档.txt", "接口"));
		serverUpload("lisi", "/Org/o_dev", localFile("部门-值班表.txt", "值班"));
		serverUpload("admin", "/Public", localFile("公共-放假通知.txt", "放假"));
		openDisk("zhangsan");

		switchView("团队文件");
		TestScreens.click("研发讨论组");
		TestScreens.waitForText("团队-接口文档.txt");
		// "‹ 上级" goes back up out of the group's folder before the view is switched.
		TestScreens.click("‹ 上级");
		switchView("部门文件");
		TestScreens.waitForText("部门-值班表.txt");
		assertNotNull(TestScreens.find("其他部门的文件"));
		switchView("公共文件");
		TestScreens.waitForText("公共-放假通知.txt");
		switchView("我的文件");
		// The public file must not be listed under the user's own files.
		assertEquals(null, TestScreens.find("公共-放假通知.txt"));
	}

	@Test
	public void searchFindsFilesByPartOfTheirName() throws Exception {
		serverUpload("zhangsan", "/Private/资料", localFile("年度预算草案.xlsx", "预算"));
		Activity disk = openDisk("zhangsan");
		TestScreens.click(ViewUtil.findViewsByType((ViewGroup) disk.getWindow().getDecorView(), Disk2SearchBarView.class).get(0));
		TestScreens.openNext();
		TestScreens.type("全文搜索", "预算草");
		TestScreens.waitForText("年度预算草案.xlsx");

		// brought back by the system after the process died: no screenshot of the screen below
		SearchActivity.screenshotBitmap = null;
		// The search list is opened directly, with no screenshot of the screen below it, and it
		// must still find the file.
		Activity again = TestScreens.open(new Intent(disk, Disk2SearchListActivity.class));
		TestScreens.type("全文搜索", "预算草");
		TestScreens.waitForText(again, "年度预算草案.xlsx");
	}

	@Test
	public void deletedFilesGoToTheTrashFromWhereTheyAreRestoredOrEmptied() throws Exception {
		serverUpload("zhangsan", "/Private", localFile("回收-甲.txt", "甲"));
		serverUpload("zhangsan", "/Private", localFile("回收-乙.txt", "乙"));
		openDisk("zhangsan");
		// Each file is deleted through its row's options. The loop waits for the toast and for the
		// row to disappear before the next file, so the second row is looked up on a settled list.
		for (String name : new String[]{"回收-甲.txt", "回收-乙.txt"}) {
			View row = rowOf(TestScreens.waitForText(name));
			TestScreens.click(row.findViewById(R.id.expand_option_view));
			TestScreens.click(row.findViewById(R.id.delete_option_view));
			TestScreens.waitForText("删除成功！");
			waitUntilGone(name);
		}
		TestScreens.click("更多");
		TestScreens.click("回收站");
		TestScreens.openNext();
		View row = rowOf(TestScreens.waitForText("回收-甲.txt"));
		TestScreens.click(row.findViewById(R.id.expand_option_view));
		// One file is restored, which removes it from the trash. Then the trash is emptied.
		TestScreens.click("恢复");
		TestScreens.waitForText("恢复成功！");
		waitUntilGone("回收-甲.txt");
		TestScreens.click("清空");
		TestScreens.click("确定");
		TestScreens.waitForText("清空成功！");

		// The restored file is looked up again in /Private on the server.
		serverRow("zhangsan", "/Private", "回收-甲.txt");
		String trash = new String(server("zhangsan", "/disk/openapi/file/trash/list?type=Private", null), "UTF-8");
		// The trash list must have zero rows, and the raw response is the failure message.
		assertEquals(trash, 0, new JSONObject(trash).getJSONArray("rows").length());
	}

	@Test
	public void sharingToAGroupSendsTheLinkAndAPublicShareCopiesIt() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		// Both peers are closed by try-with-resources when the test ends.
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			Activity disk = openDisk(main);
			File local = localFile("分享-方案.txt", "方案全文");
			upload(disk, local);
			View row = rowOf(TestScreens.waitForText("分享-方案.txt"));
			TestScreens.click(row.findViewById(R.id.expand_option_view));
			TestScreens.click(row.findViewById(R.id.share_option_view));
			TestScreens.click("群组");
			TestScreens.openNext();
			TestScreens.click("研发讨论组");
			JSONObject msg = received(lisi);
			// Both group members receive the share. The administrator's message is read so it is
			// consumed as well.
			received(admin);
			assertEquals(14, msg.getInt("msg_type"));
			// Type 14 is the share message. Its decoded content is JSON holding the share's name
			// and id.
			JSONObject share = new JSONObject(TestPush.decode(msg.getString("content")));
			assertEquals("分享-方案.txt", share.getString("shareName"));
			String fileId = serverId("分享-方案.txt");
			// The fileId parameter is the percent-encoded JSON array ["F" + id], for example
			// ["F42"] for id 42.
			assertArrayEquals(bytes(local), server("lisi", "/disk/openapi/stream/share/download?shareId=" + share.getString("shareId")
					+ "&fileId=%5B%22F" + fileId + "%22%5D", null));

			// The test waits for the first "分享成功！" to disappear before it shares again.
			TestScreens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return TestScreens.find("分享成功！") == null;
				}
			});
			TestScreens.click(row.findViewById(R.id.share_option_view));
			TestScreens.click("公开");
			TestScreens.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// A public share leaves its link on the clipboard, and a user who wasn't part
					// of the share lists the shared files through that link.
					return ((ClipboardManager) disk.getSystemService(Context.CLIPBOARD_SERVICE)).getText() != null;
				}
			});
			String link = ((ClipboardManager) disk.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
			String files = new String(server("wangwu", "/disk/openapi/file/share/info/list?link=" + link, null), "UTF-8");
			assertEquals(files, "分享-方案.txt", new JSONArray(files).getJSONObject(0).getString("name"));
		}
	}

	@Test
	public void fileSharedToAColleagueIsListedAsSharedToThemAndOpens() throws Exception {
		Activity disk = openDisk("zhangsan");
		upload(disk, localFile("私享-提纲.txt", "提纲：一、二、三"));
		View row = rowOf(TestScreens.waitForText("私享-提纲.txt"));
		TestScreens.click(row.findViewById(R.id.expand_option_view));
		TestScreens.click(row.findViewById(R.id.share_option_view));
		TestScreens.click("私信");
		TestScreens.openNext();
		TestScreens.click("研发部");
		TestScreens.click("李四");
		// The confirm button's label carries the number of colleagues picked, here one.
		TestScreens.click("确定(1)");
		TestScreens.waitForText("分享成功！");

		// Opening the disk again logs in as the colleague, who must find the file under "共享给我的".
		openDisk("lisi");
		TestScreens.click("更多");
		TestScreens.click("共享给我的");
		TestScreens.click(waitIn(TestScreens.openNext(), "私享-提纲.txt"));
		TestScreens.click(waitIn(TestScreens.openNext(), "私享-提纲.txt"));
		waitIn(TestScreens.openNext(), "提纲：一、二、三");
	}

	// ---- helpers

	/** Picks a view of the title's pull-down menu (我的文件, 团队文件, 部门文件, 公共文件). */
	static void switchView(final String name) {
		TestScreens.click(TestScreens.waitForText("▼"));
		TestScreens.click(name);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The menu has switched once the label beside "▼", the first child of its parent,
				// reads the requested name.
				return TestScreens.find("▼") != null && name.equals(((TextView) ((ViewGroup) TestScreens.find("▼").getParent()).getChildAt(0)).getText().toString());
			}
		});
	}

	/** The list row (Disk2ItemView or Disk2TrashItemView) showing a view. */
	static View rowOf(View v) {
		// v must lie inside an AbsListView. The row is the view whose parent is the list.
		while (!(v.getParent() instanceof android.widget.AbsListView))
			v = (View) v.getParent();
		return v;
	}

	static void waitUntilGone(final String text) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestScreens.find(text) == null;
			}
		});
	}

	/** Logs user in and opens the disk from its menu entry (built-in action MyDisk). */
	static Activity openDisk(String user) throws Exception {
		return openDisk(TestLogin.loginAndOpenMain(user, "123456"));
	}

	static Activity openDisk(MainActivity main) throws Exception {
		// The disk is opened the way a menu entry opens it, through the discovery API's action
		// string. It is ready once "我的文件" shows.
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyDisk", null);
		Activity disk = TestScreens.openNext();
		TestScreens.waitForText("我的文件");
		return disk;
	}

	/** Uploads through 更多 › 上传文件, the system's file chooser answering with the file; waits for its row. */
	static void upload(Activity disk, File file) {
		TestScreens.click("更多");
		// Intents started for a result earlier are drained first, so the next one read is the
		// chooser's.
		while (shadowOf(disk).getNextStartedActivityForResult() != null)
			;
		TestScreens.click("上传文件");
		ShadowActivity.IntentForResult chooser = shadowOf(disk).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser is answered with RESULT_OK and the file's URI, as the system would return a
		// picked file.
		shadowOf(disk).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		TestScreens.waitForText(file.getName());
	}
}
