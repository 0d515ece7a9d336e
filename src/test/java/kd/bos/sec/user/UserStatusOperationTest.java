/*
 * Runs the bos_user status operations enable, disable, subscriberenable, subscriberdisable and
 * delete through OperationServiceHelper, then checks the stored users, the bos_bizpartneruser rows
 * and a fake Yzj directory. seed must run before each test: it resets the Fixture, registers user
 * types 1 and 6, switches Yzj sync on with eid E1 and makes user 30 the current user, and the
 * tests expect 30 in every disabler field. The helpers user, run, stored and errors build stored
 * users, run an operation by key, read rows back and flatten error text. clear undoes the config,
 * the failure switch, the directory and the current user.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/** Jobs 8-12 of "Operations on users": enable, disable, subscriberenable, subscriberdisable, delete. */
class UserStatusOperationTest {

    /**
     * User-type id arrays for Fixture.user; the ids 1 and 6 are the types that seed registers.
     */
    private static final long[] STAFF = {1}, PARTNER = {6};

    @BeforeEach
    void seed() {
        // Reset comes first so the types, users and partner rows of an earlier test cannot meet
        // this test's ids.
        Fixture.reset();
        Fixture.userType(1, "staff", "1");
        Fixture.userType(6, "partner", "2");
        // Yzj sync is on with eid E1, and the enable test expects E1 in both eid and tid of each
        // user it adds to Yzj.
        YzjConfig config = new YzjConfig();
        config.setSyncMode(3);
        config.setEnable(true);
        config.setEid("E1");
        YzjConfigServiceHelper.setConfig(config);
        // User 30 is the operator whose id the disable operations write into disabler and
        // userdisablerid; selectingOneself... switches it to 20.
        RequestContext.get().setCurrUserId(30);
        Fixture.user(30, "admin", null, STAFF);
    }

    @AfterEach
    void clear() {
        // A fresh YzjConfig also drops the ignore lists that yzjRemoval... sets on the shared
        // config object.
        YzjConfigServiceHelper.setConfig(new YzjConfig());
        YzjServiceFactory.setFailure(null);
        YzjServiceFactory.directory().clear();
        RequestContext.get().setCurrUserId(0);
        // Waits for work queued on the base-data pools so it cannot run against the next test's
        // reset store.
        BaseDataThreadPools.awaitIdle();
    }

    /** A stored user with the given status; a non-null open id is also put in the Yzj directory. */
    private static DynamicObject user(long id, String phone, long[] types, String enable, String openId) {
        // The "u" + id text is what the validator messages carry, e.g. "UserOperationValidator_0
        // u20" in operationsRejectRowsTheyWouldNotChange.
        DynamicObject user = Fixture.user(id, "u" + id, phone, types);
        user.set("enable", enable);
        // With a null open id the user is unknown to Yzj, so an enable must create the remote
        // entry and write back useropenid.
        if (openId != null) {
            user.set("useropenid", openId);
            YzjServiceFactory.directory().put(openId, model(openId, phone));
        }
        // The status and open id are set before the save so the stored row already has them when
        // the operation loads it.
        return Fixture.save(user);
    }

    /**
     * The ids go straight to executeOperate on bos_user; with fromPage the option carries
     * isFrom_bos_user_Page "1", otherwise the variable is absent.
     */
    private static OperationResult run(String key, boolean fromPage, Object... ids) {
        OperateOption option = OperateOption.create();
        if (fromPage) {
            option.setVariableValue("isFrom_bos_user_Page", "1");
        }
        return OperationServiceHelper.executeOperate(key, "bos_user", ids, option);
    }

    private static DynamicObject stored(String entity, Object id) {
        return MemoryStore.find(entity, id);
    }

