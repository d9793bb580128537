// Stand-in for the operator's open API server, for tests and the example; not part of the SDK.
package cn.m4399.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operator's open API as the SDK sees it, answered from in-memory state: registered games and
 * their config, accounts (made on first use, numeric uids), sessions (state, code, access_token)
 * made by the sign-in page or the helpers below, old-SDK tokens, game-box refresh tokens, releases
 * with their APKs and bsdiff patches, what collect and pay received, and which paths came over
 * plain http.
 *
 * <p>It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, with the key store named by
 * {@code javax.net.ssl.trustStore} and {@code javax.net.ssl.trustStorePassword}); both serve the
 * same paths, whatever the host name. Result codes are sent as numeric strings.
 */
public final class OpenApiServer {

    public static final String OK = "100";
    public static final String NO_UPDATE = "101";
    public static final String UNKNOWN_GAME = "91";
    public static final String UNKNOWN_STATE = "95";
    public static final String BAD_CALLBACK = "96";
    public static final String TOKEN_REFUSED = "97";
    public static final String SIGN_IN_NEEDED = "99";

    static final String SIGN_IN_PATH = "/openapi/oauth-login.html";
    static final String SIGN_IN_URL = "http://sdk-api.example" + SIGN_IN_PATH;
    static final String CALLBACK_URL = "http://sdk-api.example/openapi/oauth-callback.html";
    static final String FILES_URL = "http://update.example/files/";
    static final long FIRST_UID = 20000001L;

    private static final OpenApiServer INSTANCE = new OpenApiServer();

    public static OpenApiServer get() {
        return INSTANCE;
    }

    private static final class Account {
        final long uid;
        final String name;
        final String nick;

        Account(long uid, String name) {
            this.uid = uid;
            this.name = name;
            this.nick = "nick_" + name;
        }
    }

    private static final class Session {
        final Account account;
        final String state;
        final String code;
        final String accessToken;
        boolean live = true;

        Session(Account account, String state, String code, String accessToken) {
            this.account = account;
            this.state = state;
            this.code = code;
            this.accessToken = accessToken;
        }
    }

    private static final class Release {
        final int versionCode;
        final String version;
        final byte[] apk;
        final String md5;
        final int isCompel;
        final String updateInfo;
        final long dateline;
        final String fileName;

        Release(String gameKey, int versionCode, String version, byte[] apk, int isCompel,
                String updateInfo) {
            this.versionCode = versionCode;
            this.version = version;
            this.apk = apk;
            this.md5 = md5(apk);
            this.isCompel = isCompel;
            this.updateInfo = updateInfo;
            this.dateline = Instant.now().getEpochSecond();
            this.fileName = safeName(gameKey) + "-" + versionCode;
        }
    }

    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    // All state below is guarded by this.
    private final Map<String, JSONObject> games = new HashMap<String, JSONObject>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>(); // by state
    private final Map<String, String> oldSdkTokens = new HashMap<String, String>(); // to user name
    private final Map<String, String> refreshTokens = new HashMap<String, String>(); // to user name
    private final Map<String, List<Release>> releases = new HashMap<String, List<Release>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>(); // served under /files/
    private final List<Map<String, String>> collected = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private final Set<String> plainHttpPaths = new HashSet<String>();
    private long nextUid = FIRST_UID;

    private OpenApiServer() {
    }

    // ---------------------------------------------------------------- lifecycle

