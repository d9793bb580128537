/*
 * Fronts the account features: login and logout are handed to LoginHelper and LogoutHelper, cached
 * account names go through AccountProvider, and current user details are read from the
 * SDKEnvironment singleton. One static login flag is shared by every instance and by the helpers,
 * which change it through setLogin. Each change posts a message to a main-thread handler that
 * shows or removes the PopWindowAssitant window, so that window work runs on the UI thread
 * whichever thread reports the result.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

public class AccountCenter {

	protected static final String TAG = "AccountManager";
	private static final int SHOW_ASSIS = 0;
	private static final int HIDE_ASSIS = 1;

	private SDKEnvironment mSdkEnv = SDKEnvironment.getInstance();

	private AccountProvider mAccountProvider;
	private LoginHelper mLoginHelper = new LoginHelper();
	
	private static boolean mIsLogin = false;
	

	/**
	 * Bound to the main looper so the pop window is created and disposed on the UI thread;
	 * returning false lets the Handler's own handleMessage run afterwards, which for a plain
	 * Handler does nothing.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ASSIS:
				PopWindowAssitant.getInstance().createPopWindow();
				break;
			case HIDE_ASSIS:
				PopWindowAssitant.getInstance().dispose();
				break;
			}
			return false;
		}
	});

	public AccountCenter(Context appContext) {
		mAccountProvider = AccountProvider.getInstance().init(appContext);
	}


	public void login(Context context, OperateCenter.OnLoginFinishedListener listener){
		mLoginHelper.login(context, listener);
	}

	public void logout(OperateCenter.OnLogoutFinishedListener listener){
		LogoutHelper.logout(listener);
	}
	

	public static boolean isLogin() {
		return mIsLogin;
	}
	
	/**
	 * A true value posts SHOW_ASSIS every time, even when already logged in, while false posts
	 * HIDE_ASSIS only on a true-to-false change, so repeated failures do not dispose the window
	 * again.
	 */
	static void setLogin(boolean logging){
		FtnnLog.i(TAG, "setLogin : " + logging);
		if (logging) {
			mIsLogin = logging;
			mainHandler.sendEmptyMessage(SHOW_ASSIS);
		} else {
			if (logging != mIsLogin){
				mainHandler.sendEmptyMessage(HIDE_ASSIS);
			}
			mIsLogin = logging;
		}
	}



	public void setServer(String serverStr) {
		mSdkEnv.setServer(serverStr);
		FtnnLog.v(TAG, "After server set, UserInfo: " + mSdkEnv.getUserInfo());
	}

	public boolean removeCacheAccount(String account){
		FtnnLog.v(TAG, "After account: " + account
				+ "removed, account list: " + mAccountProvider.getAccountsString());
		return mAccountProvider.removeAccount(account);
	}

	public String[] getCacheAccounts() {
		return AccountProvider.getInstance().getAccounts();
	}

	/**
	 * Clears the stored user info first, then drops the login flag, which hides the window only if
	 * the user was logged in.
	 */
	public static void clearCurrentAccount() {
		SDKEnvironment.getInstance().clearUserInfo();
		setLogin(false);
		FtnnLog.v(TAG, "After clean current account, UserInfo: "
				+ SDKEnvironment.getInstance().getUserInfo());
	}

	/**
	 * Builds a fresh User snapshot from the environment's current UserInfo; after
	 * clearCurrentAccount it reflects the cleared values.
	 */
	public User getCurrentAccount() {
		UserInfo userInfo = mSdkEnv.getUserInfo();
		return new User(userInfo.getUid(), userInfo.getName(), userInfo.getNick(),
				userInfo.getState());
	}
	
}
