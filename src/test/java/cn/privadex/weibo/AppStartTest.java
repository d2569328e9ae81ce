/*
 * Checks the two ways the app starts: the launcher's splash leading to an empty login screen once
 * the application has set itself up, and a registered user's log-in landing on the tab screen with
 * the home timeline showing.
 */
package cn.privadex.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.privadex.weibo.ui.HomeActivity;
import cn.privadex.weibo.ui.LoginActivity;
import cn.privadex.weibo.ui.WBlogTabActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherReachesTheLoginScreenAfterTheApplicationsStartUp() throws Exception {
		WbtoApplication application = (WbtoApplication) RuntimeEnvironment.getApplication();
		// notice_newblog is already on before any screen starts, so the application's own start
		// has filled setVO.
		assertTrue(application.setVO.notice_newblog);
		LoginActivity login = AppTestSupport.startApp();
		// startApp clears StaticInfo's username and password, so the login screen opens with an
		// empty name field.
		assertEquals("", ((TextView) login.findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void logInOpensTheTabScreenOnTheHomeTimeline() throws Exception {
		AppTestSupport.register("start1", "pw1", 1);
		WBlogTabActivity tabs = AppTestSupport.login("start1", "pw1");
		assertTrue(AppTestSupport.currentTab(tabs) instanceof HomeActivity);
	}
}
