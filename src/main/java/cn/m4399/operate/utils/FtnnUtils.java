/*
 * Reads a channel name from a package archive by streaming its zip entries and taking the first
 * directory entry whose name contains "assets", other than "assets/" itself. A null, empty or
 * missing path gives an empty string.
 */
package cn.m4399.operate.utils;

import android.util.Log;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FtnnUtils {
    private static final String TAG = "FtnnUtils";

    /**
     * 从渠道包中解析渠道名
     *
     * @param packageLocation 渠道包全路径
     * @return 渠道名，取自 assets 下第一个子目录名；路径为空或文件不存在时返回空串
     */
    public static String parseChannelID(String packageLocation) {
        // Returned when no matching directory is found or reading fails first.
        String channelName = "0";
        if ((packageLocation == null || packageLocation.equals(""))) {
            return "";
        }

        if (!new File(packageLocation).exists()) {
            return "";
        }

        ZipInputStream zis = null;
        try
        {
            InputStream inputStream = new FileInputStream(packageLocation);
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();
                FtnnLog.v(TAG, "parseChannelID search files " + filename + " size " + ze.getSize());

                // 跳过 assets 目录本身
                if((filename.equals("assets") || filename.equals("assets/")) && ze.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }

                // The match is anywhere in the name, and only the first such entry in archive
                // order is used.
                if(filename.contains("assets") && ze.isDirectory())
                {
                    // For "assets/huawei/", begin is 6 + 1 = 7 and end is 14 - 1 = 13, giving
                    // "huawei". A nested "assets/a/b/" gives "a/b".
                    channelName = filename.substring(filename.indexOf("/") + 1, filename.length() - 1);
                    Log.d(TAG, "channel name " + channelName);
                    zis.closeEntry();
                    break;
                }
                zis.closeEntry();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(zis != null) {
					// Closing the zip stream also closes the wrapped buffered and file streams.
					zis.close();
				}
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return channelName;
    }
}
