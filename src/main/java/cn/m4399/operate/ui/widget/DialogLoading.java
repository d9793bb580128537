/*
 * Shows a game download's progress inside the shared dialog frame. buildDialogInfo must run first,
 * because it builds the frame and looks up the status text, size text and progress bar that the
 * later calls write to. changeProgressView is then fed each download callback and thins them to
 * one UI refresh per 30 calls, with the speed text refreshed on every tenth refresh. After a
 * failed download, showFailForRetry swaps the buttons so the user can start it again through an
 * OnRetryClickListener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

/**
 * @brief 游戏下载进度显示的Dialog
 */
public class DialogLoading extends DialogCommon {
    private TextView mStatusView;
    private TextView mSizeView;
    private ProgressBar mProgressBar;
    private String mActionCancel_str;
    /**
     * Callbacks since the last UI refresh; starting at 0 makes the very first callback refresh at
     * once, then calls 31, 61 and so on.
     */
    private int mCallbackCount = 0;
    /**
     * UI refreshes since the last speed reading, with the same start-at-0 rule, so refreshes 1,
     * 11, 21 and so on carry a reading.
     */
    private int mProgressCount;
    /**
     * Byte total at the last speed reading, so the next reading uses only the bytes written since
     * then.
     */
    private int mLastBytesWritten;
    /**
     * nanoTime of the last speed reading; 0 means no reading has started yet.
     */
    private long mStartTime;

    public DialogLoading(Context context) {
        super(context);
    }

    public void buildDialogInfo(GameUpgradeInfo upgradeInfo) {
        parseGameProgressDialog(upgradeInfo);
    }

    private void parseGameProgressDialog(GameUpgradeInfo upgradeInfo) {
        String titleIDName = "m4399_ope_dialog_update_title";
        String msg = "m4399_ope_dialog_downloding_msg";
        // 设置按钮现实文本
        String norBtnStrIDName = "m4399_ope_cancel";
        // 获取对话框所需信息
        String title = FtnnRes.RStringStr(titleIDName);
        String msgString = FtnnRes.RStringStr(msg);
        mActionCancel_str = FtnnRes.RStringStr(norBtnStrIDName);
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.btnRes = new String[]{mActionCancel_str};
        // 如果是强制升级，dialog不可取消
        dialogInfo.cancelable = upgradeInfo.isCompel() != 1;
        dialogInfo.msg = msgString;
        // 格式化版本号
        dialogInfo.title = String.format(title, upgradeInfo.getVersion());

        // 创建dialog
        this.buildDialog(dialogInfo);

        // 获取主要内容的LinearLayout
        LinearLayout dialogContentView = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_content"));

        // 填充内容部分到容器中
        int layoutBottom = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View bottomBar = inflater.inflate(layoutBottom, null);
        dialogContentView.addView(bottomBar);

        // 获取下载状态, 下载大小的文本位置和下载进度条
        mStatusView = (TextView) bottomBar.findViewById(FtnnRes.RId("tv_download_status"));
        mSizeView = (TextView) bottomBar.findViewById(FtnnRes.RId("tv_download_size"));
        mProgressBar = (ProgressBar) bottomBar.findViewById(FtnnRes.RId("dialog_progress_bar"));
        mProgressBar.setMax(100); // 设置进行条最大值，以便取百分比

        // 设置下载大小文本内容
        CharSequence sizeCurrentLabel = String.format("0M/%sM", upgradeInfo.getGameSize());
        mSizeView.setText(sizeCurrentLabel);
    }

    /**
     * 更改进度条显示
     *
     * @param bytesWritten 已下载大小
     * @param totalSize    总共大小
     */
    public void changeProgressView(int bytesWritten, int totalSize) {
        // 每隔30次进度回调，在UI上更新数据
        if (mCallbackCount % 30 == 0) {
            // 设置进度值
            mProgressBar.setProgress((int) (bytesWritten * 100L / totalSize));
            // 设置大小文本
            CharSequence sizeCurrentLabel = String.format(Locale.US, "%.2fM/%.2fM",
                    bytesWritten / (float) MARCO.M, totalSize / (float) MARCO.M);
            // The progress above multiplies by 100L so the product is computed in long and cannot
            // overflow int; totalSize must not be 0, or that integer division throws. Locale.US
            // keeps a dot as the decimal mark whatever the device language.
            mSizeView.setText(sizeCurrentLabel);
            // 每隔多久显示速度
            if (mProgressCount % 10 == 0) {
                // 计算下载速度
                computeDownSpeed(bytesWritten - mLastBytesWritten);
                // The first reading only starts the clock in computeDownSpeed, but the byte count
                // is still recorded so the next reading measures from here.
                mLastBytesWritten = bytesWritten;
                // Reset to 1, not 0, so the else branch counts up to 10 and the reading comes
                // exactly 10 refreshes later.
                mProgressCount = 1;
            } else {
                mProgressCount++;
            }
            // Reset to 1, not 0: the else branch counts 1 through 29 up to 30, so the 30th call
            // after this one refreshes again.
            mCallbackCount = 1;
        } else {
            mCallbackCount++;
        }
    }

    /**
     * 显示下载速度
     *
     * @param bytesWritten 距上次计算以来下载的字节数
     */
    private void computeDownSpeed(int bytesWritten) {
        // 首次调用只记录开始时间
        if (mStartTime == 0) {
            // With no earlier time to measure from, the first reading only starts the clock and
            // leaves the status text unchanged.
            mStartTime = System.nanoTime();
            return;
        }

        // 单位是KB/s
        final double NANOS_PER_SECOND = 1000000000.0;
        final double BYTES_PER_KB = 1024.0;

        // The added 1 ns keeps the divisor above zero if two readings share a timestamp.
        long time = (System.nanoTime() - mStartTime) + 1;
        // Example: 2,097,152 bytes over 2,000,000,000 ns gives 2048 KB / 2e9 ns * 1e9 = 1024 KB/s.
        double speed = (bytesWritten / BYTES_PER_KB / time) * NANOS_PER_SECOND;

        mStatusView.setText(String.format("%.0f KB/s", speed));
        // Restart the clock so each reading covers only the span since the previous one, matching
        // the byte delta passed in.
        mStartTime = System.nanoTime();
    }

    public void showFailForRetry(final int status, final OnRetryClickListener listener) {
        mLeftBtn.setVisibility(View.GONE); // 左边按钮不显示
        mNegativeButtonListener = null;

        // The retry button is set up only while hidden, so a call after a second failure keeps the
        // first listener and does not bind the new one.
        if (mRightBtn.getVisibility() == View.GONE) {
            mRightBtn.setVisibility(View.VISIBLE); // 显示右边重新下载
            mRightBtn.setText(FtnnRes.RStringStr("m4399_ope_retry"));
            mRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FtnnLog.d("DialogLoading", "onPositive btn click in Loading dialog");
                    listener.onRetry();
                }
            });
        }
    }

    public interface OnRetryClickListener {
        void onRetry();
    }
}
