/*
 * Screen that shows the current account's name and nick, with buttons to switch account or log
 * out. Both actions go through OperateCenter; when they finish, the outcome goes to the game's
 * listeners held in GloabListenerProvider and the screen closes. The screen takes its orientation
 * from the SDK config.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.operate.provider.GloabListenerProvider;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 用户中心：显示当前账号，可切换账号或注销
 */
public class UserCenterActivity extends Activity {

    private static final String TAG = "UserCenterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configured orientation is applied before the layout is set.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        setTitle(FtnnRes.RStringStr("m4399_ope_pop_user_center"));
        setContentView(FtnnRes.RLayout("m4399_ope_activity_user_center"));

        User user = OperateCenter.getInstance().getCurrentAccount();
        FtnnLog.d(TAG, "current account: " + user);
        TextView nameView = (TextView) findViewById(FtnnRes.RId("user_center_name"));
        TextView nickView = (TextView) findViewById(FtnnRes.RId("user_center_nick"));
        nameView.setText(String.format(FtnnRes.RStringStr("m4399_ope_user_center_name"), user.getName()));
        nickView.setText(String.format(FtnnRes.RStringStr("m4399_ope_user_center_nick"), user.getNick()));

        findViewById(FtnnRes.RId("user_center_switch")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccount();
            }
        });
        findViewById(FtnnRes.RId("user_center_logout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void switchAccount() {
        // 从游戏界面重新登录，悬浮球仍显示在游戏界面上
        Activity game = PopWindowAssitant.getInstance().getPopActivity();
        OperateCenter.getInstance().switchAccount(game, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean response, int resultCode, User user) {
                FtnnLog.d(TAG, "switch account finished: " + response + ", " + resultCode);
                OperateCenter.OnSwitchUserAccountListener listener =
                        GloabListenerProvider.getInstance().getSwitchUserAccountListener();
                // The game hears only of a switch that returned response true; any other outcome
                // is just logged.
                if (response && listener != null) {
                    listener.onSwitchUserAccountFinished(user);
                }
                // finish runs whatever the outcome, so this screen closes after every switch
                // attempt.
                finish();
            }
        });
    }

    private void logout() {
        OperateCenter.getInstance().logout(new OperateCenter.OnLogoutFinishedListener() {
            @Override
            public void onLogoutFinished(boolean response, int resultCode) {
                FtnnLog.d(TAG, "logout finished: " + response + ", " + resultCode);
                OperateCenter.OnInitGloabListener listener =
                        GloabListenerProvider.getInstance().getInitGloabListener();
                // The game is told of the logout regardless of response; only a missing listener
                // skips the call.
                if (listener != null) {
                    listener.onUserAccountLogout();
                }
                finish();
            }
        });
    }
}
