/*
 * Exercises custom views inside a bare Activity. Touches are sent as MotionEvents, sizes are
 * forced with layout, and listener callbacks are collected in heard so that each test can compare
 * their order. The tests cover the alphabet index bars, the pull-to-refresh lists, CommonDialog,
 * blog text spans, disk upload and download rows, image and list rows, the PDF viewer and a menu
 * built from XML. Where work is posted, the main looper is idled before asserting.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.link.moel.AppCategoryModel;
import com.quaviro.sdk.disk.ProgressListenerList;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.ServiceCategoryModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.ui.NewRefreshScrollView;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.R;
import com.quaviro.sled.view.extend.EMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import view.CRMListPageListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh activity and
	 * an empty heard list.
	 */
	final Activity activity = Robolectric.setupActivity(Activity.class);
	final List<String> heard = new ArrayList<String>();

	/**
	 * Builds an event at x 10 with the given action and y, dispatches it straight to the view,
	 * then recycles it into the MotionEvent pool; each call is one event, so a gesture is a
	 * sequence of calls.
	 */
	static void touch(View view, int action, float y) {
		MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * Forces an exact size and places the view at the origin, so touch coordinates match the
	 * view's own coordinates.
	 */
	static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** The contact lists' index: the letter under the finger, each new one heard once, clamped, cleared on lift. */
	@Test
	public void alphabetIndexPicksTheLetterUnderTheFinger() {
		AlphabetBar bar = new AlphabetBar(activity);
		TextView big = new TextView(activity);
		bar.setAlphabetBarData(new String[] { "↑", "A", "B", "#" });
		bar.setTextView(big);
		bar.setOnTouchingLetterChangedListener(new AlphabetBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				heard.add(s);
			}
		});
		// With four letters over 400 px, each letter gets 100 px, so y 150 falls in index 1, "A".
		// Then 190 is still "A" and is not heard again, 900 clamps to "#", and -30 clamps to "↑".
		layout(bar, 20, 400);

		touch(bar, MotionEvent.ACTION_DOWN, 150);
		assertEquals("A", big.getText().toString());
		assertEquals(View.VISIBLE, big.getVisibility());
		touch(bar, MotionEvent.ACTION_MOVE, 190);
		touch(bar, MotionEvent.ACTION_MOVE, 900);
		touch(bar, MotionEvent.ACTION_MOVE, -30);
		// The "A" from the down event is heard too; the repeat at 190 is not.
		assertEquals(Arrays.asList("A", "#", "↑"), heard);
		// Lifting the finger hides the big letter even when it is outside the bar.
		touch(bar, MotionEvent.ACTION_UP, -30);
		assertEquals(View.INVISIBLE, big.getVisibility());
	}

	/** The second index bar's letters are 8dp high on a dense screen too. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void alphabetBar2LettersAre8dpHigh() {
		AlphabetBar2 bar = new AlphabetBar2(activity);
		bar.setAlphabet(AlphabetBar2.ALPHABET);
		// At xhdpi one dp is two pixels, so 8dp gives a text size of 16 px.
		assertEquals(16f, ((TextView) bar.getChildAt(0)).getTextSize(), 0.01f);
	}

	/** A pull past the header refreshes once, a short one springs back, and completion resets the prompt. */
	@Test
	public void pullToRefreshStates() {
		CRMListPageListView list = new CRMListPageListView(activity);
		list.setRefreshingListener(new PullToRefreshLayout.OnRefreshingListener() {
			@Override
			public void onRefresh(PullToRefreshLayout view) {
				heard.add("refresh");
			}

			@Override
			public void onLoad(PullToRefreshLayout view) {
				heard.add("load");
			}
		});
		layout(list, 480, 800);
		TextView hint = (TextView) list.getPullDownView().findViewById(R.id.refresh_hint);
		// The header's measured height sets the pull distances used below.
		int header = list.getPullDownView().getMeasuredHeight();
		assertTrue(header > 0);

		touch(list, MotionEvent.ACTION_DOWN, 100);
		// A pull of three header heights puts the list in release-to-refresh; lifting there starts
		// the refresh and calls onRefresh once.
		touch(list, MotionEvent.ACTION_MOVE, 100 + header);
		touch(list, MotionEvent.ACTION_MOVE, 100 + header * 3);
		assertEquals(PullToRefreshLayout.STATE_RELEASE_TO_REFRESH, list.getState());
		assertEquals("释放后执行刷新", hint.getText().toString());
		touch(list, MotionEvent.ACTION_UP, 100 + header * 3);
		assertEquals(PullToRefreshLayout.STATE_REFRESHING, list.getState());
		assertEquals("加载中...", hint.getText().toString());
		assertEquals(Arrays.asList("refresh"), heard);

		// refreshComplete returns both the state and the hint to their initial values.
		list.refreshComplete();
		assertEquals(PullToRefreshLayout.STATE_INIT, list.getState());
		assertEquals("下拉可准备执行刷新", hint.getText().toString());

		// A pull of one and a half header heights is not enough, so lifting springs back without a
		// refresh.
		touch(list, MotionEvent.ACTION_DOWN, 100);
		touch(list, MotionEvent.ACTION_MOVE, 100 + header);
		touch(list, MotionEvent.ACTION_MOVE, 100 + header + header / 2);
		touch(list, MotionEvent.ACTION_UP, 100 + header + header / 2);
		assertEquals(PullToRefreshLayout.STATE_INIT, list.getState());
		// an empty list has nothing to load more of
		touch(list, MotionEvent.ACTION_DOWN, 700);
		touch(list, MotionEvent.ACTION_MOVE, 700 - header * 3);
		touch(list, MotionEvent.ACTION_UP, 700 - header * 3);
		assertEquals(Arrays.asList("refresh"), heard);
	}

	/** OK hands the message (or the typed text) to the caller; the left button runs the cancel action. */
	@Test
	public void dialogButtonsCallBack() {
		Method.Action1<String> ok = new Method.Action1<String>() {
			@Override
			public void invoke(String value) {
				heard.add("ok:" + value);
			}
		};
		CommonDialog confirm = new CommonDialog(activity);
		confirm.showCommonDialog("删除", false, "确定删除？", "取消", "删除", ok, new Method.Action() {
			@Override
			public void invoke() {
				heard.add("cancel");
			}
		});
		AlertDialog dialog = confirm.getDialog();
		// The positive button takes the fifth argument as its label and the negative button the
		// fourth.
		assertEquals("删除", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the looper lets the dismiss take effect before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());

		// Without a cancel action, OK still works and hands over the dialog's message text.
		confirm.showCommonDialog("删除", false, "确定删除？", "取消", "删除", ok, null);
		confirm.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The preset text is replaced by typed text before OK is pressed, so OK reports the typed
		// value.
		CommonDialog input = new CommonDialog(activity).setText("旧名");
		input.showCommonDialog("重命名", true, ok);
		input.getEditText().setText("新名");
		input.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The order is the cancel from the first dialog, then the message from the second, then
		// the typed name from the third.
		assertEquals(Arrays.asList("cancel", "ok:确定删除？", "ok:新名"), heard);
	}

	/** Blog text shows mentions by name, faces as pictures, topics coloured, and a disk file as a link to it. */
	@Test
	public void blogTextShowsMentionsFacesTopicsAndFiles() {
		BlogTextView view = new BlogTextView(activity);
		view.setOnDiskListener(new Method.Action2<BlogTextView, String>() {
			@Override
			public void invoke(BlogTextView v, String json) {
				heard.add(json);
			}
		});
		String file = "{\"diskUrl\":\"http://127.0.0.1/d/1\",\"name\":\"报告.doc\",\"size\":3}";
		// A mention is a JSON object after @, a topic sits between # signs, a face is a bracketed
		// token, and a file is a [file:...] token holding JSON.
		CharSequence shown = view.setBlogText("@{\"id\":\"u2\",\"name\":\"张三\",\"type\":1} 看#周报#[微笑] [file:" + file + "] ");
		// The mention shows as @ and its name, the face keeps its text under an image, and the
		// file token becomes a label followed by the file's name.
		assertEquals("@张三 看#周报#[微笑] [文件]报告.doc ", shown.toString());
		SpannableStringBuilder ssb = (SpannableStringBuilder) shown;
		assertEquals(1, ssb.getSpans(0, ssb.length(), ImageSpan.class).length);
		// Two coloured spans, one image span for the face, and one clickable span that covers
		// exactly the file label.
		assertEquals(2, ssb.getSpans(0, ssb.length(), ForegroundColorSpan.class).length);
		ClickableSpan[] links = ssb.getSpans(0, ssb.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		assertEquals("[文件]报告.doc", ssb.subSequence(ssb.getSpanStart(links[0]), ssb.getSpanEnd(links[0])).toString());
		// Clicking the file link hands the listener the file's JSON exactly as written in the
		// token.
		links[0].onClick(view);
		assertEquals(Arrays.asList(file), heard);
		// setBlogText also sets the view's own text.
		assertEquals(shown.toString(), view.getText().toString());
	}

	/** A folder whose two files download at once shows the bytes of both so far, whichever file reports. */
	@Test
	public void downloadingFolderRowShowsTheFolderTotal() throws Exception {
		TestLogin.login("zhangsan", "123456");
		List<String> keys = new ArrayList<String>();
		// Two parts of one folder. Each gets a saved file record and a download task under the
		// parent id. Each also gets a temporary file of 1000 × i bytes and an empty progress
		// listener list in the shared map, under its download key.
		for (int i = 1; i <= 2; i++) {
			DownloadDiskModel file = new DownloadDiskModel();
			file.setId("folder-part" + i);
			file.setType("F");
			file.setLocalPath(new File(activity.getCacheDir(), "part" + i + ".txt").getPath());
			file.save();
			DownloadDiskTaskModel task = new DownloadDiskTaskModel();
			task.setId(file.getId());
			task.setParentId("folder");
			task.save();
			Files.write(file.getTmpFile().toPath(), new byte[1000 * i]);
			keys.add(file.getDownloadKey());
			// The map is static and shared, so these keys are removed in the finally block.
			DiskSdkClient.downloadProgressMap.put(file.getDownloadKey(), new ProgressListenerList());
		}
		DownloadDiskTaskModel folder = new DownloadDiskTaskModel();
		// The folder row knows its parts only through these child ids.
		folder.setChildrenIds("folder-part1,folder-part2");
		Disk2DownloadDirItemView row = new Disk2DownloadDirItemView(activity);
		activity.setContentView(row);
		row.setModel(folder);
		try {
			// Only part 1 reports, yet the row totals both temporary files: 1000 + 2000 = 3000
			// bytes, and 3000 / 1024 ≈ 2.93, shown as "2.93KB".
			DiskSdkClient.downloadProgressMap.get(keys.get(0)).get(0).progressTransferred(1000, 1000);
			ShadowLooper.idleMainLooper();
			assertEquals("2.93KB", row.downloadSizeView.getText().toString());
		} finally {
			for (String key : keys)
				DiskSdkClient.downloadProgressMap.remove(key);
		}
	}

	/** An unfinished upload whose local file was deleted says so instead of showing its progress. */
	@Test
	public void uploadRowOfADeletedFileSaysSo() {
		UploadDiskModel upload = new UploadDiskModel();
		upload.setName("已删除.txt");
		// The path points into the cache directory, but no file is ever written there, so the
		// local file does not exist.
		upload.setLocalPath(new File(activity.getCacheDir(), "已删除.txt").getPath());
		upload.setTargetDir("/Private");
		Disk2UploadItemView row = new Disk2UploadItemView(activity);
		row.setModel(upload);
		assertEquals(View.VISIBLE, row.hintView.getVisibility());
		assertEquals("文件不存在", row.hintView.getText().toString());
	}

	/** A new image grid item shows its file's selection; a file with no path drops the previous file's picture. */
	@Test
	public void imageItemShowsItsFilesSelection() {
		ImageCheckedView item = new ImageCheckedView(activity);
		FileModel file = new FileModel();
		file.setFilePath("/sdcard/a.jpg");
		item.setModel(file);
		// The selection overlay stays hidden for a file that is not selected.
		assertEquals(View.INVISIBLE, item.findViewById(R.id.choosed_view).getVisibility());
		FileModel noPath = new FileModel();
		noPath.setFilePath("");
		// An empty path clears the tag left by the previous file.
		item.setModel(noPath);
		assertNull(item.getTag());
	}

	/** A refresh set from code brings the bar down to 0 and asks for the data. */
	@Test
	public void refreshStateFromCodeShowsTheBarAndRefreshes() {
		RefreshListView view = new RefreshListView(activity);
		// -1 for width and height is MATCH_PARENT.
		view.addListView(new ListView(activity), new FrameLayout.LayoutParams(-1, -1));
		view.setOnRefreshListioner(new RefreshListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				heard.add("refresh");
			}
		});
		activity.setContentView(view);
		layout(view, 480, 800);

		view.setRefreshState();
		// One second of looper time lets the bar's movement run to its end.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("refresh"), heard);
		assertEquals(0, view.pullRefreshView.getTop());
	}

	/** Loaded app categories reach the list on the UI thread, so a layout while they arrive still matches it. */
	@Test
	public void loadedCategoriesChangeTheListOnTheUiThread() throws Exception {
		final BlockingQueue<Thread> loads = new LinkedBlockingQueue<Thread>();
		AppCategoryListView view = new AppCategoryListView(activity) {
			@Override
			protected List<AppCategoryModel> loadRemoteData() {
				// Records the thread running the load, so the test can wait for it to end.
				loads.add(Thread.currentThread());
				return new ArrayList<AppCategoryModel>(Arrays.asList(new AppCategoryModel()));
			}
		};
		view.bindListView();
		activity.setContentView(view);
		layout(view, 480, 800);
		// Waits up to 5 s for the load to start, then joins its thread, so the data has been
		// produced before layout runs again.
		loads.poll(5, TimeUnit.SECONDS).join();
		// The test requires this layout, run before the main looper is idled, to still match the
		// adapter; the loaded list is expected to appear only after the idle below.
		view.listView.requestLayout();
		layout(view, 480, 800);
		ShadowLooper.idleMainLooper();
		assertEquals(1, view.listView.getCount());
		assertTrue(view.listView.getAdapter().getItem(0) instanceof AppCategoryModel);
	}

	/** A chat pulled again while its older messages still load starts no second load; once they arrive it can. */
	@Test
	public void chatPullWaitsForTheRunningRefresh() {
		final List<NewRefreshScrollView.LoadFinishCallback> loads = new ArrayList<NewRefreshScrollView.LoadFinishCallback>();
		NewRefreshScrollView view = new NewRefreshScrollView(activity, null);
		view.setOnRefreshListener(new NewRefreshScrollView.OnRefreshListener() {
			@Override
			public int refreshData(NewRefreshScrollView.LoadFinishCallback callback) {
				loads.add(callback);
				return 0;
			}
		});
		activity.setContentView(view);
		layout(view, 480, 800);
		// Three identical pulls of 590 px. The first starts a load, and the second comes while
		// that load is unfinished and starts none. Before the third, the first load reports done,
		// so the third starts a second load.
		for (int pull = 0; pull < 3; pull++) {
			if (pull == 2)
				loads.get(0).loadFinish(0);
			for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
				touch(view, e[0], e[1]);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// The expected load counts after each pull are 1, 1 and 2.
			assertEquals(pull == 2 ? 2 : 1, loads.size());
		}
	}

	/** A PDF opened over another shows only its own pages, and a viewer taken off its screen closes its document. */
	@Test
	public void pdfOpenedAgainShowsOnlyTheNewDocument() throws Exception {
		File file = new File(activity.getCacheDir(), "一页.pdf");
		// A minimal file with one page object, written in ISO-8859-1 so that every character is
		// one byte.
		Files.write(file.toPath(), "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n".getBytes("ISO-8859-1"));
		PDFView pdf = new PDFView(activity);
		activity.setContentView(pdf);
		pdf.openFile(file.getPath());
		// Opening the same file a second time must replace the first document, not add to it.
		pdf.openFile(file.getPath());
		// Two children remain, with the document view first.
		assertEquals(2, pdf.getChildCount());
		assertEquals(pdf.mDocView, pdf.getChildAt(0));
		// Replacing the content view detaches the viewer, which must release its core.
		activity.setContentView(new View(activity));
		assertNull(pdf.core);
	}

	/** A category row reused from one without a memo shows the memo of its new category. */
	@Test
	public void reusedCategoryRowShowsMemo() {
		ServiceCategoryModel bare = new ServiceCategoryModel();
		bare.setCategoryName("办公");
		ServiceCategoryModel noted = new ServiceCategoryModel();
		noted.setCategoryName("人事");
		noted.setMemo("请假与考勤");
		// The row built for the category without a memo is passed back as the convert view, so the
		// second call reuses it.
		View row = ServiceCategoryListItemView.getView(activity, ServiceCategoryListItemView.getView(activity, null, bare), noted);
		TextView memo = (TextView) row.findViewById(R.id.memo_view);
		assertEquals(View.VISIBLE, memo.getVisibility());
		assertEquals("请假与考勤", memo.getText().toString());
	}

	/** A reused contact row asked to show no user comes back empty, not with the last user. */
	@Test
	public void userRowWithoutUserIsEmpty() {
		UserListItemView row = new UserListItemView(activity);
		row.model = new DUserModel();
		// The row starts with a model set, and asking it to show null must clear that model.
		assertNull(((UserListItemView) UserListItemView.getView(activity, row, null)).getModel());
	}

	/** The bulletin's range rows cleared a second time stay cleared. */
	@Test
	public void checkedGroupClearedTwice() {
		View page = android.view.LayoutInflater.from(activity).inflate(com.quaviro.sled.contact.R.layout.leader_bulletin_user_activity, null);
		ContactCheckedGroup group = (ContactCheckedGroup) page.findViewById(com.quaviro.sled.contact.R.id.checked_group);
		// Called twice; the second call on an already cleared group must keep it cleared, with no
		// selected id (-1).
		group.setNoneChecked();
		group.setNoneChecked();
		assertEquals(-1, group.getSelectId());
		assertFalse(((ContactCheckItem) group.getChildAt(0)).isChecked());
	}

	/** A menu button without actionParams is built and can be tapped. */
	@Test
	public void menuButtonWithoutActionParams() throws Exception {
		// The button has text and a colour but no actionParams attribute.
		String xml = "<Menu>\n<button text=\"退出\" textColor=\"#FFFFFF\" />\n</Menu>";
		Node menu = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		EMenuView menuView = new EMenuView(activity, menu);
		assertEquals(1, menuView.getChildCount());
		// performClick returns true only when a click listener ran, so the button is both built
		// and wired.
		assertTrue(menuView.getChildAt(0).performClick());
	}
}
