/*
 * Process-wide holder for two listeners the game sets: the init listener, which also receives
 * onUserAccountLogout, and the switch-account listener. Both start null, and a later set replaces
 * the earlier one. UserCenterActivity checks each for null before calling it.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.OperateCenter;

/**
 * 保存游戏设置的全局监听器：初始化（及登出）监听器和切换账号监听器。
 */
public class GloabListenerProvider {

    private static GloabListenerProvider sInstance;

    private OperateCenter.OnInitGloabListener mInitGloabListener;
    private OperateCenter.OnSwitchUserAccountListener mSwitchUserAccountListener;

    public static synchronized GloabListenerProvider getInstance() {
        if (sInstance == null) {
            sInstance = new GloabListenerProvider();
        }
        return sInstance;
    }

    public OperateCenter.OnInitGloabListener getInitGloabListener() {
        return mInitGloabListener;
    }

    public void setInitGloabListener(OperateCenter.OnInitGloabListener listener) {
        mInitGloabListener = listener;
    }

    public OperateCenter.OnSwitchUserAccountListener getSwitchUserAccountListener() {
        return mSwitchUserAccountListener;
    }

    public void setSwitchUserAccountListener(OperateCenter.OnSwitchUserAccountListener listener) {
        mSwitchUserAccountListener = listener;
    }
}
