package cn.m4399.operate.control.initilize;

import android.content.Context;

import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.TokenExchanger;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

public class OpeInitilizer {

	protected static final String TAG = "OpeInitilizer";

	private TokenExchanger mTokenExchanger;
	private LoginValidator mLoginValidator;
	private SdkConfigProvider mSdkConfigProvider;

	public OpeInitilizer(Context appContext) {
		mTokenExchanger = new TokenExchanger(appContext);
		mLoginValidator = new LoginValidator();
		mSdkConfigProvider = new SdkConfigProvider(appContext);
	}

	/**
	 * Config loading and the token update are started here; login validation follows the token
	 * update.
	 */
	public void initilize(final OnSdkInitFinishedListener sdkInitedListener) {
		// initilize SDK's config
		mSdkConfigProvider.init(true,
				new SdkConfigProvider.OnSdkConfigInitedListener() {

					@Override
					public void onSuccess(JSONObject sdkConfig) {
						sdkInitedListener.onConfigInited(sdkConfig);
					}

					@Override
					public void onFailure() {
						// The listener is not told of this failure, so onConfigInited does not
						// fire for this call.
						FtnnLog.i(TAG, "Failed to pre-init sdk config...");
					}
				});

		// The login is validated after the old token is exchanged, so that it checks the new state.
		mTokenExchanger.updateToken(new Runnable() {
			@Override
			public void run() {
				sdkInitedListener.onTokenInited();
				validate(sdkInitedListener);
			}
		});
	}

	private void validate(final OnSdkInitFinishedListener sdkInitedListener) {
		// validate login state and user's information if needed
		mLoginValidator.validate(true,
				new LoginValidator.OnValidatedListener() {

					@Override
					public void onValidatePass(User user) {
						sdkInitedListener.onLoginStateInited(true, user);
					}

					@Override
					public void onValidateFail(String resultUrl) {
						// A failed validation passes an empty User instead of null.
						sdkInitedListener.onLoginStateInited(false, new User());
					}
				});
	}

	public interface OnSdkInitFinishedListener {
		public void onConfigInited(JSONObject sdkConfig);

		public void onTokenInited();

		public void onLoginStateInited(boolean validatePass, User user);
	}
}
