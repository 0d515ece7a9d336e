/*
 * Runs the bos_user save operation through the operation service and checks what it stores,
 * rejects and records, then the validation rules it applies. Each test seeds the same two orgs and
 * two user types and gets a fresh OperateOption, which some tests use to pass switches in and read
 * results out. Settings the save reads (the Yzj config, the username-check parameter, the default
 * password, recorded licence calls) are reset before and after every test. Every save waits for
 * the base-data thread pool to go idle, so work done off the calling thread is finished when the
 * assertions run.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.LicenseService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/** The bos_user save operation as the platform runs it (jobs 1-7 of the operations issue), then the rules it rests on. */
class UserSaveOperationTest {

    /**
     * Type ids seeded below as staff (1) and partner (6), turned into usertypes rows by
     * Fixture.newUser.
     */
    private static final long[] STAFF = {1}, PARTNER = {6};
    /**
     * Fresh per test; variables set on it reach the save, and the save writes values back into it,
     * as job1 reads.
     */
    private OperateOption option;

    @BeforeEach
    void seed() {
        resetSettings();
        Fixture.reset();
        Fixture.org(100, "root", null);
        Fixture.org(101, "sales", 100L);
        Fixture.userType(1, "staff", "1");
        Fixture.userType(6, "partner", "2");
        option = OperateOption.create();
    }

    /**
     * Also run at the start of seed, so settings are reset before seeding as well as after each
     * test; waiting for the pool first keeps pending work from a save from running after the
     * reset.
     */
    @AfterEach
    void resetSettings() {
        BaseDataThreadPools.awaitIdle();
        YzjConfigServiceHelper.setConfig(new YzjConfig());
        SystemParamServiceHelper.setBillParameter("bos_user", "enableusernamecheck", null);
        UserServiceHelper.setUserDefaultPsw(null);
        LicenseService.calls().clear();
    }

    /** A new staff user with one main job in sales. */
    private static DynamicObject staff(String number, String phone) {
        // Sets a position on the one sales job row; a job row without one is rejected, as x6 in
        // userChecks shows.
        DynamicObject user = Fixture.newUser(number, number, phone, STAFF, 101);
        user.getDynamicObjectCollection("entryentity").get(0).set("position", "clerk");
        return user;
    }

    /**
     * Reads the store directly, so it sees what the save wrote, not the object passed in.
     */
    private static DynamicObject stored(Object id) {
        return MemoryStore.find("bos_user", id);
    }

    private OperationResult save(DynamicObject... users) {
        // The shared option lets a test set variables before the call and read ones the save
        // leaves after it.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_user", users, option);
        BaseDataThreadPools.awaitIdle();
        return result;
    }

    /** The message ids of all errors, in order. */
    private static List<String> errors(OperationResult result) {
        // Keeps the first space-separated token of each message, so an error reads as its message
        // id; a message with no space, as in job5, stays whole.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage().split(" ")[0]).toList();
    }

    private static List<String> storedNumbers() {
        // Ordered by id, so rows with fixed ids come first and new users follow in the order their
        // ids were given.
        return QueryServiceHelper.query("bos_user", "number", null, "id").stream().map(row -> row.getString("number")).toList();
    }

    /** The change records as number:type. */
    private static List<String> changes(String orderBy) {
        // orderBy lets a test choose the order, since type and number sort differently.
        return QueryServiceHelper.query("bos_userchange", "number,type", null, orderBy).stream()
                .map(row -> row.getString("number") + ":" + row.getString("type")).toList();
    }

    private static List<List<Long>> licenceCalls(String method) {
        // Each entry is the list of user ids given to one call of the named method, in call order.
        return LicenseService.calls().stream().filter(c -> c.method().equals(method)).map(c -> c.userIds()).toList();
    }

