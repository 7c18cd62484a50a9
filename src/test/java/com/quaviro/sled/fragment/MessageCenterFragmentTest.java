package com.quaviro.sled.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.ChatConversationViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterFragmentTest {

	static MessageCenterFragment messageCenter(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MessageCenterFragment)
				return (MessageCenterFragment) f;
		throw new AssertionError("no message centre tab");
	}

	/** The conversation rows as shown, top first: their shown texts joined by "|" (unread badge, name, last message, time). */
	static List<String> rows(MessageCenterFragment mc) {
		RecyclerView list = (RecyclerView) mc.getView().findViewById(R.id.message_recycler_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildViewHolder(list.getChildAt(i)) instanceof ChatConversationViewHolder)
				rows.add(texts(list.getChildAt(i), new StringBuilder()).toString());
		return rows;
	}

	static StringBuilder texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
		return b;
	}

	/** Waits until the rows are the expected ones, each given by its first texts. */
	static void waitForRows(final MessageCenterFragment mc, final String... expected) {
		final List<String> seen = new ArrayList<String>();
		try {
			TestPush.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					seen.clear();
					seen.addAll(rows(mc));
					for (int i = 0; i < expected.length && seen.size() == expected.length; i++)
						if (!(seen.get(i) + "|").startsWith(expected[i] + "|"))
							return false;
					return seen.size() == expected.length;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("rows " + seen, e);
		}
	}

	@Test
	public void conversationsShowTheirUnreadCountsNewestFirstAndTheTabTheirSum() throws Exception {
		MessageCenterFragment mc = messageCenter(TestPush.loginAndOpenMain("wangwu", "123456"));
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer admin = new TestPush.Peer("admin", "admin123")) {
			lisi.sendMessage("u_wangwu", "王五", 1, 1, "周会改到三点");
			lisi.next(0x0D);
			admin.sendMessage("u_wangwu", "王五", 1, 1, "报销单已批");
			admin.next(0x0D);
			lisi.sendMessage("u_wangwu", "王五", 1, 1, "别忘了带电脑");
			lisi.next(0x0D);
			waitForRows(mc, "2|李四|别忘了带电脑", "1|管理员|报销单已批");
			assertEquals("3", TabActivity.getMenuNotifyStatic(MessageCenterFragment.class));
		}
	}

	/** The row whose name is name. */
	static View row(MessageCenterFragment mc, String name) {
		RecyclerView list = (RecyclerView) mc.getView().findViewById(R.id.message_recycler_view);
		for (int i = 0; i < list.getChildCount(); i++)
			if (("|" + texts(list.getChildAt(i), new StringBuilder()) + "|").contains("|" + name + "|"))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name + " in " + rows(mc));
	}

	/** Drags a badge away, as a finger would, far past where it snaps back. */
	static void dragAway(View badge) {
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 600, 0));
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 600, 0));
	}

	@Test
	public void longPressPinsAndDeletesAConversationAndDraggingTheTabBadgeAwayMarksAllRead() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("admin", "admin123");
		MessageCenterFragment mc = messageCenter(main);
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456"); TestPush.Peer wangwu = new TestPush.Peer("wangwu", "123456")) {
			lisi.sendMessage("u_admin", "管理员", 1, 1, "合同发你邮箱了");
			lisi.next(0x0D);
			wangwu.sendMessage("u_admin", "管理员", 1, 1, "下午开会吗");
			wangwu.next(0x0D);
			waitForRows(mc, "1|王五|下午开会吗", "1|李四|合同发你邮箱了");

			row(mc, "李四").performLongClick();
			TestScreens.click("置顶消息");
			waitForRows(mc, "1|李四|合同发你邮箱了", "1|王五|下午开会吗");
			row(mc, "王五").performLongClick();
			TestScreens.click("删除消息");
			waitForRows(mc, "1|李四|合同发你邮箱了");

			TabActivity.TabMenu.MenuItemView tab = null;
			for (TabActivity.TabMenu.MenuItemView item : ViewUtil.findViewsByType(main.getWindow().getDecorView(), TabActivity.TabMenu.MenuItemView.class))
				if (TestScreens.find(item, "消息") != null)
					tab = item;
			dragAway(TestScreens.find(tab, "1"));
			waitForRows(mc, "李四|合同发你邮箱了");
			assertEquals("", TabActivity.getMenuNotifyStatic(MessageCenterFragment.class));
		}
	}
}
