/*
 * Polls the app's own process importance to decide whether it is active, and posts each reported
 * change as a form-encoded action, with the device JSON, to a collection endpoint. `run()` is
 * meant to be called repeatedly. The state lives in the static `mCurrState`: screen events are
 * written into it through `setCurrState`, and `run` reads and advances it. Each reported state is
 * also copied into `HeartBeat.GameState`, which decides whether heartbeats are sent.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GameStateWatcher implements Runnable {

	protected static final String TAG = "GameStateWatcher";
	/**
	 * Static, so a `setCurrState` call on any instance changes what every instance's `run` sees.
	 * Its starting value makes the first `run` report the launch.
	 */
	static String mCurrState = "APP_DID_FINISH_LAUNCHING";
	public static int GAME_STATE_WATCHER_INTERVAL = 5;
	private Context mContext;
	private ActivityManager mAm;
	/**
	 * Changed only in `run`. While it is true, `getAppState` reports inactive whatever the process
	 * importance is.
	 */
	private boolean screenOff;

	public GameStateWatcher(Context context) {
		mContext = context;
		mAm = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
	}

	public void setCurrState(String state) {
		mCurrState = state;
	}

	private final String getAppState() {
		if (screenOff)
			return "APP_WILL_RESIGN_ACTIVE";

		// If no running process matches the package name, this stays 0. No case below matches 0,
		// so it falls through to the final inactive return.
		int importance = 0;
		for (ActivityManager.RunningAppProcessInfo appProcess : mAm.getRunningAppProcesses())
			if (appProcess.processName.equals(mContext.getPackageName())) {
				importance = appProcess.importance;
				break;
			}

		// process importance: foreground, perceptible, visible / service, background, empty
		switch (importance) {
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
			return "APP_DID_BECOME_ACTIVE";
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
			return "APP_WILL_RESIGN_ACTIVE";
		}

		// Reached for any importance not listed above, such as 0 when the process was not found.
		return "APP_WILL_RESIGN_ACTIVE";
	}

	@Override
	public void run() {
		if (mCurrState.equals("APP_DID_FINISH_LAUNCHING")) {
			notifyLaunchState();
		} else if (mCurrState.equals(MARCO.SCREEN_OFF)) {
			screenOff = true;
			notifyHaltState();
		} else if (mCurrState.equals(MARCO.SCREEN_UNLOCK)) {
			screenOff = false;
			String cmd = getAppState();
			if (cmd.equals("APP_DID_BECOME_ACTIVE"))
				notifyReactiveState();
			else {
				mCurrState = "APP_WILL_RESIGN_ACTIVE";
			}
		} else {
			// Ordinary polling posts only on a change. For example, stored active with the process
			// now in the background posts `APP_WILL_RESIGN_ACTIVE` and stores it, and the next
			// background pass posts nothing.
			String cmd = getAppState();
			if (!mCurrState.equals(cmd)) {
				notifyStateChanged(cmd);
				// Assigned after posting, so the log in `notifyStateChanged` prints the old state
				// before the arrow and the new one after it.
				mCurrState = cmd;
			}
		}
	}

	private void notifyLaunchState() {
		notifyStateChanged("APP_DID_FINISH_LAUNCHING");
		mCurrState = "APP_DID_BECOME_ACTIVE";
	}

	private void notifyHaltState() {
		notifyStateChanged("APP_WILL_RESIGN_ACTIVE");
		mCurrState = "APP_WILL_RESIGN_ACTIVE";
	}

	private void notifyReactiveState() {
		notifyStateChanged("APP_DID_BECOME_ACTIVE");
		mCurrState = "APP_DID_BECOME_ACTIVE";
	}

	private void notifyHeartbeatTask(String cmd) {
		HeartBeat.GameState = cmd;
	}

	/**
	 * Updates the heartbeat gate before the network call, so the gate changes even if the post
	 * fails. The request blocks the calling thread, and a failure is only printed; callers still
	 * advance `mCurrState`.
	 */
	private void notifyStateChanged(String cmd) {
		// notification HeartBeat listener when app active/deactive
		notifyHeartbeatTask(cmd);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				"https://api.example/openapi/collect.html");

		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("action", cmd));
			params.add(new BasicNameValuePair("device", SDKEnvironment
					.getInstance().toJSONString()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// execute request
			HttpResponse rsp = httpClient.execute(httpPost);
			if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				FtnnLog.v(TAG, mCurrState + "====>" + cmd + ": "
						+ EntityUtils.toString(rsp.getEntity()) + " at "
						+ System.currentTimeMillis());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A new client is created for each post and its connections are closed here, on
			// success or failure.
			httpClient.getConnectionManager().shutdown();
		}
	}

}
