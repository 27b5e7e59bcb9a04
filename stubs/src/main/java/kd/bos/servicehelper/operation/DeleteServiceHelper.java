/*
 * Stand-in for the platform (kd.bos): deletes the matching records with their entries.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : OrmEngine.find(entity, filters)) {
            OrmEngine.delete((MainEntityType) record.getDataEntityType(), record.getPkValue());
            count++;
        }
        return count;
    }
}
