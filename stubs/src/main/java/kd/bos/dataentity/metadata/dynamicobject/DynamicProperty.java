/*
 * Stand-in for the platform (kd.bos): one property of a record type, built from entities.json.
 * Its kind is a field type (text, multilang, integer, long, decimal, boolean, date), "entry" for
 * an entry collection, "id"/"seq" for the keys, "any" for query columns, or the name of the entity
 * a basedata property points at (then it is a BasedataProp).
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;
    private final String kind;
    private final DynamicObjectType itemType;
    private int ordinal;

    public DynamicProperty(String name, String kind, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The row type of an entry property, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
