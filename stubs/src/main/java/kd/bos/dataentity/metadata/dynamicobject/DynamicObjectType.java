/*
 * Stand-in for the platform (kd.bos): the type of a record, an entry row or a query row: its
 * name, its table (none for query rows) and its properties in order.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final String table;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final List<DynamicProperty> ordered = new ArrayList<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(ordered.size());
        ordered.add(property);
        properties.put(property.getName(), property);
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public Map<String, DynamicProperty> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public List<DynamicProperty> getPropertyList() {
        return Collections.unmodifiableList(ordered);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Every table lives in the one stand-in database. */
    public String getDBRouteKey() {
        return "default";
    }
}
