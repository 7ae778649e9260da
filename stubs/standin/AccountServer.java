/*
 * Stand-in for the SDK's account and payment server, which can't be had here. A small HTTP server
 * on 127.0.0.1 (ephemeral port) speaking HttpRequest's protocol: POST with body data=<URL-encoded
 * Base64 JSON>, query os, gid, lan, verify (not checked: there is no private key here), and token,
 * uid on the calls of a logged-in user. Answers {"res":0,"time":…,"data":…}; res 4 for a missing,
 * unknown or expired access token; any other res with data {type,error,message}. Accounts,
 * tokens, codes, orders and notices live in memory. Tests and the start runner call start() and
 * put url() in the system property peldelia.api.url.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Serves an in-memory account and payment service over one root HTTP context: handle decodes the
 * query and the Base64 form data, logs the request, and, holding the instance lock, sends page
 * paths to page for HTML and the rest to api for JSON, answering 404 when either returns null.
 * Login, registration and password-reset calls need no token, while /user/, /notice/ and /pay/
 * calls must pass byToken (matching uid, token and an unexpired access time) before userApi runs.
 * Several flows depend on call order: byaccount consumes a code from /login/authcode, a reset goes
 * resetcode, then verifyresetcode, then resetpassword, and bind or unbind consumes one
 * /user/authorize code. Orders start unpaid (status 0) from createorder or the pay page, and
 * become paid (status 1) through /pay/complete or /pay/other.
 */
public class AccountServer {
    private static final String BASE = "/v2.0";
    /* access tokens expire 30 minutes ahead: the client calls anything outside 5 to 60 stale */
    private static final long ACCESS_SECONDS = 30 * 60;
    private static final long REFRESH_SECONDS = 30L * 24 * 60 * 60;

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String> authCodes = new ArrayList<>();
    /* codes mailed to an email, by email */
    private final Map<String, String> mailCodes = new HashMap<>();
    /* password reset keys: key -> userId */
    private final Map<String, String> resetKeys = new HashMap<>();
    /* authorization codes: code -> userId + " " + action */
    private final Map<String, String> authorizations = new HashMap<>();
    private final List<JSONObject> notices = new ArrayList<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final Random random = new Random();
    private int nextUserId = 10001;
    private int nextOrderId = 1;
    private boolean refuseRefresh;

