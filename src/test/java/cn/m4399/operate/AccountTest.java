/*
 * Runs the SDK's account flows end to end under Robolectric against the base class's test server.
 * Each test starts the SDK and calls OperateCenter to log in, log out or switch accounts. It then
 * acts out the sign-in page: it posts the name to the URL loaded in the WebView, follows the
 * redirect, and passes the callback body to the page's JavaScript interface. Got records whatever
 * a listener reports, and await blocks until a result code arrives. restartSdk shows which
 * accounts, sessions and settings survive a fresh start.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class AccountTest extends GameBoxTestBase {

    /** What a login or logout listener was told. */
    static class Got implements OperateCenter.OnLoginFinishedListener,
            OperateCenter.OnLogoutFinishedListener, OperateCenter.OnSwitchUserAccountListener {
        /**
         * Null until a login or logout result arrives; switch callbacks set only user, so await
         * never ends on a switch report alone.
         */
        Integer code;
        User user;
        /**
         * Counts callbacks of every kind; tests use it to show that a listener heard nothing.
         */
        int calls;

        public void onLoginFinished(boolean response, int resultCode, User u) {
            code = resultCode;
            user = u;
            calls++;
        }

        public void onLogoutFinished(boolean response, int resultCode) {
            code = resultCode;
            calls++;
        }

        public void onSwitchUserAccountFinished(User u) {
            user = u;
            calls++;
        }

        /**
         * Polls through waitFor until a code is set, then unboxes it.
         */
        int await() {
            waitFor("a result", () -> code != null);
            return code;
        }
    }

    private static OperateCenter sdk() {
        return OperateCenter.getInstance();
    }

    private Got login() {
        Got got = new Got();
        sdk().login(game, got);
        return got;
    }

    private Got logout() {
        Got got = new Got();
        sdk().logout(got);
        return got;
    }

    private static View view(Activity a, String id) {
        // Looks up the view id by resource name at run time, in the activity's own package.
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /** Plays the browser and the page script: signs the name in, hands on the callback body. */
    private static void signInOnPage(LoginActivity page, String name) throws Exception {
        WebView webView = (WebView) view(page, "custom_web_view");
        ShadowWebView web = shadowOf(webView);
        String url = web.getLastLoadedUrl();
        // The page must have loaded the server's OAuth login URL; that URL is then posted to
        // directly.
        assertTrue(url, url.startsWith("http://sdk-api.example/openapi/oauth-login.html?client_id="));
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are turned off so the 302 status and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("username=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
        assertEquals(302, post.getResponseCode());
        String callback = post.getHeaderField("Location");
        // The \A delimiter makes Scanner return the whole callback body as a single token.
        String body = new Scanner(new URL(callback).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Replays the page starting and finishing on the callback URL; after this the login page
        // must already be finishing, and the body passed to parseLoginResponse is what produces
        // the listener result.
        web.getWebViewClient().onPageStarted(webView, callback, null);
        web.getWebViewClient().onPageFinished(webView, callback);
        assertTrue(page.isFinishing());
        ((LoginUrlHandler) web.getJavascriptInterface("LoginNativeInterface")).parseLoginResponse(body);
    }

    /**
     * A full web login that must end in 16; it returns the user the listener received.
     */
    private User webLogin(String name) throws Exception {
        Got got = login();
        signInOnPage(loginPage(game), name);
        assertEquals(16, got.await());
        return got.user;
    }

    @Test
    public void webLoginGivesTheServersUserAndIsKeptAcrossStarts() throws Exception {
        startSdk();
        Got got = login();
        signInOnPage(loginPage(game), "alice");
        assertEquals(16, got.await());
        assertEquals(String.valueOf(server.uidOf("alice")), got.user.getUid());
        assertEquals("alice", got.user.getName());
        assertEquals("nick_alice", got.user.getNick());
        assertTrue(server.isLive(got.user.getState()));
        assertTrue(sdk().isLogin());
        assertEquals(got.user.toString(), sdk().getCurrentAccount().toString());
        // The signed-in name goes into the cached account list.
        assertArrayEquals(new String[] {"alice"}, sdk().getCacheAccounts());

        restartSdk();
        // After a restart the saved session is recognised at init and reported with the same user.
        assertTrue(initLogined);
        assertEquals(got.user.toString(), initUser.toString());
    }

    @Test
    public void loginWithALiveSavedSessionGives16AtOnce() throws Exception {
        startSdk();
        User first = webLogin("alice");
        Got again = login();
        assertEquals(16, again.await());
        assertEquals(first.toString(), again.user.toString());
        // A live saved session answers at once, without opening any sign-in page.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void gameBoxLoginGives16ForItsTokenAnd18WhenCancelledAnd17WhenRefused() throws Exception {
        startSdk();
        waitForConfig();
        installGameBox("com.m4399.gamecenter.action.OAUTH");
        // Tokens and expected codes pair up by index: an unissued token gives 17, the cancelled
        // round gives 18, and an issued token gives 16; only that last round logs in.
        String[] tokens = {"not-issued", "cancel", server.issueRefreshToken("boxer")};
        int[] codes = {17, 18, 16};
        for (int i = 0; i < 3; i++) {
            Got got = login();
            LoginActivity page = loginPage(game);
            Intent asked = shadowOf(page).getNextStartedActivity();
            assertEquals("com.m4399.gamecenter.action.OAUTH", asked.getAction());
            assertEquals("cid-40027", asked.getStringExtra("client_id"));
            Intent answer = new Intent().putExtra("refresh_token", tokens[i])
                    .putExtra("uid", server.uidOf("boxer")).putExtra("account_type", "4399");
            // Only round 1 answers with RESULT_CANCELED.
            shadowOf(page).receiveResult(asked, i == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            assertEquals(codes[i], got.await());
            assertEquals(i == 2, sdk().isLogin());
            // Each round waits for the page to finish before the next login starts.
            waitFor("LoginActivity to finish", page::isFinishing);
        }
        assertEquals(String.valueOf(server.uidOf("boxer")), sdk().getCurrentAccount().getUid());
        assertEquals("boxer", sdk().getCurrentAccount().getName());
        // The refresh-token exchange must not reach the server over plain HTTP.
        assertFalse(server.receivedOverPlainHttp("/openapi/oauth-getInfoByRefresh.html"));
    }

    @Test
    public void closingTheSignInPageGives18() {
        startSdk();
        Got closed = login();
        LoginActivity page = loginPage(game);
        // Both the close button and the back key end the login with 18.
        view(page, "custom_web_close").performClick();
        assertEquals(18, closed.await());
        assertTrue(page.isFinishing());

        Got back = login();
        page = loginPage(game);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(18, back.await());
        assertTrue(page.isFinishing());
        assertFalse(sdk().isLogin());
    }

    @Test
    public void logoutGives32ThenNotLoggedIn2AndAlreadyOut33() throws Exception {
        startSdk();
        String state = webLogin("alice").getState();
        assertEquals(32, logout().await());
        assertFalse(sdk().isLogin());
        assertFalse(server.isLive(state));
        // A second logout with nobody signed in gives 2.
        assertEquals(2, logout().await());

        // A session the server has already ended gives 33; after a server reset the logout gives
        // 35. None of these logouts counts toward logoutReports.
        server.endSession(webLogin("alice").getState());
        assertEquals(33, logout().await());
        webLogin("alice");
        server.reset(); // the server no longer knows the game
        assertEquals(35, logout().await());
        assertEquals(0, logoutReports);
    }

    @Test
    public void switchAccountEndsTheOldSessionAndSignsInTheNewName() throws Exception {
        startSdk();
        webLogin("alice");
        // The game's logout listener is kept so the test can later show the switch did not call it
        // again.
        Got gameLogout = logout();
        assertEquals(32, gameLogout.await());
        Got switchReport = new Got();
        sdk().setSwitchUserAccountListener(switchReport);
        String old = webLogin("alice").getState();

        Got got = new Got();
        sdk().switchAccount(game, got);
        LoginActivity page = loginPage(game);
        // The old session must end while the new sign-in page is still open, before the new name
        // signs in.
        waitFor("old session to end", () -> !server.isLive(old));
        signInOnPage(page, "bob");
        assertEquals(16, got.await());
        assertEquals("bob", got.user.getName());
        assertEquals(String.valueOf(server.uidOf("bob")), sdk().getCurrentAccount().getUid());
        // The game's own logout and the switch report heard nothing of this switch.
        assertEquals(1, gameLogout.calls);
        assertEquals(0, switchReport.calls);
    }

    @Test
    public void cachedAccountsAndServerAreKeptAcrossStarts() throws Exception {
        startSdk();
        webLogin("alice");
        logout().await();
        webLogin("bob");
        // The list puts the most recent login first.
        assertArrayEquals(new String[] {"bob", "alice"}, sdk().getCacheAccounts());
        sdk().setServer("s1");

        restartSdk();
        assertArrayEquals(new String[] {"bob", "alice"}, sdk().getCacheAccounts());
        // Removal returns true once and false after that, and the removal survives a restart.
        assertTrue(sdk().removeCacheAccount("alice"));
        assertFalse(sdk().removeCacheAccount("alice"));
        // The server set before the restart is still in the environment afterwards.
        assertEquals("s1", new JSONObject(SDKEnvironment.getInstance().toJSONString()).getString("SERVER_SERIAL"));

        restartSdk();
        assertArrayEquals(new String[] {"bob"}, sdk().getCacheAccounts());
    }

    /** Opened as the floating menu opens it. */
    private UserCenterActivity userCenter() {
        // NEW_TASK is needed because the activity is started from the application context.
        Intent intent = new Intent(game.getApplicationContext(), UserCenterActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
    }

    @Test
    public void userCenterShowsTheAccountAndReportsSwitchAndLogout() throws Exception {
        startSdk();
        webLogin("alice");
        Got switched = new Got();
        sdk().setSwitchUserAccountListener(switched);
        UserCenterActivity center = userCenter();
        assertTrue(text(center, "user_center_name").contains("alice"));
        assertTrue(text(center, "user_center_nick").contains("nick_alice"));

        view(center, "user_center_switch").performClick();
        signInOnPage(loginPage(game), "bob");
        // A switch started in the user center reaches the switch listener exactly once, unlike
        // switchAccount.
        assertEquals(1, switched.calls);
        assertEquals("bob", switched.user.getName());
        assertTrue(center.isFinishing());
        // After the switch the ball is shown on the game again.
        waitFor("the ball on the game", () -> latestPopup() != null && latestPopup().isShowing());

        center = userCenter();
        assertTrue(text(center, "user_center_name").contains("bob"));
        view(center, "user_center_logout").performClick();
        // A logout from the user center is reported through onUserAccountLogout, unlike a logout
        // the game starts itself.
        waitFor("onUserAccountLogout", () -> logoutReports == 1);
        assertFalse(sdk().isLogin());
        assertTrue(center.isFinishing());
    }
}
