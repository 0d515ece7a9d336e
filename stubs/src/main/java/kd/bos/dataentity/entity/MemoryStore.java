// Stand-in for the absent platform: internal in-memory store (entity -> pk -> stored copy) and its H2 mirror.
package kd.bos.dataentity.entity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Internal engine of the stand-in, used by the service helpers, ORM and DB. Stored copies keep references
 * as ids; every load hands out a fresh copy marked as from the database. New ids come from one counter that
 * starts at 100000 (tests may seed small ids themselves) and always stays above every stored id.
 */
public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100000L;
    private static Connection connection;

    private MemoryStore() {
    }

    /** Empties the store and the host tables (for tests that want a fresh start); ids keep counting. */
    public static synchronized void clear() {
        DATA.clear();
        for (String entity : EntityMetadataCache.getRawEntities().keySet()) {
            String table = tableOf(entity);
            if (table != null) {
                DB.executeBatch(DBRoute.basedata, "DELETE FROM " + table, List.<Object[]>of(new Object[0]));
            }
        }
    }

    static synchronized Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** The stored copy itself (read only), or null. */
    static synchronized DynamicObject stored(String entity, Object pk) {
        Object id = DynamicObject.refId(pk);
        return id instanceof Long ? table(entity).get(id) : null;
    }

    /** A loaded copy of a stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject s = stored(entity, pk);
        return s == null ? null : loaded(s);
    }

    /** Loaded copies of the stored objects that match all filters, in store order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Predicate<DynamicObject> match = MemoryQuery.matcher(filters);
        for (DynamicObject s : table(entity).values()) {
            if (match.test(s)) {
                result.add(loaded(s));
            }
        }
        return result;
    }

    static DynamicObject loaded(DynamicObject s) {
        DynamicObject c = s.copy();
        markSaved(c);
        return c;
    }

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            assignIds(o);
            String entity = o.getDynamicObjectType().getName();
            table(entity).put((Long) o.getPkValue(), o.copy());
            markSaved(o);
            mirror(entity, o);
        }
        return objects;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        Predicate<DynamicObject> match = MemoryQuery.matcher(filters);
        table(entity).forEach((id, s) -> {
            if (match.test(s)) {
                ids.add(id);
            }
        });
        ids.forEach(table(entity)::remove);
        String table = tableOf(entity);
        if (table != null && !ids.isEmpty()) {
            List<Object[]> params = new ArrayList<>();
            ids.forEach(id -> params.add(new Object[] {id}));
            DB.executeBatch(DBRoute.basedata, "DELETE FROM " + table + " WHERE FID = ?", params);
        }
        return ids.size();
    }

    private static void assignIds(DynamicObject o) {
        DynamicProperty pk = o.pkProperty();
        Object id = DynamicObject.refId(o.raw(pk));
        if (id == null) {
            o.setRaw(pk, ++nextId);
        } else {
            o.setRaw(pk, id);
            nextId = Math.max(nextId, (Long) id);
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (o.raw(p) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.raw(p);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicProperty seq = rows.get(i).getDynamicObjectType().getProperty("seq");
                    if (seq != null && Integer.valueOf(0).equals(rows.get(i).raw(seq))) {
                        rows.get(i).setRaw(seq, i + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }

    private static void markSaved(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().clear();
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (o.raw(p) instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) o.raw(p)).forEach(MemoryStore::markSaved);
            }
        }
    }

    // ---- the H2 database of the DB stand-in ----

    /** The shared connection to the in-memory H2 database, creating it and its tables on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
                try (Statement st = connection.createStatement()) {
                    JSONObject entities = EntityMetadataCache.getRawEntities();
                    for (String entity : entities.keySet()) {
                        String table = tableOf(entity);
                        if (table != null) {
                            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (FID BIGINT PRIMARY KEY");
                            columns(entity).forEach((alias, encrypt) -> ddl.append(", ").append(alias).append(" VARCHAR(2000)")
                                    .append(encrypt ? ", " + alias + "_ENP VARCHAR(4000)" : ""));
                            st.execute(ddl.append(')').toString());
                        }
                    }
                    st.execute("CREATE VIEW IF NOT EXISTS KSQL_USERCOLUMNS AS SELECT UPPER(TABLE_NAME) KSQL_COL_TABNAME, "
                            + "UPPER(COLUMN_NAME) KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'");
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    private static String tableOf(String entity) {
        JSONObject meta = EntityMetadataCache.getRawMeta(entity);
        String table = meta == null ? null : meta.getString("table");
        return table == null ? null : table.toUpperCase();
    }

    /** Upper-cased alias -> encrypt flag of the fields that name an "alias". */
    private static Map<String, Boolean> columns(String entity) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        JSONObject fields = EntityMetadataCache.getRawMeta(entity).getJSONObject("fields");
        for (String name : fields == null ? List.<String>of() : fields.keySet()) {
            JSONObject spec = fields.get(name) instanceof JSONObject ? fields.getJSONObject(name) : null;
            if (spec != null && spec.getString("alias") != null) {
                result.put(spec.getString("alias").toUpperCase(), spec.getBooleanValue("encrypt"));
            }
        }
        return result;
    }

    /** MERGE the object's aliased fields into its entity's table, when it has one. */
    private static void mirror(String entity, DynamicObject o) {
        String table = tableOf(entity);
        if (table == null) {
            return;
        }
        List<String> cols = new ArrayList<>(List.of("FID"));
        List<Object> params = new ArrayList<>(List.of(o.getPkValue()));
        Map<String, Boolean> columns = columns(entity);
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (columns.containsKey(p.toString().toUpperCase())) {
                cols.add(p.toString().toUpperCase());
                Object v = DynamicObject.isRef(p) ? DynamicObject.refId(o.raw(p)) : o.raw(p);
                params.add(DynamicObject.convert(v, "text"));
            }
        }
        String marks = "?" + ", ?".repeat(cols.size() - 1);
        List<Object[]> rows = new ArrayList<>();
        rows.add(params.toArray());
        DB.executeBatch(DBRoute.basedata, "MERGE INTO " + table + " (" + String.join(", ", cols) + ") KEY (FID) VALUES (" + marks + ")", rows);
    }
}
