/*
 * Mutable record of one game. Name, package, version and game key are fixed at construction; file
 * path and MD5, client id, union, version code, channel, forum id and the two switches are filled
 * in later through setters. forumsID starts at -1, and haveForcums reports a forum only for a
 * positive id. Name and gameUnion have no getters and are read only by toString.
 */
package cn.m4399.operate.model;

/**
 * 游戏信息：本地包信息，以及在线配置下发的 client_id、论坛、自动更新和悬浮窗开关。
 */
public class GameInfo {

    private String name;
    private String pkgName;
    private String version;
    private String gameKey;
    private String filePath;
    private String fileMD5;
    private String clientId;
    private String gameUnion;
    private int versionCode;
    private String channel;
    // -1：尚未取得在线配置
    private int forumsID = -1;
    /**
     * Both switches start false until enableAutoupdate or enableAssistant sets them.
     */
    private boolean autoupdateEnabled;
    private boolean assistantEnabled;

    public GameInfo(String name, String pkgName, String version, String gameKey) {
        this.name = name;
        this.pkgName = pkgName;
        this.version = version;
        this.gameKey = gameKey;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getVersion() {
        return version;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getForumsID() {
        return forumsID;
    }

    public void setForumsID(int forumsID) {
        this.forumsID = forumsID;
    }

    public boolean haveForcums() {
        // True only above zero: -1 (unset) and 0 both give false, 12 gives true.
        return forumsID > 0;
    }

    public boolean isAutoupdateEnabled() {
        return autoupdateEnabled;
    }

    public void enableAutoupdate(boolean enabled) {
        this.autoupdateEnabled = enabled;
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public void enableAssistant(boolean enabled) {
        this.assistantEnabled = enabled;
    }

    @Override
    public String toString() {
        // Strings that were never set print as null; the two flags print last.
        return "GameInfo: [" + name + ", " + pkgName + ", " + version + ", " + versionCode + ", "
                + gameKey + ", " + clientId + ", " + gameUnion + ", " + channel + ", " + forumsID
                + ", " + filePath + ", " + fileMD5 + ", " + autoupdateEnabled + ", "
                + assistantEnabled + "]";
    }
}