    @Test
    void job1SavesGoodRowsWithChangeRecordsNewIdsAndLicences() {
        // An org structure for sales; n1's sales job should come back linked to it.
        DynamicObject structure = Fixture.object("bos_org_structure", "org", 101L);
        Fixture.user(10, "s10", "+86-13800000010", STAFF, 101);
        // s11 is stored so that its phone is taken; n3 uses the same digits without the +86-
        // prefix.
        Fixture.user(11, "s11", "+86-13800000011", STAFF);
        DynamicObject s10 = stored(10L);
        s10.set("name", "renamed");
        s10.getDynamicObjectCollection("entryentity").get(0).set("position", "clerk");
        DynamicObject n1 = staff("n1", "13900000001"), n4 = staff("n4", null);
        DynamicObject p1 = Fixture.newUser("p1", "p1", "13900000003", PARTNER);
        // n2's phone matches n1's once spaces are removed, and n3's matches s11's stored one;
        // these two are the rows left unsaved.
        OperationResult result = save(n1, staff("n2", "139 0000 0001"), staff("n3", "13800000011"), s10, p1, n4);

        assertEquals(List.of("M00031", "M00031"), errors(result));
        // New users follow s10 and s11 in the input order of the saved rows: n1, p1, n4.
        assertEquals(List.of("s10", "s11", "n1", "p1", "n4"), storedNumbers());
        // Success ids keep input order, mixing new users and the edited s10.
        assertEquals(List.of(n1.getPkValue(), 10L, p1.getPkValue(), n4.getPkValue()), result.getSuccessPkIds());
        assertEquals(structure.getPkValue(), stored(n1.getPkValue()).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObject("orgstructure").getPkValue());
        // n4, saved with no phone, comes back marked forbidden.
        assertTrue(stored(n4.getPkValue()).getBoolean("isforbidden"));
        // New users get change type 1 and the edited s10 type 2; the rejected n2 and n3 get none.
        assertEquals(List.of("n1:1", "n4:1", "p1:1", "s10:2"), changes("type,number"));
        // The save leaves its parameters as JSON in the option; newUserIds holds the three new
        // saved users, not s10.
        Set<Long> newIds = new HashSet<>(JSON.parseObject(option.getVariableValue("userSaveEventOperationParams", null))
                .getJSONArray("newUserIds").toJavaList(Long.class));
        assertEquals(Set.of(n1.getPkValue(), p1.getPkValue(), n4.getPkValue()), newIds);
        // One licence call, for n1 alone; partner p1 and forbidden n4 are not passed.
        assertEquals(List.of(List.of(n1.getPkValue())), licenceCalls("addUserAllUserLicGroup"));
    }

