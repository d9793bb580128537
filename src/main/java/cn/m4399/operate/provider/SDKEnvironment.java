/*
 * Keeps one process-wide snapshot of device, game and user details, and copies each snapshot into
 * a key-value property store so it can be read back on a later run. getInstance creates the single
 * instance lazily. init must run next with an application context, because it opens the store and
 * then builds the device, game and user info in that order; the game and user steps read values
 * persisted earlier back out of the store. Each setXxxInfo method replaces the in-memory object
 * and writes all of its fields to the store, while the single-field setters update one value in
 * both places. toJSONString turns the current state into JSON for network requests, refreshing the
 * network type first.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.utils.FtnnUtils;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKEnvironment {

    /**
     * Package-visible, but only assigned inside getInstance while holding the class lock.
     */
    static SDKEnvironment mInstance;
    final public static String TAG = "Device";

    protected Context mAppContext;
    private PropertyUtils mPropUtils;
    /**
     * Read once when the instance is built and reported later as the DEBUG field of toJSONString.
     */
    private boolean mDebugEnabled;

    private DeviceInfo deviceInfo = null;
    private GameInfo gameInfo = null;
    private UserInfo userInfo = null;
    private String gameStoreDownloadUrl;

    /**
     * The first getInstance call needs the OperateCenter config to be available already, because
     * the debug flag is read here.
     */
    private SDKEnvironment() {
        mDebugEnabled = OperateCenter.getInstance().getConfig().isDebugEnabled();
    }

    /**
     * The class-level lock stops concurrent first callers from each creating an instance; later
     * calls only read the already set field.
     */
    public static SDKEnvironment getInstance() {
        synchronized (SDKEnvironment.class) {
            if (mInstance == null) {
                mInstance = new SDKEnvironment();
            }
        }
        return mInstance;
    }

    /**
     * get dereferences mPropUtils without a null check, so the store must be opened before the
     * three init steps, which read persisted values through it.
     */
    public void init(Context appContext) {
        mAppContext = appContext;
        mPropUtils = new PropertyUtils(appContext, "ope_sdk", "device");

        initDeviceInfo();
        initGameInfo();
        initUserInfo();
    }

    private void initDeviceInfo() {
        String networkType = SystemUtils.getActiveNetworkType(mAppContext);
        DisplayMetrics dm = SystemUtils.getResolution(mAppContext);
        // Resolution comes from DisplayMetrics, and Build.VERSION.SDK supplies the API level as a
        // string.
        String uniqId = SystemUtils.getUniqueID(mAppContext);

        DeviceInfo di = new DeviceInfo(networkType, uniqId, dm.widthPixels,
                dm.heightPixels, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK);
        FtnnLog.d(TAG, "DeviceInfo inited: " + di);
        setDeviceInfo(di);
    }

    private void initGameInfo() {
        // Both values come from manifest metadata first and fall back to the OperateCenter config
        // when the metadata entry is absent.
        String name = readGameName(), gameKey = readGameKey();
        // These defaults stay in place when the package or application lookup returns null.
        String pkgName = "", pkgVersion = "", appPath = "";
        int versionCode = 0;

        PackageInfo pkgInfo = SystemUtils.getPkgInfo(mAppContext);
        if (pkgInfo != null) {
            pkgName = pkgInfo.packageName;
            pkgVersion = pkgInfo.versionName;
            versionCode = pkgInfo.versionCode;
        }

        ApplicationInfo appInfo = SystemUtils.getAppInfo(mAppContext);
        if (appInfo != null) {
            appPath = appInfo.sourceDir;
        }

        GameInfo gi = new GameInfo(name, pkgName, pkgVersion, gameKey);
        gi.setFilePath(appPath);
        // Hashes the installed package file at sourceDir; the hash is null when the path is empty
        // or the file can't be read.
        gi.setFileMD5(computeSelfMD5(gi.getFilePath()));
        // Restores the client id and union saved by setClientId and setGameUnion on an earlier
        // run; both are empty on a first run.
        gi.setClientId(get("client_id", ""));
        gi.setGameUnion(get("game_union", ""));
        gi.setVersionCode(versionCode);
        // The channel is parsed from the package file path rather than read from metadata.
        gi.setChannel(FtnnUtils.parseChannelID(appPath));

        FtnnLog.d(TAG, "GameInfo inited: " + gi);
        setGameInfo(gi);
    }

    /**
     * Returns null instead of throwing for a null or empty path, or for a file that is missing or
     * unreadable.
     */
    private String computeSelfMD5(String appPath) {
        if (appPath == null || "".equals(appPath)) {
            return null;
        }
        File appFile = new File(appPath);
        if (appFile.exists() && appFile.canRead()) {
            return MD5.buildMD5ByFile(appFile);
        }
        return null;
    }

    private void initUserInfo() {
        // Rebuilds the user from persisted keys. On a first run every field is empty except the
        // server serial, which defaults to "0", and the account type, which has its own default;
        // these are the same defaults clearUserInfo uses.
        UserInfo ui = new UserInfo(
                get("state", ""),
                get("code", ""),
                get("USER_NAME", ""),
                get("NICK", ""),
                get("UID", ""),
                "",
                get("SERVER_SERIAL", "0"),
                "",
                "", get("account_type", "4399"));

        FtnnLog.d(TAG, "UserInfo inited: " + ui);
        setUserInfo(ui);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Writes every device field in one batch. The resolution is stored as width*height, for
     * example "1080*1920". The network key is NET_WORKTYPE, the same key updateNetworkState
     * refreshes.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("NET_WORKTYPE", deviceInfo.getNetworkType());
        map.put("DEVICE_IDENTIFIER", deviceInfo.getId());
        map.put("SCREEN_RESOLUTION",
                String.valueOf(deviceInfo.getWidth()) + "*"
                        + deviceInfo.getHeight());
        map.put("DEVICE_MODEL", deviceInfo.getModel());
        map.put("SYSTEM_VERSION", deviceInfo.getSystemVersion());
        map.put("PLATFORM_TYPE", "Android");
        map.put("SDK_VERSION", deviceInfo.getSdkVersion());
        map.put("DEBUG", "true");

        setProperties(map);
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /**
     * String.valueOf turns the channel into text, because the store holds only strings.
     */
    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("GAME_KEY", gameInfo.getGameKey());
        map.put("CANAL_IDENTIFIER", String.valueOf(gameInfo.getChannel()));
        map.put("GAME_VERSION", gameInfo.getVersion());
        map.put("BID", gameInfo.getPkgName());
        map.put("client_id", gameInfo.getClientId());

        setProperties(map);
    }

    /**
     * Needs init to have run first, since gameInfo is null until then; the value persists so
     * initGameInfo can restore it.
     */
    public void setClientId(String clientId) {
        gameInfo.setClientId(clientId);
        setProperty("client_id", clientId);
    }

    public void setGameUnion(String gameUnion) {
        gameInfo.setGameUnion(gameUnion);
        setProperty("game_union", gameUnion);
    }

    /**
     * Needs userInfo to be set by init first; the stored SERVER_SERIAL is what initUserInfo reads
     * back.
     */
    public void setServer(String server) {
        userInfo.setServer(server);
        setProperty("SERVER_SERIAL", server);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Overwrites all user keys at once, so replacing the user also replaces every persisted user
     * value.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("USER_NAME", userInfo.getName());
        map.put("NICK", userInfo.getNick());
        map.put("UID", userInfo.getUid());
        map.put("access_token", userInfo.getAccessToken());
        map.put("state", userInfo.getState());
        map.put("code", userInfo.getCode());
        map.put("bindedphone", userInfo.getBindedPhone());
        map.put("account_type", userInfo.getAccountType());
        map.put("SERVER_SERIAL", userInfo.getServer());
        setProperties(map);
    }

    /**
     * Uses the same defaults as a first-run initUserInfo, so a later init restores an empty user
     * with server "0".
     */
    public void clearUserInfo() {
        setUserInfo(new UserInfo("", "", "", "", "", "", "0", "", "", "4399"));
    }

    /**
     * Network type is refreshed before each build so requests carry the current connection.
     * SDK_VERSION here is the operate SDK constant, not the device API level stored by
     * setDeviceInfo. Returns "{}" if any put throws.
     */
    public String toJSONString() {
        String jsonString = "{}";
        JSONObject json = new JSONObject();
        updateNetworkState();
        String debugStr = mDebugEnabled ? "true" : "false";

        try {
            json.put("NETWORK_TYPE", deviceInfo.getNetworkType());
            json.put("DEVICE_IDENTIFIER", deviceInfo.getId());
            json.put("SCREEN_RESOLUTION",
                    String.valueOf(deviceInfo.getWidth()) + "*"
                            + deviceInfo.getHeight());
            json.put("DEVICE_MODEL", deviceInfo.getModel());
            json.put("SYSTEM_VERSION", deviceInfo.getSystemVersion());
            json.put("PLATFORM_TYPE", DeviceInfo.getPlatformType());
            json.put("SDK_VERSION", getOperateSdkVersion());
            json.put("GAME_KEY", gameInfo.getGameKey());
            json.put("CANAL_IDENTIFIER", gameInfo.getChannel());
            json.put("SERVER_SERIAL", userInfo.getServer());
            json.put("GAME_VERSION", gameInfo.getVersion());
            json.put("BID", gameInfo.getPkgName());
            json.put("UID", userInfo.getUid());
            json.put("DEBUG", debugStr);

            jsonString = json.toString();
        } catch (JSONException e) {
            FtnnLog.e(TAG, "Failed to create device JSON String: " + e.getMessage());
        }

        return jsonString;
    }

    /**
     * Builds a fresh device JSON and replaces only UID. If that JSON was "{}", the result holds
     * UID alone; a parse failure returns "{}".
     */
    public String toJSONStringChangeUid(String uid) {
        String jsonString = "{}";

        try {
            JSONObject json = new JSONObject(toJSONString());
            json.put("UID", uid);
            jsonString = json.toString();

        } catch (JSONException e) {
            FtnnLog.e(TAG, "Failed to create device JSON String with new uid: " + e.getMessage());
        }

        return jsonString;
    }

    @Override
    public String toString() {
        // All three info objects must be set, which init does, or the first getter call here
        // throws a NullPointerException.
        return "Device: \n" + getDeviceInfo().toString() + '\n'
                + getGameInfo().toString() + '\n'
                + getUserInfo().toString();
    }

    /**
     * Also persists the new type so the stored device data matches the in-memory data.
     */
    private void updateNetworkState() {
        String type = SystemUtils.getActiveNetworkType(mAppContext);
        deviceInfo.setNetworkType(type);
        setProperty("NET_WORKTYPE", type);
    }

    /**
     * Unlike the setters below, this has no guard before init.
     */
    private String get(String key, String defaultValue) {
        return mPropUtils.getProperty(key, defaultValue);
    }

    /**
     * Does nothing before init has opened the store.
     */
    private void setProperty(String key, String value) {
        if (mPropUtils != null) {
            mPropUtils.setProperty(key, value);
        }
    }

    private void setProperties(HashMap<String, String> map) {
        if (mPropUtils != null && map != null) {
            mPropUtils.setProperties(map);
        }
    }

    /**
     * Metadata values can be non-string, such as numbers, so they are converted with toString; an
     * absent key gives null.
     */
    private String getStringMeta(Context context, String name) {
        Object value = SystemUtils.getMetadata(context, name);
        return value == null ? null : value.toString();
    }

    private String readGameKey() {
        String gameKey = getStringMeta(mAppContext, "gamekey");
        if (gameKey == null) {
            gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        }
        return gameKey;
    }

    private String readGameName() {
        String gameName = getStringMeta(mAppContext, "name");
        if (gameName == null) {
            gameName = OperateCenter.getInstance().getConfig().getGameName();
        }
        return gameName;
    }

    /**
     * Follows the same metadata-then-config fallback as readGameKey and readGameName.
     */
    private String readGameChannel() {
        String gameChannel = getStringMeta(mAppContext, "channelId");
        if (gameChannel == null) {
            gameChannel = OperateCenter.getInstance().getConfig().getGameChannel();
        }
        return gameChannel;
    }

    public String getOperateSdkVersion() {
        return MARCO.OPERATE_SDK_VERSION;
    }

    /**
     * Filled from the game_store_url field of the online config by SdkConfigProvider; it is null
     * until that request succeeds.
     */
    public String getGameStoreDownloadUrl() {
        return gameStoreDownloadUrl;
    }

    public void setGameStoreDownloadUrl(String gameStoreDownloadUrl) {
        this.gameStoreDownloadUrl = gameStoreDownloadUrl;
    }

}
