/*
 * Prompts the user to update a game inside the shared dialog frame. setUpgradeInfo must run before
 * either show method: it builds the frame with a later button and an update-or-install button,
 * then fills the extra content with the date and the download size, striking out the full size
 * when a patch exists. showForceDialog hides the left button and blocks cancelling, while
 * showNormalDialog keeps it. In a forced update the back key shows a hint, and two presses within
 * two seconds end the process through a delayed Runnable that compares press counts.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * @brief 游戏升级提示的对话框
 */
public class DialogUpdate extends DialogCommon {

    /**
     * Window in milliseconds within which a second back press on a forced update ends the process.
     */
    private static final long TIME_BACK_CLICK_SHOLD = 2000L;
    private GameUpgradeInfo mUpgradeInfo;

    /**
     * Back presses counted by onBackPressed and compared by mBackHanlderRunnable.
     */
    private int mBackClick = 0;
    Handler mHandler = new Handler();
    private Runnable mBackHanlderRunnable = new Runnable() {
        private int mBackClickRun = 0;

        @Override
        public void run() {
            mBackClickRun++;
            // Each run pairs with one press, so its own counter trails mBackClick only when
            // another press came before this run fired. Example: presses at 0 s and 1 s make
            // mBackClick 2; the run at 2 s sees 1 != 2 and exits. Presses 3 s apart give 1 == 1
            // and then 2 == 2, so nothing happens.
            if (mBackClick != mBackClickRun) {
                // 杀进程
                System.exit(0);
            }
        }
    };

    public DialogUpdate(Context context) {
        super(context);
    }

    /**
     * 创建对话框并填充对话框结构
     *
     * @param upgradeInfo 更新信息
     */
    private void parseGameUpgradeInfoToDialog(GameUpgradeInfo upgradeInfo) {
        mUpgradeInfo = upgradeInfo;
        String btnStrIDName;

        // 创建对话框
        DialogInfo dialogInfo = new DialogInfo();

        // 已经下载了安装包，则显示为立即安装
        if (upgradeInfo.isHaveDownApk()) {
            // An already downloaded package switches both the button and the title to install
            // wording; either title takes the version through its format string.
            btnStrIDName = "m4399_ope_install_now";
            String titleIDName = "m4399_ope_dialog_install_title";
            dialogInfo.title = String.format(FtnnRes.RStringStr(titleIDName), upgradeInfo.getVersion());
        } else {
            btnStrIDName = "m4399_ope_update_now";
            String titleIDName = "m4399_ope_dialog_update_title";
            dialogInfo.title = String.format(FtnnRes.RStringStr(titleIDName), upgradeInfo.getVersion());
        }

        // 设置对话框的信息
        dialogInfo.msg = upgradeInfo.getUpdateMsg(); // 游戏升级的更新日志
        // 设置按钮信息
        String update_now = FtnnRes.RStringStr(btnStrIDName);
        String update_later = FtnnRes.RStringStr("m4399_ope_action_next_time");
        // Button texts in order: later first, then update or install.
        dialogInfo.btnRes = new String[]{update_later, update_now};

        // 上层对话框内容
        buildDialog(dialogInfo);
        // 获取对话的内容容器
        LinearLayout dialogContentView = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_content"));

        // 填充内容部分到dialog_content容器中
        int layoutBottom = FtnnRes.RLayout("m4399_ope_dialog_update_content");
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View bottomBar = inflater.inflate(layoutBottom, null);
        dialogContentView.addView(bottomBar);
        // Fills views of the bottomBar just inflated and added, so it has to come after the
        // inflate and addView.
        buildBottomBarContent(bottomBar, upgradeInfo);
    }

