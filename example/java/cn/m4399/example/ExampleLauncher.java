// Example launcher: runs ExampleGameActivity under Robolectric against the server stand-in and prints
// what the SDK reported. Run it with the README's example command. Not part of the SDK.
package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.stub.server.OpenApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs on Robolectric so the activity and its main looper execute on the JVM: the test starts the
 * server, registers the game, drives the activity and prints what both sides saw.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        OpenApiServer server = OpenApiServer.get();
        server.start();
        // Registered under ExampleGameActivity.GAME_KEY, the key the activity puts in its config.
        server.registerGame(ExampleGameActivity.GAME_KEY, new JSONObject()
                .put("client_id", "example-client").put("key", "example-union").put("name", "示例游戏")
                .put("money_name", "元宝").put("money_rate", "10").put("forums_id", 1)
                .put("game_store_url", "http://api.operate.example/box.html")
                .put("is_autoupdate", "0").put("isShowPopWindow", "1")
                .put("pay_config", new JSONObject()));
        // The server is stopped in finally, even when setup or the wait throws.
        try {
            ActivityController<ExampleGameActivity> controller =
                    Robolectric.buildActivity(ExampleGameActivity.class).setup();
            ExampleGameActivity game = controller.get();
            // Deadline 20 s ahead. Once it passes, the loop ends and the printout says "nothing
            // within 20 s" if no report arrived.
            long end = System.currentTimeMillis() + 20000;
            // Waits for onInitFinished and for the launch report that the online config starts.
            while ((game.reports.isEmpty() || server.collected().isEmpty())
                    && System.currentTimeMillis() < end) {
                // Idling the main looper runs the callbacks posted to it, and the 10 ms sleep
                // gives background work time between idles.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("SDK " + cn.m4399.operate.OperateCenter.getInstance().getVersion()
                    + " reported: " + (game.reports.isEmpty() ? "nothing within 20 s" : game.reports)
                    + "; the server received collect " + server.collected());
            // destroy reaches ExampleGameActivity.onDestroy, which shuts the SDK down before the
            // server stops.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
