/*
 * Stand-in for the platform (kd.bos): a basedata (reference) property; its kind names the entity
 * it points at.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, refEntity, null);
    }
}
