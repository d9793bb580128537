/*
 * Turns touches on the floating ball into moves of its window, through the UpdateImpl the window
 * supplies. A touch down records the raw finger point and the window origin. Once the finger
 * passes the touch slop, the expanded menu is dismissed and the window follows the total finger
 * offset. On release a drag snaps to the nearest screen edge and saves that edge in mDropPosition,
 * while a touch that never moved counts as a click and opens the menu beside that edge.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 悬浮球的内容视图：拖动时移动悬浮窗，松手后停靠到最近的屏幕边缘，点击时展开菜单。
 */
public class SDKPopContentView extends LinearLayout {

    private static final String TAG = "SDKPopContentView";
    /**
     * Alpha used in the SLIENT status; any later touch down restores full opacity.
     */
    private static final float SLIENT_ALPHA = 0.5f;

    public enum DROP_POSITION {
        TOP, BOTTOM, LEFT, RIGHT
    }

    public enum STATUS {
        NORMAL, SLIENT
    }

    /**
     * 悬浮窗位置更新接口，由 FTPopWindow 实现
     */
    public interface UpdateImpl {
        int getPositionX();

        int getPositionY();

        void updatePosition(int x, int y);
    }

    /**
     * Supplies and receives the window position; while it is null, touches are still handled but
     * nothing moves and dockToEdge returns early.
     */
    private UpdateImpl mUpdateImpl;
    // 悬浮球最初显示在屏幕左侧
    private DROP_POSITION mDropPosition = DROP_POSITION.LEFT;
    private STATUS mStatus = STATUS.NORMAL;

    /**
     * Scaled system touch slop; the finger must move strictly more than this on either axis before
     * the gesture counts as a drag.
     */
    private final int mTouchSlop;
    /**
     * Raw screen coordinates, so the offset stays correct even though the view moves under the
     * finger.
     */
    private float mDownRawX, mDownRawY;
    /**
     * Window origin at touch down; each move sets the position to this origin plus the total
     * offset, rather than adding up small steps.
     */
    private int mStartX, mStartY;
    /**
     * Set once the slop is crossed and reset on the next down; ACTION_UP uses it to choose docking
     * over a click.
     */
    private boolean mMoved;

    public SDKPopContentView(Context context) {
        this(context, null);
    }

    public SDKPopContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setUpdateImpl(UpdateImpl updateImpl) {
        mUpdateImpl = updateImpl;
    }

    public void switchToState(STATUS status) {
        FtnnLog.d(TAG, "switchToState " + status);
        mStatus = status;
        // 静默状态下半透明
        setAlpha(status == STATUS.SLIENT ? SLIENT_ALPHA : 1f);
    }

    /**
     * Because this always returns true, children never receive touches, so click listeners on them
     * are not reached by touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 子视图不单独处理触摸，统一由悬浮球处理
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: down at raw (10, 10) with the window at (0, y), then a move to (250, 60), gives
        // dx 240 and dy 50; both exceed the slop, so the menu closes and the window goes to (240,
        // y + 50).
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                // With no UpdateImpl the start is taken as (0, 0).
                mStartX = mUpdateImpl != null ? mUpdateImpl.getPositionX() : 0;
                mStartY = mUpdateImpl != null ? mUpdateImpl.getPositionY() : 0;
                mMoved = false;
                if (mStatus != STATUS.NORMAL) {
                    switchToState(STATUS.NORMAL);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - mDownRawX);
                int dy = (int) (event.getRawY() - mDownRawY);
                // The slop is checked only until it is first crossed; after that even small moves,
                // including moves back toward the start, are followed.
                if (!mMoved && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                    mMoved = true;
                    PopWindowAssitant.getInstance().dismissExpandView();
                }
                if (mMoved && mUpdateImpl != null) {
                    mUpdateImpl.updatePosition(mStartX + dx, mStartY + dy);
                }
                return true;

            case MotionEvent.ACTION_UP:
                // A drag ends by docking; a touch that stayed within the slop becomes a click.
                if (mMoved) {
                    dockToEdge();
                } else {
                    performClick();
                }
                return true;

            // A cancelled gesture still docks after a drag, but it never counts as a click.
            case MotionEvent.ACTION_CANCEL:
                if (mMoved) {
                    dockToEdge();
                }
                return true;
        }
        // Other actions, such as a second pointer, go to LinearLayout.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        FtnnLog.d(TAG, "pop ball clicked at " + mDropPosition);
        PopWindowAssitant.getInstance().createExpandWindow(this, mDropPosition);
        return true;
    }

    /**
     * 停靠到距离最近的屏幕边缘，并记录停靠位置
     */
    private void dockToEdge() {
        if (mUpdateImpl == null) {
            return;
        }
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        int w = getWidth();
        int h = getHeight();
        // Clamps the position to the screen first, so the edge distances are measured from a
        // centre that is on screen; if the view is wider than the screen, screenW - w is negative
        // and x becomes 0.
        int x = Math.max(0, Math.min(mUpdateImpl.getPositionX(), screenW - w));
        int y = Math.max(0, Math.min(mUpdateImpl.getPositionY(), screenH - h));

        int centerX = x + w / 2;
        int centerY = y + h / 2;
        int toLeft = centerX;
        int toRight = screenW - centerX;
        int toTop = centerY;
        int toBottom = screenH - centerY;
        // Ties are settled in the order left, right, top, bottom. Example: on a 1080x1920 screen a
        // 100x100 ball at (240, 1010) has its centre at (290, 1060), with distances 290, 790, 1060
        // and 860, so it docks LEFT at x = 0.
        int min = Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));

        if (min == toLeft) {
            // Only one axis snaps; the other coordinate keeps its clamped value.
            mDropPosition = DROP_POSITION.LEFT;
            x = 0;
        } else if (min == toRight) {
            mDropPosition = DROP_POSITION.RIGHT;
            x = screenW - w;
        } else if (min == toTop) {
            mDropPosition = DROP_POSITION.TOP;
            y = 0;
        } else {
            mDropPosition = DROP_POSITION.BOTTOM;
            y = screenH - h;
        }
        FtnnLog.d(TAG, "dock to " + mDropPosition + " (" + x + ", " + y + ")");
        mUpdateImpl.updatePosition(x, y);
    }
}
