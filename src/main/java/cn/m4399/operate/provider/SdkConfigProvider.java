/*
 * Fetches the game's online SDK configuration by posting the serialised SDKEnvironment state. It
 * applies selected result fields to SDKEnvironment and caches the raw result JSON in its own
 * property section. On a bad or failed response it either falls back to the cached copy or reports
 * failure, depending on the preload flag. Results reach the caller through an
 * OnSdkConfigInitedListener, and a no-op listener is used when none is given. SDKEnvironment must
 * be initialised first, because both the request body and the success handler use its info
 * objects.
 */
package cn.m4399.operate.provider;

import android.content.Context;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigProvider {

    protected final static String TAG = "SdkConfigProvider";
    private static final String KEY_ONLINE_CONFIG = "online_config";
    /**
     * Both flags are enabled only when the response field is exactly the string "1".
     */
    private static final String FLAG_ENABLE_AUTOUPDAT = "1";
    private static final String FLAG_ENABLE_GAME_ASSISTANT = "1";

    private SDKEnvironment mSdkEnv;
    private PropertyUtils mPropUtils;

    /**
     * Uses the same store namespace as SDKEnvironment but a separate section, so the cached config
     * never mixes with device keys.
     */
    public SdkConfigProvider(Context appContext) {
        mSdkEnv = SDKEnvironment.getInstance();
        mPropUtils = new PropertyUtils(appContext, "ope_sdk", "online_config");
    }

    /**
     * A null listener keeps whichever listener is already set, starting with the no-op default.
     * The post is asynchronous, so the outcome arrives later through the handler callbacks.
     */
    public void init(final boolean preload,
                     final OnSdkConfigInitedListener sdkInitedListener) {
        if (sdkInitedListener != null) mListener = sdkInitedListener;

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The device JSON also refreshes and persists the current network type as a side effect.
        params.put("device", mSdkEnv.toJSONString());

        FtnnLog.v(TAG, "init sdk config params: [ preload: " + preload + ", params: " + params
                + "]");

        client.post(UrlsProvider.gameConfig_url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", response=" + response
                        + "]");

                // optString returns "" for a missing code, so a missing code takes the failure
                // path like any other code. An HTTP success whose code is not "100", or that has
                // no result object, is treated as a failed request.
                if (response != null && response.optString("code").equals("100")
                        && response.optJSONObject("result") != null) {
                    onRequestSuccess(response);
                } else {
                    onRequestFailure(preload);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v(TAG, "onFailure: [ statusCode=" + statusCode + ", errorResponse="
                        + errorResponse + "]");
                onRequestFailure(preload);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {

                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v(TAG, "onFailure: [ statusCode=" + statusCode + ", responseString="
                        + responseString + "]");

                onRequestFailure(preload);
            }

        });

    }

    /**
     * The raw result is cached before any field is applied, so a later fallback reads exactly what
     * the server sent.
     */
    private void onRequestSuccess(JSONObject response) {
        // read sdk config and store it locally
        JSONObject result = response.optJSONObject("result");
        if (result != null) {
            storeSDKConfig(result);
        }

        // An empty client id leaves the previously persisted value in place.
        String clientId = result.optString("client_id", "");
        if (!StringUtils.isEmpty(clientId)) {
            mSdkEnv.setClientId(clientId);
        }

        String gameUnion = result.optString("key", "");
        if (!StringUtils.isEmpty(gameUnion)) {
            mSdkEnv.setGameUnion(gameUnion);
        }

        // The value is -1 when forums_id is missing or not numeric.
        int forumId = result.optInt("forums_id", -1);
        mSdkEnv.getGameInfo().setForumsID(forumId);

        // optString gives an empty string when the field is absent, so the stored URL is never
        // null after a success.
        String gameBoxUrl = result.optString("game_store_url");
        mSdkEnv.setGameStoreDownloadUrl(gameBoxUrl);

        // A missing field, "0" or any other value disables the feature.
        boolean enabled = FLAG_ENABLE_AUTOUPDAT.equals(result
                .optString("is_autoupdate"));
        mSdkEnv.getGameInfo().enableAutoupdate(enabled);

        boolean show = FLAG_ENABLE_GAME_ASSISTANT.equals(result
                .optString("isShowPopWindow"));
        mSdkEnv.getGameInfo().enableAssistant(show);

        FtnnLog.v(TAG, "After net config loaded: " + mSdkEnv);

        // The listener gets the whole result object, not only the fields applied above.
        mListener.onSuccess(result);
    }

    /**
     * With preload set, failure is reported without looking at the cache. Otherwise a config
     * cached by an earlier successful run is delivered as a success, and onFailure is called only
     * when nothing is cached. Exceptions thrown in that branch, including from the listener, are
     * caught and printed.
     */
    private void onRequestFailure(boolean preload) {
        if (!preload) {
            try {
                JSONObject localConfig = readSDKConfig();
                if (localConfig != null) {
                    mListener.onSuccess(localConfig);
                } else {
                    mListener.onFailure();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            mListener.onFailure();
        }
    }

    private void storeSDKConfig(JSONObject sdkConfig) {
        mPropUtils.setProperty(KEY_ONLINE_CONFIG, sdkConfig.toString());
    }

    private JSONObject readSDKConfig() {
        // Returns null when nothing is cached or when the cached text fails to parse.
        String sdkConfigStr = mPropUtils.getProperty(KEY_ONLINE_CONFIG, null);
        JSONObject sdkConfig = null;
        if (sdkConfigStr != null) {
            try {
                sdkConfig = new JSONObject(sdkConfigStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sdkConfig;
    }

    /**
     * A non-null default means the callbacks can always call the listener, even if init never
     * received one.
     */
    private OnSdkConfigInitedListener mListener = new OnSdkConfigInitedListener() {

        @Override
        public void onSuccess(JSONObject sdkConfig) {
            // do nothing
        }

        @Override
        public void onFailure() {
            // do nothing
        }
    };

    /**
     * Exactly one of these methods is called for each init request.
     */
    public interface OnSdkConfigInitedListener {
        public void onSuccess(JSONObject sdkConfig);

        public void onFailure();
    }

}
