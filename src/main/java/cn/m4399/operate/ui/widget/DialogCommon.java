/*
 * Dialog built on one shared layout with a title, a message, a content container and two buttons.
 * The constructor inflates the layout and wires the buttons once. buildDialog then fills the text,
 * shows or hides each part and sets cancelability from a DialogInfo, and it can be called again to
 * refill the same dialog. The left button maps to the negative listener and the right button to
 * the positive listener. A button with no listener just dismisses; once a listener is set it
 * replaces that, so it must dismiss the dialog itself if needed.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 通用对话框：标题、消息、内容容器(dialog_content，由子类填充)和一到两个按钮。
 * 一个按钮时只显示左边按钮；两个按钮时左边为取消(negative)，右边为确定(positive)。
 */
public class DialogCommon extends Dialog {

    private static final String TAG = "DialogCommon";

    protected Context mContext;
    // 对话框的根布局
    protected View mContent;
    protected Button mLeftBtn;
    protected Button mRightBtn;
    protected OnNegativeCilckListener mNegativeButtonListener;
    protected OnPositiveClickListener mPositiveButtonListener;

    private TextView mTitleView;
    private TextView mMsgView;

    public DialogCommon(Context context) {
        super(context);
        mContext = context;
        // Called before setContentView, since Dialog needs window features requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContent = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_dialog_common"), null);
        setContentView(mContent);

        mTitleView = (TextView) mContent.findViewById(FtnnRes.RId("dialog_title"));
        mMsgView = (TextView) mContent.findViewById(FtnnRes.RId("dialog_msg"));
        // Lets a message longer than its view be scrolled rather than cut off.
        mMsgView.setMovementMethod(new ScrollingMovementMethod());
        mLeftBtn = (Button) mContent.findViewById(FtnnRes.RId("dialog_left_btn"));
        mRightBtn = (Button) mContent.findViewById(FtnnRes.RId("dialog_right_btn"));

        // 监听器在点击时读取，创建前后设置都有效；未设置时关闭对话框
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FtnnLog.d(TAG, "negative button clicked");
                if (mNegativeButtonListener != null) {
                    // The dialog stays open here unless the listener dismisses it.
                    mNegativeButtonListener.onNegativeClick();
                } else {
                    dismiss();
                }
            }
        });
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FtnnLog.d(TAG, "positive button clicked");
                if (mPositiveButtonListener != null) {
                    mPositiveButtonListener.onPositiveClick();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * 根据对话框信息设置标题、消息、按钮文字和是否可取消
     */
    public void buildDialog(DialogInfo info) {
        mTitleView.setText(info.title);
        // A null or empty title hides the view, so no blank row is left.
        mTitleView.setVisibility(TextUtils.isEmpty(info.title) ? View.GONE : View.VISIBLE);
        mMsgView.setText(info.msg);
        mMsgView.setVisibility(TextUtils.isEmpty(info.msg) ? View.GONE : View.VISIBLE);

        // Null or {} hides both buttons. {"OK"} shows only the left one, which calls the negative
        // listener. {"Cancel","OK"} shows both. Entries past the second are ignored.
        int btnCount = info.btnRes == null ? 0 : info.btnRes.length;
        if (btnCount >= 1) {
            mLeftBtn.setText(info.btnRes[0]);
            mLeftBtn.setVisibility(View.VISIBLE);
        } else {
            mLeftBtn.setVisibility(View.GONE);
        }
        if (btnCount >= 2) {
            mRightBtn.setText(info.btnRes[1]);
            mRightBtn.setVisibility(View.VISIBLE);
        } else {
            mRightBtn.setVisibility(View.GONE);
        }

        setCancelable(info.cancelable);
    }

    public void buildDialog(DialogInfo info, OnPositiveClickListener positiveListener,
                            OnNegativeCilckListener negativeListener) {
        // Listeners are set before buildDialog(info). Passing null clears an earlier listener, so
        // that button goes back to dismissing.
        mPositiveButtonListener = positiveListener;
        mNegativeButtonListener = negativeListener;
        buildDialog(info);
    }

    public void setPositiveBtnListener(OnPositiveClickListener listener) {
        mPositiveButtonListener = listener;
    }

    public void setNegativeBtnListenner(OnNegativeCilckListener listener) {
        mNegativeButtonListener = listener;
    }

    /**
     * 对话框信息：btnRes 为按钮文字，一个或两个
     */
    public static class DialogInfo {
        public String title;
        public String msg;
        public String[] btnRes;
        // 默认可取消，强制更新时由调用者关闭
        public boolean cancelable = true;
    }

    /**
     * Called by the right button.
     */
    public interface OnPositiveClickListener {
        void onPositiveClick();
    }

    /**
     * Called by the left button, which is also the only button when a single one is shown.
     */
    public interface OnNegativeCilckListener {
        void onNegativeClick();
    }
}
