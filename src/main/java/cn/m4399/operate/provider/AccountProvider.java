/*
 * Process-wide list of account names, most recent first. init loads it from a JSON array in
 * property storage, and the whole list is written back after each change. Every public method
 * synchronizes on the single instance. Call init before making changes: store writes nothing while
 * mPropUtils is null, so earlier changes exist only in memory.
 */
package cn.m4399.operate.provider;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本机登录过的账号名缓存，最近登录的在前，跨启动保存。
 */
public class AccountProvider {

    private static final String KEY_ACCOUNTS = "accounts";
    private static AccountProvider sInstance;

    private PropertyUtils mPropUtils;
    private final List<String> mAccounts = new ArrayList<String>();

    public static synchronized AccountProvider getInstance() {
        if (sInstance == null) {
            sInstance = new AccountProvider();
        }
        return sInstance;
    }

    public synchronized AccountProvider init(Context appContext) {
        mPropUtils = new PropertyUtils(appContext, "ope_sdk", "accounts");
        // Cleared first, so a second init reloads the list instead of appending to it. If the
        // stored text is not a JSON array, the list stays empty.
        mAccounts.clear();
        try {
            // The "[]" default makes a first run start with an empty list.
            JSONArray array = new JSONArray(mPropUtils.getProperty(KEY_ACCOUNTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                mAccounts.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public synchronized void addAccount(String account) {
        // Null or empty names are ignored and nothing is stored.
        if (StringUtils.isEmpty(account)) {
            return;
        }
        // Removing before inserting at index 0 keeps names unique and moves a repeat to the front:
        // ["a","b"] plus "b" gives ["b","a"].
        mAccounts.remove(account);
        mAccounts.add(0, account);
        store();
    }

    public synchronized boolean removeAccount(String account) {
        // Storage is written only when a name was actually removed.
        boolean removed = mAccounts.remove(account);
        if (removed) {
            store();
        }
        return removed;
    }

    public synchronized String[] getAccounts() {
        // Returns a new array, so changing it leaves the list untouched.
        return mAccounts.toArray(new String[mAccounts.size()]);
    }

    /**
     * 以逗号连接的账号名，供服务端登录页使用
     */
    public synchronized String getAccountsString() {
        // ["b","a"] gives "b,a", and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (String account : mAccounts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(account);
        }
        return sb.toString();
    }

    private void store() {
        if (mPropUtils != null) {
            mPropUtils.setProperty(KEY_ACCOUNTS, new JSONArray(mAccounts).toString());
        }
    }
}
