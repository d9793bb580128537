/*
 * Holds the settings a game supplies before OperateCenter.init: application context, debug flag,
 * screen orientation, excess-recharge flag, game key, name, channel and floating-logo style. The
 * nested Builder fills in defaults in its constructor and lets setters override them. build then
 * copies its fields into a new config that exposes them through getters. Creating the Builder also
 * registers the calling activity with the popup window assistant.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * OperateCenter 的参数类，在统一调用前应调用 OperateCenter.getInstance() 去设置
 * 案例：
 *
 * <pre>
 * public class MyActivity extends Activity {
 *
 *     &#064;Override
 *     protected void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *
 *         initOperate();
 *     }
 *
 *     private void initOperate() {
 *         // 设置 OperateCenter 的参数
 *         OperateCenterConfig config = new OperateCenterConfig.Builder(this)
 *                 .setDebugEnabled(true).setOrientation(OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE).build();
 *         OperateCenter.getInstance().setConfig(config);
 *   }
 * }
 *
 * </pre>
 */

public class OperateCenterConfig {

    /**
     * These constants have the same values as ActivityInfo's landscape and portrait constants, so
     * either set can be passed to setOrientation.
     */
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    private static final String TAG = "OperateCenterConfig";
    private boolean mDebugEnabled;
    private int mOrientation;
    private boolean mSupportExcess;
    private Context mAppContext;
    private String mGameKey;
    private String mGameName;
    private String mGameChannel;
    /**
     * Unlike the other fields this one is package-private; callers read it as an index through
     * getPopLogoStyle.
     */
    PopLogoStyle mPopLogoStyle;

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    public OperateCenterConfig(Builder builder) {
        mAppContext = builder.appContext;
        mDebugEnabled = builder.debugEnabled;
        mOrientation = builder.orientation;
        mSupportExcess = builder.supportExcess;
        mGameKey = builder.gameKey;
        mGameName = builder.gameName;
        mGameChannel = builder.gameChannel;
        mPopLogoStyle = builder.popLogoStyle;

    }

    public Context getAppContext() {
        return mAppContext;
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public boolean isSupporExcess() {
        return mSupportExcess;
    }

    /**
     * Maps the style to its position, ONE to 0 through FOUR to 3; every constant has a case, so
     * the trailing return 0 only completes the method.
     */
    public int getPopLogoStyle() {
        FtnnLog.d(TAG, "getPopLogoStyle " + mPopLogoStyle);
        switch (mPopLogoStyle) {
            case POPLOGOSTYLE_ONE:
                return 0;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
        }
        return 0;
    }

    public String getGameKey() {
        return mGameKey;
    }

    public String getGameName() {
        return mGameName;
    }

    public String getGameChannel() {
        return mGameChannel;
    }

    @Override
    public String toString() {
        // Leaves out the context and logo style; OperateCenter.init writes this text to the debug
        // log.
        return "OperateCenterConfig: {, debug: " + mDebugEnabled
                + ", orientation: " + mOrientation
                + ", supportExcess: " + mSupportExcess
                + ", game key: " + mGameKey
                + ", game name: " + mGameName
                + ", game channel: " + mGameChannel + "}";
    }

    /**
     * 参数生成器
     */
    public static class Builder {
        /**
         * The fields are package-private so the config constructor can copy them directly.
         */
        Context appContext;
        boolean debugEnabled;
        int orientation;
        boolean supportExcess;
        String gameKey;
        String gameName;
        String gameChannel;
        PopLogoStyle popLogoStyle;

        /**
         * 打开/关闭SDK的Debug开关
         */
        public Builder setDebugEnabled(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }

        /**
         * 设置当前应用程序运行时要展现的画面方向。
         * <p>
         * 仅接受横屏、竖屏、传感器横屏、传感器竖屏，其他值被忽略。
         */
        public Builder setOrientation(int orientation) {
            // Accepts only landscape (0), portrait (1), sensor landscape (6) and sensor portrait
            // (7). Any other value, such as 4, leaves the current orientation unchanged, which is
            // landscape by default.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                this.orientation = orientation;
            }
            return this;
        }

        /**
         * 是否支持超额充值
         */
        public Builder setSupportExcess(boolean enabled) {
            this.supportExcess = enabled;
            return this;
        }

        /**
         * 设置浮标logo显示样式，共有四种
         * <p>
         * 默认为 {@link OperateCenterConfig.PopLogoStyle#POPLOGOSTYLE_ONE}
         */
        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        /**
         * 设置游戏唯一密匙
         */
        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * 设置游戏名称
         */
        public Builder setGameName(String gameName) {
            this.gameName = gameName;
            return this;
        }

        /**
         * 设置游戏渠道
         */
        public Builder setGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        /**
         * 构建参数生成器
         *
         * @param context 当前的activity
         */
        public Builder(Context context) {

            // Defaults are set first, so a builder with no setter calls still yields a complete
            // config.
            initDefaultValues();

            //在这将activity作为PopWindowAssisant的一个参数传入
            PopWindowAssitant.getInstance().setPopActivity((Activity) context);
            // Only the application context is kept for the config. The cast above throws unless
            // the given context is an Activity.
            this.appContext = context.getApplicationContext();
        }

        /**
         * 构建OperateCenterConfig
         *
         * @return OperateCenterConfig
         */
        public OperateCenterConfig build() {
            // Each call makes a new config from the builder's current values, so later setter
            // calls do not change configs already built.
            return new OperateCenterConfig(this);
        }

        /**
         * 初始化默认值
         */
        private void initDefaultValues() {
            // These defaults apply to any field the game leaves unset; orientation starts as
            // landscape and the logo style as the first one.
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            gameKey = "40027";
            gameName = "测试游戏";
            gameChannel = "4399平台";
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
        }
    }

}
