/*
 * Exercises checkUpdateApk and doUpdate against releases registered on the test server. apk()
 * builds repeatable fake APK bytes for a release number. archive() builds the PackageInfo that
 * Robolectric's package manager returns for a downloaded file, and Updating records listener
 * events and answers whether to install. Before each test the game gets the signature SIGNER. The
 * tests expect an install intent only when the file's package name and signature match the game.
 * That holds for a full download, for a patch merged with the installed APK, and for a file
 * already downloaded.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import cn.m4399.operate.control.update.ApkUpdateResult;
import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.model.GameUpgradeInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

/** Update check and download through OperateCenter, as a game calls them. */
public class UpdateTest extends SdkTestBase {

    /**
     * Given to the game in signGame; archives are compared against it.
     */
    static final String SIGNER = "30820122a003";

    /** APK-like bytes; releases made from the same seed differ in a few places only. */
    static byte[] apk(int release) {
        byte[] b = new byte[300000];
        // The fixed seed makes every call yield the same bytes, so a download can be compared with
        // apk(n).
        new Random(4399).nextBytes(b);
        // The bytes start with "PK", as a zip file does.
        b[0] = 'P';
        b[1] = 'K';
        // The release number goes to offsets 1000, 26000, …, 276000. That is twelve places, so two
        // releases differ in at most twelve bytes.
        for (int i = 1000; i < b.length; i += 25000) {
            b[i] = (byte) release;
        }
        return b;
    }

    /** What PackageManager reads from an APK file. */
    static PackageInfo archive(String pkg, String signer, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // A null signer leaves signatures null, giving an archive with no signature.
        info.signatures = signer == null ? null : new Signature[] {new Signature(signer)};
        return info;
    }

    @Before
    public void signGame() {
        sign(game);
    }

    static void sign(Activity game) {
        // Sets the signature on the package info that Robolectric holds for the game's own
        // package.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .signatures = new Signature[] {new Signature(SIGNER)};
    }

    ApkCheckResult check() {
        // A one-element array, so the lambda can store the result.
        final ApkCheckResult[] result = new ApkCheckResult[1];
        OperateCenter.getInstance().checkUpdateApk(game, (r, extras) -> result[0] = r);
        waitFor("onCheckResponse", () -> result[0] != null);
        return result[0];
    }

    /** The game's listener: records the events; on success reads the file, then installs or not. */
    class Updating implements OperateCenter.OnUpdateListener {
        final List<String> events = new ArrayList<String>();
        final PackageInfo archive;
        final boolean install;
        byte[] file;
        String path;
        /**
         * -99 means onUpdateFail was never called.
         */
        int fail = -99;

        Updating(PackageInfo archive, boolean install) {
            this.archive = archive;
            this.install = install;
        }

        public void onUpdateStart() {
            events.add("start");
        }

        public void onUpdateProgress(long progress, long total) {
            // Progress is recorded once however often it is reported, so the event list does not
            // depend on the number of chunks.
            if (!events.contains("progress")) {
                events.add("progress");
            }
        }

