// Stand-in for the absent platform's cloud member-sync API and user-centre token API: a local HTTP server.
package kd.bos.stub.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.login.utils.SHAUtils;

/**
 * Serves, on 127.0.0.1 and a free port, the member sync (members kept per key; a member whose phone or email is
 * registered under another erp_account is refused, the others get a uid) and the user centre's access token and
 * auth code for a redirect address (refer_url). Replies are JSON: {"errcode":0,"data":...} or {"errcode":n,"description":..,"description_cn":..}.
 */
public final class CloudApiServer implements AutoCloseable {

    private record Batch(String prodInstCode, JSONArray synced, JSONArray refused) {
    }

    private final String clientId;
    private final String clientSecret;
    private final int tokenSeconds;
    private final Map<String, Batch> batches = new HashMap<>();
    private final Map<String, Long> uids = new HashMap<>();
    private final Map<String, String> contactOwners = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private long nextUid = 100000L;
    private HttpServer server;

    public CloudApiServer(String clientId, String clientSecret, int tokenSeconds) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenSeconds = tokenSeconds;
    }

    /** Starts the server and returns its base URL, ending with "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        JSONObject reply;
        synchronized (this) {
            reply = switch (ex.getRequestURI().getPath()) {
                case "/kdproduct/member/sync/data" -> sync(p);
                case "/kdproduct/prod_instance/member/sync_result_success" -> result(p, true);
                case "/kdproduct/prod_instance/member/sync_result" -> result(p, false);
                case "/clouderp/access_token" -> token(p);
                case "/auth/user/auth_code" -> authCode(p);
                default -> null;
            };
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JSONObject sync(Map<String, String> p) {
        if (!clientOk(p)) {
            return error(40001, "invalid client");
        }
        JSONArray members = JSON.parseArray(p.get("data"));
        if (isBlank(p.get("prod_inst_code")) || members == null) {
            return error(40002, "missing prod_inst_code or data");
        }
        JSONArray synced = new JSONArray();
        JSONArray refused = new JSONArray();
        for (Object item : members) {
            JSONObject member = (JSONObject) item;
            String account = member.getString("erp_account");
            String owner = null;
            for (String contact : new String[]{member.getString("phone"), member.getString("email")}) {
                String o = isBlank(contact) ? null : contactOwners.get(contact);
                owner = o != null && !o.equals(account) ? o : owner;
            }
            if (isBlank(account) || owner != null) {
                refused.add(new JSONObject().fluentPut("erp_account", account)
                        .fluentPut("reason", owner == null ? "erp_account missing" : "phone or email registered by " + owner));
                continue;
            }
            for (String contact : new String[]{member.getString("phone"), member.getString("email")}) {
                if (!isBlank(contact)) {
                    contactOwners.put(contact, account);
                }
            }
            long uid = uids.computeIfAbsent(account, a -> nextUid++);
            synced.add(new JSONObject().fluentPut("erp_account", account).fluentPut("uid", uid));
        }
        String key = UUID.randomUUID().toString();
        batches.put(key, new Batch(p.get("prod_inst_code"), synced, refused));
        return ok(new JSONObject().fluentPut("key", key));
    }

    private JSONObject result(Map<String, String> p, boolean synced) {
        Batch batch = batches.get(p.get("key"));
        if (!clientOk(p) || batch == null || !batch.prodInstCode().equals(p.get("prod_inst_code"))) {
            return error(40003, "invalid client or key");
        }
        return ok(synced ? batch.synced() : batch.refused());
    }

    private JSONObject token(Map<String, String> p) {
        String signed = p.get("client_id") + clientSecret + p.get("uid") + p.get("prod_inst_code") + p.get("timestamp");
        if (!clientId.equals(p.get("client_id")) || isBlank(p.get("timestamp")) || !SHAUtils.sha(signed).equals(p.get("signiture"))) {
            return error(40004, "invalid signature");
        }
        String token = UUID.randomUUID().toString();
        tokenExpiry.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        return ok(new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", tokenSeconds));
    }

    private JSONObject authCode(Map<String, String> p) {
        Long expiry = tokenExpiry.get(p.get("access_token"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return error(40005, "invalid access_token");
        }
        if (isBlank(p.get("refer_url"))) {
            return error(40006, "missing refer_url");
        }
        return ok(new JSONObject().fluentPut("auth_code", UUID.randomUUID().toString()));
    }

    private boolean clientOk(Map<String, String> p) {
        return clientId.equals(p.get("client_id")) && Objects.equals(clientSecret, p.get("client_secret"));
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("errcode", 0).fluentPut("data", data);
    }

    private static JSONObject error(int code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description)
                .fluentPut("description_cn", description);
    }

    private static void parse(String form, Map<String, String> into) {
        if (isBlank(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
