package bingo.touch.link;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.activity.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Scratch2Test {
	BingoTouchLinkActivity a;
	CordovaWebView wv;
	int n;
	void exec(String s, String act, String args) {
		ExposedJsApi api = (ExposedJsApi) shadowOf(wv).getJavascriptInterface("_cordovaNative");
		String before = shadowOf(wv).getLastEvaluatedJavascript();
		try { api.exec(s, act, "cb" + (n++), args); } catch (Throwable t) { t.printStackTrace(); System.out.println("THROWN " + t); }
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(50);} catch (Exception e) {} }
		String js = shadowOf(wv).getLastEvaluatedJavascript();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		Intent next2 = r == null ? null : r.intent;
		System.out.println("EXEC " + s + "." + act + " -> " + (js == before ? "(none)" : js) + " | started " + next + " " + (next == null ? "" : next.getExtras()) + " / " + next2 + " | toast " + ShadowToast.getTextOfLatestToast());
	}
	@Test
	public void link() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		Intent intent = new Intent(main, BingoTouchLinkActivity.class);
		intent.putExtra("startUrl", "file:///android_asset/www/index.html");
		a = Robolectric.buildActivity(BingoTouchLinkActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		wv = a.getBTFragment().webViewWrapper.getWebView();
		String[][] calls = {
			{"updateTabBadge", "[\"3\"]"}, {"getThemeColor", "[]"}, {"isTabApp", "[]"},
			{"launchLinkService", "[\"[OpenBuiltIn]\\nkey=MyApp\",\"我的应用\"]"},
			{"launchLinkServiceWithDictionary", "[{\"code\":\"OpenBuiltIn\",\"key\":\"MyApp\"}]"},
			{"getUserIdWithLoginId", "[\"lisi\"]"}, {"getLoginInfo", "[]"}, {"getUserInfo", "[\"u_lisi\"]"},
			{"getUserInfoByCellphoneOrEmail", "[\"13800000002\"]"}, {"execSyncService", "[0]"},
			{"getDeptInfoByOrgId", "[\"o_dev\"]"}, {"getChildListByOrgId", "[\"o_dev\"]"}, {"getUserListByOrgId", "[\"o_dev\"]"},
			{"getToken", "[]"}, {"startProjectDetail", "[\"p1\"]"}, {"startUserCard", "[\"u_lisi\"]"}, {"startGroupCard", "[\"g_dev\"]"},
			{"startUserChat", "[\"u_lisi\"]"}, {"startGroupChat", "[\"g_dev\"]"}, {"startServiceAccountChat", "[\"nope\"]"},
			{"share", "[{\"title\":\"t\",\"desc\":\"d\"}]"}, {"shareToMessage", "[{\"title\":\"t\"}]"}, {"shareToBlog", "[{\"title\":\"t\"}]"},
			{"startMessageMain", "[]"}, {"startContactSingleSelector", "[\"选人\",0]"},
			{"startContactMulitSelector", "[\"选人\",0,{}]"}, {"fileBrowse", "[{\"name\":\"a.txt\",\"uri\":\"http://127.0.0.1/a.txt\"}]"},
			{"sendImMsg", "[{\"toId\":\"u_lisi\",\"toName\":\"李四\",\"content\":\"你好\"}]"},
			{"getUnreadMessageCount", "[]"}, {"getUnreadMessageCountById", "[\"u_lisi\"]"},
			{"sendInviteMessage", "[{\"toId\":\"u_lisi\",\"title\":\"邀请\",\"desc\":\"d\",\"icon\":\"\",\"action_params\":\"\"}]"},
			{"sendMessage", "[{\"toId\":\"u_lisi\",\"content\":\"hello\"}]"}, {"getNetImage", "[{\"netUrl\":\"\"}]"}, {"nope", "[]"},
		};
		for (String[] c : calls) exec("Link", c[0], c[1]);
		exec("Share", "channel", "{\"type\":\"text\"}");
		exec("Share", "text", "{\"channel\":\"wechat\",\"type\":\"text\",\"title\":\"t\",\"desc\":\"d\"}");
		exec("Share", "uishare", "{\"type\":\"text\",\"title\":\"t\",\"desc\":\"d\"}");
	}
}
