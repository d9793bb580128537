/*
 * Checks whether the saved session is still valid by posting the device, state, code and cached
 * usernames to the server. The outcome goes to OnValidatedListener and also updates
 * AccountCenter's login flag; a pass replaces the environment's UserInfo with details from the
 * server. Each validate call sets mValOnly and mListener, which the asynchronous callbacks read,
 * so one instance should not run two validations at once. With mValOnly set, failures are mostly
 * silent, and a network error still passes when a state and code are cached.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginValidator {

	protected static final String TAG = "LoginValidator";
	
	private SDKEnvironment mSdkEnv;
	private boolean mValOnly;
	/**
	 * No-op default so callbacks can run before any listener is given; a null listener in validate
	 * keeps the previous one.
	 */
	private OnValidatedListener mListener = new OnValidatedListener() {
		
		@Override
		public void onValidatePass(User user) {		}
		@Override
		public void onValidateFail(String resultUrl) {		}
	};

	public LoginValidator() {
		mSdkEnv = SDKEnvironment.getInstance();
	}
	

	/**
	 * @param valOnly
	 *            只进行验证，不进行常规登录
	 * @param listener
	 */
	public void validate(boolean valOnly, OnValidatedListener listener) {
		mValOnly = valOnly;
		if (listener != null) {
			mListener = listener;
		}
		UserInfo info = SDKEnvironment.getInstance().getUserInfo();
		FtnnLog.v(TAG, "validate: to validate info: [ mValOnly: " + valOnly
				+ ", info: " + info + "]");
		// Only the validate-only case with no uid or state skips the server: it reports fail
		// directly, without clearing the login flag. Every other case, including a normal login
		// with nothing saved, asks the server, whose reply may supply a login URL.
		if (StringUtils.isEmpty(info.getUid()) || StringUtils.isEmpty(info.getState())) {
			if(valOnly){
				mListener.onValidateFail(null);
			} else {
				// 服务端验证：异步非阻塞
				validateOnServer();
			}
		} else {
			// 服务端验证：异步非阻塞
			validateOnServer();
		}

	}

	/**
	 * 服务端验证，异步非阻塞
	 */
	private void validateOnServer() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", SDKEnvironment.getInstance().toJSONString());
		params.put("state", mSdkEnv.getUserInfo().getState());
		params.put("code", mSdkEnv.getUserInfo().getCode());
		params.put("usernames", AccountProvider.getInstance().getAccountsString());
		params.put("topbar", "true");
		FtnnLog.v(TAG, "validateOnServer params: " + params);
		client.post("https://api.example/openapi/oauth.html", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				FtnnLog.d(TAG, "Validate login state success...");
				FtnnLog.v(TAG, "validateOnServer, onSuccess: [ statusCode="
						+ statusCode + ", response=" + response + "]");
				parseValResult(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.d(TAG, "Validate login state failed...");
				FtnnLog.v(TAG, "validateOnServer, onFailure: [ statusCode="
						+ statusCode + ", response=" + errorResponse + "]");
				onNetworkError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.d(TAG, "Validate login state failed...");
				FtnnLog.v(TAG, "validateOnServer, onFailure: [ statusCode="
						+ statusCode + ", responseString=" + responseString
						+ "]");
				onNetworkError();
			}
		});
	}
	
	/**
	 * 解析校验结果
	 * 
	 * @param result
	 */
	private void parseValResult(JSONObject result) {
		if (result != null) {
			String code = result.optString("code");
			JSONObject userJson = result.optJSONObject("result");
			// Code 100 with a result object passes; state, code, server and account type are kept
			// from the local UserInfo, while the other fields come from the server.
			if (code.equals("100") && userJson!=null) {// 验证成功
				String state = mSdkEnv.getUserInfo().getState();
				String codes = mSdkEnv.getUserInfo().getCode();
				// isNull guards turn a JSON null into an empty string for nick, bindedphone and
				// username; uid, avatar and token use optString as it is.
				String nick = userJson.isNull("nick") ? "" : userJson.optString("nick");
				String uid = userJson.optString("uid");
				String bindedphone = userJson.isNull("bindedphone") ? "" : userJson.optString("bindedphone");
				String uname = userJson.isNull("username") ? "" : userJson.optString("username");
				String server = mSdkEnv.getUserInfo().getServer();
				String avatar = userJson.optString("avatar_middle");
				String accessToken = userJson.optString("access_token");
				String accountType = mSdkEnv.getUserInfo().getAccountType();
					
				UserInfo userInfo = new UserInfo(state, codes, uname, nick, uid,
						bindedphone, server, avatar, accessToken, accountType);
				onValidatePass(userInfo);
			} else if (code.equals("99") || code.equals("98")) {
				onValidateFail(result.optString("result"));
			} else {
				onValidateFail(null);
			}
		} else {
			// A successful reply with no JSON body is handled like a failed request.
			onNetworkError();
		}
	}
	
	
	/**
	 * 验证通过
	 */
	private void onValidatePass(){
		onValidatePass(mSdkEnv.getUserInfo());
	}
	/**
	 * The flag is set before the UserInfo is replaced, and the listener receives a User built from
	 * the new info.
	 */
	private void onValidatePass(UserInfo userInfo){
		AccountCenter.setLogin(true);
		SDKEnvironment.getInstance().setUserInfo(userInfo);
		mListener.onValidatePass(new User(userInfo.getUid(),
				userInfo.getName(), userInfo.getNick(), userInfo.getState()));
	}
	
	
	/**
	 * 验证失败
	 */
	private void onValidateFail(String resultStr){
		AccountCenter.setLogin(false);
		if (!mValOnly) {
			mListener.onValidateFail(resultStr);
		}
	}
	
	
	/**
	 * Unlike onValidateFail, this tells the listener even in validate-only mode. Example: mValOnly
	 * true with a cached state and code passes on the old UserInfo; if either is missing, it fails
	 * with a null URL.
	 */
	private void onNetworkError(){
		
		// 服务器异常处理
		if (mValOnly && !StringUtils.isEmpty(mSdkEnv.getUserInfo().getState())
				&& !StringUtils.isEmpty(mSdkEnv.getUserInfo().getCode())) {
			onValidatePass();
		} else {
			AccountCenter.setLogin(false);
			mListener.onValidateFail(null);
		}
	}
	

	
	public interface OnValidatedListener{
		public void onValidatePass(User user);
		public void onValidateFail(String resultUrl);
	}
}
