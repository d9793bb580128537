/*
 * Acts as the single entry point a game uses to reach the SDK: a lazily created singleton holds
 * the config and, once init runs, an initializer, data collector, account center and recharge
 * helper built from the config's application context. The calls are expected in the order
 * getInstance, setConfig, init, and most later methods forward to the helpers that init creates.
 * When the initializer reports config data, init starts data collection, recharge setup, the
 * floating window and an update check. Results reach the game through the listener interfaces
 * declared here, and destroy tears the shared pieces down and drops the singleton.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.initilize.OpeInitilizer;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.update.GameUpdateController;
import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.provider.GloabListenerProvider;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

/**
 * 操作中心，设置OperateCenterConfig后，连接游戏和SDK，负责接口的调用。
 */
public class OperateCenter {
    protected final static String TAG = "OperateCenter";

    /**
     * These helper fields stay null until init assigns them, so the methods that forward to the
     * account center or recharge helper depend on init having run.
     */
    private OpeInitilizer mInitilizer;
    private Context mAppContext;
    private OperateCenterConfig mConfig;
    private DataCollector mDataCollector;

    private AccountCenter mAccountManager;
    private RechargeHelper mRechargeHelper;

    /**
     * Shared instance, created on the first getInstance call and cleared by destroy.
     */
    private static OperateCenter mInstance;

    /**
     * 初始化监听器
     * <p>
     * 可能需要实现的方法：
     * {@link #onInitFinished(boolean, User)} 初始化完成后调用，通知登录的用户信息。
     * {@link #onUserAccountLogout()} 用户登出时触发该回调。
     */
    public interface OnInitGloabListener {
        /**
         * 初始化完成后调用，通知登录的用户信息。
         *
         * @param isLogined 用户是否已经登录
         * @param user      已经登录的用户信息
         */
        void onInitFinished(boolean isLogined, User user);

        /**
         * 用户登出时触发该回调。
         */
        void onUserAccountLogout();
    }

    /**
     * 切换用户账户的监听器
     */
    public interface OnSwitchUserAccountListener {
        /**
         * 切换用户账户监听器
         *
         * @param currentUser 当前用户
         */
        void onSwitchUserAccountFinished(User currentUser);
    }

    /**
     * Apk检测回调函数
     */
    public interface OnCheckFinishedListener {
        /**
         * Apk检测回调
         *
         * @param result 检测结果
         * @param extras 额外数据
         */
        void onCheckResponse(ApkCheckResult result, String extras);
    }

    /**
     * APK 下载进度监听器
     */
    public interface OnUpdateListener {
        /**
         * 下载开始回调
         */
        void onUpdateStart();

        /**
         * 下载进度回调
         *
         * @param progress      下载进度
         * @param takingSeconds 下载耗时
         */
        void onUpdateProgress(long progress, long takingSeconds);

        /**
         * 下载完成回调
         *
         * @param toUpgradeFile 要升级的文件
         */
        boolean onUpdateSuccess(File toUpgradeFile);

        /**
         * 下载异常回调
         *
         * @param errorCode 错误码
         */
        void onUpdateFail(int errorCode);
    }

    /**
     * 登录监听器
     */
    public interface OnLoginFinishedListener {
        /**
         * 登录完成后调用。
         *
         * @param response   是否成功已经登录成功
         * @param resultCode 请求结果
         * @param user       请求成功时，返回用户信息
         */
        void onLoginFinished(boolean response, int resultCode, User user);
    }

    /**
     * 登出监听器
     */
    public interface OnLogoutFinishedListener {
        /**
         * 登出完成后调用。
         *
         * @param response   是否登出成功
         * @param resultCode 请求结果
         */
        void onLogoutFinished(boolean response, int resultCode);
    }

    /**
     * 充值监听器
     */
    public interface OnRechargeFinishedListener {
        /**
         * 充值完成后调用。
         *
         * @param response   用户是否成功发起充值请求
         * @param resultCode 充值结果
         * @param orderSn    订单号
         */
        void onRechargeFinished(boolean response, int resultCode, String orderSn);
    }

