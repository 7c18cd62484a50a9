/*
 * Robolectric checks, logged in as zhangsan against the test server, of how the disk client moves
 * files: progress reports and refused uploads, resuming a paused download, a download whose file
 * was deleted, and files with the same name. Seen is the ProgressListener that every transfer
 * reports to. Its volatile fields are written on the transfer thread and read either after
 * offMainThread returns or by waitDone's polling. The helpers create local files, save
 * UploadDiskModel rows, read server records through DiskSdkClient, and start, pause and rerun
 * downloads through Disk2Util.
 */
package com.quaviro.sdk.disk;

import static com.quaviro.sled.TestDisk.bytes;
import static com.quaviro.sled.TestDisk.localFile;
import static com.quaviro.sled.TestDisk.server;
import static com.quaviro.sled.TestDisk.serverRow;
import static com.quaviro.sled.TestDisk.serverUpload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The new disk's transfer rules: progress, resumed and failed transfers, name clashes. */
@RunWith(RobolectricTestRunner.class)
public class BaseDiskSdkClientTest {

	/** Records what a transfer reports. */
	static class Seen extends ProgressListener {
		/**
		 * first stays -1 until the first progress report and then keeps that report's byte count,
		 * while last and total follow every report.
		 */
		volatile long first = -1, last, total;
		volatile boolean success, failed, cancelled, done;

		/**
		 * Left empty: only progressTransferred records progress.
		 */
		@Override
		public void onProgress(long transferred, long total) {
		}

		@Override
		public void progressTransferred(long transferred, long total) {
			// Only the first report sets first. For example, reports of 65536 and then 131072
			// leave first at 65536 and last at 131072.
			if (first < 0)
				first = transferred;
			last = transferred;
			this.total = total;
		}

		@Override
		public void onSuccess() {
			success = true;
		}

		@Override
		public void onFail() {
			failed = true;
		}

		@Override
		public void onCancel() {
			cancelled = true;
		}

		/**
		 * waitDone ends on done or on cancelled, so a transfer that reports neither keeps it
		 * waiting.
		 */
		@Override
		public void onComplete() {
			done = true;
		}
	}