    private static class Account {
        String userId;
        String openId;
        String username = "";
        String password = "";
        String email = "";
        String nickName;
        String userType;
        /* third name (facebook, google) -> its token */
        Map<String, String> binds = new LinkedHashMap<>();
        String accessToken;
        long accessExpires;
        String refreshToken;
        long refreshExpires;
    }

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                AccountServer.this.handle(exchange);
            }
        });
    }

    /* test and start API */

    public static AccountServer start() throws IOException {
        AccountServer accountServer = new AccountServer();
        accountServer.server.start();
        return accountServer;
    }

    /** The base url, for the system property peldelia.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account that logs in with username and password; returns its user id. */
    public synchronized String addAccount(String username, String password, String email) {
        Account account = newAccount("Account");
        account.username = username;
        account.password = password;
        account.email = email == null ? "" : email;
        return account.userId;
    }

    public synchronized void addNotice(String title, String url, String img) {
        JSONObject notice = new JSONObject();
        notice.put("title", title);
        notice.put("url", url);
        notice.put("img", img);
        notice.put("time", String.valueOf(now()));
        notices.add(notice);
    }

    /** The user's access token is expired from now on: its next call gets res 4. */
    public synchronized void expireAccessToken(String userId) {
        accounts.get(userId).accessExpires = now() - 1;
    }

    /** While set, every token refresh gets res 4. */
    public synchronized void refuseRefresh(boolean refuse) {
        refuseRefresh = refuse;
    }

    /** Copies of the orders, oldest first. */
    public synchronized List<JSONObject> orders() {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            copies.add(new JSONObject(order));
        }
        return copies;
    }

    /** Every request so far, oldest first: {"path","query":{…},"data":{…}}. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /* protocol */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = params(new String(read(exchange.getRequestBody()),
                StandardCharsets.UTF_8));
        JSONObject data = new JSONObject();
        if (form.get("data") != null && !form.get("data").isEmpty()) {
            data = JSON.parseObject(new String(Base64.getMimeDecoder().decode(form.get("data")),
                    StandardCharsets.UTF_8));
        }
        String name = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
        String answer;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            JSONObject request = new JSONObject();
            request.put("path", name);
            request.put("query", query);
            request.put("data", data);
            requests.add(request);
            if (name.startsWith("/pay/page") || name.startsWith("/pay/other")
                    || name.startsWith("/page/")) {
                answer = page(name, query, data);
                type = "text/html; charset=utf-8";
            } else {
                answer = api(name, query, data);
            }
        }
        System.out.println("[AccountServer] " + name + " -> " + (answer == null ? "404"
                : type.startsWith("text/html") ? "page" : answer.length() > 200
                ? answer.substring(0, 200) + "..." : answer));
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private String api(String name, Map<String, String> query, JSONObject data) {
        switch (name) {
            case "/login/authcode": {
                String code = newToken();
                authCodes.add(code);
                JSONObject answer = new JSONObject();
                answer.put("authCode", code);
                return ok(answer);
            }
            case "/login/byaccount": {
                if (!authCodes.remove(data.getString("authCode"))) {
                    return fail(1003, "bad_code", "The code is wrong or used");
                }
                Account account = byPassword(data.getString("username"), data.getString("password"));
                if (account == null) {
                    return fail(1001, "wrong_password", "Wrong username or password");
                }
                return ok(login(account));
            }
            case "/login/byguest": {
                return ok(login(newAccount("Guest")));
            }
            case "/login/bythird": {
                String thirdName = data.getString("thirdName");
                String token = data.getString("token");
                if (isEmpty(thirdName) || isEmpty(token)) {
                    return fail(1, "bad_request", "No third account");
                }
                Account account = byThird(thirdName, token);
                if (account == null) {
                    account = newAccount(thirdName);
                    account.binds.put(thirdName, token);
                }
                return ok(login(account));
            }
            case "/register": {
                String username = data.getString("username");
                if (isEmpty(username) || isEmpty(data.getString("password"))) {
                    return fail(1, "bad_request", "Username and password are needed");
                }
                if (byUsername(username) != null) {
                    return fail(1002, "username_taken", "This username is taken");
                }
                return ok(login(accounts.get(addAccount(username, data.getString("password"),
                        data.getString("email")))));
            }
            case "/login/byreflushtoken": {
                Account account = accounts.get(query.get("uid"));
                if (refuseRefresh || account == null || account.refreshToken == null
                        || !account.refreshToken.equals(data.getString("refreshToken"))
                        || account.refreshExpires <= now()) {
                    return fail(4, "token_invalid", "The login has expired");
                }
                account.accessToken = newToken();
                account.accessExpires = now() + ACCESS_SECONDS;
                return ok(user(account));
            }
            case "/user/resetcode": {
                String email = data.getString("email");
                if (isEmpty(email) || byEmail(email) == null) {
                    return fail(1004, "unknown_email", "No account has this email");
                }
                String code = String.valueOf(100000 + random.nextInt(900000));
                mailCodes.put(email, code);
                System.out.println("[AccountServer] mail to " + email + ": code " + code);
                return ok(new JSONObject());
            }
            case "/user/verifyresetcode": {
                String email = data.getString("email");
                Account account = isEmpty(email) ? null : byEmail(email);
                if (account == null || mailCodes.get(email) == null
                        || !mailCodes.get(email).equals(data.getString("code"))) {
                    return fail(1003, "bad_code", "The code is wrong or used");
                }
                mailCodes.remove(email);
                String key = newToken();
                resetKeys.put(key, account.userId);
                JSONObject answer = new JSONObject();
                answer.put("key", key);
                answer.put("username", account.username);
                return ok(answer);
            }
            case "/user/resetpassword": {
                Account account = accounts.get(resetKeys.get(data.getString("key")));
                if (account == null || !account.email.equals(data.getString("email"))) {
                    return fail(1003, "bad_code", "The code is wrong or used");
                }
                if (isEmpty(data.getString("password"))) {
                    return fail(1, "bad_request", "The password is needed");
                }
                resetKeys.remove(data.getString("key"));
                account.password = data.getString("password");
                return ok(new JSONObject());
            }
            default:
                break;
        }
        if (!name.startsWith("/user/") && !name.startsWith("/notice/") && !name.startsWith("/pay/")) {
            return null;
        }
        Account account = byToken(query);
        if (account == null) {
            return fail(4, "token_invalid", "The login has expired");
        }
        return userApi(name, account, data);
    }

    /* calls of a logged-in user */
    private String userApi(String name, Account account, JSONObject data) {
        switch (name) {
            case "/user/report":
                return ok(new JSONObject());
            case "/user/updatenickname": {
                if (isEmpty(data.getString("nickName"))) {
                    return fail(1, "bad_request", "The nickname is needed");
                }
                account.nickName = data.getString("nickName");
                return ok(user(account));
            }
            case "/user/updateemail": {
                String code = data.getString("code");
                if (isEmpty(code) || !code.equals(mailCodes.get(account.email))) {
                    return fail(1003, "bad_code", "The code is wrong or used");
                }
                if (isEmpty(data.getString("email"))) {
                    return fail(1, "bad_request", "The email is needed");
                }
                mailCodes.remove(account.email);
                account.email = data.getString("email");
                return ok(user(account));
            }
            case "/user/updatepassword": {
                if (isEmpty(account.password) || !account.password.equals(data.getString("oldPassword"))) {
                    return fail(1001, "wrong_password", "Wrong password");
                }
                if (isEmpty(data.getString("newPassword"))) {
                    return fail(1, "bad_request", "The password is needed");
                }
                account.password = data.getString("newPassword");
                return ok(user(account));
            }
            case "/user/upgrade": {
                String username = data.getString("username");
                if (!"Guest".equals(account.userType)) {
                    return fail(1005, "not_guest", "Only a guest account can be upgraded");
                }
                if (isEmpty(username) || isEmpty(data.getString("password"))) {
                    return fail(1, "bad_request", "Username and password are needed");
                }
                if (byUsername(username) != null) {
                    return fail(1002, "username_taken", "This username is taken");
                }
                account.username = username;
                account.password = data.getString("password");
                account.email = data.getString("email") == null ? "" : data.getString("email");
                account.userType = "Account";
                return ok(user(account));
            }
            case "/user/verifyold": {
                Account old = byPassword(data.getString("username"), data.getString("password"));
                if (old == null) {
                    return fail(1001, "wrong_password", "Wrong username or password");
                }
                return ok(login(old));
            }
            case "/user/authorize": {
                if (isEmpty(account.password) || !account.password.equals(data.getString("password"))) {
                    return fail(1001, "wrong_password", "Wrong password");
                }
                String code = newToken();
                authorizations.put(code, account.userId + " " + data.getString("action"));
                JSONObject answer = new JSONObject();
                answer.put("authorizationCode", code);
                return ok(answer);
            }
            case "/user/bindthird": {
                String thirdName = data.getString("thirdName");
                String token = data.getString("token");
                if (!authorized(account, data, "bindthird") || isEmpty(thirdName) || isEmpty(token)) {
                    return fail(1003, "bad_code", "The authorization is wrong or used");
                }
                if (account.binds.containsKey(thirdName) || byThird(thirdName, token) != null) {
                    return fail(3001, "already_bound", "This account is already bound");
                }
                account.binds.put(thirdName, token);
                return ok(user(account));
            }
            case "/user/unbindthird": {
                if (!authorized(account, data, "unbindthird")) {
                    return fail(1003, "bad_code", "The authorization is wrong or used");
                }
                if (account.binds.remove(data.getString("thirdName")) == null) {
                    return fail(3002, "not_bound", "This account is not bound");
                }
                return ok(user(account));
            }
            case "/notice/list": {
                JSONObject answer = new JSONObject();
                answer.put("ver", String.valueOf(notices.size()));
                JSONArray conf = new JSONArray();
                conf.addAll(notices);
                answer.put("conf", conf);
                return ok(answer);
            }
            case "/pay/orders": {
                JSONArray list = new JSONArray();
                for (JSONObject order : orders.values()) {
                    if (order.getString("userId").equals(account.userId)) {
                        list.add(0, order);
                    }
                }
                return ok(list);
            }
            case "/pay/check": {
                if ("Guest".equals(account.userType)) {
                    return fail(4004, "guest_pay", "A guest account can't pay");
                }
                JSONObject answer = new JSONObject();
                answer.put("res", 0);
                return ok(answer);
            }
            case "/pay/createorder": {
                if (isEmpty(data.getString("itemId"))) {
                    return fail(1, "bad_request", "The item is needed");
                }
                JSONObject order = newOrder(account, data, "google");
                JSONObject answer = new JSONObject();
                answer.put("orderId", order.getString("orderId"));
                return ok(answer);
            }
            case "/pay/complete": {
                JSONObject order = orders.get(data.getString("orderId"));
                if (order == null || !order.getString("userId").equals(account.userId)) {
                    return fail(4001, "unknown_order", "Unknown order");
                }
                if (order.getIntValue("status") != 0) {
                    return fail(4002, "order_done", "The order is already paid");
                }
                JSONObject payment = data.getJSONObject("payment");
                JSONObject payVerify = payment == null ? null : payment.getJSONObject("payVerify");
                if (payVerify == null
                        || !order.getString("itemId").equals(payVerify.getString("productId"))) {
                    return fail(4003, "verify_failed", "The purchase does not match the order");
                }
                pay(order, payment.getString("payType"), payment.getString("amount"),
                        payment.getString("currency"));
                JSONObject answer = new JSONObject();
                answer.put("res", true);
                answer.put("isSandbox", false);
                answer.put("orderId", order.getString("orderId"));
                answer.put("itemId", order.getString("itemId"));
                answer.put("payType", order.getString("payType"));
                return ok(answer);
            }
            case "/pay/orderstatus": {
                JSONObject order = orders.get(data.getString("orderId"));
                if (order == null || !order.getString("userId").equals(account.userId)) {
                    return fail(4001, "unknown_order", "Unknown order");
                }
                return ok(order);
            }
            default:
                return null;
        }
    }

    /* pay page (opened by WebViewActivity with a POST of requestData), the other-pay step, terms and website */
    private String page(String name, Map<String, String> query, JSONObject data) {
        switch (name) {
            case "/pay/page": {
                Account account = byToken(query);
                if (account == null) {
                    return html("Pay", "<p>The login has expired.</p>");
                }
                if (isEmpty(data.getString("itemId"))) {
                    return html("Pay", "<p>No item to pay.</p>");
                }
                JSONObject order = newOrder(account, data, "");
                String orderId = order.getString("orderId");
                return html("Pay", "<p>Order " + orderId + ", item " + escape(order.getString("itemId"))
                        + "</p>\n<form id=\"pay\" action=\"other\" method=\"get\">\n"
                        + "<input type=\"hidden\" name=\"orderId\" value=\"" + orderId + "\">\n"
                        + "<p>Amount <input name=\"amount\" type=\"number\" step=\"0.01\" min=\"0.01\" required></p>\n"
                        + "<p>Currency <input name=\"currency\" value=\"USD\" required></p>\n"
                        + "<p><select name=\"payType\"><option value=\"card\">Card</option></select></p>\n"
                        + "<p><button type=\"submit\">Pay</button></p>\n</form>\n<script>\n"
                        + "document.getElementById('pay').onsubmit = function () {\n"
                        + "    if (window.control) {\n"
                        + "        control.jscall(JSON.stringify({'function': 'otherPay', 'data': "
                        + "{'orderId': this.orderId.value, 'payType': this.payType.value}}));\n"
                        + "    }\n};\n</script>");
            }
            case "/pay/other": {
                JSONObject order = orders.get(query.get("orderId"));
                if (order == null || isEmpty(query.get("amount")) || isEmpty(query.get("payType"))) {
                    return null;
                }
                if (order.getIntValue("status") == 0) {
                    pay(order, query.get("payType"), query.get("amount"), query.get("currency"));
                }
                return html("Pay", "<p>Order " + order.getString("orderId") + " is paid: "
                        + escape(order.getString("amount")) + " " + escape(order.getString("currency"))
                        + ".</p><p>Close this page to return to the game.</p>");
            }
            case "/page/terms":
                return html("Terms of service", "<p>The terms of service of the game's accounts.</p>");
            case "/page/website":
                return html("Website", "<p>The game's website.</p>");
            default:
                return null;
        }
    }

    /* accounts */

    private Account newAccount(String userType) {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.openId = newToken();
        account.userType = userType;
        account.nickName = "Player" + account.userId;
        accounts.put(account.userId, account);
        return account;
    }

    private JSONObject login(Account account) {
        account.accessToken = newToken();
        account.accessExpires = now() + ACCESS_SECONDS;
        account.refreshToken = newToken();
        account.refreshExpires = now() + REFRESH_SECONDS;
        return user(account);
    }

    /* the user as AccountApi.parseUser reads it */
    private JSONObject user(Account account) {
        JSONObject user = new JSONObject();
        user.put("openId", account.openId);
        user.put("accessToken", account.accessToken);
        user.put("refreshToken", account.refreshToken);
        user.put("accessExpires", account.accessExpires);
        user.put("refreshExpires", account.refreshExpires);
        user.put("userId", account.userId);
        user.put("nickName", account.nickName);
        user.put("username", account.username);
        user.put("userType", account.userType);
        user.put("email", account.email);
        user.put("userBind", String.join(",", account.binds.keySet()));
        user.put("avatar", "");
        return user;
    }

    private Account byToken(Map<String, String> query) {
        Account account = accounts.get(query.get("uid"));
        if (account == null || account.accessToken == null
                || !account.accessToken.equals(query.get("token")) || account.accessExpires <= now()) {
            return null;
        }
        return account;
    }

    private Account byPassword(String username, String password) {
        Account account = byUsername(username);
        return account != null && account.password.equals(password) ? account : null;
    }

    private Account byUsername(String username) {
        for (Account account : accounts.values()) {
            if (!isEmpty(username) && username.equals(account.username)) {
                return account;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    private Account byThird(String thirdName, String token) {
        for (Account account : accounts.values()) {
            if (token.equals(account.binds.get(thirdName))) {
                return account;
            }
        }
        return null;
    }

    private boolean authorized(Account account, JSONObject data, String action) {
        String code = data.getString("authorizationCode");
        return code != null && (account.userId + " " + action).equals(authorizations.remove(code));
    }

    /* orders: status 0 unpaid, 1 paid */

    private JSONObject newOrder(Account account, JSONObject data, String payType) {
        JSONObject order = new JSONObject();
        order.put("orderId", String.valueOf(nextOrderId++));
        order.put("userId", account.userId);
        order.put("itemId", data.getString("itemId"));
        order.put("extra", data.getJSONObject("extra"));
        order.put("amount", "");
        order.put("currency", "");
        order.put("payType", payType);
        order.put("status", 0);
        order.put("time", String.valueOf(now()));
        order.put("isSandbox", false);
        orders.put(order.getString("orderId"), order);
        return order;
    }

    private void pay(JSONObject order, String payType, String amount, String currency) {
        order.put("payType", payType);
        order.put("amount", amount);
        order.put("currency", currency);
        order.put("status", 1);
    }

    /* answers */

    private String ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("res", 0);
        answer.put("time", String.valueOf(now()));
        answer.put("data", data);
        return answer.toJSONString();
    }

    private String fail(int res, String error, String message) {
        JSONObject data = new JSONObject();
        data.put("type", 1);
        data.put("error", error);
        data.put("message", message);
        JSONObject answer = new JSONObject();
        answer.put("res", res);
        answer.put("time", String.valueOf(now()));
        answer.put("data", data);
        return answer.toJSONString();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /* helpers */

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /* a query or form: the first value of each name wins */
    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