    /**
     * 填充游戏升级时间,获取包大小，从哪个大小更新
     *
     * @param bottomBar
     * @param upgradeInfo
     */
    private void buildBottomBarContent(View bottomBar, GameUpgradeInfo upgradeInfo) {
        // 获取显示游戏更新信息的控件
        TextView updateTimeView = (TextView) bottomBar.findViewById(FtnnRes.RId(
                "m4399_ope_dialog_update_time")); // 更新信息
        TextView sizeView = (TextView) bottomBar.findViewById(FtnnRes.RId("dialog_content_size"));// 更新包大小的控件
        TextView originalSizeView = (TextView) bottomBar.findViewById(FtnnRes.RId("dialog_content_size_original"));// 原始包大小控件

        // 设置更新信息
        CharSequence updateTimeLabel = String.format(FtnnRes.RStringStr(
                "m4399_ope_dialog_update_time"), upgradeInfo.getDate());
        updateTimeView.setText(updateTimeLabel);

        // 设置包大小，如果只有全包，则包大小只显示全包大小；如果有全包和附包，则显示附包大小，而且显示原始包大小
        boolean havePatch = upgradeInfo.checkHavePatch(); // 是否有附包
        // The patch size is shown when a patch exists, the full game size otherwise.
        String downloadSizeStr = havePatch ? upgradeInfo.getPatchSize() : upgradeInfo.getGameSize();
        // Sizes arrive as strings; a non-numeric one makes Float.valueOf throw
        // NumberFormatException.
        float downloadSize = Float.valueOf(downloadSizeStr); // 更新包大小

        Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~" + havePatch);
        Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~getPatchSize() : " + upgradeInfo.getPatchSize());
        Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~getGameSize() : " + upgradeInfo.getGameSize());

        // 有附包时显示划掉的原始包大小
        if (havePatch) {
            float norSize = Float.valueOf(upgradeInfo.getGameSize());
            String formatStr = "(%.1fM)";
            CharSequence deltaFormat = String.format(formatStr, norSize);
            SpannableString sp = new SpannableString(deltaFormat);
            // The span from 1 to length-1 leaves out the parentheses: size 35.2 gives "(35.2M)",
            // length 7, so only indexes 1 to 5, "35.2M", are struck.
            sp.setSpan(new StrikethroughSpan(), 1, deltaFormat.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without a patch nothing here sets this view, so it keeps the text from its layout.
            originalSizeView.setText(sp);
        }

        // 显示 已经下载了安装包，则显示下载完成 的字样
        String formatStr;
        if (upgradeInfo.isHaveDownApk()) {
            formatStr = "%.1fM(下载完成)";
        } else {
            formatStr = "%.1fM";
        }
        CharSequence deltaFormat = String.format(formatStr, downloadSize);
        sizeView.setText(deltaFormat); // 大小格式化
    }

    /**
     * 设置数据，生成对话框最终的UI
     *
     * @param upgradeInfo
     */
    public void setUpgradeInfo(GameUpgradeInfo upgradeInfo) {
        this.parseGameUpgradeInfoToDialog(upgradeInfo);
    }

    public void showForceDialog() {
        // Hiding the left button removes the later option, and setCancelable(false) stops the back
        // key and outside touches from cancelling the dialog.
        mLeftBtn.setVisibility(View.GONE);
        this.setCancelable(false);
        super.show();
    }

    public void showNormalDialog() {
        // Makes the left button visible again, which matters if this instance was first shown in
        // forced mode.
        mLeftBtn.setVisibility(View.VISIBLE);
        super.show();
    }

    /**
     * 修改后退键按下动作
     */
    @Override
    public void onBackPressed() {
        // 如果是强制更新，按后退键给出提示，短时间内连续按下则退出程序
        if (mUpgradeInfo != null && mUpgradeInfo.isCompel() == 1) {
            Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_update_force_hint"), Toast
                    .LENGTH_SHORT).show();
            mBackClick++;
            // The same Runnable is posted once per press, so each queued run pairs with one press.
            mHandler.postDelayed(mBackHanlderRunnable, TIME_BACK_CLICK_SHOLD);
        }
        // Dialog.onBackPressed cancels only when the dialog is cancelable, so after
        // showForceDialog the dialog stays open and the exit rule above decides what happens.
        super.onBackPressed(); // 关闭对话框
    }

}