    @Test
    void job2AssignsPasswordStrategyNameStyleAndUniquePinyinUsernames() {
        UserServiceHelper.setUserDefaultPsw("Init#1");
        DynamicObject style = Fixture.object("bos_namestyle", "isdefault", true);
        // A password strategy stored with a fixed id, which every saved user must reference.
        Fixture.object("perm_pswstrategy", "id", 338333884850648064L);
        DynamicObject old = Fixture.newUser("z0", "张三", null, STAFF);
        old.set("username", "ZhangSan");
        // Since ZhangSan is stored, no new user gets plain zhangsan, whatever the case.
        Fixture.save(old);
        DynamicObject[] users = new DynamicObject[12];
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < users.length; i++) {
            users[i] = Fixture.newUser("z" + (i + 1), "张三", null, STAFF);
            // Twelve users with the same name get zhangsan1 to zhangsan12, so suffixes reach two
            // digits.
            expected.add("zhangsan" + (i + 1));
        }
        assertTrue(save(users).isSuccess());
        Set<String> names = new HashSet<>();
        for (DynamicObject user : users) {
            DynamicObject s = stored(user.getPkValue());
            names.add(s.getString("username"));
            assertEquals("Init#1", s.getString("password"));
            // The password takes effect today, as Utils.getDate(0) gives.
            assertEquals(Utils.getDate(0), s.getDate("psweffectivedate"));
            assertEquals(338333884850648064L, s.getDynamicObject("pswstrategy").getPkValue());
            assertEquals(style.getPkValue(), s.getDynamicObject("ns_namestyle").getPkValue());
        }
        assertEquals(expected, names);
        // The Latin name loses its space and is lowercased; the middle dot in the second name is
        // dropped.
        DynamicObject omar = Fixture.newUser("o1", "Omar Haddad", null, STAFF), maimaiti = Fixture.newUser("m1", "买买提·吐尔逊", null, STAFF);
        assertTrue(save(omar, maimaiti).isSuccess());
        DynamicObject second = Fixture.newUser("o2", "Omar Haddad", null, STAFF);
        assertTrue(save(second).isSuccess());
        // The second Omar Haddad finds omarhaddad taken and gets suffix 1.
        assertEquals(List.of("omarhaddad", "maimaitituerxun", "omarhaddad1"),
                Stream.of(omar, maimaiti, second).map(u -> stored(u.getPkValue()).getString("username")).toList());
    }

    @Test
    void job3RejectsBadUsernameCharactersUnlessTheCheckIsOff() {
        List<DynamicObject> users = new ArrayList<>();
        // Only a_b saves: a leading underscore and a hyphen each give one error.
        for (String name : new String[]{"_ab", "a-b", "a_b"}) {
            users.add(Fixture.newUser(name, name, null, STAFF));
            users.get(users.size() - 1).set("username", name);
        }
        assertEquals(List.of("BosSecUser_8", "BosSecUser_8"), errors(save(users.toArray(new DynamicObject[0]))));
        assertEquals(List.of("a_b"), storedNumbers());
        // With the parameter false, _cd passes; resetSettings sets it back to null, under which
        // the check runs.
        SystemParamServiceHelper.setBillParameter("bos_user", "enableusernamecheck", false);
        DynamicObject user = Fixture.newUser("c", "c", null, STAFF);
        user.set("username", "_cd");
        assertTrue(save(user).isSuccess());
    }

    @Test
    void job4StoresNormalisedPhonesAndRejectsInvalidOnes() {
        DynamicObject good = Fixture.newUser("g", "g", "138 0000 0002", STAFF);
        OperationResult result = save(good, Fixture.newUser("b", "b", "12345", STAFF));
        assertEquals(List.of("PhoneI18nValidator_1"), errors(result));
        assertEquals(List.of("g"), storedNumbers());
        // The spaced national number is stored in +86- form with digits only; 12345 is rejected
        // and not stored.
        assertEquals("+86-13800000002", stored(good.getPkValue()).getString("phone"));
    }

    @Test
    void job5RejectsAnIdCardFailingItsTypeCheck() {
        DynamicObject resident = Fixture.object("bos_idtype", "number", "1");
        DynamicObject good = Fixture.newUser("good", "good", null, STAFF), bad = Fixture.newUser("bad", "bad", null, STAFF);
        good.set("idtype", resident);
        // The two cards differ only in the last character; with the same id type one passes and
        // one is rejected.
        good.set("idcard", "11010519491231002X");
        bad.set("idtype", resident);
        bad.set("idcard", "110105194912310021");
        // This message has no space between the card number and its ids, so the first token is the
        // whole run.
        assertEquals(List.of("110105194912310021M00067IDCardCommonUtil_3"), errors(save(good, bad)));
        assertEquals(List.of("good"), storedNumbers());
    }

    @Test
    void job6MakesAvatarsInTheSaveTransaction() {
        DynamicObject user = Fixture.newUser("a", "Ann", null, STAFF);
        save(user);
        // The avatar is on the stored row when save returns, as an SVG data URL.
        assertTrue(stored(user.getPkValue()).getString("picturefield").startsWith("data:image/svg+xml;base64,"));
    }

    @Test
    void job7DefaultsEndDatesAndRejectsPastOrForbiddenChanges() {
        Fixture.user(10, "s10", null, STAFF);
        DynamicObject forbidden = Fixture.user(11, "s11", null, STAFF);
        forbidden.set("isforbidden", true);
        Fixture.save(forbidden);
        DynamicObject kept = Fixture.user(12, "s12", null, STAFF);
        // s12's end date is already three days past before this save.
        kept.set("useenddate", Utils.getDate(-3));
        Fixture.save(kept);
        DynamicObject fresh = Fixture.newUser("n", "n", null, STAFF), past = stored(10L);
        past.set("useenddate", Utils.getDate(-1));
        forbidden = stored(11L);
        forbidden.set("useenddate", Utils.getDate(1));
        // fresh and the unchanged s12 succeed; s10, moved to yesterday, and forbidden s11, moved
        // to tomorrow, are rejected.
        OperationResult result = save(fresh, past, forbidden, stored(12L));
        assertEquals(List.of("UserPeriodValidator_0", "UserPeriodValidator_1"), errors(result));
        assertEquals(List.of(fresh.getPkValue(), 12L), result.getSuccessPkIds());
        // A new user without an end date gets Utils.getEndDate().
        assertEquals(Utils.getEndDate(), stored(fresh.getPkValue()).getDate("useenddate"));
    }

    @Test
    void userChecksRejectBadNumbersNamesTypesBirthdaysAndJobs() {
        // All but the last user are set up to fail: empty number, name NULL, number administrator,
        // types only in the usertype string, future birthday, department 0, job without position,
        // second job not part-time, sole job part-time, part-time job repeating the main one.
        DynamicObject[] users = {staff("", null), staff("x1", null), staff("administrator", null), staff("x3", null),
            staff("x4", null), Fixture.newUser("x5", "x5", null, STAFF, 0), Fixture.newUser("x6", "x6", null, STAFF, 101),
            staff("x7", null), staff("x8", null), staff("x9", null), staff("ok", null)};
        users[1].set("name", "NULL");
        users[3].getDynamicObjectCollection("usertypes").clear();
        users[3].set("usertype", "1,6");
        users[4].set("birthday", Utils.getDate(1));
        DynamicObjectCollection jobs = users[7].getDynamicObjectCollection("entryentity");
        jobs.addNew().set("dpt", 100L);
        jobs.get(1).set("position", "boss");
        users[8].getDynamicObjectCollection("entryentity").get(0).set("ispartjob", true);
        jobs = users[9].getDynamicObjectCollection("entryentity");
        jobs.addNew().set("dpt", 101L);
        jobs.get(1).set("position", "clerk");
        jobs.get(1).set("ispartjob", true);
        users[10].set("birthday", Utils.getDate(-400));
        // Ten errors for the ten rejected users, in input order; only ok is stored.
        assertEquals(List.of("M00001", "M00033", "M00005", "M00003", "M00017", "M00020", "M00021", "M00024", "M00023",
                "M00022"), errors(save(users)));
        assertEquals(List.of("ok"), storedNumbers());
        DynamicObject ok = stored(users[10].getPkValue());
        // ok's birthday, 400 days back, is stored as today minus five years.
        assertEquals(Utils.getDate(0).toInstant().atZone(java.time.ZoneId.systemDefault()).minusYears(5).toInstant(),
                ok.getDate("birthday").toInstant());
    }

    @Test
    void duplicatesSkipDisabledOwnAndType7RowsAndStoredTypesMayNotChange() {
        // s10's phone and email are the values the new rows collide with.
        DynamicObject s10 = Fixture.user(10, "s10", "+86-13800000010", STAFF);
        s10.set("email", "a@x.com");
        Fixture.save(s10);
        Fixture.user(11, "s11", null, PARTNER);
        Fixture.userType(5, "other", "3");
        DynamicObject s13 = Fixture.user(13, "s13", "+86-13800000013", new long[0]);
        // s13 has no usertypes rows, only usertype 7 in the string field, and holds the phone t7
        // reuses.
        s13.set("usertype", "7");
        Fixture.save(s13);
        DynamicObject e1 = staff("e1", null), e2 = staff("e2", null), e3 = staff("e3", null), d1 = staff("d1", "13800000010");
        e1.set("email", "b@x.com");
        e2.set("email", "b@x.com");
        e3.set("email", "a@x.com");
        d1.set("enable", "0");
        // e2 repeats e1's email within the batch and e3 repeats s10's stored email; disabled d1
        // reuses s10's phone and t7 reuses s13's, and both save.
        assertEquals(List.of("M00032", "M00032"), errors(save(e1, e2, e3, d1, staff("t7", "13800000013"))));
        assertEquals(List.of("s10", "s11", "s13", "e1", "d1", "t7"), storedNumbers());
        s10 = stored(10L);
        // s10 gains a type and s11 swaps partner for staff; this save gives one error.
        s10.getDynamicObjectCollection("usertypes").addNew().set("fbasedataId", 5L);
        DynamicObject s11 = stored(11L);
        s11.getDynamicObjectCollection("usertypes").get(0).set("fbasedataId", 1L);
        assertEquals(List.of("M00074"), errors(save(s10, s11)));
        // The option keeps this variable for later saves in this test; with sources set to import,
        // s10 with its added type saves.
        option.setVariableValue("sources", "import");
        assertTrue(save(s10).isSuccess());
    }

    private static DynamicObject contactType(String number) {
        return Fixture.object("bos_contacttype", "number", number, "name", number);
    }

    @Test
    void contactRowsNeedTypeValueNoRepeatValidEmailOneDefaultAndValidPhones() {
        DynamicObject phone = contactType("phone"), email = contactType("email");
        DynamicObject bad = staff("bad", null), good = staff("good", null);
        // Each row is type, value, default flag; rows 0 to 5 go to bad, row 6 to good.
        Object[][] rows = {{null, "x", false}, {phone, "  ", false}, {phone, "138 0000 0003", true}, {phone, "13800000003", false},
            {email, "nomail", false}, {phone, "12345", true}, {email, " a@x.com ", true}};
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = (i < 6 ? bad : good).getDynamicObjectCollection("contactentity").addNew();
            row.set("contacttype", rows[i][0]);
            row.set("contact", rows[i][1]);
            row.set("isdefault", rows[i][2]);
        }
        // The six errors cover a row without type, a blank value, row 3 repeating row 2 after
        // normalising, the non-email value, two default rows and the 12345 phone, while good
        // saves.
        assertEquals(List.of("M00025", "M00026", "M00027", "BosSecUser_1", "BosSecUser_2", "BosSecUser_1"),
                errors(save(bad, good)));
        // The phone is normalised on the object passed in, even though bad fails.
        assertEquals("+86-13800000003", bad.getDynamicObjectCollection("contactentity").get(2).getString("contact"));
        // The stored email is trimmed.
        assertEquals("a@x.com", stored(good.getPkValue()).getDynamicObjectCollection("contactentity").get(0).getString("contact"));
    }

    @Test
    void yzjSyncNeedsPhoneOrEmailOfEnabledStaffUnlessTheOptionTurnsItOff() {
        YzjConfig config = new YzjConfig();
        // This config, enabled with sync mode 3, makes the save apply the phone-or-email check.
        config.setSyncMode(3);
        config.setEnable(true);
        YzjConfigServiceHelper.setConfig(config);
        DynamicObject off = staff("y3", null), mail = staff("y4", null);
        off.set("enable", "0");
        mail.set("email", "y4@x.com");
        // Only y1, enabled staff with no phone or email, is rejected; partner y2, disabled y3 and
        // y4 with an email save.
        assertEquals(List.of("UserSyncYzjValidator_0"), errors(save(staff("y1", null), Fixture.newUser("y2", "y2", null, PARTNER), off, mail)));
        assertEquals(List.of("y2", "y3", "y4"), storedNumbers());
        // The string false in isSyncToYzj skips the check, so y5, set up like y1, saves.
        option.setVariableValue("isSyncToYzj", "false");
        assertTrue(save(staff("y5", null)).isSuccess());
    }

    @Test
    void unchangedUsersGetNoChangeRecordAndAVanishedUserCancelsTheSave() {
        Fixture.user(10, "s10", null, STAFF);
        Fixture.user(11, "s11", null, STAFF);
        DynamicObject gone = stored(11L);
        // Saving s10 unchanged succeeds but adds no change record, as the empty list at the end
        // shows.
        assertTrue(save(stored(10L)).isSuccess());
        // Removes s11 from the store while the copy in gone still holds its data.
        DeleteServiceHelper.delete("bos_user", new QFilter[]{new QFilter("id", "=", 11L)});
        OperationResult result = save(staff("n", "13900000009"), gone);
        // One vanished row fails the whole save: n is not stored, and no change record or licence
        // call is made.
        assertFalse(result.isSuccess());
        // The message names the missing user by its number.
        assertEquals("UserOperationExecutor_0 s11", result.getMessage());
        assertEquals(List.of("s10"), storedNumbers());
        assertEquals(List.of(), changes("number"));
        assertEquals(List.of(), licenceCalls("addUserAllUserLicGroup"));
    }
}
