// Stand-in for the recharge library's bundled HTTP client: hands on to com.loopj.android:android-async-http.
package cn.m4399.recharge.thirdparty.http;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
