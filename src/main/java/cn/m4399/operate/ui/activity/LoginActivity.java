/*
 * Signs the user in by one of two routes and reports the outcome through LoginHelper. If any
 * installed activity answers the SSO login action, it is started for a result, and the returned
 * refresh token is exchanged over HTTP for user data. Otherwise a CustomWebFragment declared in
 * the layout loads the login URL. When the OAuth callback page finishes loading, its body is
 * handed to the LoginNativeInterface JavaScript bridge. Cancels, failures and the SSO success path
 * all end in onLoginFinished, which notifies LoginHelper and finishes the activity.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.LoginHelper;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

 /*
 * 若有应用响应OAUTH action则使用sso登录，否则使用oauth2网页登录
 */
public class LoginActivity extends FragmentActivity {

    public static final String TAG = "LoginActivity";

    private String loginUrl;

    private CustomWebFragment customWebFragment;

    private MyProgressDialog progressDialog;

    /**
     * Value of the response's code field that marks a successful refresh-token exchange; any other
     * code is reported as LOGIN_FAILED_UNABLE_ACCESS_OAUTH2.
     */
    public static final String SSO_REFRESH_TOKEN_REQUEST_SUCCESS = "100";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // Must run before setContentView; in the SSO branch no content view is ever set, so the
        // activity shows no layout of its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = new Intent(MARCO.ACTION_NAME_GAME_STORE_LOGIN);
        // An empty list means no installed app handles the SSO action, so the web login is used;
        // only the count is checked, so one or more handlers selects SSO.
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS);
        if (resolveInfoList.size() == 0) {
            FtnnLog.i(TAG, "OAuth2 Login...");
            setContentView(FtnnRes.RLayout("m4399_ope_activity_login"));
            // The web login URL comes from the launching intent's login_url extra.
            loginUrl = getIntent().getStringExtra("login_url");
            initWebView();
        } else {
            FtnnLog.i(TAG, "SSO Login...");
            FtnnLog.d(TAG, "CLIENT_ID:" + SDKEnvironment.getInstance().getGameInfo().getClientId());
            intent.putExtra("client_id", SDKEnvironment.getInstance().getGameInfo().getClientId());
            // Request code 0; onActivityResult ignores the request code and decides only on the
            // result code.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every outcome other than RESULT_OK with non-null data is reported as a user cancel.
        switch (resultCode) {
            case RESULT_CANCELED:// 非OK取消登陆
                onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
                break;
            case RESULT_OK:// OK
                FtnnLog.d(TAG, "RESULT_CODE:RESULT_OK");
                if (data != null) {
                    // Only whether a refresh token is present is logged, never its value.
                    FtnnLog.d(TAG, "REFRESH_TOKEN:" + (data.getStringExtra("refresh_token") != null ? "***" : null));
                    FtnnLog.d(TAG, "ACCOUNT_TYPE:" + data.getStringExtra("account_type"));
                    String refreshToken = data.getStringExtra("refresh_token");
                    String accountType = data.getStringExtra("account_type");
                    // A missing uid extra defaults to 0, giving the string "0".
                    String uid = String.valueOf(data.getLongExtra("uid", 0L));
                    onSSOLoginSuccess(refreshToken, uid, accountType);
                } else {
                    FtnnLog.d(TAG, "RESULT_DATA:NULL");
                    onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
                }
                break;
            default://非OK并且非取消
                FtnnLog.d(TAG, "RESULT_CODE:OTHER");
                onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
                break;
        }
    }

    /**
     * sso登陆成功，用refresh_token获取用户信息
     * 
     * @param refresh_token sso登录返回的refresh_token
     * @param uid 用户id
     * @param accountType 登录使用的账号类型
     */
    private void onSSOLoginSuccess(final String refresh_token, String uid,
            final String accountType) {
        // The activity is hidden while the exchange runs, so only the progress dialog is visible;
        // onLoginFinished later finishes the activity.
        setVisible(false);
        progressDialog = MyProgressDialog.create(this,
                FtnnRes.RStringStr("m4399_ope_loading_page"));
        AsyncHttpClient asyn = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.add("refresh_token", refresh_token);
        // Device description JSON built by SDKEnvironment for the uid returned from SSO, sent
        // alongside the refresh token.
        String device = SDKEnvironment.getInstance().toJSONStringChangeUid(uid);
        requestParams.add("device", device);
        FtnnLog.v(TAG, "SSO LOGIN GETINFO PARAMS: device=" + device);
        FtnnLog.v(TAG, "SSO LOGIN GETINFO URL: https://sdk-api.example/openapi/oauth-getInfoByRefresh.html");
        asyn.post("https://sdk-api.example/openapi/oauth-getInfoByRefresh.html", requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        FtnnLog.d(TAG, "SSO LOGIN SUCCESS RESULT: " + response);
                        String code = response.optString("code");
                        if (code.equals(SSO_REFRESH_TOKEN_REQUEST_SUCCESS)) {
                            // User data comes from the result object, combined with the server of
                            // the user info SDKEnvironment currently holds; the SSO account type
                            // is attached afterwards.
                            UserInfo user = new UserInfo(
                                    response.optJSONObject("result"), SDKEnvironment.getInstance()
                                    .getUserInfo().getServer());
                            user.setAccountType(accountType);
                            onLoginFinished(true, MARCO.LOGIN_SUCCESS, user);
                        } else {
                            onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        FtnnLog.d(TAG, "SSO LOGIN FAILURE RESULT: " + responseString);
                        onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
                    }

                    @Override
                    public void onStart() {
                        // The dialog is shown when the request starts and hidden in onFinish, so
                        // it is cleared after both success and failure.
                        progressDialog.showDialog();
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        progressDialog.hideDialog();
                        super.onFinish();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customWebFragment != null) {
                customWebFragment.onKeyCodeBack();
            }
        }
        // super.onKeyDown is never called, so back presses reach only the web fragment; in the SSO
        // branch that fragment is null and the key does nothing here.
        return false;
    }


    private void initWebView() {
        // The fragment is declared in the login layout, so this lookup depends on setContentView
        // having run first; it is called only from the web-login branch.
        customWebFragment = (CustomWebFragment)getSupportFragmentManager()
                .findFragmentById(FtnnRes.RId("login_webview"));
        customWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_login_title"));
        customWebFragment.setCloseButtonText(FtnnRes.RStringStr("m4399_ope_back"));
        // The JavaScript injected in onPageFinished calls this registered name.
        customWebFragment.addJavascriptInterface(new LoginUrlHandler(), "LoginNativeInterface");
        // customWebClient is a field initializer, so it already exists when onCreate runs.
        customWebFragment.setWebClient(customWebClient);
        customWebFragment.loadUrl(loginUrl);
    }

    private CustomWebClient customWebClient = new CustomWebClient() {
        @Override
        public void onPageStarted(CustomWebFragment webFragment,
                WebView view, String url, Bitmap favicon) {
            // Hiding the activity as soon as the callback page starts loading keeps that page from
            // being seen.
            if (url.contains("http://sdk-api.example/openapi/oauth-callback.html")) {
                webFragment.getActivity().setVisible(false);
            }
            super.onPageStarted(webFragment, view, url, favicon);
        }

        @Override
        public void onPageFinished(CustomWebFragment webFragment, WebView view, String url) {
            if (url.contains("http://sdk-api.example/openapi/oauth-callback.html")) {
                FtnnLog.d(TAG, "onPageFinished:Finish URL=" + url);
                // Passes the callback page's body HTML to LoginUrlHandler through the bridge
                // registered in initWebView; this path finishes the activity without calling
                // onLoginFinished.
                view.loadUrl("javascript:window.LoginNativeInterface.parseLoginResponse"
                        + "(document.body.innerHTML);");
                LoginActivity.this.finish();
            }
            super.onPageFinished(webFragment, view, url);
        }

        @Override
        public void onCloseWebView(CustomWebFragment webFragment) {
            // Closing the web view counts as a user cancel; the base onCloseWebView is not called.
            onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
        }
    };

    /**
     * 登录完成, 调用完成Action
     * 
     * @param isLoginSuccess 是否登录成功
     * @param stateCode 登录状态码
     * @param user 登录成功时的用户信息
     */
    private void onLoginFinished(boolean isLoginSuccess, int stateCode, UserInfo user) {
        // Single exit for all outcomes; user is null on every failure path.
        FtnnLog.d(TAG, user);
        LoginHelper.onLoginFinished(isLoginSuccess, stateCode, user);
        finish();
    }
}
