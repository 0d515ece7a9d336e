/*
 * Tests the task that cleans bos_user_change records. It deletes records older than the storage
 * window. It also collapses runs of consecutive same-phone records of one user, within the merge
 * window, into one record. `record` builds a type-"2" change dated `daysAgo` days back, and
 * `remaining` lists the survivors as user:phone, sorted by user and then change time. Parameters
 * reach the task as a string map; a null map means the defaults apply.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.Fixture;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class UserChangeInfoClearTaskTest {

    @BeforeEach
    void clearStore() {
        Fixture.reset();
    }

    private static void change(long user, int daysAgo, String phone) {
        Fixture.save(record(user, daysAgo, phone));
    }

    private static DynamicObject record(long user, int daysAgo, String phone) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_userchange");
        record.set("user", user);
        record.set("number", "u" + user);
        record.set("name", "n" + user);
        record.set("phone", phone);
        record.set("type", "2");
        // Adds 3,600,000 ms (one hour) to the date that Utils.getDate gives for that many days
        // back.
        record.set("changetime", new Date(Utils.getDate(-daysAgo).getTime() + 3600_000L));
        return record;
    }

    private static List<String> remaining() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_userchange", "user,phone,changetime", null, "user,changetime");
        List<String> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            result.add(row.getLong("user") + ":" + row.getString("phone"));
        }
        return result;
    }

    @Test
    void clearsOldRecordsAndMergesRepeatsWithDefaultWindows() {
        // Under the defaults, the 600-day-old record is deleted and the 400-day-old one survives.
        // A(5), A(4) merge into one A, and B(3), B(2) into one B. A(1) stays separate because a B
        // lies between it and the earlier A. User 2's two A records become one.
        change(1, 600, "old");
        change(1, 400, "kept");
        change(1, 5, "A");
        change(1, 4, "A");
        change(1, 3, "B");
        change(1, 2, "B");
        change(1, 1, "A");
        change(2, 3, "A");
        change(2, 2, "A");

        new UserChangeInfoClearTask().execute(RequestContext.get(), null);

        assertEquals(List.of("1:kept", "1:A", "1:B", "1:A", "2:A"), remaining());
    }

    @Test
    void usesGivenStorageDaysAndFallsBackForBadMergeDays() {
        change(1, 400, "old");
        change(1, 50, "kept");
        change(1, 20, "kept");
        change(1, 2, "A");
        change(1, 1, "A");
        Map<String, Object> params = new HashMap<>();
        // The storage window is given as the string "100". The record from 400 days ago is
        // dropped, while those from 50 and 20 days ago are kept.
        params.put("storageDays", "100");
        // A negative merge window falls back to the default. The two A records from 2 and 1 days
        // ago still merge, but the two "kept" records from 50 and 20 days ago stay apart.
        params.put("mergeDays", "-3");

        new UserChangeInfoClearTask().execute(RequestContext.get(), params);

        assertEquals(List.of("1:kept", "1:kept", "1:A"), remaining());
    }

    @Test
    void mergePagesFollowTimeOrderAndSkipNoKeptRecord() {
        // user 1 fills the first page of 100,000 ids with repeats; user 2's records are stored out of
        // time order (A three days ago, then B, then A again) around the page end
        List<DynamicObject> records = new ArrayList<>();
        // 99,999 records of user 1, plus user 2's first stored record, make exactly 100,000, so
        // the page boundary falls among user 2's records.
        for (int i = 0; i < 99_999; i++) {
            records.add(record(1, 6, "A"));
        }
        // In storage order user 2 reads A, A, B, but in time order it reads A(3), B(2), A(1).
        // Merging by time must therefore keep all three records.
        records.add(record(2, 1, "A"));
        records.add(record(2, 3, "A"));
        records.add(record(2, 2, "B"));
        records.add(record(3, 2, "C"));
        records.add(record(3, 1, "C"));
        // All records are saved in one call, so the ids follow this list order.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

        new UserChangeInfoClearTask().execute(RequestContext.get(), null);

        // User 1's 99,999 repeats collapse to one record, and user 3's two C records to one.
        assertEquals(List.of("1:A", "2:A", "2:B", "2:A", "3:C"), remaining());
    }
}
