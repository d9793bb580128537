// Small working replacement of the recharge library's resource lookup (outside code): resolves resource
// names to ids and strings through the app context that RechargeCenter hands it.
package cn.m4399.recharge.utils.common;

import android.content.Context;

public class FtnnRes {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static int id(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int RLayout(String name) {
        return id(name, "layout");
    }

    public static int RId(String name) {
        return id(name, "id");
    }

    public static int RDrawable(String name) {
        return id(name, "drawable");
    }

    public static String RStringStr(String name) {
        return sContext.getString(id(name, "string"));
    }
}
