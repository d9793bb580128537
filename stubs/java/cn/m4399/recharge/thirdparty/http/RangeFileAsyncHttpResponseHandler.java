// Stand-in for the recharge library's bundled HTTP client: hands on to com.loopj.android:android-async-http.
package cn.m4399.recharge.thirdparty.http;

import java.io.File;

public abstract class RangeFileAsyncHttpResponseHandler extends com.loopj.android.http.RangeFileAsyncHttpResponseHandler {
    public RangeFileAsyncHttpResponseHandler(File file) { super(file); }
}