    /**
     * Stops data collection, tears down the floating window and update controller, then clears the
     * singleton. The next getInstance then builds a fresh object whose helpers stay null until
     * setConfig and init run again. Any Throwable is printed and swallowed, so a throw in an early
     * step skips the later ones, including clearing the instance.
     */
    public void destroy() {
        try {
            this.mDataCollector.finalize();
            PopWindowAssitant.getInstance().destroy();
            GameUpdateController.destroy();
            super.finalize();
            mInstance = null;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * 设置OperateCenterConfig,该方法在getInstance()之后调用
     */
    public void setConfig(OperateCenterConfig config) {
        this.mConfig = config;
    }

    /**
     * 获取OperateCenterConfig
     *
     * @return mConfig 当前OperateCenterConfig
     */
    public OperateCenterConfig getConfig() {
        return mConfig;
    }

    /**
     * 获取 OperateCenter 单例
     *
     * @return OperateCenter 单例
     */
    public static OperateCenter getInstance() {
        // Locking on the class keeps two threads from each creating an instance on first use.
        synchronized (OperateCenter.class) {
            if (mInstance == null) {
                mInstance = new OperateCenter();
            }
        }

        return mInstance;
    }

    private OperateCenter() {
    }

    /**
     * 初始化，调用前需先设置OperateCenterConfig
     *
     * @param context  传入当前实例化的activity
     * @param listener 初始化监听器
     */
    public void init(final Context context, OnInitGloabListener listener) {

        FtnnLog.d(TAG, "Before init, OperateCenterConfig: " + mConfig);

        // The game's listener is stored in the shared provider before initialization starts.
        GloabListenerProvider.getInstance().setInitGloabListener(listener);
        // Requires setConfig to have run: with no config this call throws before any helper is
        // built.
        this.mAppContext = mConfig.getAppContext();
        //初始化开放平台SDK的变量
        SDKEnvironment.getInstance().init(mAppContext);

        // Helpers are built before initilize so the callbacks below, which use the collector and
        // recharge helper, find them assigned.
        this.mInitilizer = new OpeInitilizer(mAppContext);
        this.mDataCollector = new DataCollector(mAppContext);
        this.mAccountManager = new AccountCenter(mAppContext);
        this.mRechargeHelper = new RechargeHelper(mAppContext);

        mInitilizer.initilize(new OpeInitilizer.OnSdkInitFinishedListener() {
            @Override
            public void onTokenInited() {
                //不使用
            }

            @Override
            public void onLoginStateInited(boolean isLogin, User user) {
                // This callback is the only path by which the game's onInitFinished is reached,
                // with the login state passed straight through.
                listener.onInitFinished(isLogin, user);
            }

            @Override
            public void onConfigInited(JSONObject data) {
                FtnnLog.v(TAG, "OperateCenter, init, onConfigInited: " + data);
                //进行数据搜集，解析充值响应，启动悬浮球，调用自更新
                mDataCollector.start(data);
                mRechargeHelper.init(data);
                PopWindowAssitant.getInstance().createPopWindow();
                GameUpdateController.getInstance(context).checkUpdateApk(context);
            }
        });
    }

    /**
     * 设置切换用户切换监听器
     */
    public void setSwitchUserAccountListener(OnSwitchUserAccountListener listener) {
        GloabListenerProvider.getInstance().setSwitchUserAccountListener(listener);
    }

    /**
     * APK检查更新，已开启自动更新时不执行
     *
     * @param context          传入当前实例化的activity
     * @param checkResponseListener 检测回调
     */
    public void checkUpdateApk(Context context, OnCheckFinishedListener checkResponseListener) {
        // When the game info enables automatic updates, the manual check returns early and the
        // listener is never called.
        boolean isAutoupdateEnabled = SDKEnvironment.getInstance().getGameInfo().isAutoupdateEnabled();

        if (isAutoupdateEnabled) {
            FtnnLog.i(TAG, "Autoupdae has been adapted, and manual update is fobit.");
            return;
        }

        GameUpdateController updateController = GameUpdateController.getInstance(context);
        updateController.setCheckResponseListener(checkResponseListener);
        updateController.checkApk();
    }

    /**
     * APK下载
     *
     * @param context       传入当前实例化的activity
     * @param gameUpdateInfo 游戏升级信息
     * @param updateListener 更新监听器
     */
    public void doUpdate(Context context, GameUpgradeInfo gameUpdateInfo, OnUpdateListener updateListener) {
        // Upgrade info and listener are set on the shared controller before the download starts,
        // so it has both when it begins.
        GameUpdateController.getInstance(context).setGameUpgradeInfo(gameUpdateInfo);
        GameUpdateController.getInstance(context).setOnUpdateListener(updateListener);
        GameUpdateController.getInstance(context).startDownloadPatch();
    }

    /**
     * 登录
     *
     * @param context 传入当前实例化的activity
     * @param listener     登录完成监听器，登录信息在回调中获取
     */
    public void login(Context context, OnLoginFinishedListener listener) {
        this.mAccountManager.login(context, listener);
        // The context is cast to Activity, so callers must pass an Activity; it becomes the host
        // for the floating window.
        PopWindowAssitant.getInstance().setPopActivity((Activity) context);
    }

    /**
     * 切换账号
     */
    public void switchAccount(Context context, OnLoginFinishedListener listener) {
        // Logs out with no listener, so the game gets no callback for this logout, then opens
        // login with the new listener.
        logout(null);
        this.mAccountManager.login(context, listener);
        PopWindowAssitant.getInstance().setPopActivity((Activity) context);
    }

    /**
     * 设置进入游戏的服务器ID
     */
    public void setServer(String serverStr) {

        this.mAccountManager.setServer(serverStr);
    }

    /**
     * 登出账号
     */
    public void logout(OnLogoutFinishedListener listener) {
        this.mAccountManager.logout(listener);
    }

    /**
     * 获取当前登录账号
     *
     * @return 当前登录账号
     */
    public User getCurrentAccount() {
        return this.mAccountManager.getCurrentAccount();
    }

    /**
     * 移出cached的用户账户
     *
     * @param userName 用户名
     * @return true:移出成功
     */
    public boolean removeCacheAccount(String userName) {
        return this.mAccountManager.removeCacheAccount(userName);
    }

    /**
     * 获取缓存的账户
     */
    public String[] getCacheAccounts() {
        return this.mAccountManager.getCacheAccounts();
    }

    /**
     * 判断当前是否已经登录
     *
     * @return 当前是否登录
     */
    public boolean isLogin() {
        // This is a static check on the account center, so unlike the other account calls it does
        // not use the helper created by init.
        return AccountCenter.isLogin();
    }

    /**
     * 订单生成及游戏支付调用
     *
     * @param context   传入当前实例化的activity
     * @param amount    用来记录生成订单的总金额，单位“元”
     * @param orderMark 订单的标识，方便订单查看时进行筛选
     * @param pname     陈述此次订单的游戏内容
     */
    public void recharge(Context context, String amount, String orderMark,
                         String pname, OnRechargeFinishedListener listener) {
        // Forwards the arguments unchanged; mRechargeHelper exists only after init, so a recharge
        // before init throws on the null helper.
        this.mRechargeHelper.recharge(context, amount, orderMark, pname, listener);
    }

    /**
     * 依据状态码获取相应的消息
     *
     * @param state 状态码
     * @return 相应状态码的消息
     */
    public static String getResultMsg(int state) {
        // Looks the code up in the shared message table and falls back to the unknown-circumstance
        // resource string when the code has no entry.
        return MARCO.eMsgs.get(state,
                FtnnRes.RStringStr("m4399_ope_sdk_unknown_circumstance"));
    }

    /**
     * Changes excess-recharge support on the helper at run time, separately from the Builder's
     * flag; the helper must already exist, so init has to run first.
     */
    public void setSupportExcess(boolean enabled) {
        this.mRechargeHelper.setSupportExcess(enabled);
    }

    /**
     * 获取版本号
     */
    public String getVersion() {

        return SDKEnvironment.getInstance().getOperateSdkVersion();
    }
}
