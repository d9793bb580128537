/*
 * Holds string constants for the operate API endpoints, each built at class initialisation by
 * appending a path to the production base domain. The debug base is declared next to it, but none
 * of the endpoints here are built from it. Moving every endpoint to another host therefore means
 * changing only the base used in these concatenations.
 */
package cn.m4399.operate.provider;

public class UrlsProvider {

    // 操作中心域名
    public static final String OPE_DOMAIN = "https://api.operate.example/";
    /**
     * Uses plain http, unlike the production base.
     */
    public static final String OPE_DOMAIN_DEBUG = "http://olt.api.operate.example/";
    // 操作中心API接口
    public static final String login_url = OPE_DOMAIN + "openapi/oauth.html"; // 登录地址
    public static final String login_callback_url = OPE_DOMAIN
            + "openapi/oauth-callback.html"; // 登录成功回调地址
    public static final String logout_url = OPE_DOMAIN
            + "openapi/oauth-out.html"; // 退出帐号地址

    public static final String collect_url = OPE_DOMAIN + "openapi/collect.html";

    public static final String pay_url = OPE_DOMAIN + "openapi/pay.html"; // 订单支付地址

    public static final String update_url = OPE_DOMAIN
            + "openapi/check-upgrade.html"; // 更新地址

    /**
     * A separate endpoint from gameConfig_url; the two are not interchangeable.
     */
    public static final String config_url = OPE_DOMAIN
            + "openapi/game-sdkconf.html";

    /**
     * SdkConfigProvider.init posts the device JSON here and expects code "100" with a result
     * object.
     */
    public static final String gameConfig_url = OPE_DOMAIN
            + "openapi/game-config.html"; // 依据游戏配置SDK初始化配置

    public static final String UpdateTokenUrl = OPE_DOMAIN
            + "openapi/oauth-migrate.html";

    public static final String getInfoByRefreshTokenUrl = OPE_DOMAIN
            + "openapi/oauth-getInfoByRefresh.html"; //用refresh_token来获取新的access_token和用户信息

    public static final String bindPhoneUrl = OPE_DOMAIN
            + "openapi/oauth-BindPhone.html"; // 绑定手机

    public static final String changePwdUrl = OPE_DOMAIN
            + "openapi/oauth-ChangePassword.html"; // 修改密码

}
