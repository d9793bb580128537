/*
 * Callback base for CustomWebFragment whose methods all do nothing. Subclasses override only what
 * they need, and the fragment falls back to this base when given null.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * CustomWebFragment 的回调，默认不做处理，按需覆盖
 */
public class CustomWebClient {

    public void onPageStarted(CustomWebFragment webFragment, WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(CustomWebFragment webFragment, WebView view, String url) {
    }

    /**
     * 点击关闭按钮，或无法后退时按返回键
     */
    public void onCloseWebView(CustomWebFragment webFragment) {
    }
}
