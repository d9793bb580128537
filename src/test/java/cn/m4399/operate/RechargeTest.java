/*
 * Drives OperateCenter.recharge from a logged-in game to the billing center. It checks the
 * callback triple (ok, code, message), the order the test server recorded and the parameters
 * billing received. Failure cases cover a logged-out player, who gets 68, and a missing game
 * config, which gives 66 until a start keeps a config from the server. It also checks each result
 * code's message against the game's string resources, and the SDK version.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.provider.MARCO;
import cn.m4399.recharge.RechargeCenter;

import java.util.Map;

import org.junit.Test;

public class RechargeTest extends GameBoxTestBase {

    /**
     * Holds the (ok, code, msg) triple from the last recharge callback; it is null while a call is
     * pending.
     */
    private Object[] result;

    private void recharge() {
        // Cleared first, so that waitFor does not stop at the previous call's result.
        result = null;
        OperateCenter.getInstance().recharge(game, "6", "mark-1", "60 元宝",
                (ok, code, msg) -> result = new Object[] {ok, code, msg});
        waitFor("recharge result", () -> result != null);
    }

    @Test
    public void rechargeAsksPayForATokenAndHandsTheOrderToBilling() {
        startSdk();
        User user = login("payer");
        // The server name and supportExcess are set before recharge; the test expects them at
        // billing as "server" and as lastSupportExcess.
        OperateCenter.getInstance().setServer("s7");
        OperateCenter.getInstance().setSupportExcess(true);
        recharge();
        // RechargeCenter.pay always answers unpaid here, so this triple is billing's answer passed
        // through unchanged.
        assertEquals(false, result[0]);
        assertEquals(RechargeCenter.PAY_UNPAID, result[1]);
        assertEquals(RechargeCenter.PAY_UNPAID_MSG, result[2]);

        Map<String, String> order = server.orders().get(0);
        assertEquals(user.getState(), order.get("state"));
        // The device field is only checked for holding the game key as a JSON member.
        assertTrue(order.get("device").contains("\"GAME_KEY\":\"" + GAME_KEY + "\""));
        Map<String, String> paid = RechargeCenter.lastParams();
        // Billing must get the token from the order the server recorded, so the order request has
        // to finish before billing is called.
        assertEquals(order.get("token"), paid.get("token"));
        assertEquals(user.getUid(), paid.get("uid"));
        assertEquals("payer", paid.get("uname"));
        assertEquals("s7", paid.get("server"));
        assertEquals("mark-1", paid.get("mark"));
        assertEquals("60 元宝", paid.get("subject"));
        assertEquals("6", paid.get("je"));
        assertEquals("1", paid.get("jelock"));
        assertTrue(RechargeCenter.lastSupportExcess());
    }

    @Test
    public void loggedOutTheTokenIsRefused() {
        startSdk();
        recharge();
        // With nobody logged in, the result is 68 and no order reaches the server.
        assertEquals(68, result[1]);
        assertEquals(game.getString(res("m4399_ope_pay_failed_fetch_token")), result[2]);
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void withoutConfigRechargeFailsUnlessAnEarlierStartKeptIt() throws Exception {
        server.reset(); // the server no longer knows the game: game-config is refused
        startSdk();
        recharge();
        // With no config at all, recharge stops at 66, the init error.
        assertEquals(66, result[1]);
        assertEquals(game.getString(res("m4399_ope_pay_failed_init_error")), result[2]);

        server.registerGame(GAME_KEY, gameConfig());
        // This start gets the config, and waitForConfig makes sure it has arrived before the next
        // restart.
        restartSdk();
        waitForConfig(); // and keeps it
        server.registerGame(GAME_KEY, null); // known, but answers without a config
        // The server now answers without a config, so this start relies on the one kept before.
        // The result moves past 66 to 68, because nobody is logged in.
        restartSdk();
        recharge();
        assertEquals(68, result[1]);
        // Even with the game unknown to the server, the kept config still gets recharge past the
        // init check.
        server.reset();
        restartSdk();
        recharge();
        assertEquals(68, result[1]); // went on to ask pay for a token
    }

    @Test
    public void messagesAndVersion() {
        startSdk();
        // Pairs of result code and string-resource suffix. The unknown code 12345 and
        // MARCO.SUCCESS both map to the unknown-circumstance text.
        Object[] codes = {MARCO.NO_NETWORK, "no_network", 16, "login_success",
                17, "sdk_login_failed_unable_access_oauth2", 18, "login_failed_user_cancelled",
                19, "login_failed_error_known", 32, "logout_success", 33, "logout_failed_repeated",
                2, "logout_failed_not_logging", 35, "logout_failed_error_unknown",
                48, "sdk_update_success", 49, "update_result_no_update",
                50, "update_result_user_canclled", 51, "update_result_update_now",
                52, "update_result_download_success", 53, "update_result_check_error",
                54, "update_result_download_error", 66, "pay_failed_init_error",
                68, "pay_failed_fetch_token", 12345, "sdk_unknown_circumstance",
                MARCO.SUCCESS, "sdk_unknown_circumstance"};
        for (int i = 0; i < codes.length; i += 2) {
            // The expected text is read from the resources rather than written as a literal, so
            // the test follows whatever the strings contain.
            assertEquals(game.getString(res("m4399_ope_" + codes[i + 1])),
                    OperateCenter.getResultMsg((Integer) codes[i]));
        }
        assertEquals("2.1.0.2", OperateCenter.getInstance().getVersion());
    }

    /**
     * getIdentifier gives 0 when no string has that name, and getString(0) then throws, so a wrong
     * suffix fails the test loudly.
     */
    private int res(String name) {
        return game.getResources().getIdentifier(name, "string", game.getPackageName());
    }
}
