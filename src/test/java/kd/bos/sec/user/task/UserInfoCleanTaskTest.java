/*
 * Tests the task that runs each enabled scheme in bos_user_infocleanscheme. A scheme's JSON rule
 * selects users, the fields listed in its fieldentry are cleared on those users, and one
 * bos_user_clean row per user and scheme records the cleaner. The current user is 7, so 7 appears
 * as the cleaner in each row, shown by `cleanRows` as user:scheme:cleaner. Running the task again
 * skips any user-and-scheme pair that already has a row.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class UserInfoCleanTaskTest {

    /**
     * A rule is a JSON array of field, comparison and value. This one selects forbidden users.
     */
    private static final String FORBIDDEN = "[{\"field\":\"isforbidden\",\"cp\":\"=\",\"value\":true}]";

    @BeforeEach
    void reset() {
        Fixture.reset();
        RequestContext.get().setCurrUserId(7L);
    }

    @AfterEach
    void resetUser() {
        // Puts back the current user 0 that the other task tests expect.
        RequestContext.get().setCurrUserId(0L);
    }

    private static void scheme(long id, String enable, String rule, String... fields) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bos_user_infocleanscheme");
        scheme.set("id", id);
        scheme.set("enable", enable);
        scheme.set("rule", rule);
        for (String field : fields) {
            // Each field name becomes one fieldentry row, so a scheme given no names clears
            // nothing.
            scheme.getDynamicObjectCollection("fieldentry").addNew().set("fieldnumber", field);
        }
        Fixture.save(scheme);
    }

    private static DynamicObject user(long id, boolean forbidden) {
        DynamicObject user = Fixture.newUser("u" + id, "u" + id, "1390000" + id, new long[0]);
        user.set("id", id);
        user.set("email", id + "@x.cn");
        user.set("isforbidden", forbidden);
        // Returns the saved object. Saving user 11 again puts back the phone that was cleaned.
        return Fixture.save(user);
    }

    private static DynamicObject stored(long id) {
        return QueryServiceHelper.queryOne("bos_user", "phone,email", new QFilter[]{new QFilter("id", "=", id)});
    }

    private static List<String> cleanRows() {
        return QueryServiceHelper.query("bos_user_clean", "user,userinfocleanschemeid,cleaner", null, "user").stream()
                .map(r -> r.getLong("user") + ":" + r.getLong("userinfocleanschemeid") + ":" + r.getLong("cleaner")).toList();
    }

    @Test
    void cleansSchemeFieldsOnceAndRecordsIt() {
        scheme(1, "1", FORBIDDEN, "phone");
        // Scheme 2 is disabled ("0"). Its rule would match user 12, so user 12's unchanged phone
        // shows that disabled schemes are skipped.
        scheme(2, "0", "[{\"field\":\"isforbidden\",\"cp\":\"=\",\"value\":false}]", "phone");
        user(11, true);
        user(12, false);

        new UserInfoCleanTask().execute(RequestContext.get(), null);

        assertNull(stored(11).getString("phone"));
        // Only the scheme's listed field, phone, is cleared; email stays.
        assertEquals("11@x.cn", stored(11).getString("email"));
        assertEquals("139000012", stored(12).getString("phone"));
        assertEquals(List.of("11:1:7"), cleanRows());

        // User 11 is saved again with its phone restored. The second run must leave it untouched
        // and add no row, because 11:1 is already recorded.
        user(11, true);
        new UserInfoCleanTask().execute(RequestContext.get(), null);
        assertEquals("139000011", stored(11).getString("phone"));
        assertEquals(List.of("11:1:7"), cleanRows());
    }

    @Test
    void blankRuleSkipsItsSchemeAndEachSchemeCleansItsOwnUsers() {
        scheme(1, "1", FORBIDDEN, "email");
        // An "in" rule on number selects both u11 and u12, whether or not they are forbidden.
        scheme(2, "1", "[{\"field\":\"number\",\"cp\":\"in\",\"value\":[\"u11\",\"u12\"]}]", "phone");
        // The rule here is a single blank and the scheme has no fields. The expected rows show
        // that it produces no record at all.
        scheme(3, "1", " ");
        // Schemes 1 and 4 both match user 11, and each scheme records its own row for it.
        scheme(4, "1", FORBIDDEN, "phone");
        user(11, true);
        user(12, false);

        new UserInfoCleanTask().execute(RequestContext.get(), null);

        assertNull(stored(11).getString("email"));
        assertNull(stored(11).getString("phone"));
        assertNull(stored(12).getString("phone"));
        // User 12 keeps its email because the email scheme, scheme 1, selects only forbidden
        // users.
        assertEquals("12@x.cn", stored(12).getString("email"));
        assertEquals(List.of("11:1:7", "11:2:7", "11:4:7", "12:2:7"), cleanRows());
    }
}
