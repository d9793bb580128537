/*
 * Value holder for device details. Every field is set in the constructor, and only networkType can
 * change afterwards, through setNetworkType. toString joins the fields in constructor order and
 * shows the size as width*height, e.g. "720*1280".
 */
package cn.m4399.operate.model;

/**
 * 设备信息：网络、标识、分辨率、型号和系统版本。
 */
public class DeviceInfo {

    private String networkType;
    private String id;
    private int width;
    private int height;
    private String model;
    private String systemVersion;
    private String sdkVersion;

    public DeviceInfo(String networkType, String id, int width, int height,
                      String model, String systemVersion, String sdkVersion) {
        this.networkType = networkType;
        this.id = id;
        this.width = width;
        this.height = height;
        this.model = model;
        this.systemVersion = systemVersion;
        this.sdkVersion = sdkVersion;
    }

    /**
     * Static and constant, so callers need no instance to get it.
     */
    public static String getPlatformType() {
        return "Android";
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getModel() {
        return model;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfo: [" + networkType + ", " + id + ", " + width + "*" + height + ", "
                + model + ", " + systemVersion + ", " + sdkVersion + "]";
    }
}
