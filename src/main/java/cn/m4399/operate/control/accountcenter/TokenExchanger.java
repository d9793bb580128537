/*
 * Exchanges a saved old token for a new session. updateToken reads a Base64 value from the
 * yj_sdk_config preferences, takes its last 32 characters as the token and posts it to the server.
 * A valid reply is stored as the environment's UserInfo and sets the login flag. The preferences
 * are wiped once the attempt starts, so the token is read at most once, and the given Runnable
 * runs exactly once on every path: after the exchange ends, or at once when there is no token.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.thirdparty.codec.binary.Base64;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class TokenExchanger {

	private static final String TAG = "TokenExchanger";

	private Context mAppContext;

	/**
	 * The context argument is not used; the app context always comes from the OperateCenter
	 * config.
	 */
	public TokenExchanger(Context context) {
		this.mAppContext = OperateCenter.getInstance().getConfig().getAppContext();
	}

	/**
	 * @param onUpdated 旧token换取结束（或无旧token）后运行
	 */
	public void updateToken(Runnable onUpdated) {
		String token = null;
		SharedPreferences ps = null;
		try {
			ps = mAppContext.getSharedPreferences("yj_sdk_config",
					Context.MODE_PRIVATE);
			String userInfo = ps.getString("userinfo", null);
			// Example: a decoded string of 40 characters yields characters 8 to 39 as the token; a
			// string shorter than 32 throws, and the catch turns that into a null token.
			String decodedStr = new String(Base64.decodeBase64(userInfo));
			token = decodedStr.substring(decodedStr.length() - 32,
					decodedStr.length());
		} catch (Exception e) {
			FtnnLog.w(TAG, "Unable to read old sdk token");
		}

		// 网络请求换取新token
		if (token != null) {
			exchangeToken(token, onUpdated);
		} else {
			onUpdated.run();
		}

		// Runs right after the request starts; the token is already held in a local variable, so
		// clearing does not affect it, and commit writes synchronously.
		if (ps != null) {
			ps.edit().clear().commit();
		}
	}

	private void exchangeToken(final String oldToken, final Runnable onUpdated) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", SDKEnvironment.getInstance().toJSONString());
		params.put("accessToken", oldToken);
		FtnnLog.v(TAG, "exchangeToken requested");
		client.post("https://api.example/openapi/oauth-migrate.html", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (response != null
						&& response.optString("code").equals("100")) {
					JSONObject result = response.optJSONObject("result");
					parseUserInfo(result);
				} else {
					FtnnLog.d(TAG, "Unable to exchange token...");
					FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
							+ ", response=" + response + "]");
				}
				// Runs whether or not the code was 100, so the caller always continues after the
				// reply.
				onUpdated.run();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.d(TAG, "Unable to exchange token...");
				FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
						+ ", errorResponse=" + errorResponse + "]");
				onUpdated.run();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.d(TAG, "Unable to exchange token...");
				FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
						+ ", responseString=" + responseString + "]");
				onUpdated.run();
			}
		});
	}

	private void parseUserInfo(JSONObject userInfo) {
		// Both state and uid must be non-empty; otherwise the reply is ignored and the login flag
		// is left unchanged.
		if ((!StringUtils.isEmpty(userInfo.optString("state")))
				&& (!StringUtils.isEmpty(userInfo.optString("uid")))) {
			storeUserInfo(new UserInfo(userInfo, SDKEnvironment.getInstance()
					.getUserInfo().getServer()));
			AccountCenter.setLogin(true);
		}
	}

	private void storeUserInfo(UserInfo userInfo) {
		SDKEnvironment.getInstance().setUserInfo(userInfo);
	}
}
