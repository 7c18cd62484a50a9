package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestDisk.bytes;
import static com.quaviro.sled.TestDisk.localFile;
import static com.quaviro.sled.TestDisk.openForResult;
import static com.quaviro.sled.TestDisk.returnResult;
import static com.quaviro.sled.TestDisk.server;
import static com.quaviro.sled.TestDisk.waitIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.uitl.DiskUtil;
import com.quaviro.sled.util.DiskFileDownloader;
import com.dropbox.client2.DropboxAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The old (Dropbox-style) disk, as a build with IS_NEW_DISK off shows it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiskMainFragmentTest {

	@Before
	public void oldDisk() {
		ATCompileUtil.IS_NEW_DISK = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void newDiskAgain() {
		ATCompileUtil.IS_NEW_DISK = true;
	}

	@Test
	public void folderIsCreatedAndAFileUploadedIntoItOpenedDownloadedAndDeleted() throws Exception {
		final File local = localFile("旧盘-合同.txt", "合同正文");
		ModuleApiManager.getDiscoveryApi().invoke(TestLogin.loginAndOpenMain("zhangsan", "123456"), "[OpenBuiltIn]\nkey=MyDisk", null);
		final ActivityController<Activity> disk = open(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS));
		TestScreens.waitForText("我的网盘");

		TestScreens.click(disk.get().findViewById(R.id.more_img));
		TestScreens.click("新建文件夹");
		ActivityController<Activity> create = openForResult(disk);
		TestScreens.type("请输入文件夹名称", "旧盘-项目");
		TestScreens.click("确定");
		returnResult(disk, create);
		TestScreens.click("旧盘-项目");

		TestScreens.click(disk.get().findViewById(R.id.more_img));
		TestScreens.click("上传文件");
		ActivityController<Activity> picker = openForResult(disk);
		TestScreens.click("旧盘-合同.txt");
		TestScreens.click("确定");
		returnResult(disk, picker);
		waitForToast("上传文件成功！！");
		assertArrayEquals(bytes(local), server("zhangsan", "/disk/openapi/1/files/dropbox?path=%2F%E6%97%A7%E7%9B%98-%E9%A1%B9%E7%9B%AE%2F"
				+ java.net.URLEncoder.encode("旧盘-合同.txt", "UTF-8"), null));

		TestScreens.waitFor(new Callable<Boolean>() { // the list reloads after the toast
			@Override
			public Boolean call() {
				return TestScreens.find(disk.get().getWindow().getDecorView(), "旧盘-合同.txt") != null;
			}
		});
		TestScreens.click(TestScreens.find(disk.get().getWindow().getDecorView(), "旧盘-合同.txt"));
		ActivityController<Activity> file = openForResult(disk);
		TestScreens.click("下载");
		final File saved = new File(DirectoryUtil.getSDCardDirectory(), "旧盘-合同.txt");
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.length() == local.length();
			}
		});
		assertArrayEquals(bytes(local), bytes(saved));
		TestScreens.click("删除");
		TestScreens.click("确定");
		waitForToast("删除网盘文件成功！");
		returnResult(disk, file);
		String listing = new String(server("zhangsan", "/disk/openapi/1/metadata/dropbox?list=true&path=%2F%E6%97%A7%E7%9B%98-%E9%A1%B9%E7%9B%AE", null), "UTF-8");
		assertTrue(listing, !listing.contains("旧盘-合同.txt"));
	}

	@Test
	public void fileSharedToAColleagueIsListedAsMySharesAndInTheirDocumentsAndDownloads() throws Exception {
		final File local = localFile("旧盘-共享清单.txt", "共享清单");
		server("zhangsan", "/disk/openapi/1/files_put/dropbox?path=%2F" + java.net.URLEncoder.encode(local.getName(), "UTF-8"), local);
		Activity main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyDisk", null);
		ActivityController<Activity> disk = open(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS));
		TestScreens.click(TestScreens.waitForText("旧盘-共享清单.txt"));
		ActivityController<Activity> file = openForResult(disk);
		TestScreens.click("分享");
		TestScreens.click("其他用户");
		ActivityController<Activity> users = openForResult(file);
		TestScreens.click("研发部");
		TestScreens.click("李四");
		returnResult(file, users);
		waitForToast("分享文件成功！");
		TestLogin.nextStartedActivity(0);
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=DcDocument", null);
		Activity mine = open(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).get();
		TestScreens.click(waitIn(mine, "我共享的"));
		final DcDiskMainFragment shares = TestScreens.fragment(mine);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shares.listViews[2] != null && TestScreens.find(shares.listViews[2], "旧盘-共享清单.txt") != null;
			}
		});

		ModuleApiManager.getDiscoveryApi().invoke(TestLogin.loginAndOpenMain("lisi", "123456"), "[OpenBuiltIn]\nkey=DcDocument", null);
		Activity documents = open(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).get();
		TestScreens.click(waitIn(documents, "共享给我的"));
		TestScreens.click(waitIn(documents, "旧盘-共享清单.txt"));
		Activity detail = open(TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).get();
		TestScreens.click(waitIn(detail, "下载"));
		DiskFileModel shared = (DiskFileModel) detail.getIntent().getSerializableExtra("model");
		final File saved = new DiskFileDownloader(shared.getHash(), shared.getName()).getFile();
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.length() == local.length();
			}
		});
		assertArrayEquals(bytes(local), bytes(saved));
	}

	@Test
	public void thumbnailIsSavedAndItsFileClosed() throws Exception {
		TestLogin.login("zhangsan", "123456");
		File picture = new File(Environment.getExternalStorageDirectory(), "旧盘-图.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		DiskUtil.resetDiskUtil();
		DiskUtil disk = DiskUtil.getInstance(RuntimeEnvironment.getApplication());
		String ref = disk.putFile(picture, CommonStatic.FILE_TYPE_IM_FILE, "user", "u_zhangsan", false, null);
		File thumb = new File(Environment.getExternalStorageDirectory(), "旧盘-图-小.png");
		disk.getThumbnail(ref, thumb.getPath(), DropboxAPI.ThumbSize.ICON_0x400, DropboxAPI.ThumbFormat.PNG, null);
		assertTrue(thumb.length() > 0);
		assertFalse(openHere(thumb));
	}

	@Test
	public void linkWithMoreParametersAfterItsCopyRefIsCopied() throws Exception {
		TestLogin.login("zhangsan", "123456");
		File local = localFile("旧盘-周报.txt", "周报");
		DiskUtil.resetDiskUtil();
		DiskUtil disk = DiskUtil.getInstance(RuntimeEnvironment.getApplication());
		String ref = disk.putFile(local, CommonStatic.FILE_TYPE_IM_FILE, "user", "u_zhangsan", false, null);
		String link = ModuleApiManager.getDiskApi().getDiskUrlByDiskPath(ref, "user") + "&from=link";
		assertNotNull(disk.copyFileDesignationDirectory("/旧盘-收到", link));
		assertArrayEquals(bytes(local), server("zhangsan", "/disk/openapi/1/files/dropbox?path="
				+ java.net.URLEncoder.encode("/旧盘-收到/旧盘-周报.txt", "UTF-8"), null));
	}

	@Test
	public void fileGivenByARelativePathIsKeptAfterItsUpload() throws Exception {
		TestLogin.login("zhangsan", "123456");
		File local = new File("target/旧盘-相对.txt");
		java.io.FileOutputStream out = new java.io.FileOutputStream(local);
		out.write("相对路径".getBytes("UTF-8"));
		out.close();
		try {
			DiskUtil.resetDiskUtil();
			DiskUtil disk = DiskUtil.getInstance(RuntimeEnvironment.getApplication());
			assertNotNull(disk.putFile(local, CommonStatic.FILE_TYPE_IM_FILE, "user", "u_zhangsan", null));
			assertTrue(local.exists());
			assertNotNull(disk.putFile(local, CommonStatic.FILE_TYPE_IM_FILE, "user", "u_zhangsan", false, null));
			assertTrue(local.exists());
			assertNotNull(disk.putFile(local, "/旧盘-相对", "user", "u_zhangsan", null));
			assertTrue(local.exists());
		} finally {
			local.delete();
		}
	}

	/** Whether this process still holds the file open. */
	static boolean openHere(File f) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (f.getCanonicalPath().equals(fd.getCanonicalPath()))
				return true;
		return false;
	}

	static void waitForToast(final String text) {
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static ActivityController<Activity> open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup();
	}
}
