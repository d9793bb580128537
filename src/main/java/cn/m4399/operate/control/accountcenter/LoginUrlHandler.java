/*
 * Receives the login page's JSON result from WebView JavaScript and hands it to
 * LoginHelper.onLoginFinished.
 */
package cn.m4399.operate.control.accountcenter;

import android.webkit.JavascriptInterface;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUrlHandler {

	protected static final String TAG = "LoginUrlHandler";
	
	/**
	 * The JavascriptInterface annotation exposes this to page script. A null or unparsable
	 * response leaves json null and produces no callback at all. Code 100 builds a UserInfo from
	 * the result object with the current server and its account_type; any other code reports an
	 * OAuth2 access failure with a null user.
	 */
	@JavascriptInterface
	public void parseLoginResponse(String response) {
		FtnnLog.v(TAG, "parseLoginResponse: " + response);
		JSONObject json = null;
		if (response != null) {
			try {
				json = new JSONObject(response);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (json != null) {// 直接登录的情况
			if (json.optString("code").equals("100")) {
				UserInfo userInfo = new UserInfo(json.optJSONObject("result"),
						SDKEnvironment.getInstance().getUserInfo().getServer());
				
				// 分析account_type
				String accountType = json.optJSONObject("result").optString("account_type");
				userInfo.setAccountType(accountType);
				
				onLoginFinished(true, MARCO.LOGIN_SUCCESS, userInfo);
			} else {// 直接登录失败
				onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
			}
		}
	}
	
	private void onLoginFinished(boolean successfully, int resultCode, UserInfo user){
		LoginHelper.onLoginFinished(successfully, resultCode, user);
	}
}
