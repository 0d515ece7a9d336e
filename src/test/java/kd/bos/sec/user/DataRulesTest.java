/*
 * Checks how the platform data services filter, query and save bos_user data against a small
 * seeded store. The store is rebuilt before each test, so no test sees another's saves. Filters go
 * through a helper that returns matching ids sorted by number, so expected lists read in user
 * order.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The data-service rules the user jobs rest on, with the paths and selects the plug-ins use. */
class DataRulesTest {

    /**
     * Org 101 (sales) sits under 100 (root); user 1 is staff in sales, user 2 is staff and partner
     * with rows in root and sales, user 3 is partner with no department row.
     */
    @BeforeEach
    void seed() {
        Fixture.reset();
        Fixture.org(100, "root", null);
        Fixture.org(101, "sales", 100L);
        Fixture.userType(1, "staff", "1");
        Fixture.userType(6, "partner", "2");
        Fixture.user(1, "u1", "13800000001", new long[]{1}, 101);
        Fixture.user(2, "u2", null, new long[]{1, 6}, 100, 101);
        Fixture.user(3, "u3", null, new long[]{6});
    }

    /**
     * The loaded map is keyed by primary key, and ordering by number gives the seeded users as u1,
     * u2, u3.
     */
    private static List<Long> ids(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : BusinessDataServiceHelper.loadFromCache("bos_user", "id", new QFilter[]{filter}, "number").keySet()) {
            ids.add((Long) pk);
        }
        return ids;
    }

    @Test
    void filtersGoThroughReferencesEntriesAndMultiSelectRows() {
        assertEquals(List.of(1L, 2L), ids(new QFilter("entryentity.dpt", "=", 101L)));
        assertEquals(List.of(2L), ids(new QFilter("entryentity.dpt.number", "=", "root")));
        assertEquals(List.of(2L, 3L), ids(new QFilter("usertypes.fbasedataId", "in", new Object[]{6L})));
        // User 3 has no entryentity rows at all, so a null test on a path through the entry
        // matches users with no rows.
        assertEquals(List.of(3L), ids(QFilter.isNull("entryentity.dpt")));
        // Fixture stores enable as the string "1", yet a boolean true filter matches all three
        // users.
        assertEquals(List.of(1L, 2L, 3L), ids(new QFilter("enable", "=", true)));
        QFilter and = new QFilter("usertypes.fbasedataId", "=", 1L);
        // and() changes the filter in place, so it now needs type 1 and a number other than u1,
        // leaving user 2.
        and.and(new QFilter("number", "not in", List.of("u1")));
        assertEquals(List.of(2L), ids(and));
        // A filter rebuilt from its JSON text keeps both conditions and matches the same user.
        QFilter cached = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(and), QFilter.class);
        assertEquals(List.of(2L), ids(cached));
    }

    @Test
    void queriesGiveOneRowPerCollectionRowWithAliasesAndReferenceIds() {
        List<String> rows = new ArrayList<>();
        // A multi-select field gives one row per selected value; user 2 has types 1 and 6, so with
        // usertype desc it yields 2:6 before 2:1.
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", "bos_user", "id,usertypes.fbasedataId usertype",
                new QFilter[]{new QFilter("id", "in", List.of(1L, 2L))}, "id,usertype desc")) {
            for (Row row : ds) {
                rows.add(row.getLong("id") + ":" + row.getLong("usertype"));
            }
        }
        assertEquals(List.of("1:1", "2:6", "2:1"), rows);
        // The row keeps the dotted path as its field name; user 1's single entry row gives sales.
        DynamicObject row = QueryServiceHelper.queryOne("bos_user", "id,entryentity.dpt.number", new QFilter[]{new QFilter("id", "=", 1L)});
        assertEquals("sales", row.getString("entryentity.dpt.number"));
    }

    @Test
    void newObjectsGetDistinctIdsAndReferencesResolveOnLoad() {
        DynamicObject a = Fixture.save(Fixture.newUser("n1", "n1", null, new long[]{1}, 101));
        DynamicObject b = Fixture.save(Fixture.newUser("n2", "n2", null, new long[0]));
        // Ids given on save lie above the fixed ids 1 to 3 already stored.
        assertTrue((Long) a.getPkValue() > 3L);
        assertNotEquals(a.getPkValue(), b.getPkValue());
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache("bos_user", "id",
                new QFilter[]{new QFilter("id", "=", a.getPkValue())}, null);
        // Only the department id was set, yet the loaded row exposes the full org, including its
        // parent.
        DynamicObject dpt = loaded.get(a.getPkValue()).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("dpt");
        assertEquals("sales", dpt.getString("number"));
        assertEquals("root", dpt.getDynamicObject("parent").getString("number"));
    }
}
