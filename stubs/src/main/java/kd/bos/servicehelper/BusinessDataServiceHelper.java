/*
 * Stand-in for the platform (kd.bos): loads whole records (with entries and referenced records)
 * through the stand-in ORM engine. The select fields are not needed to load a whole record and
 * are not read.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return OrmEngine.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return OrmEngine.loadById(entity, pk);
    }

    /**
     * This stub has no cache: every call reads through the ORM engine, unlike the platform, which
     * serves the record from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : OrmEngine.find(entity, filters)) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }
}
