// Stand-in for the absent platform: an entity's values by property, with conversions, references and dirty state.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Object[] values;
    private final DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        this.state = new DataEntityState(type);
        for (DynamicProperty p : type.getProperties()) {
            values[p.getOrdinal()] = p.hasDefault() ? p.getDefaultValue() : initial(p.getKind());
        }
    }

    private static Object initial(String kind) {
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "text": return "";
            default: return null;
        }
    }

    /** A flat property of that name first (query rows have dotted columns), else navigates "a.b". */
    public Object get(String name) {
        return read(name, false);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        int dot = name.indexOf('.');
        Object parent = value(property(dot < 0 ? name : name.substring(0, dot)));
        if (parent instanceof DynamicObject) {
            ((DynamicObject) parent).set(name.substring(dot + 1), value);
        }
    }

    public String getString(String name) {
        Object v = peek(name);
        return v == null ? null : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        Object v = convert(peek(name), "long");
        return v instanceof Long ? (Long) v : 0L;
    }

    public int getInt(String name) {
        Object v = convert(peek(name), "int");
        return v instanceof Integer ? (Integer) v : 0;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(convert(peek(name), "boolean"));
    }

    public Date getDate(String name) {
        Object v = convert(peek(name), "date");
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString<String> getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** The "id" (or, for multi-select rows, "pkid") as a Long. */
    public Object getPkValue() {
        DynamicProperty p = pkProperty();
        return p == null ? null : values[p.getOrdinal()];
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    // ---- internal plumbing for the store and the query engine (same package) ----

    DynamicProperty pkProperty() {
        DynamicProperty p = type.getProperty("id");
        return p != null ? p : type.getProperty("pkid");
    }

    DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        return p;
    }

    Object raw(DynamicProperty p) {
        return values[p.getOrdinal()];
    }

    void setRaw(DynamicProperty p, Object v) {
        values[p.getOrdinal()] = v;
    }

    static boolean isRef(DynamicProperty p) {
        return "basedata".equals(p.getKind());
    }

    static boolean isCollection(DynamicProperty p) {
        return "entry".equals(p.getKind()) || "mulbasedata".equals(p.getKind());
    }

    /** The value read through get(): references resolved from the store, collections and texts created on demand. */
    private Object value(DynamicProperty p) {
        Object v = values[p.getOrdinal()];
        if (isRef(p) && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = MemoryStore.find(((BasedataProp) p).getRefEntity(), v);
            if (ref != null) {
                values[p.getOrdinal()] = ref;
            }
            return ref;
        }
        if (v == null && isCollection(p)) {
            v = values[p.getOrdinal()] = new DynamicObjectCollection(p.getItemType(), this);
        } else if (v == null && "multilang".equals(p.getKind())) {
            v = values[p.getOrdinal()] = new LocaleString();
        }
        return v;
    }

    /** Like get(), but with ids=true a reference at the end of the path gives its id (nothing resolved). */
    private Object read(String name, boolean ids) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return ids && isRef(p) ? refId(values[p.getOrdinal()]) : value(p);
        }
        int dot = name.indexOf('.');
        DynamicProperty head = property(dot < 0 ? name : name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (isRef(head) && "id".equalsIgnoreCase(rest)) {
            return refId(values[head.getOrdinal()]);
        }
        Object v = value(head);
        if (v instanceof DynamicObjectCollection) {
            v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).read(rest, ids) : null;
    }

    private Object peek(String name) {
        return read(name, true);
    }

    private void set(DynamicProperty p, Object value) {
        Object old = values[p.getOrdinal()];
        Object v;
        if ("multilang".equals(p.getKind())) {
            if (value == null) {
                v = null;
            } else if (value instanceof Map) {
                LocaleString ls = new LocaleString();
                ((Map<?, ?>) value).forEach((k, t) -> ls.put(String.valueOf(k), t == null ? null : t.toString()));
                v = ls;
            } else {
                LocaleString ls = old instanceof LocaleString ? new LocaleString((LocaleString) old) : new LocaleString();
                ls.setLocaleValue(value.toString());
                v = ls;
            }
        } else if (isRef(p)) {
            v = value instanceof DynamicObject ? value : refId(value);
        } else if (isCollection(p)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
            for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.List.of()) {
                if (item instanceof DynamicObject) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataId", item);
                }
            }
            v = rows;
        } else {
            v = convert(value, p.getKind());
        }
        values[p.getOrdinal()] = v;
        boolean same = isRef(p) ? Objects.equals(refId(old), refId(v)) : Objects.equals(old, v);
        if (!state.getFromDatabase() || !same) {
            state.setDirty(p.getOrdinal());
        }
    }

    /** The id of a reference value (a DynamicObject, a number or a numeric text); 0 and blank mean none. */
    static Object refId(Object v) {
        Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : convert(v, "long");
        return id instanceof Long && (Long) id == 0L ? null : id;
    }

    /** Converts a value to the kind of a property; a value that does not convert is kept as it is. */
    static Object convert(Object v, String kind) {
        if (v == null) {
            return null;
        }
        try {
            switch (kind) {
                case "text":
                    return v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                            : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
                case "multilang":
                    return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
                case "long": case "basedata": case "mulbasedata":
                    if (v instanceof DynamicObject) {
                        return ((DynamicObject) v).getPkValue();
                    }
                    return v instanceof Number ? (Object) ((Number) v).longValue()
                            : v instanceof Boolean ? (Object) ((Boolean) v ? 1L : 0L)
                            : v.toString().isBlank() ? null : (Object) Long.valueOf(v.toString().trim());
                case "int":
                    return v instanceof Number ? (Object) ((Number) v).intValue()
                            : v instanceof Boolean ? (Object) ((Boolean) v ? 1 : 0)
                            : v.toString().isBlank() ? null : (Object) Integer.valueOf(v.toString().trim());
                case "decimal":
                    return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
                case "boolean":
                    return v instanceof Boolean ? v : v instanceof Number ? (Object) (((Number) v).doubleValue() != 0)
                            : (Object) ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
                case "date":
                    return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
                default:
                    return v;
            }
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static Object parseDate(String s) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(s.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return s;
    }

    /** A deep copy without state: references become ids, collections and texts are copied. */
    DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = values[p.getOrdinal()];
            if (isRef(p)) {
                v = refId(v);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof LocaleString) {
                v = new LocaleString((LocaleString) v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values[p.getOrdinal()] = v;
        }
        return c;
    }
}
