/*
 * Shows a floating assistant ball and its pop-out menu over the game's activity, managed through a
 * single shared instance. setPopActivity must supply the host activity first. createPopWindow then
 * checks the assistant flag, login, forum id and whether the activity is alive before showing the
 * ball at the left edge, half-way down the screen. createExpandWindow places a second window
 * beside the ball according to which edge it sits on; its items open the user center, open the
 * forum in the game box (or offer a download), or collapse the menu. dispose and destroy tear the
 * windows down.
 */
package cn.m4399.operate.control.assitant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

public class PopWindowAssitant {

    /**
     * Created lazily by getInstance and reset to null by destroy, so the next getInstance builds a
     * fresh instance with no windows or activity.
     */
    private static PopWindowAssitant sInstance = null;
    protected static final String TAG = "PopWindowAssitant";

    /**
     * The ball window; null until createPopWindow succeeds, and cleared by dispose only if it was
     * showing.
     */
    private FTPopWindow mSDKPopWindow;
    /**
     * Host activity: owner of the download dialog, and its decor view anchors both popups.
     */
    private Activity mGameActivity;

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance.
     */
    public static synchronized PopWindowAssitant getInstance() {
        if (PopWindowAssitant.sInstance == null) {
            PopWindowAssitant.sInstance = new PopWindowAssitant();
        }
        return sInstance;
    }

    public void startCircleDetail() {
        startGameCenterByAction(MARCO.ACTION_NAME_GAME_STORE_FORUMS_DETAILS, SDKEnvironment.getInstance().getGameInfo().getForumsID());
    }

    /**
     * 打开游戏盒的论坛详情页，未安装游戏盒时提示下载
     *
     * @param action
     * @param paramID
     */
    public void startGameCenterByAction(String action, int paramID) {
        // The application context is used rather than an activity, which is why the intents below
        // carry FLAG_ACTIVITY_NEW_TASK.
        Context context = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(MARCO.ACTION_NAME_GAME_STORE_FORUMS_DETAILS);
        // 只交给游戏盒，其他响应此action的应用拿不到用户的token
        intent.setPackage("com.m4399.gamecenter");
        PackageManager pm = context.getPackageManager();
        // An empty result means no activity in the game-box package handles this action, i.e. the
        // app is missing or too old.
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        // The dialog needs a live activity window; without one the web download page is opened
        // directly.
        if (matches.size() == 0) {
            if (null != mGameActivity && !mGameActivity.isFinishing()) {
                showHintDownDialog(context);
            } else {
                startWebDownPage(context);
            }

            FtnnLog.d(TAG, "【DEBUG】您还没有安装最新版游戏盒");
            return;
        }

        SDKEnvironment env = SDKEnvironment.getInstance();
        FtnnLog.d(TAG, "Forcums ID " + env.getGameInfo().getForumsID());
        FtnnLog.d(TAG, "uid " + env.getUserInfo().getUid());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The forum, client id, user id and access token travel as extras so the game box can open
        // the forum for the logged-in user.
        intent.putExtra("forums_id", env.getGameInfo().getForumsID());
        intent.putExtra("client_id", env.getGameInfo().getClientId());
        intent.putExtra("uid", env.getUserInfo().getUid());
        intent.putExtra("access_token", env.getUserInfo().getAccessToken());

        context.startActivity(intent);
    }

    /**
     * Must only be called while mGameActivity is non-null and not finishing, as
     * startGameCenterByAction checks, because the dialog is owned by it.
     */
    private void showHintDownDialog(final Context context) {
        // 快速下载对话框
        final DialogCommon dialog = new DialogCommon(mGameActivity);

        DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
        info.title = FtnnRes.RStringStr("m4399_ope_warnning");
        info.msg = FtnnRes.RStringStr("m4399_ope_pop_circle_warnning_msg");
        // Button order is cancel then download; the positive listener below opens the download
        // page and the negative one only hides the dialog.
        info.btnRes = new String[] { FtnnRes.RStringStr("m4399_ope_cancel"),
                FtnnRes.RStringStr("m4399_ope_to_download") };

        dialog.buildDialog(info, new DialogCommon.OnPositiveClickListener() {
            @Override
            public void onPositiveClick() {
                startWebDownPage(context);

                dialog.hide();
            }
        }, new DialogCommon.OnNegativeCilckListener() {
            @Override
            public void onNegativeClick() {
                dialog.hide();
            }
        });
        dialog.show();
    }

    /**
     * The URL travels under the "custom.web.url" extra; NEW_TASK is set because the context may be
     * the application context.
     */
    private void startWebDownPage(Context context) {
        Intent intentWeb = new Intent(context, CustomWebActivity.class);
        intentWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentWeb.putExtra("custom.web.url", SDKEnvironment.getInstance().getGameStoreDownloadUrl());
        context.startActivity(intentWeb);
    }