    /**
     * Joins all error and validation infos into one string, so a test can search it for a resource
     * id and also print it as the assertion message.
     */
    private static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().toString();
    }

    @Test
    void enableChecksUniquenessReenablesPartnersAndAddsStaffToYzj() {
        // User 20 has a phone and user 24 only an email, so both ways of adding staff to Yzj are
        // covered.
        user(20, "13800000020", STAFF, "0", null);
        user(21, null, PARTNER, "0", null);
        // The partner row was disabled by user 30; enabling user 21 must turn it on and reset
        // disabler.
        DynamicObject partner = Fixture.object("bos_bizpartneruser", "user", 21L, "enable", "0", "disabler", 30L);
        // Users 22 and 23 share a phone and 23 is already enabled, so enabling 22 breaks
        // uniqueness and only 22 fails.
        user(22, "13800000023", STAFF, "0", null);
        user(23, "13800000023", STAFF, "1", null);
        DynamicObject mailUser = user(24, null, STAFF, "0", null);
        mailUser.set("email", "u24@example.com");
        Fixture.save(mailUser);
        OperationResult result = run("enable", true, 20L, 21L, 22L, 24L);
        // The success ids keep the request order 20, 21, 24 with 22 left out.
        assertEquals(List.of(20L, 21L, 24L), result.getSuccessPkIds());
        assertTrue(errors(result).contains("UserPropertyUniquenessValidator_0"), errors(result));
        assertEquals("0", stored("bos_user", 22L).getString("enable"));
        DynamicObject u20 = stored("bos_user", 20L);
        assertEquals("1", u20.getString("enable"));
        // Enable writes the new open id onto the user; the directory entry under that id carries
        // the user's phone, and its uid is copied into fuid.
        YzjUserModel yzj = YzjServiceFactory.directory().get(u20.getString("useropenid"));
        assertEquals("13800000020", yzj.getPhone());
        assertEquals("E1", u20.getString("eid"));
        assertEquals("E1", u20.getString("tid"));
        assertEquals((long) yzj.getUid(), u20.getLong("fuid"));
        DynamicObject u24 = stored("bos_user", 24L);
        YzjUserModel mailOnly = YzjServiceFactory.directory().get(u24.getString("useropenid"));
        assertEquals("u24@example.com", mailOnly.getEmail());
        assertEquals("E1", u24.getString("eid"));
        assertEquals((long) mailOnly.getUid(), u24.getLong("fuid"));
        // After the enable the partner row is enabled again and its disabler is back to 0.
        DynamicObject row = stored("bos_bizpartneruser", partner.getPkValue());
        assertEquals("1", row.getString("enable"));
        assertEquals(0L, row.getLong("disabler"));
    }

    @Test
    void disableRejectsBuiltInUsersDisablesPartnersAndRemovesFromYzj() {
        // User 1 is rejected with UserDisableServicePlugin_0 and stays enabled, while 20 and 21 in
        // the same batch still go through.
        user(1, "13800000001", STAFF, "1", null);
        user(20, "13800000020", STAFF, "1", "o20");
        user(21, null, PARTNER, "1", null);
        DynamicObject partner = Fixture.object("bos_bizpartneruser", "user", 21L, "enable", "1", "disabler", 0L);
        OperationResult result = run("disable", true, 1L, 20L, 21L);
        assertEquals(List.of(20L, 21L), result.getSuccessPkIds());
        assertTrue(errors(result).contains("UserDisableServicePlugin_0"), errors(result));
        assertEquals("1", stored("bos_user", 1L).getString("enable"));
        DynamicObject u20 = stored("bos_user", 20L);
        assertEquals("0", u20.getString("enable"));
        assertEquals(30L, u20.getLong("disabler"));
        // Removal from Yzj leaves useropenid as "" and takes o20 out of the directory.
        assertEquals("", u20.getString("useropenid"));
        assertTrue(YzjServiceFactory.directory().isEmpty());
        DynamicObject row = stored("bos_bizpartneruser", partner.getPkValue());
        assertEquals("0", row.getString("enable"));
        // The partner row of user 21 takes the operator 30 as disabler and gets a disable date.
        assertEquals(30L, row.getLong("disabler"));
        assertNotNull(row.getDate("disabledate"));
    }

    @Test
    void subscriberEnableClearsForbiddenExtendsEndDateAndUpdatesAndAddsYzj() {
        DynamicObject u20 = user(20, "13800000020", STAFF, "1", "o20");
        // The remote o20 starts with status "0"; subscriberenable must set it to "1" and not add a
        // second entry.
        YzjServiceFactory.directory().get("o20").setStatus("0");
        DynamicObject u21 = user(21, "13800000021", STAFF, "1", null);
        for (DynamicObject u : new DynamicObject[]{u20, u21}) {
            u.set("isforbidden", true);
            u.set("userdisablerid", 30L);
            // Both users start forbidden, with disabler 30 and the end date Utils.getDate(-3); the
            // operation must replace that date with Utils.getEndDate().
            u.set("useenddate", Utils.getDate(-3));
            Fixture.save(u);
        }
        assertTrue(run("subscriberenable", false, 20L, 21L).isSuccess());
        u20 = stored("bos_user", 20L);
        assertFalse(u20.getBoolean("isforbidden"));
        assertEquals(0L, u20.getLong("userdisablerid"));
        assertEquals(Utils.getEndDate(), u20.getDate("useenddate"));
        assertEquals("1", YzjServiceFactory.directory().get("o20").getStatus());
        // User 21 had no open id, so subscriberenable creates one and a directory entry holding
        // its phone.
        String openId21 = stored("bos_user", 21L).getString("useropenid");
        assertEquals("13800000021", YzjServiceFactory.directory().get(openId21).getPhone());
    }

    @Test
    void subscriberDisableForbidsUsersAndRemovesThemFromYzj() {
        user(20, "13800000020", STAFF, "1", "o20");
        OperationResult result = run("subscriberdisable", false, 20L);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject u20 = stored("bos_user", 20L);
        assertTrue(u20.getBoolean("isforbidden"));
        assertEquals(30L, u20.getLong("userdisablerid"));
        // Unlike disable, subscriberdisable leaves enable alone and sets isforbidden,
        // userdisablerid and userdisabletime.
        assertNotNull(u20.getDate("userdisabletime"));
        assertTrue(YzjServiceFactory.directory().isEmpty());
    }

    @Test
    void deleteRemovesUsersFromYzjAndTheirSyncFailLogs() {
        user(20, "13800000020", STAFF, "1", "o20");
        user(21, null, STAFF, "1", null);
        // Both users get a sync-fail log row, but only user 20 is deleted, so the row of user 21
        // must survive.
        for (long userId : new long[]{20, 21}) {
            Fixture.object("bos_user_syntoyptfaillog", "user", userId);
        }
        assertTrue(run("delete", false, 20L).isSuccess());
        // The store is checked only after the pools are idle, so work queued by the delete has
        // finished first.
        BaseDataThreadPools.awaitIdle();
        assertNull(stored("bos_user", 20L));
        assertTrue(YzjServiceFactory.directory().isEmpty());
        List<DynamicObject> logs = MemoryStore.load("bos_user_syntoyptfaillog", null);
        assertEquals(1, logs.size());
        assertEquals(21L, logs.get(0).getLong("user"));
        // The delete writes a bos_userchange row, and the first row must carry type "4".
        DynamicObject[] changes = BusinessDataServiceHelper.load("bos_userchange", "type,number", null);
        assertEquals("4", changes[0].getString("type"));
    }

    @Test
    void operationsRejectRowsTheyWouldNotChange() {
        user(20, null, STAFF, "1", null);
        user(21, null, STAFF, "0", null);
        DynamicObject forbidden = user(22, null, STAFF, "1", null);
        forbidden.set("isforbidden", true);
        Fixture.save(forbidden);
        // Each case applies an operation to a row already in the target state: enable an enabled
        // user, disable a disabled one, subscriberenable one not forbidden, subscriberdisable a
        // forbidden one.
        String[][] cases = {{"enable", "20", "UserOperationValidator_0"}, {"disable", "21", "UserOperationValidator_1"},
            {"subscriberenable", "20", "UserOperationValidator_2"}, {"subscriberdisable", "22", "UserOperationValidator_3"}};
        for (String[] c : cases) {
            OperationResult result = run(c[0], false, Long.valueOf(c[1]));
            assertFalse(result.isSuccess(), c[0]);
            assertTrue(errors(result).contains(c[2] + " u" + c[1]), errors(result));
        }
        // The rejected rows are left as they were.
        assertEquals("0", stored("bos_user", 21L).getString("enable"));
        assertTrue(stored("bos_user", 22L).getBoolean("isforbidden"));
    }

    @Test
    void uniquenessCountsBatchRowsAndOnlyEnabledStoredUsers() {
        // Users 40 and 41 share an email, and 42 and 43 share an id card; all four start disabled.
        for (long id = 40; id <= 43; id++) {
            DynamicObject u = user(id, null, PARTNER, "0", null);
            u.set(id < 42 ? "email" : "idcard", id < 42 ? "a@x.cn" : "110101199003074514");
            Fixture.save(u);
        }
        // 40 and 41 clash with each other inside the batch, so both fail and give the two errors;
        // 42 passes because its twin 43 is stored disabled.
        OperationResult result = run("enable", false, 40L, 41L, 42L);
        assertEquals(List.of(42L), result.getSuccessPkIds());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
    }

    @Test
    void yzjRemovalFindsStaffByPhoneHonoursTheIgnoreListAndCancelsOnFailure() {
        // User 20 has no open id but o20 holds its phone, so the disable below finds it in Yzj by
        // phone.
        user(20, "13800000020", STAFF, "1", null);
        user(21, "13800000021", STAFF, "1", "o21");
        user(22, "13800000022", STAFF, "1", null);
        YzjServiceFactory.directory().put("o20", model("o20", "13800000020"));
        YzjServiceFactory.directory().put("o22", model("o22", "13800000022"));
        YzjServiceFactory.directory().get("o22").setStatus("0");
        // While Yzj fails, the whole disable is cancelled with M00030, and user 21 keeps enable
        // "1" and gets no disable date.
        YzjServiceFactory.setFailure("down");
        OperationResult failed = run("disable", false, 20L, 21L);
        assertFalse(failed.isSuccess());
        assertTrue(failed.getMessage().contains("M00030"), failed.getMessage());
        assertEquals("1", stored("bos_user", 21L).getString("enable"));
        assertNull(stored("bos_user", 21L).get("disabledate"));
        YzjServiceFactory.setFailure(null);
        // With delete on the ignore list, deleting user 21 leaves o21 in Yzj.
        YzjConfigServiceHelper.getConfig().setUserToYzjIgnoreOperations(Set.of("delete"));
        assertTrue(run("delete", false, 21L).isSuccess());
        assertTrue(YzjServiceFactory.directory().containsKey("o21"));
        // o20 is removed, while o22, whose remote status is "0", stays in the directory.
        assertTrue(run("disable", false, 20L, 22L).isSuccess());
        assertFalse(YzjServiceFactory.directory().containsKey("o20"));
        assertTrue(YzjServiceFactory.directory().containsKey("o22"));
    }

    /**
     * Each remote model starts with status "1"; tests that need "0" set it afterwards.
     */
    private static YzjUserModel model(String openId, String phone) {
        YzjUserModel model = new YzjUserModel();
        model.setOpenId(openId);
        model.setPhone(phone);
        model.setStatus("1");
        return model;
    }

    @Test
    void selectingOneselfCancelsSubscriberDisableWithAFatalError() {
        user(20, null, STAFF, "1", null);
        user(31, "13800000031", STAFF, "1", "o31");
        // The current user 20 is in its own subscriberdisable batch, which gives a FatalError with
        // SubscriberDisableServicePlugin_0 and cancels the batch: no id succeeds, neither user is
        // forbidden and o31 stays in Yzj with status "1".
        RequestContext.get().setCurrUserId(20);
        OperationResult result = run("subscriberdisable", false, 20L, 31L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(result.getAllErrorOrValidateInfo().stream().anyMatch(i -> i.getLevel() == ErrorLevel.FatalError
            && i.getMessage().contains("SubscriberDisableServicePlugin_0")), errors(result));
        assertFalse(stored("bos_user", 20L).getBoolean("isforbidden"));
        assertFalse(stored("bos_user", 31L).getBoolean("isforbidden"));
        assertEquals("o31", stored("bos_user", 31L).getString("useropenid"));
        assertTrue(YzjServiceFactory.directory().containsKey("o31"));
        assertEquals("1", YzjServiceFactory.directory().get("o31").getStatus());
    }
}
