/*
 * Stand-in for the platform (kd.bos): stores records through the stand-in ORM engine; a record
 * with id 0 gets a new id, its entry rows replace the stored ones.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmEngine;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            OrmEngine.save(record);
        }
        return records;
    }

    public static void update(DynamicObject... records) {
        save(records);
    }
}
