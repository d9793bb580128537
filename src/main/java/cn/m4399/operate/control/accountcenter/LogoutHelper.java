/*
 * Logs the current user out: the local account is cleared at once, then the server is told
 * asynchronously and the result goes to the caller's listener. Nothing is sent when no state is
 * stored. The listener is kept in a static field that each call sets, so an overlapping logout
 * sends the earlier request's callback to the newer listener.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutHelper {

	protected static final String TAG = "LogoutHelper";
	private static final OperateCenter.OnLogoutFinishedListener NO_LISTENER = new OperateCenter.OnLogoutFinishedListener() {
		@Override
		public void onLogoutFinished(boolean successful, int resultCode) {

		}
	};
	private static OperateCenter.OnLogoutFinishedListener mListener = NO_LISTENER;

	public static void logout(OperateCenter.OnLogoutFinishedListener listener) {
		// 无监听器（切换账号时）不回调上一次调用者的监听器
		mListener = listener != null ? listener : NO_LISTENER;
		SDKEnvironment sdkEnv = SDKEnvironment.getInstance();
		// The state is read before clearCurrentAccount wipes the user info, because the request
		// below still needs it.
		String state = sdkEnv.getUserInfo().getState();
		if (StringUtils.isEmpty(state)) {// 还未登录，无需登出
			FtnnLog.v(TAG, "logout, not logging: " + sdkEnv.getUserInfo());
			mListener.onLogoutFinished(false, MARCO.LOGOUT_FAILED_NOT_LOGGING);
			return;
		}
		// The local session ends here whatever the server answers, so the callbacks below report
		// successful true on every path and carry the outcome only in resultCode.
		AccountCenter.clearCurrentAccount();
		
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("device", sdkEnv.toJSONString());
		params.put("state", state);
		FtnnLog.v(TAG, "logout normal params: " + params);
		client.post("https://api.example/openapi/oauth-out.html", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
						+ ", response=" + response + "]");
				if (response != null) {
					String code = response.optString("code");
					String result = response.optString("result");
					// Code 100 with result true is a normal logout; code 100 with any other result
					// maps to LOGOUT_FAILED_REPEATED.
					if ("100".equals(code)) {
						if (result.equals("true")) {
							mListener.onLogoutFinished(true,
									MARCO.LOGOUT_SUCCESS);
						} else {
							mListener.onLogoutFinished(true,
									MARCO.LOGOUT_FAILED_REPEATED);
						}
					} else if ("95".equals(code)) {// state不合法，要求重新登录
						mListener.onLogoutFinished(true,
								MARCO.LOGOUT_FAILED_NOT_LOGGING);
					} else {
						mListener.onLogoutFinished(true,
								MARCO.LOGOUT_FAILED_ERROR_UNKNOWN);
					}
				} else {
					mListener.onLogoutFinished(true,
							MARCO.LOGOUT_FAILED_ERROR_UNKNOWN);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
						+ ", responseString=" + responseString + "]");
				// Both failure overloads, for text and for JSON error bodies, report NO_NETWORK.
				mListener.onLogoutFinished(true, MARCO.NO_NETWORK);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
						+ ", errorResponse=" + errorResponse + "]");
				mListener.onLogoutFinished(true, MARCO.NO_NETWORK);
			}
		});
	}
}