        public boolean onUpdateSuccess(File apk) {
            try {
                // The file is read inside the callback, as the SDK hands it over.
                file = Files.readAllBytes(apk.toPath());
                path = apk.getPath();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (archive != null) {
                // Registered for this path before returning, so a later package-manager lookup of
                // the file gives this PackageInfo.
                shadowOf(game.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
            }
            events.add("success");
            // Returned to the SDK as the game's choice to install or not.
            return install;
        }

        public void onUpdateFail(int errorCode) {
            fail = errorCode;
            events.add("fail");
        }
    }

    Updating update(GameUpgradeInfo info, PackageInfo archive, boolean install) {
        final Updating u = new Updating(archive, install);
        OperateCenter.getInstance().doUpdate(game, info, u);
        // Waits for either end event; a start without an end times out after 15 s.
        waitFor("download end", () -> u.events.contains("success") || u.events.contains("fail"));
        return u;
    }

    @Test
    public void checkFindsTheNewerReleaseAndDoUpdateInstallsIt() {
        startSdk();
        // With no release registered, the check says no update is needed.
        assertEquals(ApkCheckResult.APK_CHECK_SUCCESS_NOT_NEED_UPDATE, check().getCode());
        assertEquals("ApkUpdateResult: [-1, null, -1]", new ApkUpdateResult().toString());

        server.addRelease(GAME_KEY, 2, "2.0", apk(2), 0, "修复若干问题");
        ApkCheckResult result = check();
        assertEquals(ApkCheckResult.APK_CHECK_SUCCESS_NEED_UPDATE, result.getCode());
        GameUpgradeInfo info = result.getNewApkInfo();
        assertEquals("2.0", info.getVersion());
        assertEquals(2, info.getVersionCode());
        // 300000 bytes / 1048576 ≈ 0.286, which gives "0.29" at two decimal places.
        assertEquals("0.29", info.getGameSize());
        assertEquals(300000, info.getGameSizeByte());
        assertEquals("修复若干问题", info.getUpdateMsg());
        // The download URL holds the game key and the version code.
        assertEquals("http://update.example/files/40027-2.apk", info.getDownApkUrl());
        assertFalse(info.checkHavePatch());

        // The package name and signer match the game and install is true, so an install intent is
        // expected; versionCode 0 is not checked here.
        Updating u = update(info, archive(game.getPackageName(), SIGNER, 0), true);
        assertEquals("[start, progress, success]", u.events.toString());
        assertArrayEquals(apk(2), u.file);
        // The install goes out as an ACTION_VIEW activity with the APK MIME type.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void patchIsMergedWithTheInstalledApkBeforeTheListenerGetsIt() throws Exception {
        // Release 1 is installed at sourceDir; a patch to release 2 is applied to this file.
        File installed = new File(game.getFilesDir(), "base.apk");
        Files.write(installed.toPath(), apk(1));
        game.getApplicationInfo().sourceDir = installed.getPath();
        server.addRelease(GAME_KEY, 1, "1.0", apk(1), 0, "");
        server.addRelease(GAME_KEY, 2, "2.0", apk(2), 0, "");
        startSdk();

        GameUpgradeInfo info = check().getNewApkInfo();
        // With releases 1 and 2 on the server and release 1 installed, the check offers a patch
        // from 1 to 2.
        assertEquals("http://update.example/files/40027-1-to-2.patch", info.getPatchUrl());
        Updating u = new Updating(archive(game.getPackageName(), SIGNER, 2), true) {
            @Override
            public boolean onUpdateSuccess(File apk) {
                // The time is set before super reads the file. If the SDK wrote the file again
                // after this, the time would change, which the last assertion would catch.
                apk.setLastModified(1000L); // marks the file as the listener got it
                return super.onUpdateSuccess(apk);
            }
        };
        OperateCenter.getInstance().doUpdate(game, info, u);
        // The test waits for the install intent itself, not only the listener's last event.
        waitFor("install", () -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("success", u.events.get(u.events.size() - 1));
        // The merged file equals the full release 2 bytes.
        assertArrayEquals(apk(2), u.file);
        // The intent points at the same file the listener received.
        assertEquals("file://" + u.path, shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(1000L, new File(u.path).lastModified()); // not merged a second time
    }

    @Test
    public void failedDownloadsAreReportedAndForeignApksAreNotInstalled() throws Exception {
        server.addRelease(GAME_KEY, 2, "2.0", apk(2), 0, "");
        startSdk();
        GameUpgradeInfo missing = new GameUpgradeInfo(
                new JSONObject().put("downurl", "http://update.example/files/40027-9.apk"));
        // A file the server does not have gives the HTTP status, 404, as the error code.
        assertEquals(404, update(missing, null, true).fail);
        GameUpgradeInfo refused = new GameUpgradeInfo(
                new JSONObject().put("downurl", "http://update.example:1/40027-2.apk"));
        // Port 1 refuses the connection; with no HTTP status, the code is 0.
        assertEquals(0, update(refused, null, true).fail);

        GameUpgradeInfo info = check().getNewApkInfo();
        String me = game.getPackageName();
        // The signature differs from the game's, so the download completes and the listener gets
        // the bytes, but no install starts even though install is true.
        Updating foreign = update(info, archive(me, "3082aa", 0), true);
        assertArrayEquals(apk(2), foreign.file);
        assertNull(shadowOf(game).getNextStartedActivity());
        // Now downloaded, the APK is installed at once, when it is signed like the game.
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        // The same downloaded file is given three states in turn: a foreign package name, no
        // signature, then a match. With a null listener, only the last leads to an install.
        pm.setPackageArchiveInfo(foreign.path, archive("x.y", SIGNER, 2));
        OperateCenter.getInstance().doUpdate(game, info, null);
        pm.setPackageArchiveInfo(foreign.path, archive(me, null, 2));
        OperateCenter.getInstance().doUpdate(game, info, null);
        // Neither the foreign package name nor the missing signature started an install.
        assertNull(shadowOf(game).getNextStartedActivity());
        pm.setPackageArchiveInfo(foreign.path, archive(me, SIGNER, 2));
        OperateCenter.getInstance().doUpdate(game, info, null);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("file://" + foreign.path, install.getDataString());
    }
}