	@Test
	public void uploadReportsItsProgressAndAFailureKeepsTheServersReason() throws Exception {
		TestLogin.login("zhangsan", "123456");
		// The file is 307200 bytes, which gives the upload room to report progress before it ends.
		final UploadDiskModel ok = uploadModel(bigFile("进度-报告.bin", 300 * 1024, 'a'), "/Private");
		final Seen seen = new Seen();
		// offMainThread runs the blocking upload on another thread and returns only once it is
		// over, so seen is complete by the assertions.
		TestLogin.offMainThread(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				DiskSdkClient.getInstance().upload(ok, seen);
				return null;
			}
		});
		assertTrue(seen.success && seen.done);
		// The first report must fall strictly inside the transfer, and the reported total must
		// exceed the file's 307200 bytes.
		assertTrue(seen.first + " of " + seen.total, seen.first > 0 && seen.first < seen.total && seen.total > 300 * 1024);
		assertEquals(UploadDiskModel.STATE_FINISHED, ok.getState());
		// The id that the model keeps must be the id of the row the server lists for the uploaded
		// file.
		assertEquals(serverRow("zhangsan", "/Private", "进度-报告.bin").getString("id"), ok.getRefDiskId());

		// zhangsan may not upload into /Public, so the server refuses this upload.
		final UploadDiskModel refused = uploadModel(localFile("无权-上传.txt", "x"), "/Public");
		final Seen seen2 = new Seen();
		try {
			TestLogin.offMainThread(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					DiskSdkClient.getInstance().upload(refused, seen2);
					return null;
				}
			});
			// Reached only if the upload returned normally; the refusal surfaces as an
			// ExecutionException from offMainThread.
			fail("uploaded into /Public");
		} catch (java.util.concurrent.ExecutionException expected) {
		}
		assertTrue(seen2.failed && !seen2.success);
		// The row is read back through getSingle, keyed by local path and target directory, so
		// what is checked is the stored state and not only the object in memory.
		assertEquals(UploadDiskModel.STATE_ERROR, UploadDiskModel.getSingle(refused.getLocalPath(), "/Public").getState());
		// The server's reason is kept as the row's state message.
		assertEquals("没有权限上传到“公共文件”", UploadDiskModel.getSingle(refused.getLocalPath(), "/Public").getStateMessage());
	}

	@Test
	public void pausedDownloadResumesWhereItStoppedUnlessTheFileChangedMeanwhile() throws Exception {
		TestLogin.login("zhangsan", "123456");
		File same = bigFile("续传-不变.bin", 200 * 1024, 'b');
		serverUpload("zhangsan", "/Private", same);
		DownloadDiskModel a = startAndPause("续传-不变.bin");
		// The temporary file's length at the pause is the baseline that the resumed run must pass.
		long partial = a.getTmpFile().length();
		Seen resumed = download(a);
		// The resumed run's first report already counts more than the partial file held, so it
		// continued rather than starting again.
		assertTrue(resumed.first + " after " + partial, resumed.first > partial);
		assertArrayEquals(bytes(same), bytes(DownloadDiskModel.getById(a.getId()).getFile()));

		serverUpload("zhangsan", "/Private", bigFile("续传-改变.bin", 200 * 1024, 'c'));
		// This download is paused first; the server copy is replaced below before the download
		// resumes.
		DownloadDiskModel b = startAndPause("续传-改变.bin");
		File changed = bigFile("续传-改变.bin", 150 * 1024, 'd');
		// The replacement goes through the stream upload with ondup=overwrite into /Private. The
		// Chinese name is URL-encoded as UTF-8 because it travels in the query.
		server("zhangsan", "/disk/openapi/stream/uploadfile?ondup=overwrite&path=%2FPrivate%2F" + java.net.URLEncoder.encode(changed.getName(), "UTF-8"), changed);
		download(b);
		// The result must equal the new content, with none of the bytes fetched before the pause.
		assertArrayEquals(bytes(changed), bytes(DownloadDiskModel.getById(b.getId()).getFile()));
	}

	@Test
	public void downloadOfAFileDeletedMeanwhileFails() throws Exception {
		TestLogin.login("zhangsan", "123456");
		serverUpload("zhangsan", "/Private", localFile("已删除-文件.txt", "gone"));
		// The record is read before the deletion, so the download below still asks for a file the
		// server no longer has.
		final DiskModel model = info("已删除-文件.txt");
		TestLogin.offMainThread(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				DiskSdkClient.getInstance().deleteFile(model);
				return null;
			}
		});
		Seen seen = new Seen();
		Disk2Util.download(BaseApplication.Instance, null, model, seen);
		waitDone(seen);
		assertTrue(seen.failed);
		assertEquals(DownloadDiskModel.STATE_ERROR, DownloadDiskModel.getById(model.getId()).getState());
		// A failed download leaves no final file behind.
		assertFalse(DownloadDiskModel.getById(model.getId()).getFile().exists());
	}

	@Test
	public void sameNamesAreKeptApartOnTheServerAndOnThePhone() throws Exception {
		TestLogin.login("zhangsan", "123456");
		File first = localFile("同名-计划.txt", "第一版");
		Disk2Util.upload(BaseApplication.Instance, first.getPath(), "/Private/同名");
		waitUploaded(first, "/Private/同名");
		// The reset makes the toast check below see only what the repeated upload shows.
		ShadowToast.reset();
		Disk2Util.upload(BaseApplication.Instance, first.getPath(), "/Private/同名");
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A second upload of the same local file into the same directory is refused with
				// this toast.
				return "该上传任务已经存在！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// This is a different local file with the same name, in a subfolder next to the first one.
		File second = new File(first.getParentFile(), "另一个/同名-计划.txt");
		second.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(second);
		out.write("第二版".getBytes("UTF-8"));
		out.close();
		Disk2Util.upload(BaseApplication.Instance, second.getPath(), "/Private/同名");
		waitUploaded(second, "/Private/同名");
		// The server is expected to have stored the second file under the name 同名-计划(1).txt.
		serverRow("zhangsan", "/Private/同名", "同名-计划(1).txt");

		Seen s1 = new Seen(), s2 = new Seen();
		Disk2Util.download(BaseApplication.Instance, null, info("同名/同名-计划.txt"), s1);
		waitDone(s1);
		Disk2Util.download(BaseApplication.Instance, null, info("同名/同名-计划(1).txt"), s2);
		waitDone(s2);
		File got1 = DownloadDiskModel.getById(info("同名/同名-计划.txt").getId()).getFile();
		File got2 = DownloadDiskModel.getById(info("同名/同名-计划(1).txt").getId()).getFile();
		// Each download must keep its own content, so the two same-named files stay apart on the
		// phone as well.
		assertArrayEquals(bytes(first), bytes(got1));
		assertArrayEquals(bytes(second), bytes(got2));
	}

	// ---- helpers

	static File bigFile(String name, int size, char fill) throws Exception {
		// Every 64th character is a newline. A size of 128, for example, gives 63 fill characters,
		// a newline, 63 fill characters and a newline, so the text is always exactly size
		// characters.
		StringBuilder b = new StringBuilder(size);
		for (int i = 0; i < size; i++)
			b.append(i % 64 == 63 ? '\n' : fill);
		return localFile(name, b.toString());
	}

	static UploadDiskModel uploadModel(File f, String dir) {
		UploadDiskModel m = new UploadDiskModel();
		m.setLocalPath(f.getAbsolutePath());
		m.setName(f.getName());
		m.setSize(f.length());
		m.setTargetDir(dir);
		// The row is saved before any transfer, so the client has a stored row to update and
		// getSingle can find it.
		m.save();
		return m;
	}

	/** The server's record of a file below 我的文件, as the app reads it. */
	static DiskModel info(final String path) throws Exception {
		return TestLogin.offMainThread(new Callable<DiskModel>() {
			@Override
			public DiskModel call() throws Exception {
				// Paths are taken below /Private, so a name such as 同名/同名-计划.txt reaches a
				// subfolder.
				return DiskSdkClient.getInstance().getFileInfo("/Private/" + path, false);
			}
		});
	}

	/** Starts the download of a file of 我的文件 as the disk does and pauses it once some bytes arrived. */
	static DownloadDiskModel startAndPause(final String name) throws Exception {
		final DiskModel model = info(name);
		Seen seen = new Seen();
		Disk2Util.download(BaseApplication.Instance, null, model, seen);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DownloadDiskModel d = DownloadDiskModel.getById(model.getId());
				// The loop waits until some bytes have reached the temporary file, and only then
				// is the download cancelled.
				return d != null && d.getTmpFile().length() > 0;
			}
		});
		DiskSdkClient.getInstance().cancelDownload(DownloadDiskModel.getById(model.getId()));
		waitDone(seen);
		// A pause is a cancel. It must report onCancel and leave no final file; the partial bytes
		// stay only in the temporary file.
		assertTrue(seen.cancelled);
		DownloadDiskModel d = DownloadDiskModel.getById(model.getId());
		assertFalse(d.getFile().exists());
		return d;
	}

	/** Runs a download again as the transfer list's button does and waits for it to succeed. */
	static Seen download(DownloadDiskModel d) {
		Seen seen = new Seen();
		// This reruns the download from the stored model, which still holds the paused transfer's
		// temporary file.
		Disk2Util.download(BaseApplication.Instance, null, d, seen);
		waitDone(seen);
		assertTrue(seen.success);
		return seen;
	}

	static void waitDone(final Seen seen) {
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// cancelled also ends the wait, because startAndPause waits on a transfer that it
				// cancelled.
				return seen.done || seen.cancelled;
			}
		});
	}

	/** Waits until the app recorded the upload of a file into dir as done. */
	static void waitUploaded(final File f, final String dir) {
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The row is looked up by the file's absolute path together with dir, the same key
				// used when the row was checked after the refused upload.
				UploadDiskModel m = UploadDiskModel.getSingle(f.getAbsolutePath(), dir);
				return m != null && m.getState() == UploadDiskModel.STATE_FINISHED;
			}
		});
	}
}
