/*
 * Checks that the account-disable task forbids every user whose use-end date lies before today and
 * leaves alone users whose end date is today, tomorrow or unset. Each test starts from a reset
 * fixture store with current user 0. The `user` helper saves accounts with a chosen end date, and
 * `forbidden` counts the rows in bos_user that end up forbidden.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.QueryServiceHelper;

class UserAccountDisableTaskTest {

    @BeforeEach
    void reset() {
        Fixture.reset();
        // Clears the current user so that a value left by another test class, such as the 7 in
        // UserInfoCleanTaskTest, does not carry over.
        RequestContext.get().setCurrUserId(0L);
    }

    private static void user(long id, Date useEnd, boolean forbidden) {
        DynamicObject user = Fixture.newUser("u" + id, "u" + id, "1380000" + id, new long[0]);
        // The id is set explicitly so the assertions can look up user 2001 by id.
        user.set("id", id);
        user.set("useenddate", useEnd);
        user.set("isforbidden", forbidden);
        Fixture.save(user);
    }

    private static long forbidden() {
        return QueryServiceHelper.query("bos_user", "id", new QFilter[]{new QFilter("isforbidden", "=", true)}, "").size();
    }

    @Test
    void forbidsExpiredUsersInBatchesOfAThousand() {
        Date yesterday = Utils.getDate(-1);
        // Ids 1001 to 2001 inclusive give 1001 expired users, one more than a thousand. The last
        // user therefore falls in a second batch.
        for (long id = 1001; id <= 2001; id++) {
            user(id, yesterday, false);
        }
        // Boundary cases: an end date of tomorrow, of today (offset 0) and of null must all stay
        // enabled.
        user(3001, Utils.getDate(1), false);
        user(3002, Utils.getDate(0), false);
        user(3003, null, false);

        new UserAccountDisableTask().execute(RequestContext.get(), null);

        // Exactly 1001 means all expired users were forbidden and none of 3001 to 3003 were.
        assertEquals(1001, forbidden());
        // User 2001 comes from the second batch, and it must also get a disable time.
        DynamicObject last = QueryServiceHelper.queryOne("bos_user", "isforbidden,userdisabletime",
                new QFilter[]{new QFilter("id", "=", 2001L)});
        assertEquals(true, last.getBoolean("isforbidden"));
        assertNotNull(last.getDate("userdisabletime"));
    }
}
