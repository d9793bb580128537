/*
 * Hosts a CustomWebFragment that fills the screen. onCreate builds a LinearLayout container and
 * gives the fragment a title and the URL from the EXTRA_WEB_URL intent extra. It also gives the
 * fragment a client whose close callback finishes the activity, then commits the fragment into the
 * container. The back key is forwarded to the fragment.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

public class CustomWebActivity extends FragmentActivity {

    private static final String TAG = "CustomWebActivity";

    public static final String EXTRA_WEB_URL = "custom.web.url";

    /**
     * The container's view id; the fragment transaction targets this same value, so the two must
     * stay in sync.
     */
    private int layoutID = 1134100481;

    private String mLoadingUrl;

    CustomWebFragment webFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        LinearLayout layout = new LinearLayout(this);
        layout.setId(layoutID);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        setContentView(layout);

        webFragment = new CustomWebFragment();
        webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
        // Null if the launching intent carried no EXTRA_WEB_URL extra; the value is passed to the
        // fragment unchanged.
        mLoadingUrl = getIntent().getStringExtra(EXTRA_WEB_URL);
        webFragment.setUrl(mLoadingUrl);
        webFragment.setWebClient(new CustomWebClient() {
            @Override
            public void onCloseWebView(CustomWebFragment webFragment) {
                super.onCloseWebView(webFragment);
                // Closing the web view ends the activity, after the base client's own close
                // handling has run.
                CustomWebActivity.this.finish();
            }
        });

        getSupportFragmentManager().beginTransaction()
            .replace(layoutID, webFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFragment != null) {
                webFragment.onKeyCodeBack();
            }
        }
        // super.onKeyDown is never called and false is returned for every key, so the back key's
        // default handling is skipped here and only the fragment reacts to it.
        return false;
    }

}
