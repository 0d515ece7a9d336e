// Stand-in for the absent platform: entity types built from the project's metadata file /bos-metadata.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {

    private static final String RESOURCE = "/bos-metadata.json";
    private static final String EXTENSION = "bos-metadata-ext.json";
    private static JSONObject root;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(), k -> {
            JSONObject meta = getRawMeta(k);
            if (meta == null) {
                throw new IllegalArgumentException("unknown entity: " + entityNumber);
            }
            MainEntityType type = new MainEntityType(k);
            fill(type, meta.getJSONObject("fields"), true);
            return type;
        });
    }

    /** Internal: the raw JSON of an entity or form ("fields", "table", "operations", "form", "list"), or null. */
    public static JSONObject getRawMeta(String entityNumber) {
        JSONObject entities = getRawEntities();
        JSONObject meta = entities.getJSONObject(entityNumber);
        if (meta == null) {
            for (String key : entities.keySet()) {
                if (key.equalsIgnoreCase(entityNumber)) {
                    return entities.getJSONObject(key);
                }
            }
        }
        return meta;
    }

    /** Internal: the raw "entities" object (entity number -> raw JSON). */
    public static JSONObject getRawEntities() {
        return root().getJSONObject("entities");
    }

    /** Internal: the raw event subscriptions (never null). */
    public static JSONArray getRawEvents() {
        JSONArray events = root().getJSONArray("events");
        return events == null ? new JSONArray() : events;
    }

    private static synchronized JSONObject root() {
        if (root == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("metadata file " + RESOURCE + " is not on the classpath");
                }
                root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                // a caller's extension file adds its own operations (e.g. an encode plug-in's subclass) to entities
                java.util.Enumeration<java.net.URL> exts = EntityMetadataCache.class.getClassLoader().getResources(EXTENSION);
                while (exts.hasMoreElements()) {
                    try (InputStream ext = exts.nextElement().openStream()) {
                        JSONObject entities = JSON.parseObject(new String(ext.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("entities");
                        for (String entity : entities.keySet()) {
                            JSONObject target = root.getJSONObject("entities").getJSONObject(entity);
                            JSONObject add = entities.getJSONObject(entity);
                            for (String part : add.keySet()) {
                                JSONObject have = target.getJSONObject(part);
                                if (have == null) {
                                    target.put(part, add.get(part));
                                } else {
                                    have.putAll(add.getJSONObject(part));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + RESOURCE, e);
            }
        }
        return root;
    }

    /** Adds "id" (and "seq" for entry rows) and then the listed fields, in file order. */
    private static void fill(DynamicObjectType type, JSONObject fields, boolean main) {
        type.addProperty(new FieldProp("id", "long", "fid", false, null));
        if (!main) {
            type.addProperty(new FieldProp("seq", "int", "fseq", false, null));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            String alias = spec.containsKey("alias") ? spec.getString("alias") : ("f" + name).toLowerCase();
            String display = spec.getString("displayName");
            LocaleString displayName = display == null ? null : new LocaleString(display);
            DynamicProperty property = property(name, kind, alias, spec, displayName);
            if (spec.containsKey("default")) {
                property.setDefaultValue(spec.get("default"));
            }
            type.addProperty(property);
        }
    }

    private static DynamicProperty property(String name, String kind, String alias, JSONObject spec,
            LocaleString displayName) {
        String ref = spec.getString("ref");
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, kind, alias, displayName, ref, null);
            case "mulbasedata":
                // multi-select rows: "pkid" (their own key) and "fbasedataId" (the reference)
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new FieldProp("pkid", "long", "fpkid", false, null));
                rowType.addProperty(new BasedataProp("fbasedataId", "basedata", "fbasedataid", null, ref, null));
                return new BasedataProp(name, kind, alias, displayName, ref, rowType);
            case "entry":
                DynamicObjectType entryType = new DynamicObjectType(name);
                fill(entryType, spec.getJSONObject("fields"), false);
                return new DynamicProperty(name, kind, alias, false, displayName, entryType);
            default:
                return new FieldProp(name, kind, alias, spec.getBooleanValue("encrypt"), displayName);
        }
    }
}
