/*
 * Tests UserAuthCenterHelper against a local CloudApiServer stub started once for the class with
 * client id "cid", secret "secret" and a lifetime of 1, which comes back as expires_in 1. The
 * first test gets a token, sees a repeat call return the same reply, and gets an auth code with
 * it. After the one-second lifetime passes, the old token yields no code and a fresh token
 * differs. The second test checks that blank arguments, unreachable hosts, unknown paths and bad
 * tokens give empty maps, while a wrong secret gives the server's error code.
 */
package kd.bos.sec.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.cloud.CloudApiServer;

class UserAuthCenterHelperTest {

    private static CloudApiServer server;
    private static String host;

    @BeforeAll
    static void startCentre() throws Exception {
        server = new CloudApiServer("cid", "secret", 1);
        // start returns the base URL used as host; host + "missing/" relies on it ending with a
        // slash.
        host = server.start();
    }

    @AfterAll
    static void stopCentre() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        // The reply's "data" entry holds a nested map, hence the unchecked cast.
        return (Map<String, Object>) reply.get("data");
    }

    @Test
    void fetchesCachesAndRenewsTokenThenGetsAuthCode() throws Exception {
        Map<String, Object> reply = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "PI", host);
        assertEquals(0, reply.get("errcode"));
        Object token = data(reply).get("access_token");
        assertEquals(1, data(reply).get("expires_in"));
        // An equal reply on the second call shows the token is reused while it is still valid.
        assertEquals(reply, UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "PI", host));

        Map<String, Object> code = UserAuthCenterHelper.getAuthCodeInfo((String) token, host, "cid", "u1", "http://r");
        assertTrue(data(code).get("auth_code") instanceof String);

        // 1100 ms is just past the 1 s lifetime, so the old token gives an empty result and the
        // next fetch returns a new one.
        Thread.sleep(1100);
        assertTrue(UserAuthCenterHelper.getAuthCodeInfo((String) token, host, "cid", "u1", "http://r").isEmpty());
        Map<String, Object> renewed = UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u1", "PI", host);
        assertNotEquals(token, data(renewed).get("access_token"));
    }

    @Test
    void blankArgumentsBadSignatureAndFailedCalls() {
        assertTrue(UserAuthCenterHelper.getUserCenterAccessToken(" ", "secret", "u2", "PI", host).isEmpty());
        assertTrue(UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u2", "", host).isEmpty());
        assertTrue(UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u2", "PI", null).isEmpty());
        // Nothing listens on port 1, so the connection fails and comes back as an empty map, not
        // an exception.
        assertTrue(UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u2", "PI", "http://127.0.0.1:1/").isEmpty());
        assertTrue(UserAuthCenterHelper.getUserCenterAccessToken("cid", "secret", "u2", "PI", host + "missing/").isEmpty());

        // Unlike transport failures, a wrong secret still returns the server's reply with errcode
        // 40004 and no data.
        Map<String, Object> refused = UserAuthCenterHelper.getUserCenterAccessToken("cid", "wrong", "u2", "PI", host);
        assertEquals(40004, refused.get("errcode"));
        assertEquals(null, refused.get("data"));

        // Blank token, null user, a token the server does not know and an unreachable host each
        // give an empty map.
        assertTrue(UserAuthCenterHelper.getAuthCodeInfo("", host, "cid", "u2", "r").isEmpty());
        assertTrue(UserAuthCenterHelper.getAuthCodeInfo("t", host, "cid", null, "r").isEmpty());
        assertTrue(UserAuthCenterHelper.getAuthCodeInfo("unknown", host, "cid", "u2", "r").isEmpty());
        assertTrue(UserAuthCenterHelper.getAuthCodeInfo("t", "http://127.0.0.1:1/", "cid", "u2", "r").isEmpty());
    }
}
