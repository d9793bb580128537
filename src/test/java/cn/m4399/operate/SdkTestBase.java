/*
 * Base for the SDK tests under Robolectric. Before each test it starts OpenApiServer, clears it,
 * registers one game with gameConfig() and builds an Activity to act as the game. Tests call
 * startSdk(), which sets the config and calls init, then block in waitFor(), which keeps running
 * the main looper until a condition holds. After each test it waits for HTTP requests still
 * running, clears the static login and destroys OperateCenter, so state from one test does not
 * reach the next.
 */
package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.stub.server.OpenApiServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the server stand-in with one game and plays the game's part: config, init, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String GAME_KEY = "40027";

    protected OpenApiServer server;
    protected Activity game;
    /**
     * Null until onInitFinished arrives; startSdk waits for it to change.
     */
    protected Boolean initLogined;
    protected User initUser;
    /**
     * Counts onUserAccountLogout calls; nothing here resets it.
     */
    protected int logoutReports;

    @Before
    public void startServerAndGame() throws Exception {
        server = OpenApiServer.get();
        server.start();
        // reset() comes after start(), so the game below is the only one this test begins with.
        server.reset();
        server.registerGame(GAME_KEY, gameConfig());
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A request counts as in flight while any thread's stack holds an AsyncHttpRequest frame. The
     * wait ends only when none is left and the main looper is idle.
     */
    @After
    public void destroySdk() {
        // Answers still on their way reach the SDK now, not the next test after destroy().
        waitFor("requests in flight", () -> shadowOf(Looper.getMainLooper()).isIdle()
                && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                        .noneMatch(f -> f.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")));
        // A new process would start logged out; here the login flag is static and outlives the test.
        AccountCenter.clearCurrentAccount();
        // destroy() runs last, after the wait and the cleared login, so no answer or login flag
        // reaches the next test.
        OperateCenter.getInstance().destroy();
    }

    /**
     * waitForConfig recognises this config by client_id "cid-40027", so the two must agree.
     */
    protected JSONObject gameConfig() throws Exception {
        return new JSONObject().put("client_id", "cid-40027").put("key", "union-40027")
                .put("name", "测试游戏").put("money_name", "元宝").put("money_rate", "10")
                .put("forums_id", 123).put("game_store_url", "http://api.operate.example/box.html")
                .put("is_autoupdate", "0").put("isShowPopWindow", "1")
                .put("pay_config", new JSONObject().put("channels", "alipay"));
    }

    /** As a game starts the SDK: config, setConfig, init; waits for onInitFinished. */
    protected void startSdk() {
        // Reset so that waitFor sees this start's onInitFinished and not a previous one.
        initLogined = null;
        OperateCenterConfig config = new OperateCenterConfig.Builder(game).setGameKey(GAME_KEY).build();
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isLogined, User user) {
                initLogined = isLogined;
                initUser = user;
            }

            public void onUserAccountLogout() {
                logoutReports++;
            }
        });
        waitFor("onInitFinished", new Callable<Boolean>() {
            public Boolean call() {
                return initLogined != null;
            }
        });
    }

    /** A new start of the game: destroy, then setConfig and init again. */
    protected void restartSdk() {
        // Only OperateCenter is destroyed. Files and preferences written during the test stay, so
        // what an earlier start kept is still there.
        OperateCenter.getInstance().destroy();
        startSdk();
    }

    /** Waits for the online config: the client_id that the server holds for the game. */
    protected static void waitForConfig() {
        // The constant comes first in equals, so a null client id before the config arrives counts
        // as not ready.
        waitFor("game-config", () -> "cid-40027".equals(
                SDKEnvironment.getInstance().getGameInfo().getClientId()));
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // 15 s in nanoseconds: 15 × 10^9.
        long end = System.nanoTime() + 15000000000L;
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    fail("timed out waiting for " + what);
                }
                // Each pass idles the looper and then sleeps 10 ms, so background threads such as
                // HTTP workers can finish and post their results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle after the condition holds runs anything posted together with the
            // result.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            // fail() throws an AssertionError, which is an Error and passes this catch untouched.
            // Only exceptions from the condition or the sleep are wrapped.
            throw new AssertionError(e);
        }
    }
}
