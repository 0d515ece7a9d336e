/*
 * Tests the task that registers bos_user accounts with a cloud service, played by a CloudApiServer
 * started once per class. The url, clientId and clientSecret system properties point the task at
 * that server. A lic_license record with a product instance code has to exist, and failures are
 * written to bos_user_syntoyptfaillog, which `failLogs` reads back as user to reasons. Before each
 * test the store is reset and the correct secret is put back, because
 * checksUsersLicenceAndCredentials sets a wrong one.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.cloud.CloudApiServer;

class UserSynToYptTaskTest {

    private static CloudApiServer server;

    @BeforeAll
    static void startCloud() throws Exception {
        server = new CloudApiServer("cid", "secret", 7200);
        System.setProperty("url", server.start());
        System.setProperty("clientId", "cid");
        System.setProperty("clientSecret", "secret");
    }

    @AfterAll
    static void stopCloud() {
        server.close();
        System.clearProperty("url");
        System.clearProperty("clientId");
        System.clearProperty("clientSecret");
    }

    @BeforeEach
    void reset() {
        Fixture.reset();
        System.setProperty("clientSecret", "secret");
    }

    private static void license(String code) {
        Fixture.object("lic_license", "prodinstcode", code);
    }

    /**
     * Each user starts as type "1" and not yet registered. Only `actived` varies between the
     * users.
     */
    private static DynamicObject user(long id, String username, String name, String phone, boolean actived) {
        DynamicObject user = Fixture.newUser("u" + id, name, phone, new long[0]);
        user.set("id", id);
        user.set("username", username);
        user.set("usertype", "1");
        user.set("isactived", actived);
        user.set("isregisted", false);
        return Fixture.save(user);
    }

    /** user id -> reasons of its failure logs. */
    private static Map<Long, List<String>> failLogs() {
        Map<Long, List<String>> logs = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user_syntoyptfaillog", "user,reason", null, "")) {
            logs.computeIfAbsent(row.getLong("user"), k -> new ArrayList<>()).add(row.getString("reason"));
        }
        return logs;
    }

    private static DynamicObject stored(long id) {
        return QueryServiceHelper.queryOne("bos_user", "fuid,isregisted", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void syncsActivatedUsersInBatchesAndLogsRefusals() {
        license("PI1");
        // Ids 100 to 200 give 101 activated users with distinct phones, for example 137100 for
        // user 100.
        for (long id = 100; id < 201; id++) {
            user(id, "a" + id, "n" + id, "137" + id, true);
        }
        // An earlier failure log for user 100 is absent from the final map, so a user that now
        // syncs loses its old log.
        Fixture.object("bos_user_syntoyptfaillog", "user", 100L, "reason", "old");
        // User 300 reuses phone 137100, already taken by a100. The server refuses it, and the
        // reason names the existing username.
        user(300, "dup", "dup", "137100", true);
        // An inactive user is never sent: its fuid stays 0 and it gets no failure log.
        user(301, "idle", "idle", "137301", false);

        new UserSynToYptTask().execute(RequestContext.get(), null);

        for (long id = 100; id < 201; id++) {
            assertTrue(stored(id).getLong("fuid") > 0 && stored(id).getBoolean("isregisted"), "user " + id);
        }
        assertEquals(0L, stored(301).getLong("fuid"));
        assertEquals(false, stored(300).getBoolean("isregisted"));
        assertEquals(Map.of(300L, List.of("phone or email registered by a100")), failLogs());
    }

    @Test
    void checksUsersLicenceAndCredentials() {
        UserSynToYptTask task = new UserSynToYptTask();
        List<DynamicObject> users = new ArrayList<>(Arrays.asList(user(10, "admin", "admin", "1371", true),
                user(11, "noname", "", "1372", true), user(12, "nocontact", "nc", null, true), user(13, "ok", "ok", "1374", true)));
        // With no licence record the call returns "UserSynToYptTask_3", and every user gets a log.
        // Valid user 13 gets "UserSynToYptTask_2".
        assertEquals("UserSynToYptTask_3", task.executeSynUser(RequestContext.get(), new ArrayList<>(users), SynTypeEnum.AUTO));
        assertEquals(List.of(10L, 11L, 12L, 13L), List.copyOf(failLogs().keySet()));
        assertEquals(List.of("UserSynToYptTask_2"), failLogs().get(13L));

        // Second round: there is a licence, the same users are saved again, but the secret is
        // wrong. The admin user, the user with a blank name and the user with a null phone each
        // fail their own check, logged as _15, _16 and _17. Only user 13 reaches the server and
        // gets "invalid client".
        Fixture.reset();
        license("PI2");
        users.forEach(Fixture::save);
        System.setProperty("clientSecret", "wrong");
        assertEquals("UserSynToYptTask_14", task.executeSynUser(RequestContext.get(), new ArrayList<>(users), SynTypeEnum.AUTO));
        assertEquals("UserSynToYptTask_15", failLogs().get(10L).get(0));
        assertEquals("UserSynToYptTask_16", failLogs().get(11L).get(0));
        assertEquals("UserSynToYptTask_17", failLogs().get(12L).get(0));
        assertEquals("invalid client", failLogs().get(13L).get(0));

        Fixture.reset();
        license("PI2");
        System.setProperty("clientSecret", "secret");
        // With a licence and the correct secret, a single valid user gives "UserSynToYptTask_13"
        // and becomes registered.
        assertEquals("UserSynToYptTask_13", task.executeSynUser(RequestContext.get(), List.of(user(14, "ok2", "ok2", "1375", true)), SynTypeEnum.AUTO));
        assertTrue(stored(14).getBoolean("isregisted"));
    }
}
