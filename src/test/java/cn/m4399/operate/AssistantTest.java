/*
 * Tests the floating ball and its menu. After a login through the game box the ball is an
 * FTPopWindow on the game's window token, docked at the left edge halfway down the screen. Touches
 * dispatched to SDKPopContentView drag the ball, dock it and open the menu on the side away from
 * the edge. Server config flags decide whether the ball and its forum entry appear. The forum
 * entry either opens the game box with the account's token or shows a hint leading to a web page.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import cn.m4399.operate.control.assitant.FTPopWindow;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AssistantTest extends GameBoxTestBase {

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        waitFor("touch", () -> true);
    }

    private static void tap(View v) {
        // Down and up at the same point cross no slop, so the view treats the gesture as a click.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
    }

    /**
     * The root view's layout params are the popup window's params, which hold its x, y and token.
     */
    private static WindowManager.LayoutParams at(PopupWindow w) {
        return (WindowManager.LayoutParams) w.getContentView().getRootView().getLayoutParams();
    }

    private static void assertBackground(String name, View v) {
        // Compares the drawable resource id the background was inflated from.
        assertEquals(FtnnRes.RDrawable(name), shadowOf(v.getBackground()).getCreatedFromResId());
    }

    private View item(String id) {
        return latestPopup().getContentView().findViewById(FtnnRes.RId(id));
    }

    @Test
    public void ballShowsAfterLoginDocksOpensItsMenuAndGoesOnLogout() {
        startSdk();
        waitForConfig();
        assertNull(latestPopup()); // not logged in
        login("baller");
        PopupWindow ball = latestPopup();
        SDKPopContentView view = (SDKPopContentView) ball.getContentView();
        assertTrue(ball instanceof FTPopWindow && ball.isShowing());
        assertEquals(game.getWindow().getDecorView().getWindowToken(), at(ball).token);
        int w = view.getWidth(), y = game.getResources().getDisplayMetrics().heightPixels / 2;
        assertEquals(0, at(ball).x);
        assertEquals(y, at(ball).y);

        tap(view); // docked left: the menu opens on its right
        PopupWindow menu = latestPopup();
        assertTrue(menu != ball && menu.isShowing());
        // With the ball docked at x = 0, the menu starts at the ball's right edge, x = w.
        assertEquals(w, at(menu).x);
        assertBackground("m4399_ope_pop_bg", menu.getContentView());

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // From (10, 10) to (250, 60) gives dx 240 and dy 50, which exceeds the slop, so the menu
        // closes and the ball follows.
        touch(view, MotionEvent.ACTION_MOVE, 250, 60);
        assertFalse(menu.isShowing());
        assertEquals(240, at(ball).x);
        assertEquals(y + 50, at(ball).y);
        touch(view, MotionEvent.ACTION_UP, 250, 60); // nearest edge: right
        int right = game.getResources().getDisplayMetrics().widthPixels - w;
        // Only x snaps to screen width minus w; y keeps the dragged value.
        assertEquals(right, at(ball).x);
        assertEquals(y + 50, at(ball).y);

        tap(view);
        menu = latestPopup();
        // The menu's right edge meets the ball's left edge.
        assertEquals(right, at(menu).x + menu.getContentView().getWidth());
        assertBackground("m4399_ope_pop_bg_right", menu.getContentView());
        // Hide closes the menu and puts the ball into the SLIENT state, but the ball stays on
        // screen.
        item("pop_window_list_hide").performClick();
        assertFalse(menu.isShowing());
        assertEquals(0.5f, view.getAlpha(), 0f); // STATUS.SLIENT
        assertTrue(ball.isShowing());

        Object[] out = new Object[1];
        OperateCenter.getInstance().logout((ok, code) -> out[0] = code);
        waitFor("logout", () -> out[0] != null);
        // Logging out removes the ball.
        assertFalse(ball.isShowing());
    }

    @Test
    public void noBallWhenSwitchedOffAndNoCircleWithoutForum() throws Exception {
        // isShowPopWindow "0" means no ball appears after login.
        server.registerGame(GAME_KEY, gameConfig().put("isShowPopWindow", "0"));
        startSdk();
        waitForConfig();
        login("quiet");
        assertNull(latestPopup());

        // With forums_id 0 the ball appears, but the circle entry and its divider are GONE.
        server.registerGame(GAME_KEY, gameConfig().put("forums_id", 0));
        restartSdk(); // the saved login is validated, then the config offers the ball
        waitFor("ball", () -> latestPopup() != null && latestPopup().isShowing());
        assertEquals(View.GONE, item("pop_window_list_circle").getVisibility());
        assertEquals(View.GONE, item("pop_window_line").getVisibility());
    }

    @Test
    public void circleOpensTheGameBoxForumOrLeadsToItsDownload() {
        startSdk();
        waitForConfig();
        login("fan");
        tap(latestPopup().getContentView());
        installApp("other.app", "com.m4399.gamecenter.action.FORUMS_DETAILS");
        item("pop_window_list_circle").performClick(); // no game box: the other app gets no token
        DialogCommon hint = (DialogCommon) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The hint's right button leads to a web page activity; the test builds it from the intent
        // it started.
        hint.findViewById(FtnnRes.RId("dialog_right_btn")).performClick();
        assertFalse(hint.isShowing());
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // as the system recreates it, with its saved state
        Activity page = Robolectric.buildActivity(CustomWebActivity.class, web).setup().recreate().get();
        assertEquals(1, ((ViewGroup) page.findViewById(1134100481)).getChildCount()); // one page
        WebView view = page.findViewById(FtnnRes.RId("custom_web_view"));
        assertEquals("http://api.operate.example/box.html", shadowOf(view).getLastLoadedUrl());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        // Once the game box answers the forum action, the intent goes to that package and carries
        // the config's forum id, the client id, the uid and the current access token.
        installGameBox("com.m4399.gamecenter.action.FORUMS_DETAILS");
        item("pop_window_list_circle").performClick();
        Intent forum = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        assertEquals("com.m4399.gamecenter", forum.getPackage());
        assertEquals(123, forum.getIntExtra("forums_id", 0));
        assertEquals("cid-40027", forum.getStringExtra("client_id"));
        assertEquals(String.valueOf(server.uidOf("fan")), forum.getStringExtra("uid"));
        String token = SDKEnvironment.getInstance().getUserInfo().getAccessToken();
        assertTrue(token.length() > 0);
        assertEquals(token, forum.getStringExtra("access_token"));
    }
}
