// Small working replacement of the recharge library's time helpers (outside code).
package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FtnnTimeUtils {

    /** Formats a unix time in seconds as a date, e.g. 2026-12-15. */
    public static String formatDate(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
    }
}
