/*
 * Runs one payment. `recharge` stores its arguments and makes sure the recharge center is
 * configured, fetching the SDK config first if `init` never succeeded. It then requests a payment
 * token from the server and passes that token, with the stored parameters and user info, to
 * `RechargeCenter.pay`. Every outcome goes to the current listener: an init-failure code, a
 * token-failure code, or the pay result. `setSupportExcess` must be called before `init` for the
 * settings built there to include it.
 */
package cn.m4399.operate.control.recharge;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RechargeHelper {

	protected static final String TAG = "RechargeHelper";

	private final SDKEnvironment mSdkEnv;
	/**
	 * Set only when `init` receives a non-null config. `recharge` uses it to choose between paying
	 * directly and fetching the config first.
	 */
	private boolean mInited;
	private RechargeCenter mRechargeCenter;

	/**
	 * 回到结果回调.
	 */
	private OperateCenter.OnRechargeFinishedListener mOnRechargeFinishedListener = new OperateCenter.OnRechargeFinishedListener() {

		@Override
		public void onRechargeFinished(boolean isSuccess, int resultCode,
				String resultMessage) {
		}
	};

	/**
	 * 充值参数.
	 */
	private String je;
	/**
	 * These fields hold the latest call's arguments and are read later by `pay`, after the
	 * asynchronous token request. A second `recharge` before the first token arrives overwrites
	 * them.
	 */
	private String mark;
	private String subject;

	/**
	 * 标记SDK是否开启充值溢出功能.
	 */
	private boolean supportExcess;

	public RechargeHelper(Context appContext) {
		mSdkEnv = SDKEnvironment.getInstance();
		mRechargeCenter = new RechargeCenter(appContext);
	}

	public void setSupportExcess(boolean supportExcess) {
		this.supportExcess = supportExcess;
	}

	/**
	 * A null config leaves `mInited` false, so the next `recharge` fetches the config again. The
	 * money rate string is passed to `str2Int` with 100 as its second argument.
	 */
	public void init(JSONObject sdkRechargeConfig) {
		if (sdkRechargeConfig != null) {
			// config ope to recharge's center
			String money_rate = sdkRechargeConfig.optString("money_rate");

			OperateCenterConfig opeConfig = OperateCenter.getInstance()
					.getConfig();

			new RechargeSettings.Builder()
					.setDebugEnabled(opeConfig.isDebugEnabled())
					.setGameName(sdkRechargeConfig.optString("name"))
					.setGameUnion(sdkRechargeConfig.optString("key"))
					.setOrientation(opeConfig.getOrientation())
					.setSupportExcess(supportExcess)
					.setGameCurrency(
							sdkRechargeConfig.optString("money_name"),
							StringUtils.str2Int(money_rate, 100)).create();

			// initlize recharge center with it's config
			mRechargeCenter.init(sdkRechargeConfig
					.optJSONObject("pay_config"));

			mInited = true;
		}
	}

	public void recharge(Context context, String je, String mark,
			String subject,
			final OperateCenter.OnRechargeFinishedListener listener) {
		// get params arguments
		this.je = je;
		this.mark = mark;
		this.subject = subject;
		// A null listener keeps the previous one (initially a no-op), so the result callbacks
		// never need a null check.
		if (listener != null)
			this.mOnRechargeFinishedListener = listener;

		if (mInited)
			rechargeImp(context);
		else
			// initilize sdk config data when it's not initilized before
			onConfigUninited(context);
	}

	/**
	 * Fetches the config with the application context. On success it runs `init` and then
	 * `rechargeImp`, whether or not `init` accepted the config. On failure it reports
	 * `PAY_FAILED_INIT_ERROR`.
	 */
	private void onConfigUninited(final Context context) {
		// ope common app context
		SdkConfigProvider sdkConfigPrivider = new SdkConfigProvider(
				context.getApplicationContext());

		sdkConfigPrivider.init(false,
				new SdkConfigProvider.OnSdkConfigInitedListener() {

					@Override
					public void onSuccess(JSONObject sdkConfig) {
						// refresh recharge common controller's operate config
						// whit the data from sdk config
						init(sdkConfig);
						rechargeImp(context);
					}

					@Override
					public void onFailure() {
						int code = MARCO.PAY_FAILED_INIT_ERROR;
						mOnRechargeFinishedListener.onRechargeFinished(false,
								code, getCodeMsg(code));
					}
				});
	}

	private void rechargeImp(final Context context) {
		// Pushed on every payment, so a flag changed after `init` still reaches the recharge
		// center.
		this.mRechargeCenter.setSupportExcess(supportExcess);

		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("state", mSdkEnv.getUserInfo().getState());
		params.put("device", mSdkEnv.toJSONString());
		params.put("rtnType", "info");

		FtnnLog.v(TAG, "rechargeImp, request token params: " + params);

		// Shown in `onStart` and hidden in `onFinish`, so it covers the whole token request.
		final MyProgressDialog pDialog = MyProgressDialog.create(context,
				FtnnRes.RStringStr("m4399_ope_requesting_recharge"));
		httpClient.post("https://api.example/openapi/pay.html", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						pDialog.showDialog();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						pDialog.hideDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						FtnnLog.v(TAG, "onSuccess: [ statusCode="
								+ statusCode + ", response=" + response + "]");

						// Only a body whose code is 100 proceeds to `pay` with `result.token`. A
						// null body or any other code, for example `{"code":101}`, reports
						// `PAY_FAILED_FETCH_TOKEN`.
						if (response != null) {
							int code = response.optInt("code");
							if (code == 100) {
								pay(context, response.optJSONObject("result")
										.optString("token"));
								return;
							}
						}

						onNetworkError();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
								+ ", errorResponse=" + errorResponse + "]");

						onNetworkError();
					}

					// Both failure overloads, the one with a JSON error body and the one with a
					// string body, end in the same token-failure report.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
								+ ", responseString=" + responseString + "]");

						onNetworkError();
					}

					private void onNetworkError() {
						int code = MARCO.PAY_FAILED_FETCH_TOKEN;
						mOnRechargeFinishedListener.onRechargeFinished(false,
								code, getCodeMsg(code));
					}
				});
	}

	/**
	 * Combines the server token with the stored user uid, name and server and the stored payment
	 * parameters. The pay result goes straight to the current listener.
	 */
	private void pay(final Context context, String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("uid", mSdkEnv.getUserInfo().getUid());
		params.put("uname", mSdkEnv.getUserInfo().getName());
		params.put("server", mSdkEnv.getUserInfo().getServer());
		params.put("mark", mark);
		params.put("subject", subject);
		params.put("je", je);
		params.put("jelock", "1");

		FtnnLog.v(TAG, "RechargeHelper, pay params: " + params);

		mRechargeCenter.pay(context, params,
				new RechargeCenter.OnPayFinishedListener() {

					@Override
					public void onPayFinished(boolean isSuccess,
							int resultCode, String resultMessage) {
						mOnRechargeFinishedListener.onRechargeFinished(
								isSuccess, resultCode, resultMessage);
					}
				});
	}

	/**
	 * Looks up the message for the code in `MARCO.eMsgs`, falling back to the generic
	 * unknown-error string resource when the code has no entry.
	 */
	private String getCodeMsg(int code) {
		return MARCO.eMsgs
				.get(code, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
	}
}
