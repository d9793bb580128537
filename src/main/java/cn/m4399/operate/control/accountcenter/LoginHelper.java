/*
 * Runs the login flow. LoginValidator first checks the stored session on the server: a pass
 * reports success at once, a fail that carries a URL opens LoginActivity on that URL, and any
 * other fail reports an unknown error. The page's result comes back through the static
 * onLoginFinished, which LoginUrlHandler calls, so the caller's listener is held in a static field
 * that both paths share.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnLog;

public class LoginHelper {

	protected static final String TAG = "LoginHelper";

	private LoginValidator mLoginValidator = new LoginValidator();
	/**
	 * Starts as a no-op and is replaced only by a non-null listener, so a login without a listener
	 * reports to the last listener given.
	 */
	private static OperateCenter.OnLoginFinishedListener mListener = new OperateCenter.OnLoginFinishedListener() {
		@Override
		public void onLoginFinished(boolean isSuccessful, int resultCode,
				User userInfo) {

		}
	};

	public void login(final Context context, OperateCenter.OnLoginFinishedListener listener) {
		if (listener != null) {
			mListener = listener;
		}
		mLoginValidator.validate(false, new LoginValidator.OnValidatedListener() {
			@Override
			public void onValidatePass(User user) {
				mListener.onLoginFinished(true, MARCO.LOGIN_SUCCESS, user);
				AccountCenter.setLogin(true);
			}

			@Override
			public void onValidateFail(String resultUrl) {
				// A non-null value comes from the validator's 99 or 98 server codes and is used as
				// the page to load.
				if (resultUrl != null) {
					oauth2Login(context, resultUrl);
				} else {
					mListener.onLoginFinished(false, MARCO.LOGIN_FAILED_ERROR_UNKNOWN, new User());
				}
			}
		});
	}

	// 打开登录页进行认证登录
	private void oauth2Login(Context context, String loginUrl) {
		FtnnLog.v(TAG, "oauth2Login: " + loginUrl);
		// No new-task flag is set, so context should be an Activity.
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("login_url", loginUrl);
		context.startActivity(intent);
	}


	/**
	 * On success the user info is stored and its name cached before the flag and listener fire, so
	 * getCurrentAccount already returns the new user inside the callback; userInfo is read only on
	 * success and may be null otherwise.
	 */
	public static void onLoginFinished(boolean successful, int resultCode,
			UserInfo userInfo) {
		if (successful) {
			FtnnLog.v(TAG, userInfo);
			SDKEnvironment.getInstance().setUserInfo(userInfo);
			AccountProvider.getInstance().addAccount(userInfo.getName());
			AccountCenter.setLogin(true);
			FtnnLog.v(TAG, "onLoginFinished: " + userInfo);
			mListener.onLoginFinished(
					true,
					MARCO.LOGIN_SUCCESS,
					new User(userInfo.getUid(), userInfo.getName(), userInfo.getNick(), userInfo
							.getState()));
		} else {
			mListener.onLoginFinished(false, resultCode, new User());
		}
	}
}