    /**
     * Called from the menu's user item with the menu view's context, which comes from the
     * application context, so NEW_TASK is needed.
     */
    private static void startUserCenter(Context context) {
        Intent intent = new Intent(context, UserCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 创建 popWindow
     */
    public void createPopWindow() {
        boolean showPopWindow = SDKEnvironment.getInstance().getGameInfo().isAssistantEnabled();
        FtnnLog.d(TAG, "Is game assistant enabled?: " + showPopWindow);
        if (!showPopWindow) {
            FtnnLog.d(TAG, "createPopWindow fail , " + "beacuse of you have not "
                    + "setShowPopWindow to true");
            return;
        }
        // Returns early if a ball is already showing, so repeated calls never stack balls, or if
        // there is no forum id (-1) or no login.
        if ((null != mSDKPopWindow && mSDKPopWindow.isShowing())
                || SDKEnvironment.getInstance().getGameInfo().getForumsID() == -1
                || !OperateCenter.getInstance().isLogin()) {
            FtnnLog.d(TAG, "createPopWindow params error login " + OperateCenter.getInstance().isLogin() + " , "
                                                                 + "forcumsID " + SDKEnvironment.getInstance().getGameInfo().getForumsID());
            return;
        }
        // The activity must be alive because the window token is taken from its decor view.
        if (null == mGameActivity || !(mGameActivity instanceof Activity) || mGameActivity.isFinishing()) {
            FtnnLog.d(TAG, "show pop window fail " + "beacuse of activity is " + mGameActivity);
            return;
        }

        // Inflated with no parent, so the popup's WRAP_CONTENT sizes decide its layout.
        final SDKPopContentView contentExp = (SDKPopContentView) LayoutInflater.from(OperateCenter.getInstance().getConfig().getAppContext()).inflate(
                FtnnRes.RLayout("m4399_ope_assist_left"), null);
        boolean haveForums = SDKEnvironment.getInstance().getGameInfo().haveForcums();
        // Without a forum the circle entry and its divider are hidden.
        if (!haveForums) {
            contentExp.findViewById(FtnnRes.RId("pop_window_list_circle")).setVisibility(View.GONE);
            contentExp.findViewById(FtnnRes.RId("pop_window_line")).setVisibility(View.GONE);
        }
        mSDKPopWindow = new FTPopWindow(contentExp, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentExp.setUpdateImpl(mSDKPopWindow);

        final int height = SDKEnvironment.getInstance().getDeviceInfo().getHeight();

        View parent = mGameActivity.getWindow().getDecorView();
        IBinder token = parent.getWindowToken();

        // The ball starts at x 0 and half the screen height, e.g. a height of 1920 gives y 960.
        mSDKPopWindow.showAtLocation(token, Gravity.NO_GRAVITY, 0, height >> 1);
        FtnnLog.i(TAG, "show assitant popwindow " + height / 2);
        FtnnLog.i(TAG, "show assitant popwindow contentView " + contentExp.getParent());
    }

    public void setPopActivity(Activity activity) {
        FtnnLog.d(TAG, "setPopActivity " + activity);
        mGameActivity = activity;
    }

    public Activity getPopActivity() {
        return mGameActivity;
    }

    /**
     * Only a showing ball is dismissed and cleared, and the open menu is closed along with it.
     */
    public void dispose() {
        FtnnLog.i(TAG, "dispose window object " + mSDKPopWindow);
        if (mSDKPopWindow != null && mSDKPopWindow.isShowing()) {
            mSDKPopWindow.dismiss();
            mSDKPopWindow = null;
            dismissExpandView();
        }
    }

    public PopupWindow createExpandWindow(View anchor, SDKPopContentView.DROP_POSITION state) {

        // Any menu already open is closed first, so at most one is shown and the cached view is
        // free to be placed in a new window.
        dismissExpandView();

        FtnnLog.d(TAG, "createExpandWindow");
        registerExpandView();

        final int popupWidth = SDKEnvironment.getInstance().getDeviceInfo().getWidth();
        final int popupHeight = SDKEnvironment.getInstance().getDeviceInfo().getHeight();

        // Plain pixel counts have zero in the MeasureSpec mode bits, which is UNSPECIFIED, so the
        // measured size is the menu's natural size.
        mExpandView.measure(popupWidth, popupHeight);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        int anchorHeight = anchor.getHeight();
        int anchorWidth = anchor.getWidth();

        int expandViewHeight = mExpandView.getMeasuredHeight();
        int expandViewWidth = mExpandView.getMeasuredWidth();
        // Screen width minus anchor width; half of it separates the left and right side
        int offsetX = popupWidth - anchorWidth;

        PopupWindow resultWindow = null;
        switch (state) {
            case TOP:
            case BOTTOM:
                // TOP and BOTTOM pick a side by x. Example: screen 1080 and ball 120 give offsetX
                // 960, split at 480; a ball at x 30 gets the menu at 150 to its right, and at x
                // 900 gets it ending at 900.
                resultWindow = showPopTopOrBottom(x, y, offsetX / 2, anchorWidth, expandViewWidth);
                break;

            case LEFT:
                // Vertically centres the menu on the ball: ball y 800 and height 120 with menu
                // height 300 gives 800 + 60 - 150 = 710; the menu starts at the ball's right edge.
                y += anchorHeight / 2;
                y -= expandViewHeight / 2;
                FtnnLog.v(TAG, "PopupWindow : expandViewHeight : " + expandViewHeight + "  anchorWidth  : " + anchorWidth);
                x += anchorWidth;
                FtnnLog.v(TAG, "PopupWindow : x : " + x + "  y  : " + y);
                resultWindow = showPopAtLeft(x, y);
                break;

            case RIGHT:
                y += anchorHeight / 2;
                y -= expandViewHeight / 2;
                // Same centring, but the menu is shifted left by its own width so it ends at the
                // ball's left edge.
                x -= expandViewWidth;
                resultWindow = showPopAtRight(x, y);
                break;
        }

        return resultWindow;
    }

    /**
     * The menu view is inflated and its listeners attached once, then reused by every later menu
     * window.
     */
    private void registerExpandView() {
        if (null == mExpandView) {
            mExpandView = LayoutInflater.from(OperateCenter.getInstance().getConfig().getAppContext()).inflate(
                    FtnnRes.RLayout("m4399_ope_assist_expand"), null);
            mExpandView.findViewById(FtnnRes.RId("pop_window_list_user")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopWindowAssitant.startUserCenter(mExpandView.getContext());
                }
            });
            mExpandView.findViewById(FtnnRes.RId("pop_window_list_circle")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopWindowAssitant.getInstance().startCircleDetail();
                }
            });
            mExpandView.findViewById(FtnnRes.RId("pop_window_list_hide")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FtnnLog.d(TAG, "onClick at pop window hide btn");
                    ((SDKPopContentView) mSDKPopWindow.getContentView()).switchToState(SDKPopContentView.STATUS.SLIENT);
                    dismissExpandView();
                    mSDKPopWindow.onCollapseView();
                }
            });
        }
    }

    private PopupWindow showPopTopOrBottom(final int x, final int y, final int offsetX, int anchorWidth, int expandViewWidth) {
        // x at or below half the leftover width means the ball is in the left half, so the menu
        // opens to its right.
        if (x <= offsetX) {
            return showPopAtLeft(x + anchorWidth, y);
        } else if (x > offsetX) {
            return showPopAtRight(x - expandViewWidth, y);
        } else {
            return null;
        }
    }

    /**
     * 悬浮球在屏幕左侧时使用，展开窗口显示在悬浮球右边
     */
    private PopupWindow showPopAtLeft(int x, int y) {
        // Each call builds a new non-focusable window around the same cached view, with the
        // background chosen for the side the menu opens on.
        mExpandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bg"));
        mExtendPopWindow = new PopupWindow(mExpandView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mExtendPopWindow.showAtLocation(mGameActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
        return mExtendPopWindow;
    }

    private PopupWindow showPopAtRight(int x, int y) {
        mExpandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bg_right"));
        mExtendPopWindow = new PopupWindow(mExpandView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mExtendPopWindow.showAtLocation(mGameActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
        return mExtendPopWindow;
    }

    public void dismissExpandView() {
        // Clearing the reference after dismissing lets the next createExpandWindow start clean.
        if (null != mExtendPopWindow && mExtendPopWindow.isShowing()) {
            mExtendPopWindow.dismiss();
            mExtendPopWindow = null;
        }
    }

    public void destroy() {
        FtnnLog.i(TAG, "release all popWindows  ");
        // Windows are released before the activity reference is dropped, and the instance is
        // cleared so later calls start from scratch.
        dispose();
        mGameActivity = null;
        sInstance = null;
    }

    /**
     * The current menu window, replaced on every createExpandWindow and nulled by
     * dismissExpandView.
     */
    private PopupWindow mExtendPopWindow;
    /**
     * The menu view, inflated once by registerExpandView and shared by each successive menu
     * window.
     */
    private View mExpandView;

}