    /** Binds 127.0.0.1:80 and, when a key store is named, 127.0.0.1:443; a second call does nothing. */
    public synchronized void start() {
        if (http != null) {
            return;
        }
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        HttpServer plain = null;
        HttpsServer secure = null;
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            plain = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            String storePath = System.getProperty("javax.net.ssl.trustStore");
            if (storePath != null) {
                secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(sslContext(storePath,
                        System.getProperty("javax.net.ssl.trustStorePassword", ""))));
            }
        } catch (Exception e) {
            if (plain != null) {
                plain.stop(0);
            }
            if (secure != null) {
                secure.stop(0);
            }
            throw e instanceof IOException ? new UncheckedIOException((IOException) e)
                    : new IllegalStateException(e);
        }
        ExecutorService executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "open-api-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        plain.createContext("/", handler);
        plain.setExecutor(executor);
        plain.start();
        if (secure != null) {
            secure.createContext("/", handler);
            secure.setExecutor(executor);
            secure.start();
        }
        http = plain;
        https = secure;
        pool = executor;
    }

    public synchronized void stop() {
        if (http == null) {
            return;
        }
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        pool.shutdownNow();
        http = null;
        https = null;
        pool = null;
    }

    /** Forgets every game, account, session, token, release, file and record. */
    public synchronized void reset() {
        games.clear();
        accounts.clear();
        sessions.clear();
        oldSdkTokens.clear();
        refreshTokens.clear();
        releases.clear();
        files.clear();
        collected.clear();
        orders.clear();
        plainHttpPaths.clear();
        nextUid = FIRST_UID;
    }

    private static SSLContext sslContext(String storePath, String password) throws Exception {
        char[] secret = password.toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(storePath);
        try {
            store.load(in, secret);
        } finally {
            in.close();
        }
        // The JDK's own provider, whatever else the host has installed first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, secret);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- state set up by tests

    /** The config handed out by game-config for this GAME_KEY (copied; null: none set up yet). */
    public synchronized void registerGame(String gameKey, JSONObject config) {
        games.put(gameKey, config == null ? null : copy(config));
    }

    /** A token left by the old SDK; oauth-migrate exchanges it once for a session. */
    public synchronized void addOldSdkToken(String accessToken, String userName) {
        account(userName);
        oldSdkTokens.put(accessToken, userName);
    }

    /** A refresh token as the game box holds it; oauth-getInfoByRefresh takes it. */
    public synchronized String issueRefreshToken(String userName) {
        account(userName);
        String token = newToken();
        refreshTokens.put(token, userName);
        return token;
    }

    /** The numeric uid of that user (the account is made on first use). */
    public synchronized long uidOf(String userName) {
        return account(userName).uid;
    }

    /** Signs the name in as the sign-in page does; returns the new session's state. */
    public synchronized String signIn(String userName) {
        return newSession(account(userName)).state;
    }

    /** The code that goes with a session's state, or null for an unknown state. */
    public synchronized String codeOf(String state) {
        Session session = sessions.get(state);
        return session == null ? null : session.code;
    }

    public synchronized void endSession(String state) {
        Session session = sessions.get(state);
        if (session != null) {
            session.live = false;
        }
    }

    public synchronized boolean isLive(String state) {
        Session session = sessions.get(state);
        return session != null && session.live;
    }

    public synchronized void addRelease(String gameKey, int versionCode, String version, byte[] apk,
            int isCompel, String updateInfo) {
        List<Release> list = releases.get(gameKey);
        if (list == null) {
            list = new ArrayList<Release>();
            releases.put(gameKey, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).versionCode == versionCode) {
                list.remove(i);
            }
        }
        Release release = new Release(gameKey, versionCode, version, apk.clone(), isCompel,
                updateInfo);
        list.add(release);
        files.put(release.fileName + ".apk", release.apk);
        files.keySet().removeIf(name -> name.endsWith(".patch")); // may have been made from a replaced APK
    }

    /** What collect received, in order: maps with "action" and "device". */
    public synchronized List<Map<String, String>> collected() {
        return snapshot(collected);
    }

    /** Whether a request for this path came over plain http. */
    public synchronized boolean receivedOverPlainHttp(String path) {
        return plainHttpPaths.contains(path);
    }

    /** What pay recorded, in order: the posted params plus the "token" it handed out. */
    public synchronized List<Map<String, String>> orders() {
        return snapshot(orders);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!(exchange instanceof HttpsExchange)) {
                synchronized (this) {
                    plainHttpPaths.add(path);
                }
            }
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            Map<String, String> params = params(exchange);
            if (SIGN_IN_PATH.equals(path)) {
                signInPage(exchange, params);
                return;
            }
            JSONObject answer = answer(path, params);
            if (answer == null) {
                send(exchange, 404, "text/plain; charset=utf-8", bytes("no such path: " + path));
            } else {
                // text/html, so that a web view shows the JSON text as the page's body.
                send(exchange, 200, path.endsWith("oauth-callback.html") ? "text/html; charset=utf-8"
                        : "application/json; charset=utf-8", bytes(answer.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain; charset=utf-8", bytes(String.valueOf(e)));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
        if (path.equals("/openapi/game-config.html")) {
            return gameConfig(p);
        } else if (path.equals("/openapi/oauth.html")) {
            return oauth(p);
        } else if (path.equals("/openapi/oauth-callback.html")) {
            return callback(p);
        } else if (path.equals("/openapi/oauth-out.html")) {
            return oauthOut(p);
        } else if (path.equals("/openapi/oauth-migrate.html")) {
            return exchangeToken(oldSdkTokens, p.get("accessToken"), true);
        } else if (path.equals("/openapi/oauth-getInfoByRefresh.html")) {
            return exchangeToken(refreshTokens, p.get("refresh_token"), false);
        } else if (path.equals("/openapi/collect.html")) {
            return collect(p);
        } else if (path.equals("/openapi/pay.html")) {
            return pay(p);
        } else if (path.equals("/openapi/check-upgrade.html")) {
            return checkUpgrade(p);
        }
        return null;
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject gameConfig(Map<String, String> p) {
        String gameKey = gameKeyOf(p.get("device"));
        if (!games.containsKey(gameKey)) {
            return answer(UNKNOWN_GAME, "unknown game key: " + gameKey, null);
        }
        JSONObject config = games.get(gameKey);
        return answer(OK, "ok", config == null ? null : copy(config));
    }

    private JSONObject oauth(Map<String, String> p) throws UnsupportedEncodingException {
        Session session = sessions.get(nonNull(p.get("state")));
        if (session != null && session.live && session.code.equals(p.get("code"))) {
            Account a = session.account;
            return answer(OK, "ok", object("uid", String.valueOf(a.uid), "username", a.name,
                    "nick", a.nick, "bindedphone", "", "avatar_middle", "",
                    "access_token", session.accessToken));
        }
        JSONObject config = games.get(gameKeyOf(p.get("device")));
        String clientId = config == null ? "" : config.optString("client_id", "");
        String topbar = p.get("topbar") == null ? "true" : p.get("topbar");
        String url = SIGN_IN_URL + "?client_id=" + encode(clientId) + "&topbar=" + encode(topbar);
        return answer(SIGN_IN_NEEDED, "sign-in needed", url);
    }

    private JSONObject callback(Map<String, String> p) {
        Session session = sessions.get(nonNull(p.get("state")));
        if (session == null || !session.live || !session.code.equals(p.get("code"))) {
            return answer(BAD_CALLBACK, "unknown state or code", null);
        }
        JSONObject result = sessionJson(session);
        put(result, "account_type", "4399");
        return answer(OK, "ok", result);
    }

    private JSONObject oauthOut(Map<String, String> p) {
        String gameKey = gameKeyOf(p.get("device"));
        if (!games.containsKey(gameKey)) {
            return answer(UNKNOWN_GAME, "unknown game key: " + gameKey, null);
        }
        Session session = sessions.get(nonNull(p.get("state")));
        if (session == null) {
            return answer(UNKNOWN_STATE, "unknown state", null);
        }
        boolean wasLive = session.live;
        session.live = false;
        return answer(OK, wasLive ? "signed out" : "already signed out",
                wasLive ? "true" : "false");
    }

    /** Old-SDK tokens are used up by the exchange; refresh tokens stay valid. */
    private JSONObject exchangeToken(Map<String, String> tokens, String token, boolean useUp) {
        String userName = token == null ? null : tokens.get(token);
        if (userName == null) {
            return answer(TOKEN_REFUSED, "token refused", null);
        }
        if (useUp) {
            tokens.remove(token);
        }
        return answer(OK, "ok", sessionJson(newSession(account(userName))));
    }

    private JSONObject collect(Map<String, String> p) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("action", p.get("action"));
        record.put("device", p.get("device"));
        collected.add(record);
        return answer(OK, "ok", null);
    }

    private JSONObject pay(Map<String, String> p) {
        Session session = sessions.get(nonNull(p.get("state")));
        if (session == null || !session.live) {
            return answer(UNKNOWN_STATE, "state not signed in", null);
        }
        String token = newToken();
        Map<String, String> order = new LinkedHashMap<String, String>(p);
        order.put("token", token);
        orders.add(order);
        return answer(OK, "ok", object("token", token));
    }

    private JSONObject checkUpgrade(Map<String, String> p) throws Exception {
        List<Release> list = releases.get(gameKeyOf(p.get("device")));
        int installed;
        try {
            installed = Integer.parseInt(nonNull(p.get("versioncode")).trim());
        } catch (NumberFormatException e) {
            installed = 0;
        }
        Release newest = null;
        Release old = null;
        String md5File = nonNull(p.get("md5File"));
        if (list != null) {
            for (Release r : list) {
                if (r.versionCode > installed
                        && (newest == null || r.versionCode > newest.versionCode)) {
                    newest = r;
                }
                if (r.md5.equalsIgnoreCase(md5File)) {
                    old = r;
                }
            }
        }
        if (newest == null) {
            return answer(NO_UPDATE, "no newer version", null);
        }
        JSONObject result = object("version", newest.version, "versioncode", newest.versionCode,
                "md5_file", newest.md5, "dateline", (int) newest.dateline,
                "size", megabytes(newest.apk.length), "size_byte", newest.apk.length,
                "downurl", FILES_URL + newest.fileName + ".apk", "update_info",
                nonNull(newest.updateInfo), "is_compel", newest.isCompel);
        if (old != null && old != newest) {
            String name = old.fileName + "-to-" + newest.versionCode + ".patch";
            byte[] patch = files.get(name);
            if (patch == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Diff.diff(old.apk, newest.apk, out);
                patch = out.toByteArray();
                files.put(name, patch);
            }
            put(result, "patch", FILES_URL + name);
            put(result, "patchSize", megabytes(patch.length));
            put(result, "patchMd5", md5(patch));
        }
        return answer(OK, "ok", result);
    }

    private void signInPage(HttpExchange exchange, Map<String, String> p) throws IOException {
        String userName = nonNull(p.get("username")).trim();
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && !userName.isEmpty()) {
            String state = signIn(userName);
            exchange.getResponseHeaders().set("Location", CALLBACK_URL + "?state=" + encode(state)
                    + "&code=" + encode(codeOf(state)));
            send(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title>"
                + "</head><body>\n<form method=\"post\" action=\"" + SIGN_IN_PATH + "\">\n"
                + "<input type=\"hidden\" name=\"client_id\" value=\""
                + escapeHtml(nonNull(p.get("client_id"))) + "\">\n"
                + "<input type=\"text\" name=\"username\">\n"
                + "<input type=\"submit\" value=\"Sign in\">\n</form>\n</body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", bytes(page));
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null || !"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 404, "text/plain; charset=utf-8", bytes("no such file: " + name));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-")) {
            send(exchange, 200, "application/octet-stream", data);
            return;
        }
        long from = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
        if (from >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        byte[] rest = new byte[data.length - (int) from];
        System.arraycopy(data, (int) from, rest, 0, rest.length);
        send(exchange, 206, "application/octet-stream", rest);
    }

    // ---------------------------------------------------------------- helpers

    private Account account(String userName) {
        Account account = accounts.get(userName);
        if (account == null) {
            account = new Account(nextUid++, userName);
            accounts.put(userName, account);
        }
        return account;
    }

    private Session newSession(Account account) {
        Session session = new Session(account, newToken(), newToken(), newToken());
        sessions.put(session.state, session);
        return session;
    }

    private static JSONObject sessionJson(Session s) {
        return object("state", s.state, "code", s.code, "uid", String.valueOf(s.account.uid),
                "username", s.account.name, "nick", s.account.nick,
                "access_token", s.accessToken);
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    private static JSONObject answer(String code, String message, Object result) {
        return object("code", code, "message", message, "result",
                result == null ? JSONObject.NULL : result);
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String gameKeyOf(String device) {
        if (device == null) {
            return "";
        }
        try {
            return new JSONObject(device).optString("GAME_KEY", "");
        } catch (JSONException e) {
            return "";
        }
    }

    private static List<Map<String, String>> snapshot(List<Map<String, String>> list) {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : list) {
            copy.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(m)));
        }
        return Collections.unmodifiableList(copy);
    }

    /** Query parameters, then (for a form post) the body's, both UTF-8 URL-encoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                    params);
        }
        return params;
    }

    private static void parseForm(String text, Map<String, String> into)
            throws UnsupportedEncodingException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String megabytes(long bytes) {
        return String.format(Locale.US, "%.2f", bytes / 1048576.0);
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String safeName(String text) {
        return text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(nonNull(text), "UTF-8");
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
