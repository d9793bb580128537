/*
 * Gathers the SDK's shared constants: its version string, intent action names, screen event keys,
 * and integer status codes for networking, login, logout, update and payment. A static initializer
 * fills eMsgs, a SparseArray from status code to display message, looking up each message through
 * FtnnRes by resource name. Each message is therefore resolved once, when the class is first
 * loaded. Login codes sit at 16–19, update codes at 48–54 and pay codes at 66 and 68; the logout
 * codes are 32, 33, 35 and 2.
 */
package cn.m4399.operate.provider;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
*Constant defines and error description.
*/

public class MARCO {

	public static final String OPERATE_SDK_VERSION = "2.1.0.2";

	public static final String ACTION_OAUTH2_LOGIN = "com.ftnn.ftnnisdk.OAUTH2_LOGIN";
	public static final String ACTION_NAME_GAME_STORE_LOGIN= "com.m4399.gamecenter.action.OAUTH";
	public static final String ACTION_NAME_GAME_STORE_SWITCH_USER= "com.m4399.gamecenter.action.SWITCH_USER";
	public static final String ACTION_NAME_GAME_STORE_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
	
	/**
	 * Error code definition.
	 */
	public static final int NO_NETWORK = -2;
	/**
	 * FAILED and SUCCESS get no entry in eMsgs, so looking up -1 or 0 there returns null from
	 * SparseArray.get.
	 */
	public static final int FAILED = -1;
	public static final int SUCCESS = 0;

	// Login error code.
	public static final int LOGIN_SUCCESS = 16;
	public static final int LOGIN_FAILED_UNABLE_ACCESS_OAUTH2 = 17;
	public static final int LOGIN_FAILED_USER_CANCELLED = 18;
	public static final int LOGIN_FAILED_ERROR_UNKNOWN = 19;

	// Logout error code.
	public static final int LOGOUT_SUCCESS = 32;
	public static final int LOGOUT_FAILED_REPEATED = 33;
	public static final int LOGOUT_FAILED_NOT_LOGGING = 2;
	public static final int LOGOUT_FAILED_ERROR_UNKNOWN = 35;

	// Update error code.
	public static final int UPDATE_SUCCESS = 48;
	public static final int UPDATE_RESULT_NO_UPDATE = 49;
	public static final int UPDATE_RESULT_USER_CANCLLED = 50;
	public static final int UPDATE_RESULT_UPDATE_NOW = 51;
	public static final int UPDATE_RESULT_DOWNLOAD_SUCCESS = 52;
	public static final int UPDATE_RESULT_CHECK_ERROR = 53;
	public static final int UPDATE_RESULT_DOWNLOAD_ERROR = 54;

	// Pay error code.
	public static final int PAY_FAILED_INIT_ERROR = 66;
	public static final int PAY_FAILED_FETCH_TOKEN = 68;

	/**
	 * These are string keys, separate from the numeric status codes, and have no message in eMsgs.
	 */
	public static final String SCREEN_OFF = "SCREEN_OFF";
	public static final String SCREEN_UNLOCK = "SCREEN_UNLOCK";

	// Operate SDK status codes for string definition.
	public static SparseArray<String> eMsgs = new SparseArray<String>();
    /**
     * 1048576 is 1024 × 1024.
     */
    public static final int M = 1048576;
	static {
		// The keys passed to FtnnRes are resource names, not message text. eMsgs is public and not
		// final, so code elsewhere can add to or replace the map after this block runs.
		eMsgs.put(NO_NETWORK, FtnnRes.RStringStr("m4399_ope_no_network"));
		// Login error code.
		eMsgs.put(LOGIN_SUCCESS, FtnnRes.RStringStr("m4399_ope_login_success"));
		eMsgs.put(LOGIN_FAILED_ERROR_UNKNOWN, FtnnRes.RStringStr("m4399_ope_login_failed_error_known"));
		eMsgs.put(LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, FtnnRes.RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
		eMsgs.put(LOGIN_FAILED_USER_CANCELLED, FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));
		// Logout error code.
		eMsgs.put(LOGOUT_SUCCESS, FtnnRes.RStringStr("m4399_ope_logout_success"));
		eMsgs.put(LOGOUT_FAILED_REPEATED, FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
		eMsgs.put(LOGOUT_FAILED_NOT_LOGGING, FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
		eMsgs.put(LOGOUT_FAILED_ERROR_UNKNOWN, FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));
		// Update error code.
		eMsgs.put(UPDATE_SUCCESS, FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
		// Every update code from 48 to 54 gets a message, so any update status can be looked up
		// directly.
		eMsgs.put(UPDATE_RESULT_NO_UPDATE, FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
		eMsgs.put(UPDATE_RESULT_USER_CANCLLED, FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
		eMsgs.put(UPDATE_RESULT_UPDATE_NOW, FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
		eMsgs.put(UPDATE_RESULT_DOWNLOAD_SUCCESS, FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
		eMsgs.put(UPDATE_RESULT_CHECK_ERROR, FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
		eMsgs.put(UPDATE_RESULT_DOWNLOAD_ERROR, FtnnRes.RStringStr("m4399_ope_update_result_download_error"));
		// Pay error code.
		eMsgs.put(PAY_FAILED_INIT_ERROR, FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
		eMsgs.put(PAY_FAILED_FETCH_TOKEN, FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
	}

}
