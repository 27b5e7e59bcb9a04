/*
 * Stand-in for the platform (kd.bos): the entity metadata, read once from entities.json on the
 * class path. Every type has "id" first; entry row types then "seq"; then the fields in file
 * order, then the entries.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = all().get(entity);
        if (type == null) {
            throw new IllegalArgumentException("No entity " + entity + " in entities.json");
        }
        return type;
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities.json")) {
                JSONObject json = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"), Feature.OrderedField);
                Map<String, MainEntityType> map = new LinkedHashMap<>();
                for (String entity : json.keySet()) {
                    JSONObject meta = json.getJSONObject(entity);
                    MainEntityType type = new MainEntityType(entity, meta.getString("table"));
                    fill(type, meta, false);
                    map.put(entity, type);
                }
                types = Collections.unmodifiableMap(map);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return types;
    }

    private static void fill(DynamicObjectType type, JSONObject meta, boolean entryRow) {
        type.addProperty(new DynamicProperty("id", "id", null));
        if (entryRow) {
            type.addProperty(new DynamicProperty("seq", "seq", null));
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                String kind = fields.getString(field);
                type.addProperty(isFieldType(kind) ? new DynamicProperty(field, kind, null) : new BasedataProp(field, kind));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryMeta = entries.getJSONObject(entry);
                DynamicObjectType rowType = new DynamicObjectType(entry, entryMeta.getString("table"));
                fill(rowType, entryMeta, true);
                type.addProperty(new DynamicProperty(entry, "entry", rowType));
            }
        }
    }

    private static boolean isFieldType(String kind) {
        switch (kind) {
            case "text":
            case "multilang":
            case "integer":
            case "long":
            case "decimal":
            case "boolean":
            case "date":
                return true;
            default:
                return false;
        }
    }
}
