/*
 * Adds game-box helpers on top of SdkTestBase. installApp registers an activity answering an
 * intent action in Robolectric's package manager. login drives OperateCenter.login through
 * LoginActivity and answers the game-box request it makes with a refresh token from the test
 * server, expecting result 16. loginPage waits for the LoginActivity the game started and builds
 * it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.PopupWindow;

import cn.m4399.operate.ui.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The game box stand-in (an app answering its actions) and a login through it. */
public abstract class GameBoxTestBase extends SdkTestBase {

    protected void installGameBox(String action) {
        installApp("com.m4399.gamecenter", action);
    }

    /** An app whose activity answers the action. */
    protected void installApp(String packageName, String action) {
        // The activity is named after the package plus ".BoxActivity"; addActivityIfNotPresent
        // avoids adding it twice when installApp runs again.
        ComponentName activity = new ComponentName(packageName, packageName + ".BoxActivity");
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, new IntentFilter(action));
    }

    /** OperateCenter.login through the game box, which answers with the server's refresh token. */
    protected User login(String name) {
        installGameBox("com.m4399.gamecenter.action.OAUTH");
        final Object[] got = new Object[2];
        OperateCenter.getInstance().login(game, (ok, code, user) -> {
            got[0] = code;
            got[1] = user;
        });
        Activity login = loginPage(game);
        Intent data = new Intent().putExtra("refresh_token", server.issueRefreshToken(name))
                .putExtra("uid", server.uidOf(name)).putExtra("account_type", "4399");
        // Answers the request the login page started with RESULT_OK and the token, uid and account
        // type.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, data);
        waitFor("login", () -> got[0] != null);
        assertEquals(16, got[0]);
        return (User) got[1];
    }

    /** The LoginActivity that {@code from} started, set up as Android would. */
    protected static LoginActivity loginPage(Activity from) {
        ShadowActivity started = shadowOf(from);
        // peek only waits for a start to be recorded; getNextStartedActivity then takes it off the
        // queue.
        waitFor("LoginActivity", () -> started.peekNextStartedActivity() != null);
        Intent intent = started.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as Android would.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    protected static PopupWindow latestPopup() {
        // The most recently created popup in the application, either the ball or its menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
