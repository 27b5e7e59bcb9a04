/*
 * Stand-in for the platform (kd.bos): flat queries through the stand-in ORM engine. A row's
 * columns are named by the selected path or its alias; a reference gives its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * Each query runs through OrmEngine.query, and its rows become records typed with one untyped
 * property per selected column; queryOne takes the first row, or null when none match, and
 * queryDataSet passes the same rows to an Algo DataSet.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, Object pk) {
        return OrmEngine.loadById(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmEngine.find(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entity, null);
        for (String column : OrmEngine.parseSelect(selectFields).keySet()) {
            type.addProperty(new DynamicProperty(column, "any", null));
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(type);
        for (Map<String, Object> row : OrmEngine.query(entity, selectFields, filters)) {
            DynamicObject object = new DynamicObject(type);
            row.forEach(object::set);
            collection.add(object);
        }
        return collection;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> row : OrmEngine.query(entity, selectFields, filters)) {
            values.add(row.values().toArray());
        }
        RowMeta meta = new RowMeta(OrmEngine.parseSelect(selectFields).keySet().toArray(new String[0]));
        DataSet dataSet = Algo.create(algoKey).createDataSet(values, meta);
        return orderBy == null ? dataSet : dataSet.orderBy(orderBy.split(","));
    }
}
