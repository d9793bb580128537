// Example: the game's side, as OperateCenterConfig's javadoc shows it. Not part of the SDK.
package cn.m4399.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.model.ApkCheckResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that stands in for a game's own screen: each button calls the OperateCenter singleton,
 * and every SDK callback becomes one text line in reports, which ExampleLauncher polls from its
 * test.
 */
public class ExampleGameActivity extends Activity {

    /**
     * ExampleLauncher registers the game with the server under this same constant, so the
     * activity's config and the server's record share one key.
     */
    public static final String GAME_KEY = "40027";

    /** What the SDK reported, in order. */
    public final List<String> reports = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "登录", new View.OnClickListener() {
            public void onClick(View v) {
                // Login and switch account share loginListener, and only the label passed in tells
                // their reports apart, e.g. "switchAccount: true, 0, User: [...]".
                OperateCenter.getInstance().login(ExampleGameActivity.this, loginListener("login"));
            }
        });
        addButton(buttons, "切换账号", new View.OnClickListener() {
            public void onClick(View v) {
                OperateCenter.getInstance().switchAccount(ExampleGameActivity.this, loginListener("switchAccount"));
            }
        });
        addButton(buttons, "注销", new View.OnClickListener() {
            public void onClick(View v) {
                // logout takes no Activity, only a finish listener, and the result is reported as
                // "logout: response, resultCode".
                OperateCenter.getInstance().logout(new OperateCenter.OnLogoutFinishedListener() {
                    public void onLogoutFinished(boolean response, int resultCode) {
                        report("logout: " + response + ", " + resultCode);
                    }
                });
            }
        });
        addButton(buttons, "充值", new View.OnClickListener() {
            public void onClick(View v) {
                // The order id is a fixed string, so every press of this button sends the same
                // one.
                OperateCenter.getInstance().recharge(ExampleGameActivity.this, "6", "example-order", "60元宝",
                        new OperateCenter.OnRechargeFinishedListener() {
                            public void onRechargeFinished(boolean response, int resultCode, String msg) {
                                report("recharge: " + response + ", " + resultCode + ", " + msg);
                            }
                        });
            }
        });
        addButton(buttons, "检查更新", new View.OnClickListener() {
            public void onClick(View v) {
                OperateCenter.getInstance().checkUpdateApk(ExampleGameActivity.this,
                        new OperateCenter.OnCheckFinishedListener() {
                            public void onCheckResponse(ApkCheckResult result, String extras) {
                                // The check result is recorded through its toString, and extras is
                                // left out of the report.
                                report("checkUpdateApk: " + result);
                            }
                        });
            }
        });
        setContentView(buttons);
        // Runs on every creation of the activity, so a recreated activity configures and
        // initializes the SDK again after its buttons are in place.
        initOperate();
    }

    private void initOperate() {
        // 设置 OperateCenter 的参数
        OperateCenterConfig config = new OperateCenterConfig.Builder(this)
                .setDebugEnabled(true)
                .setOrientation(OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE)
                .setGameKey(GAME_KEY)
                .setGameName("示例游戏")
                .build();
        // Config is set first and init follows. UserCenterActivity later reads the orientation
        // chosen here back through getConfig().
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(this, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isLogined, User user) {
                // user is recorded through User.toString, so the line reads like "onInitFinished:
                // true, User: [uid, name, nick, state]".
                report("onInitFinished: " + isLogined + ", " + user);
            }

            public void onUserAccountLogout() {
                report("onUserAccountLogout");
            }
        });
    }

    /**
     * call is final so each anonymous listener keeps its own label for its report.
     */
    private OperateCenter.OnLoginFinishedListener loginListener(final String call) {
        return new OperateCenter.OnLoginFinishedListener() {
            public void onLoginFinished(boolean response, int resultCode, User user) {
                report(call + ": " + response + ", " + resultCode + ", " + user);
            }
        };
    }

    /**
     * Buttons are stacked in the vertical layout in the order this is called.
     */
    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private void report(String line) {
        reports.add(line);
    }

    @Override
    protected void onDestroy() {
        // The SDK is torn down before super.onDestroy. ExampleLauncher reaches this through
        // controller.destroy().
        OperateCenter.getInstance().destroy();
        super.onDestroy();
    }
}
