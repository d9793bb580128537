// Billing stand-in for the recharge library's payment center (outside code, not rebuilt): it takes the
// settings and the order, and answers every payment as unpaid.
package cn.m4399.recharge;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {

    public static final int PAY_UNPAID = 1;
    public static final String PAY_UNPAID_MSG = "未支付：计费服务替身不收款";

    private JSONObject mPayConfig;
    private boolean mSupportExcess;
    // The last order handed to pay and the supportExcess it saw, for the tests to read.
    private static HashMap<String, String> sLastParams;
    private static boolean sLastSupportExcess;

    public RechargeCenter(Context context) {
        FtnnRes.init(context);
    }

    public void init(JSONObject payConfig) {
        mPayConfig = payConfig;
    }

    public void setSupportExcess(boolean supportExcess) {
        mSupportExcess = supportExcess;
    }

    public void pay(Context context, HashMap<String, String> params, OnPayFinishedListener listener) {
        FtnnLog.d("RechargeCenter", "pay " + params + ", config " + mPayConfig
                + ", supportExcess " + mSupportExcess + ", settings " + RechargeSettings.current());
        sLastParams = params;
        sLastSupportExcess = mSupportExcess;
        listener.onPayFinished(false, PAY_UNPAID, PAY_UNPAID_MSG);
    }

    public static HashMap<String, String> lastParams() {
        return sLastParams;
    }

    public static boolean lastSupportExcess() {
        return sLastSupportExcess;
    }

    public interface OnPayFinishedListener {
        void onPayFinished(boolean isSuccess, int resultCode, String resultMessage);
    }
}
