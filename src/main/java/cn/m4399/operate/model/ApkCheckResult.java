/*
 * Turns a version-check response into a status code plus, when an update exists, a GameUpgradeInfo
 * built from the response's "result" object. The no-argument constructor marks the check as not
 * finished. The JSON constructor maps server code 101 to no update, and 100 with a result object
 * to update needed. Anything else becomes an error.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

/**
 * The result of last check version.
 */
public class ApkCheckResult {

	public static final int APK_CHECK_NOT_FINISHED = -1;
	public static final int APK_CHECK_SUCCESS_NOT_NEED_UPDATE = 0;
	public static final int APK_CHECK_SUCCESS_NEED_UPDATE = 1;
	public static final int APK_CHECK_ERROR = 10;

	private int code;
	private GameUpgradeInfo newApkInfo;

	public ApkCheckResult() {
		code = APK_CHECK_NOT_FINISHED;
		newApkInfo = null;
	}

	/**
	* Initialize {@link ApkCheckResult} according to version of apk from server.
	*/
	public ApkCheckResult(JSONObject upgradeData) {
		// The server code arrives as a string; a missing or non-numeric value makes parseInt throw
		// instead of reaching the error branch.
		int check_code = Integer.parseInt(upgradeData.optString("code"));
		JSONObject result = upgradeData.optJSONObject("result");
		if (check_code == 101) {
			code = APK_CHECK_SUCCESS_NOT_NEED_UPDATE; // 不需要更新
		} else if (check_code == 100 && result != null) {
			code = APK_CHECK_SUCCESS_NEED_UPDATE; // 需要更新
			newApkInfo = new GameUpgradeInfo(result);
		} else {
			code = APK_CHECK_ERROR; // 接口出错
		}
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public GameUpgradeInfo getNewApkInfo() {
		return newApkInfo;
	}

	public void setNewApkInfo(GameUpgradeInfo newApkInfo) {
		this.newApkInfo = newApkInfo;
	}

	@Override
	public String toString() {
		return "CheckApkResult: [ "
				+ getCode()
				+ ", "
				+ getNewApkInfo()
				+ "]";
	}

}
