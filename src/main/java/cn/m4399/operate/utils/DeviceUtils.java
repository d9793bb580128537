/*
 * Converts dp values to pixels using the display density of the app context held in
 * OperateCenter's config, and reports whether external storage is currently mounted.
 */
package cn.m4399.operate.utils;

import android.content.Context;
import android.os.Environment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 设备缩放、状态工具
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(float dpValue) {
        final Context context = OperateCenter.getInstance().getConfig().getAppContext();
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean checkSDcard() {
        String flag = Environment.getExternalStorageState();
        FtnnLog.d(TAG, "SDCard exits " + flag);
        // Any other state, including read-only mounts, yields false.
        if (Environment.MEDIA_MOUNTED.equals(flag)) {
            return true;
        } else {
            return false;
        }
    }

}
