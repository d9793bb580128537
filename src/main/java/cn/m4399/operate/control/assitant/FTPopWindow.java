/*
 * Popup window for the floating ball that keeps its last position. showAtLocation and
 * updatePosition both store x and y, and the SDKPopContentView.UpdateImpl getters return that
 * stored pair. A move made while the window is hidden is stored and applied to the window only
 * when it is showing.
 */
package cn.m4399.operate.control.assitant;

import android.os.IBinder;
import android.view.View;
import android.widget.PopupWindow;

import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 悬浮球窗口：记录自身位置，随拖动更新位置
 */
public class FTPopWindow extends PopupWindow implements SDKPopContentView.UpdateImpl {

    private static final String TAG = "FTPopWindow";

    private int mX;
    private int mY;

    public FTPopWindow(View contentView, int width, int height) {
        // 不获取焦点，游戏仍然接收按键
        super(contentView, width, height, false);
    }

    @Override
    public void showAtLocation(IBinder token, int gravity, int x, int y) {
        mX = x;
        mY = y;
        super.showAtLocation(token, gravity, x, y);
    }

    @Override
    public int getPositionX() {
        return mX;
    }

    @Override
    public int getPositionY() {
        return mY;
    }

    @Override
    public void updatePosition(int x, int y) {
        mX = x;
        mY = y;
        if (isShowing()) {
            // Width and height of -1 keep the window's current size, so only the position changes.
            update(x, y, -1, -1);
        }
    }

    /**
     * 展开菜单隐藏后，回到停靠的位置
     */
    public void onCollapseView() {
        FtnnLog.d(TAG, "onCollapseView at (" + mX + ", " + mY + ")");
        // Reapplying the stored pair moves a showing window back to the last recorded spot.
        updatePosition(mX, mY);
    }
}
