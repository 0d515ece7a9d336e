// Stand-in for the absent platform: internal query engine, i.e. QFilter evaluation, select columns and order by.
package kd.bos.dataentity.entity;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Paths ("a.b.c") go through references (resolved from the store), entry collections and multi-select rows;
 * a path that ends on a reference gives its id, and a multi-select property alone gives its rows' ids.
 * A filter matches when ANY value along the path matches. A select that names a field inside a collection
 * gives one row per collection row; an object whose collection is empty still gives one row, with nulls in
 * those columns (like a left join), so "is null" on such a column finds it.
 */
public final class MemoryQuery {

    private MemoryQuery() {
    }

    private record Value(Object v, String kind) {
    }

    /** Flat rows: column names and values, ordered and paged (length < 0: all). */
    private record Result(String[] columns, List<Object[]> rows) {
    }

    /** Per pass over the rows (see matcher): each in-list filter's items, converted once and not per row. */
    private static final Map<List<Object>, Set<Object>> IN_ITEMS = new HashMap<>();

    /** The test of one pass over stored objects, called under the store's lock. */
    static Predicate<DynamicObject> matcher(QFilter[] filters) {
        IN_ITEMS.clear();
        return o -> matches(o, filters);
    }

    private static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(o, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject o, QFilter f) {
        boolean result = f.getProperty() == null || f.getProperty().isBlank() || test(o, f);
        for (QFilter.Nest n : f.getNests()) {
            result = "or".equalsIgnoreCase(n.getOp()) ? result || matches(o, n.getFilter())
                    : result && matches(o, n.getFilter());
        }
        return result;
    }

