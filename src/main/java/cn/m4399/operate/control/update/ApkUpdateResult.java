/*
 * Carries the outcome of an app update as three values: a status code, the server's newest-APK
 * info and the user's choice. The constructor starts it as not finished, with no APK info and no
 * choice made, and callers update it through the setters.
 */
package cn.m4399.operate.control.update;

import cn.m4399.operate.model.GameUpgradeInfo;

/**
 * 返回的应用更新的结果
 */
public class ApkUpdateResult {
	
    // 应用更新的结果状态码
    public static final int APK_DOWNLOAD_NOT_FINISHED = -1;
    /**
     * Codes 1 to 7 are download failures and 8 and 9 are install failures; only 0 means the
     * download succeeded, and -1 means there is no result yet.
     */
    public static final int APK_DOWNLOAD_SUCCESS = 0;
    public static final int APK_DOWNLOAD_ERROR_MISS_APK_INFO = 1;
    public static final int APK_DOWNLOAD_ERROR_NETWORK_UNAVAILABLE = 2;
    public static final int APK_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE = 3;
    public static final int APK_DOWNLOAD_ERROR_UPDATE_RUL_UNAVAILABLE = 4;
    public static final int APK_DOWNLOAD_ERROR_READ_WRITE_ERROR = 5;
    public static final int APK_DOWNLOAD_ERROR_USER_CANCELLED = 6;
    public static final int APK_DOWNLOAD_ERROR_REASON_UNKNOWN = 7;

    public static final int APK_INSTALL_ERROR_APK_NOT_FOUND = 8;
    public static final int APK_INSTALL_ERROR_USER_CANCELLED = 9;

    // 用户的选择结果
    public static final int USER_CHOICE_NOT_SELECT = -1;
    /**
     * Choice codes form their own range, apart from the status codes, so a value only has meaning
     * together with the field it is stored in.
     */
    public static final int USER_CHOICE_UPDATE_NOW = 1;
    public static final int USER_CHOICE_NOT_NOW = 2;
    public static final int USER_CHOICE_NOT_PROMPT = 3;

    // 结果的状态码
    private int code;
    // 服务器返回的最新版本的apk信息
    private GameUpgradeInfo newApkInfo;
    // 用户的选择结果
    private int choice;

    /**
     * The constructor goes through the setters instead of relying on field defaults, because an
     * int left at 0 would read as APK_DOWNLOAD_SUCCESS.
     */
    public ApkUpdateResult() {
        setCode(APK_DOWNLOAD_NOT_FINISHED);
        setNewApkInfo(null);
        setChoice(USER_CHOICE_NOT_SELECT);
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

    public int getChoice() {
        return choice;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }
    
    @Override
    public String toString() {
    	// Prints code, info and choice in that order; a fresh object gives "ApkUpdateResult: [-1,
    	// null, -1]".
    	return new StringBuilder("ApkUpdateResult: [")
    			.append(getCode()).append(", ")
    			.append(getNewApkInfo()).append(", ")
    			.append(getChoice()).append("]").toString();
    }

}
