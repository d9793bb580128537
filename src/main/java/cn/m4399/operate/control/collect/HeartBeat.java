/*
 * Posts an `APP_HEARTBEAT` action with the device JSON each time `run` is called. It posts only
 * while the shared `GameState`, which `GameStateWatcher` writes, reads as launched or active.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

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

public class HeartBeat implements Runnable {

	public static final String TAG = "HeartBeat";
	public static final int HEART_BEAT_INTERVAL = 10;

	/**
	 * Public and static, so `GameStateWatcher` can set it without holding an instance. The
	 * starting value lets heartbeats go out before the watcher reports anything.
	 */
	public static String GameState = "APP_DID_FINISH_LAUNCHING";

	public HeartBeat(Context context) {
	}

	@Override
	public void run() {
		// Any other value, for example `APP_WILL_RESIGN_ACTIVE` after the screen turns off, skips
		// the post entirely.
		if (GameState.equals("APP_DID_FINISH_LAUNCHING")
				|| GameState.equals("APP_DID_BECOME_ACTIVE"))
			heartBeat();
	}

	/**
	 * Blocks the calling thread. Non-200 responses are ignored, exceptions are only printed, and
	 * the per-call client is shut down in `finally`.
	 */
	private void heartBeat() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				"https://api.example/openapi/collect.html");

		try {
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			nvps.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
			nvps.add(new BasicNameValuePair("device", SDKEnvironment
					.getInstance().toJSONString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// execute request
			HttpResponse rsp = httpClient.execute(httpPost);
			if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				FtnnLog.v(TAG, EntityUtils.toString(rsp.getEntity())
						+ " at: " + System.currentTimeMillis());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
