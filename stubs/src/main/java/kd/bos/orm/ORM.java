/*
 * Stand-in for the platform (kd.bos): the ORM's id source.
 */
package kd.bos.orm;

import kd.bos.id.ID;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }
}