    private static boolean test(DynamicObject o, QFilter f) {
        String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        List<Value> values = new ArrayList<>();
        collect(o, f.getProperty(), values);
        for (Value value : values) {
            Object v = value.v();
            boolean hit;
            switch (cp) {
                case "is null": hit = v == null; break;
                case "is not null": hit = v != null; break;
                case "=": hit = v != null && same(v, DynamicObject.convert(f.getValue(), value.kind())); break;
                case "!=": case "<>": hit = v != null && !same(v, DynamicObject.convert(f.getValue(), value.kind())); break;
                case "in": hit = v != null && in(v, f, value.kind()); break;
                case "not in": hit = v != null && !in(v, f, value.kind()); break;
                case "like": hit = v != null && like(v.toString(), String.valueOf(f.getValue())); break;
                case "not like": hit = v != null && !like(v.toString(), String.valueOf(f.getValue())); break;
                case "<": case "<=": case ">": case ">=":
                    Object other = DynamicObject.convert(f.getValue(), value.kind());
                    if (v == null || other == null) {
                        hit = false;
                        break;
                    }
                    int c = compare(v, other);
                    hit = "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
                    break;
                default: throw new IllegalArgumentException("unsupported compare op: " + f.getCP());
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    private static boolean in(Object v, QFilter f, String kind) {
        return IN_ITEMS.computeIfAbsent(Arrays.asList(f, kind), k -> {
            Set<Object> keys = new HashSet<>();
            for (Object item : items(f.getValue())) {
                Object converted = DynamicObject.convert(item, kind);
                if (converted != null) {
                    keys.add(key(converted));
                }
            }
            return keys;
        }).contains(key(v));
    }

    /** Equal for values that same() finds equal: numbers by value, dates by time, the rest by text. */
    private static Object key(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros()
                : v instanceof Date ? (Object) ((Date) v).getTime() : v.toString();
    }

    private static Collection<?> items(Object list) {
        if (list instanceof Collection) {
            return (Collection<?>) list;
        }
        if (list != null && list.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(list); i++) {
                items.add(Array.get(list, i));
            }
            return items;
        }
        return Arrays.asList(list);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getClass() == b.getClass() || a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date
                ? compare(a, b) == 0 : a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Adds the values at the end of the path (one per collection row on the way; null when there is none). */
    private static void collect(DynamicObject o, String path, List<Value> out) {
        if (o == null) {
            out.add(new Value(null, "any"));
            return;
        }
        DynamicProperty p = o.getDynamicObjectType().getProperty(path);
        String rest = null;
        if (p == null) {
            int dot = path.indexOf('.');
            p = o.property(dot < 0 ? path : path.substring(0, dot));
            rest = path.substring(dot + 1);
        }
        Object raw = o.raw(p);
        if (DynamicObject.isCollection(p)) {
            String sub = rest != null ? rest : rowKey(p);
            List<DynamicObject> rows = raw == null ? List.of() : (DynamicObjectCollection) raw;
            if (rows.isEmpty()) {
                out.add(new Value(null, "any"));
            }
            rows.forEach(row -> collect(row, sub, out));
        } else if (DynamicObject.isRef(p)) {
            Object id = DynamicObject.refId(raw);
            if (rest == null || "id".equalsIgnoreCase(rest)) {
                out.add(new Value(id, "long"));
            } else {
                collect(raw instanceof DynamicObject ? (DynamicObject) raw
                        : MemoryStore.stored(((BasedataProp) p).getRefEntity(), id), rest, out);
            }
        } else if (rest != null) {
            throw new IllegalArgumentException("no property " + path + " in " + o.getDynamicObjectType().getName());
        } else {
            out.add(new Value(raw instanceof LocaleString ? ((LocaleString) raw).getLocaleValue() : raw, p.getKind()));
        }
    }

    /** The field that a collection property alone names in its rows: the reference of multi-select rows, else the id. */
    private static String rowKey(DynamicProperty p) {
        return "mulbasedata".equals(p.getKind()) ? "fbasedataId" : "id";
    }

    private static Object first(DynamicObject o, String path) {
        List<Value> values = new ArrayList<>();
        collect(o, path, values);
        return values.get(0).v();
    }

    // ---- queries ----

    private static Result select(String entity, String selectFields, QFilter[] filters, String orderBy,
            int from, int length) {
        synchronized (MemoryStore.class) {
            List<String> names = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            for (String item : selectFields.split(",")) {
                String[] parts = item.trim().split("\\s+(?i:as\\s+)?");
                if (!parts[0].isEmpty()) {
                    paths.add(parts[0]);
                    names.add(parts.length > 1 ? parts[1] : parts[0]);
                }
            }
            List<DynamicObject> stored = new ArrayList<>();
            MemoryStore.table(entity).values().stream().filter(matcher(filters)).forEach(stored::add);
            String expand = expanded(entity, paths);
            // each row: the source object, the collection row (or null), then the column values
            List<Object[]> rows = new ArrayList<>();
            for (DynamicObject s : stored) {
                List<DynamicObject> subs = expand == null ? null : (DynamicObjectCollection) s.raw(s.property(expand));
                for (DynamicObject sub : subs == null || subs.isEmpty() ? Arrays.asList((DynamicObject) null) : subs) {
                    Object[] row = new Object[paths.size() + 2];
                    row[0] = s;
                    row[1] = sub;
                    for (int i = 0; i < paths.size(); i++) {
                        row[i + 2] = column(s, sub, expand, paths.get(i));
                    }
                    rows.add(row);
                }
            }
            if (orderBy != null && !orderBy.isBlank()) {
                rows.sort(order(orderBy, name -> {
                    int index = indexOf(names, name);
                    return row -> index >= 0 ? row[index + 2] : column((DynamicObject) row[0], (DynamicObject) row[1], expand, name);
                }));
            }
            List<Object[]> page = new ArrayList<>();
            for (int i = Math.max(from, 0); i < rows.size() && (length < 0 || page.size() < length); i++) {
                page.add(Arrays.copyOfRange(rows.get(i), 2, rows.get(i).length));
            }
            return new Result(names.toArray(new String[0]), page);
        }
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The top-level collection that the first column reaching into a collection names, or null. */
    private static String expanded(String entity, List<String> paths) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String path : paths) {
            DynamicProperty p = type.getProperty(path.contains(".") ? path.substring(0, path.indexOf('.')) : path);
            if (p != null && DynamicObject.isCollection(p)) {
                return p.getName();
            }
        }
        return null;
    }

    private static Object column(DynamicObject s, DynamicObject sub, String expand, String path) {
        if (expand != null && path.toLowerCase().startsWith(expand.toLowerCase())
                && (path.length() == expand.length() || path.charAt(expand.length()) == '.')) {
            String rest = path.length() == expand.length() ? null : path.substring(expand.length() + 1);
            return sub == null ? null : first(sub, rest != null ? rest : rowKey(s.property(expand)));
        }
        return first(s, path);
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int from,
            int length) {
        Result r = select(entity, selectFields, filters, orderBy, from, length);
        return new ListDataSet(r.columns(), r.rows());
    }

    /** Flat rows as objects whose properties are the column names (dotted names kept as they are). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int length) {
        Result r = select(entity, selectFields, filters, orderBy, 0, length);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String column : r.columns()) {
            rowType.addProperty(new DynamicProperty(column, "any", column, false, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : r.rows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.setRaw(rowType.getProperties().get(i), values[i]);
            }
            row.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    /** Loaded copies of the matching objects, in orderBy order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = MemoryStore.load(entity, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            objects.sort(order(orderBy, name -> (DynamicObject o) -> first(o, name)));
        }
        return objects;
    }

    /** The comparator of an order by ("a, b desc"): key(name) reads an item's sort value from an element. */
    private static <T> Comparator<T> order(String orderBy, Function<String, Function<T, Object>> key) {
        Comparator<T> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<T> one = Comparator.comparing(key.apply(parts[0]), MemoryQuery::compare);
            one = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }
}
