/*
 * Holds the details of an available upgrade, filled from one server JSON object by the
 * constructor: version, full-package and patch download links with their MD5 sums and sizes,
 * update text and the forced-update flag. Parsing uses opt getters, so absent string fields become
 * "" and absent numeric fields become 0 without throwing. checkHavePatch tells callers whether a
 * patch URL was sent. haveDownApk is never set by parsing, only through its setter.
 */
package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnTimeUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The detail information of upgrading apk.
 */
public class GameUpgradeInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	// app versionName
	private String version;
	// app versionCode
	private int versionCode;
	// update time
	private String date;
	// 完整安装包的MD5值
	private String md5File_Apk;
	// 增量包的MD5值
	private String md5File_patch;
	// 下载游戏apk的地址
	private String downApkUrl;
	// 下载补丁的地址
	private String patchUrl;
	// 是否强制更新
	private int isCompel;
	// 增量包的大小
	private String patchSize;
	// 完整安装包的大小
	private String gameSize;
	// 更新信息
	private String updateMsg;
	// 检查运行过程中,是否已下载过APK
	private boolean haveDownApk;
	// app 大小
	private long gameSizeByte;

	public long getGameSizeByte() {
		return gameSizeByte;
	}

	public void setGameSizeByte(long gameSizeByte) {
		this.gameSizeByte = gameSizeByte;
	}

	public boolean isHaveDownApk() {
		return haveDownApk;
	}

	public void setHaveDownApk(boolean haveDownApk) {
		this.haveDownApk = haveDownApk;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getMd5File_Apk() {
		return md5File_Apk;
	}

	public void setMd5File_Apk(String md5File_Apk) {
		this.md5File_Apk = md5File_Apk;
	}

	public String getMd5File_patch() {
		return md5File_patch;
	}

	public void setMd5File_patch(String md5File_patch) {
		this.md5File_patch = md5File_patch;
	}

	public String getDownApkUrl() {
		return downApkUrl;
	}

	public void setDownApkUrl(String downApkUrl) {
		this.downApkUrl = downApkUrl;
	}

	public String getPatchUrl() {
		return patchUrl;
	}

	public void setPatchUrl(String patchUrl) {
		this.patchUrl = patchUrl;
	}

	/**
	 * This is the only path that reads JSON, since parseJsonData is private; the setters let
	 * callers override single values afterwards.
	 */
	public GameUpgradeInfo(JSONObject upgradeData) {
		parseJsonData(upgradeData);
	}

	/**
	 * 分析服务器返回的数据
	 */
	private void parseJsonData(JSONObject upgradeData) {
		setVersion(upgradeData.optString("version"));
		setVersionCode(upgradeData.optInt("versioncode"));
		setMd5File_Apk(upgradeData.optString("md5_file"));
		// dateline is read as an int and passed to FtnnTimeUtils.formatDate, so date holds a
		// formatted string, not the raw number; a missing dateline passes 0.
		setDate(FtnnTimeUtils.formatDate(upgradeData.optInt("dateline")));
		setGameSize(upgradeData.optString("size"));
		// size_byte goes through optInt, so gameSizeByte only receives values within int range
		// even though the field is a long.
		setGameSizeByte(upgradeData.optInt("size_byte"));
		setDownApkUrl(upgradeData.optString("downurl"));
		setPatchUrl(upgradeData.optString("patch")); // 增量包的下载链接
		setPatchSize(upgradeData.optString("patchSize"));
		setMd5File_patch(upgradeData.optString("patchMd5"));
		// 如果不能获取到该字段的值,就传""
		updateMsg = upgradeData.optString("update_info");
		// 是否强制更新
		setIsCompel(upgradeData.optInt("is_compel"));
	}

	/**
	 * app版本
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 设置app版本
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * app更新日期
	 */
	public String getDate() {
		return date;
	}

	/**
	 * 设置app更新日期
	 */
	public void setDate(String date) {
		this.date = date;
	}


	/**
	 * 来决定是否强制更新
	 * 0不强制更新 1强制更新
	 */
	public int isCompel() {
		// Despite the "is" prefix this returns the raw int from is_compel, which is 0 when the key
		// is absent; other values pass through unchanged.
		return isCompel;
	}

	/**
	 * 设置是否是强制更新
	 */
	public void setIsCompel(int isCompel) {
		this.isCompel = isCompel;
	}

	public String toString() {
		return "ApkInfo: ["
				+ version
				+ ", "
				+ versionCode
				+ ", "
				+ date
				+ ", "
				+ md5File_Apk
				+ "," // 完整安装包的md5值
				+ gameSizeByte
				+ ", "
				+ isCompel
				+ ", "
				+ downApkUrl
				+ ","
				+ patchSize
				+ ", "
				+ updateMsg
				+ ", "
				+ patchUrl
				+ "]";
	}

	// 检查是否有补丁,如果检查到有补丁,说明服务器返回了补丁的url
	public boolean checkHavePatch() {
		// parseJsonData stores "" for a missing patch key, while setPatchUrl can store null, so
		// both tests are needed before reporting a patch.
		if (patchUrl != null && !"".equals(patchUrl)) {
			return true;
		}
		return false;
	}

	public String getUpdateMsg() {
		return updateMsg;
	}

	public void setPatchSize(String patchSize) {
		this.patchSize = patchSize;
	}

	public String getPatchSize() {
		return this.patchSize;
	}

	public void setGameSize(String gameSize) {
		this.gameSize = gameSize;
	}

	public String getGameSize() {
		return gameSize;
	}

}
