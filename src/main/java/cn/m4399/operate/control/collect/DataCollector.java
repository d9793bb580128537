/*
 * Runs two periodic tasks on one background HandlerThread. GameStateWatcher runs at once and then
 * every GAME_STATE_WATCHER_INTERVAL seconds; HeartBeat runs first after one HEART_BEAT_INTERVAL
 * and then at that period. Screen-off and user-present broadcasts set the watcher's current state.
 * start and finalize form a pair: start does nothing while a thread exists, and finalize
 * unregisters the receiver, drops pending runs and ends the thread, after which start can run
 * again.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import cn.m4399.operate.provider.MARCO;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * 数据搜集：在后台线程定时运行 GameStateWatcher 和 HeartBeat，并把熄屏、解锁交给 GameStateWatcher。
 */
public class DataCollector {

    protected static final String TAG = "DataCollector";

    private final Context mAppContext;
    private final GameStateWatcher mStateWatcher;
    private final HeartBeat mHeartBeat;
    private HandlerThread mThread;
    private Handler mHandler;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a Handler, so this runs on the main thread, not on the collector
            // thread.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mStateWatcher.setCurrState(MARCO.SCREEN_OFF);
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mStateWatcher.setCurrState(MARCO.SCREEN_UNLOCK);
            }
        }
    };

    public DataCollector(Context appContext) {
        mAppContext = appContext;
        mStateWatcher = new GameStateWatcher(appContext);
        mHeartBeat = new HeartBeat(appContext);
    }

    public synchronized void start(JSONObject config) {
        if (mThread != null) {
            return;
        }
        // The config is only logged here; the intervals come from the task classes' constants.
        FtnnLog.d(TAG, "start collecting, config: " + config);
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(repeat(mStateWatcher, GameStateWatcher.GAME_STATE_WATCHER_INTERVAL));
        // Intervals are in seconds, and the 1000L factor makes the millisecond product a long.
        mHandler.postDelayed(repeat(mHeartBeat, HeartBeat.HEART_BEAT_INTERVAL),
                HeartBeat.HEART_BEAT_INTERVAL * 1000L);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mAppContext.registerReceiver(mScreenReceiver, filter);
    }

    private Runnable repeat(final Runnable task, final int intervalSeconds) {
        return new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next run is posted only after task returns, so the gap counts from the end
                // of one run to the start of the next.
                mHandler.postDelayed(this, intervalSeconds * 1000L);
            }
        };
    }

    /**
     * 停止搜集：注销广播并结束后台线程
     */
    @Override
    public synchronized void finalize() {
        // Returning here avoids unregistering a receiver that is not registered, which Android
        // rejects with IllegalArgumentException.
        if (mThread == null) {
            return;
        }
        mAppContext.unregisterReceiver(mScreenReceiver);
        // A null token removes every pending run, so the repeating tasks stop posting themselves
        // again.
        mHandler.removeCallbacksAndMessages(null);
        mThread.quit();
        // Clearing mThread lets a later start create a fresh thread and register the receiver
        // again.
        mThread = null;
    }
}
