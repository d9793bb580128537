/*
 * Fragment holding a WebView under a title bar and a close button. Title, close text, URL,
 * JavaScript interfaces and the callback are kept in fields, so they can be set before the view
 * exists. onCreateView applies them, and the setters also push straight to the views while those
 * exist. onDestroyView drops the views, so the fragment goes back to only storing values, and a
 * new view reapplies everything and reloads the last URL. Page start and finish, the close button,
 * and Back with no history all reach the CustomWebClient.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 带标题栏的网页Fragment。可在布局中声明，也可代码创建；
 * 视图创建前设置的标题、地址、回调和JS接口会在 onCreateView 时应用。
 */
public class CustomWebFragment extends Fragment {

    private static final String TAG = "CustomWebFragment";

    private String mTitle;
    private String mUrl;
    private String mCloseText;
    /**
     * Starts as the no-op base, so the callbacks below never need a null check.
     */
    private CustomWebClient mWebClient = new CustomWebClient();
    /**
     * Keyed by JavaScript name, so a second add under the same name replaces the first object. The
     * LinkedHashMap keeps insertion order for replay.
     */
    private Map<String, Object> mJsInterfaces = new LinkedHashMap<String, Object>();

    private WebView mWebView;
    private TextView mTitleView;
    private Button mCloseBtn;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_custom_web"), container, false);
        mTitleView = (TextView) root.findViewById(FtnnRes.RId("custom_web_title"));
        mCloseBtn = (Button) root.findViewById(FtnnRes.RId("custom_web_close"));
        mWebView = (WebView) root.findViewById(FtnnRes.RId("custom_web_view"));

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebClient.onCloseWebView(CustomWebFragment.this);
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                FtnnLog.v(TAG, "onPageStarted: " + url);
                mWebClient.onPageStarted(CustomWebFragment.this, view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                FtnnLog.v(TAG, "onPageFinished: " + url);
                mWebClient.onPageFinished(CustomWebFragment.this, view, url);
            }
        });

        // 应用视图创建前设置的内容
        if (mTitle != null) {
            mTitleView.setText(mTitle);
        }
        if (mCloseText != null) {
            mCloseBtn.setText(mCloseText);
        }
        for (Map.Entry<String, Object> entry : mJsInterfaces.entrySet()) {
            // Interfaces are added before loadUrl, so the first page loaded already has them.
            mWebView.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views nulled, the setters only store values until the next onCreateView.
        mWebView = null;
        mTitleView = null;
        mCloseBtn = null;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * 设置要加载的地址，视图创建时加载
     */
    public void setUrl(String url) {
        // Unlike loadUrl, this never loads into a view that already exists; the URL takes effect
        // on the next onCreateView.
        mUrl = url;
    }

    public void setWebClient(CustomWebClient webClient) {
        // Null brings back the no-op base, so mWebClient is never null.
        mWebClient = webClient != null ? webClient : new CustomWebClient();
    }

    public void setCloseButtonText(String text) {
        mCloseText = text;
        if (mCloseBtn != null) {
            mCloseBtn.setText(text);
        }
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        // Stored even when the view exists, so a recreated view receives the interface again.
        mJsInterfaces.put(name, object);
        if (mWebView != null) {
            mWebView.addJavascriptInterface(object, name);
        }
    }

    /**
     * 加载地址；视图尚未创建时，创建后再加载
     */
    public void loadUrl(String url) {
        mUrl = url;
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * 返回键：网页可后退则后退，否则通知关闭
     */
    public void onKeyCodeBack() {
        // Without a view, Back counts as a close request.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mWebClient.onCloseWebView(this);
        }
    }
}
