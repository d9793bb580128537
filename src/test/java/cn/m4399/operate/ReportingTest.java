/*
 * Checks the reporting that runs on a thread named DataCollector with its own looper: the launch
 * action, heartbeats over time, and the screen-off and user-present broadcasts that switch the
 * reported state. Time moves only through Robolectric's system clock, and the collector's looper
 * is run by hand. A report therefore appears only once advance() has let its delay pass. The
 * second test checks that destroy() ends that thread, stops the posts, dismisses the popup shown
 * after login, and leaves a fresh OperateCenter with no config.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.control.collect.GameStateWatcher;
import cn.m4399.operate.control.collect.HeartBeat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class ReportingTest extends GameBoxTestBase {

    /** The looper of the newest live DataCollector thread. */
    private static Looper collector() {
        // Several DataCollector loopers can exist after restarts. Dead threads are skipped, and
        // the highest thread id is taken as the newest.
        Looper found = null;
        for (Looper l : ShadowLooper.getAllLoopers()) {
            Thread t = l.getThread();
            if ("DataCollector".equals(t.getName()) && t.isAlive()
                    && (found == null || t.getId() > found.getThread().getId())) {
                found = l;
            }
        }
        // Null when no such thread is alive, which is why the first test waits for a non-null
        // value before idling.
        return found;
    }

    /** Moves the clock on and lets the collector's thread run what has come due. */
    private static void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // idle() runs only tasks whose time has come, so the clock must move before the looper
        // runs.
        shadowOf(collector()).idle();
    }

    private List<String> actions() {
        List<String> list = new ArrayList<String>();
        for (Map<String, String> m : server.collected()) {
            list.add(m.get("action"));
        }
        return list;
    }

    private void broadcast(String action) {
        game.getApplicationContext().sendBroadcast(new Intent(action));
        // The condition is always true, so this runs the main looper once, which delivers the
        // broadcast to receivers registered there.
        waitFor(action, () -> true);
    }

    @Test
    public void collectsLaunchHeartbeatsAndScreenStates() {
        new GameStateWatcher(game).setCurrState("APP_DID_FINISH_LAUNCHING"); // as in a new process
        startSdk();
        waitFor("collector", () -> collector() != null);
        // Runs what was already queued when the collector started; the launch action is the only
        // post expected.
        shadowOf(collector()).idle();
        assertEquals(Arrays.asList("APP_DID_FINISH_LAUNCHING"), actions());
        advance(HeartBeat.HEART_BEAT_INTERVAL);
        assertEquals(Arrays.asList("APP_DID_FINISH_LAUNCHING", "APP_HEARTBEAT"), actions());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // The watcher interval lets the screen-off state be seen. The two heartbeat intervals
        // after it add no heartbeat to the list, so heartbeats pause while the screen is off.
        advance(GameStateWatcher.GAME_STATE_WATCHER_INTERVAL);
        advance(HeartBeat.HEART_BEAT_INTERVAL * 2);
        assertEquals(Arrays.asList("APP_DID_FINISH_LAUNCHING", "APP_HEARTBEAT",
                "APP_WILL_RESIGN_ACTIVE"), actions());

        broadcast(Intent.ACTION_USER_PRESENT); // the game is in front
        advance(GameStateWatcher.GAME_STATE_WATCHER_INTERVAL);
        // Once the game is in front, the state change is posted first and heartbeats resume on the
        // next interval.
        advance(HeartBeat.HEART_BEAT_INTERVAL);
        assertEquals(Arrays.asList("APP_DID_FINISH_LAUNCHING", "APP_HEARTBEAT",
                "APP_WILL_RESIGN_ACTIVE", "APP_DID_BECOME_ACTIVE", "APP_HEARTBEAT"), actions());
    }

    @Test
    public void destroyStopsReportingRemovesTheBallAndForgetsTheSetup() throws Exception {
        startSdk();
        waitForConfig();
        login("leaver");
        waitFor("ball", () -> latestPopup() != null);
        Looper looper = collector();
        OperateCenter old = OperateCenter.getInstance();
        old.destroy();
        // Waits up to 5 s for the collector thread to end after destroy().
        looper.getThread().join(5000);
        assertFalse(looper.getThread().isAlive());
        int posts = server.collected().size();
        // A further minute on the clock adds no posts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertEquals(posts, server.collected().size());
        assertFalse(latestPopup().isShowing());
        // After destroy(), getInstance() builds a new object, and that object has no config set.
        assertNotSame(old, OperateCenter.getInstance());
        assertNull(OperateCenter.getInstance().getConfig());
    }
}
