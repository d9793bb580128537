/*
 * Checks what init reports on a first start: logged out, with a user whose uid and name are empty.
 * It also checks that the game config is then fetched from the test server, and not over plain
 * HTTP. The second test checks that a login left in the older preferences file is exchanged for
 * the server's user and then removed from that file.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.provider.SDKEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void firstStartIsLoggedOutAndTakesTheOnlineConfig() {
        startSdk();
        assertFalse(initLogined);
        // Logged out, init still hands over a User object, with empty strings rather than null for
        // uid and name.
        assertEquals("", initUser.getUid());
        assertEquals("", initUser.getName());
        assertFalse(OperateCenter.getInstance().isLogin());

        waitForConfig();
        GameInfo gameInfo = SDKEnvironment.getInstance().getGameInfo();
        assertEquals(123, gameInfo.getForumsID());
        assertEquals(GAME_KEY, gameInfo.getGameKey());
        assertFalse(server.receivedOverPlainHttp("/openapi/game-config.html"));
    }

    @Test
    public void oldSdkTokenIsExchangedForTheServersUser() {
        String token = "0123456789abcdef0123456789abcdef";
        server.addOldSdkToken(token, "veteran");
        // The old login sits in "yj_sdk_config" under "userinfo" as Base64 of "uid=7;token=…".
        // commit() writes it synchronously, so it is stored before startSdk runs.
        SharedPreferences old = game.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
        old.edit().putString("userinfo", Base64.getEncoder().encodeToString(
                ("uid=7;token=" + token).getBytes(StandardCharsets.UTF_8))).commit();

        startSdk();
        assertTrue(OperateCenter.getInstance().isLogin());
        User user = OperateCenter.getInstance().getCurrentAccount();
        assertEquals("veteran", user.getName());
        // The expected uid is the server's uid for "veteran", not the 7 written into the old
        // entry.
        assertEquals(String.valueOf(server.uidOf("veteran")), user.getUid());
        assertTrue(server.isLive(user.getState()));
        assertNull(old.getString("userinfo", null));
    }
}
