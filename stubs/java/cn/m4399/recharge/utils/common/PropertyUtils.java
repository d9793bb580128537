// Small working replacement of the recharge library's property store (outside code): a properties file
// in the app's private folder, so that values are kept across starts.
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class PropertyUtils {

    private final File mFile;
    private final Properties mProps = new Properties();

    public PropertyUtils(Context context, String dirName, String fileName) {
        mFile = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
        if (mFile.exists()) {
            try (FileInputStream in = new FileInputStream(mFile)) {
                mProps.load(in);
            } catch (IOException e) {
                FtnnLog.w("PropertyUtils", "Unable to read " + mFile + ": " + e);
            }
        }
    }

    public synchronized String getProperty(String key, String defaultValue) {
        return mProps.getProperty(key, defaultValue);
    }

    public synchronized void setProperty(String key, String value) {
        put(key, value);
        save();
    }

    public synchronized void setProperties(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        save();
    }

    private void put(String key, String value) {
        if (value == null) {
            mProps.remove(key);
        } else {
            mProps.setProperty(key, value);
        }
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            mProps.store(out, null);
        } catch (IOException e) {
            FtnnLog.w("PropertyUtils", "Unable to write " + mFile + ": " + e);
        }
    }
}
