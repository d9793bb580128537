/*
 * Tests the auto-update dialogs that appear after init when the game config turns is_autoupdate
 * on. An optional release shows DialogUpdate with its version, notes, date, size and two buttons.
 * A forced release hides the dismiss button, cannot be cancelled, and goes through DialogLoading:
 * a download is started and cancelled, a retry fails with 404, and a final retry installs. shown
 * waits until the latest dialog is of the wanted type and showing, so each step works on the
 * dialog currently on screen.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.control.update.GameUpdateController;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;

import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The config turns auto-update on; after init the SDK checks and asks through dialogs. */
public class AutoUpdateTest extends SdkTestBase {

    /**
     * Every test here runs with auto-update turned on in the config.
     */
    @Override
    protected JSONObject gameConfig() throws Exception {
        return super.gameConfig().put("is_autoupdate", "1");
    }

    static <T extends Dialog> T shown(final Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static TextView view(Dialog dialog, String id) {
        return (TextView) dialog.findViewById(FtnnRes.RId(id));
    }

    static String text(Dialog dialog, String id) {
        return view(dialog, id).getText().toString();
    }

    @Test
    public void updateDialogShowsTheReleaseAndNextTimeClosesIt() {
        server.addRelease(GAME_KEY, 2, "2.0", UpdateTest.apk(2), 0, "修复若干问题");
        // The date the dialog should show, taken from the current time in seconds and passed
        // through the same formatter.
        String today = FtnnTimeUtils.formatDate((int) (System.currentTimeMillis() / 1000));
        startSdk();

        DialogUpdate dialog = shown(DialogUpdate.class);
        assertEquals("发现新版本 2.0", text(dialog, "dialog_title"));
        assertEquals("修复若干问题", text(dialog, "dialog_msg"));
        assertEquals("更新时间：" + today, text(dialog, "m4399_ope_dialog_update_time"));
        assertEquals("0.3M", text(dialog, "dialog_content_size"));
        assertEquals("立即更新", text(dialog, "dialog_right_btn"));
        assertEquals("下次再说", text(dialog, "dialog_left_btn"));
        assertTrue(shadowOf(dialog).isCancelable());
        view(dialog, "dialog_left_btn").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateDownloadsCancelsAndRetries() throws Exception {
        byte[] apk = UpdateTest.apk(2);
        server.addRelease(GAME_KEY, 2, "2.0", apk, 1, "必须更新");
        UpdateTest.sign(game);
        startSdk();
        DialogUpdate update = shown(DialogUpdate.class);
        // While the forced dialog is up, a manual update check must not call back at all.
        OperateCenter.getInstance().checkUpdateApk(game, (r, extras) -> fail("checked: " + r));
        assertEquals(View.GONE, view(update, "dialog_left_btn").getVisibility());
        assertFalse(shadowOf(update).isCancelable());

        // Reads the private download client through reflection to reach its thread pool, so the
        // test can wait until no download thread is active.
        Field client = GameUpdateController.class.getDeclaredField("mDownHttpClient");
        client.setAccessible(true);
        final ThreadPoolExecutor downloads = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(
                GameUpdateController.getInstance(game))).getThreadPool();
        DialogLoading loading;
        // While this thread holds the server's lock the download cannot finish, so the cancel
        // lands mid-download and the size still reads 0M.
        synchronized (server) { // holds the server's answer back until the download is cancelled
            view(update, "dialog_right_btn").performClick();
            loading = shown(DialogLoading.class);
            assertEquals("发现新版本 2.0", text(loading, "dialog_title"));
            assertEquals("0M/0.29M", text(loading, "tv_download_size"));
            assertFalse(shadowOf(loading).isCancelable());
            view(loading, "dialog_left_btn").performClick();
            waitFor("the download to stop", () -> downloads.getActiveCount() == 0);
        }
        assertFalse(loading.isShowing());
        // Cancelling returns to the same DialogUpdate instance.
        assertSame(update, shown(DialogUpdate.class));

        // A failed download keeps DialogLoading open with only a retry button.
        server.reset(); // the APK is gone: 404
        view(update, "dialog_right_btn").performClick();
        final DialogLoading failed = shown(DialogLoading.class);
        waitFor("retry", () -> view(failed, "dialog_right_btn").getVisibility() == View.VISIBLE);
        assertEquals("重试", text(failed, "dialog_right_btn"));
        assertEquals(View.GONE, view(failed, "dialog_left_btn").getVisibility());

        server.addRelease(GAME_KEY, 2, "2.0", apk, 1, "必须更新");
        File saved = new File(game.getCacheDir(), "sdk/temp.patch");
        // Registers the saved temp.patch as an archive of the game's own package with the expected
        // signer, so the retry goes on to install.
        shadowOf(game.getPackageManager()).setPackageArchiveInfo(saved.getPath(),
                UpdateTest.archive(game.getPackageName(), UpdateTest.SIGNER, 0));
        view(failed, "dialog_right_btn").performClick();
        final Intent[] install = new Intent[1];
        waitFor("install", () -> (install[0] = shadowOf(game).getNextStartedActivity()) != null);
        // The install intent points at the saved file, which holds exactly the release bytes.
        assertEquals("file://" + saved.getPath(), install[0].getDataString());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        DialogLoading done = (DialogLoading) ShadowDialog.getLatestDialog();
        assertFalse(done.isShowing());
        // After success the loading dialog is closed, with its final size and a non-zero progress
        // left in place.
        assertTrue(text(done, "tv_download_size").endsWith("M/0.29M"));
        ProgressBar progress = (ProgressBar) done.findViewById(FtnnRes.RId("dialog_progress_bar"));
        assertTrue(progress.getProgress() > 0);
    }
}
