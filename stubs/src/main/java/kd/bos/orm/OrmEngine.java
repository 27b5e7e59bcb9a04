/*
 * Stand-in for the platform (kd.bos): the ORM engine behind the service helpers. Records live in
 * the H2 tables that entities.json names (header fid + f<field>, f<field>id for a reference;
 * entry fid, fentryid, fseq; sub-entry fentryid, fdetailid, fseq). A load reads whole records
 * with their entries and referenced records (one identity map per call). Filters and queries are
 * evaluated on loaded records.
 */
package kd.bos.orm;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class OrmEngine {

    private static final DBRoute ROUTE = DBRoute.of("default");

    /** Drops everything and creates every table of entities.json, empty. */
    public static void reset() {
        StringBuilder ddl = new StringBuilder("DROP ALL OBJECTS;");
        for (MainEntityType type : EntityMetadataCache.all().values()) {
            createTables(ddl, type, "fid bigint primary key", 0);
        }
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(ddl.toString());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        ID.reset();
    }

    private static void createTables(StringBuilder ddl, DynamicObjectType type, String keys, int depth) {
        ddl.append("create table ").append(type.getTable()).append(" (").append(keys);
        for (DynamicProperty property : fields(type)) {
            ddl.append(", ").append(column(property)).append(' ').append(sqlType(property));
        }
        ddl.append(");");
        for (DynamicProperty entry : entries(type)) {
            createTables(ddl, entry.getItemType(), depth == 0 ? "fid bigint, fentryid bigint primary key, fseq int default 0"
                    : "fentryid bigint, fdetailid bigint primary key, fseq int default 0", depth + 1);
        }
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.getKind()) {
            case "text":
            case "multilang":
                return "varchar";
            case "integer":
                return "int";
            case "decimal":
                return "decimal(38," + DynamicObject.DECIMAL_SCALE + ")";
            case "boolean":
                return "boolean";
            case "date":
                return "timestamp";
            default:
                return "bigint";
        }
    }

    private static String column(DynamicProperty property) {
        return "f" + property.getName() + (property instanceof BasedataProp ? "id" : "");
    }

    private static List<DynamicProperty> fields(DynamicObjectType type) {
        List<DynamicProperty> fields = new ArrayList<>();
        for (DynamicProperty property : type.getPropertyList()) {
            if (!"id".equals(property.getKind()) && !"seq".equals(property.getKind()) && !"entry".equals(property.getKind())) {
                fields.add(property);
            }
        }
        return fields;
    }

    private static List<DynamicProperty> entries(DynamicObjectType type) {
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty property : type.getPropertyList()) {
            if ("entry".equals(property.getKind())) {
                entries.add(property);
            }
        }
        return entries;
    }

    // ---- load

    public static DynamicObject loadById(String entity, Object id) {
        return load(EntityMetadataCache.getDataEntityType(entity), id, new HashMap<>());
    }

    /** Whole records of the entity that match every filter, in id order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectProperties(paths);
            }
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : loadAll(entity)) {
            for (Map<String, DynamicObject> rows : expand(record, paths)) {
                if (matches(record, rows, filters)) {
                    found.add(record);
                    break;
                }
            }
        }
        return found;
    }

    private static List<DynamicObject> loadAll(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, DynamicObject> identity = new HashMap<>();
        List<DynamicObject> records = new ArrayList<>();
        for (Row row : DB.queryDataSet("orm", ROUTE, "select fid from " + type.getTable() + " order by fid", null)) {
            records.add(load(type, row.get("fid"), identity));
        }
        return records;
    }

    private static DynamicObject load(MainEntityType type, Object id, Map<String, DynamicObject> identity) {
        String key = type.getName() + "#" + id;
        if (identity.containsKey(key)) {
            return identity.get(key);
        }
        List<Row> rows = select("select * from " + type.getTable() + " where fid = ?", id);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject record = new DynamicObject(type);
        identity.put(key, record);
        fill(record, rows.get(0), "fid", identity, 0);
        return record;
    }

    private static void fill(DynamicObject object, Row row, String keyColumn, Map<String, DynamicObject> identity, int depth) {
        Object id = row.get(keyColumn);
        object.set("id", id);
        for (DynamicProperty property : fields(object.getDataEntityType())) {
            Object value = row.get(column(property));
            if (property instanceof BasedataProp) {
                value = value == null || ((Number) value).longValue() == 0L ? null
                        : load(EntityMetadataCache.getDataEntityType(property.getKind()), value, identity);
            }
            object.set(property.getName(), value);
        }
        for (DynamicProperty entry : entries(object.getDataEntityType())) {
            DynamicObjectCollection collection = object.getDynamicObjectCollection(entry.getName());
            String parentColumn = depth == 0 ? "fid" : "fentryid";
            String rowKey = depth == 0 ? "fentryid" : "fdetailid";
            for (Row entryRow : select("select * from " + entry.getItemType().getTable() + " where " + parentColumn
                    + " = ? order by fseq, " + rowKey, id)) {
                DynamicObject entryObject = new DynamicObject(entry.getItemType());
                fill(entryObject, entryRow, rowKey, identity, depth + 1);
                entryObject.set("seq", entryRow.get("fseq"));
                collection.add(entryObject);
            }
        }
    }

    private static List<Row> select(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("orm", ROUTE, sql, params).forEach(rows::add);
        return rows;
    }

    // ---- query

    /** Flat rows: one per record, or per entry row where a path runs through an entry. */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters) {
        Map<String, String> columns = parseSelect(selectFields);
        List<String> paths = new ArrayList<>(columns.values());
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectProperties(paths);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject record : loadAll(entity)) {
            for (Map<String, DynamicObject> rows : expand(record, paths)) {
                if (!matches(record, rows, filters)) {
                    continue;
                }
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    String path = column.getValue();
                    Object value;
                    if (path.matches("-?\\d+")) {
                        value = Integer.valueOf(path);
                    } else {
                        List<Object> values = resolve(record, path, "", rows);
                        value = values.isEmpty() ? null : QFilter.normalize(values.get(0));
                    }
                    out.put(column.getKey(), value instanceof DynamicObjectCollection ? null : value);
                }
                result.add(out);
            }
        }
        return result;
    }

    /** Select items "path", "path alias" or "path as alias", by the name they give the column. */
    public static Map<String, String> parseSelect(String selectFields) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            columns.put(parts[parts.length - 1], parts[0]);
        }
        return columns;
    }

    /**
     * The row choices of a record: one map (entry path to row) per combination of rows of the
     * entries the paths run through, nested entries within their parent row; a record without
     * rows in such an entry still gives one choice, with no row.
     */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String> paths) {
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            List<String> entryPaths = entryPaths(record.getDataEntityType(), path);
            if (entryPaths.size() > chain.size()) {
                chain = entryPaths;
            }
        }
        List<Map<String, DynamicObject>> choices = new ArrayList<>();
        choices.add(new HashMap<>());
        DynamicObject owner = record;
        for (String entryPath : chain) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            String name = entryPath.substring(entryPath.lastIndexOf('.') + 1);
            for (Map<String, DynamicObject> choice : choices) {
                DynamicObject parent = entryPath.contains(".") ? choice.get(entryPath.substring(0, entryPath.lastIndexOf('.'))) : owner;
                List<DynamicObject> rows = parent == null ? Collections.emptyList() : parent.getDynamicObjectCollection(name);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(choice);
                    copy.put(entryPath, null);
                    next.add(copy);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(choice);
                    copy.put(entryPath, row);
                    next.add(copy);
                }
            }
            choices = next;
        }
        return choices;
    }

    /** The entry paths a property path runs through from the record type ("entry", "entry.sub"). */
    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> entryPaths = new ArrayList<>();
        String prefix = "";
        for (String segment : path.split("\\.")) {
            DynamicProperty property = type == null ? null : type.getProperty(segment);
            if (property == null || !"entry".equals(property.getKind())) {
                break;
            }
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            entryPaths.add(prefix);
            type = property.getItemType();
        }
        return entryPaths;
    }

    private static boolean matches(DynamicObject record, Map<String, DynamicObject> rows, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> resolve(record, path, "", rows))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The values of a path on an object: through references, through the chosen row of an entry,
     * or through every row of an entry no row is chosen for.
     */
    private static List<Object> resolve(DynamicObject object, String path, String prefix, Map<String, DynamicObject> rows) {
        int dot = path.indexOf('.');
        String segment = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty property = object.getDataEntityType().getProperty(segment);
        if (property == null) {
            throw new IllegalArgumentException("No property " + segment + " on " + object.getDataEntityType().getName());
        }
        Object value = object.get(segment);
        if (dot < 0) {
            return Collections.singletonList(value == null && property instanceof BasedataProp ? storedId(object, property, prefix) : value);
        }
        String rest = path.substring(dot + 1);
        String entryPath = prefix.isEmpty() ? segment : prefix + "." + segment;
        List<Object> values = new ArrayList<>();
        if ("entry".equals(property.getKind())) {
            List<DynamicObject> entryRows = rows.containsKey(entryPath) ? Collections.singletonList(rows.get(entryPath))
                    : (DynamicObjectCollection) value;
            for (DynamicObject row : entryRows) {
                values.addAll(row == null ? Collections.singletonList(null) : resolve(row, rest, entryPath, rows));
            }
        } else if (value instanceof DynamicObject) {
            values.addAll(resolve((DynamicObject) value, rest, "", Collections.emptyMap()));
        } else {
            values.add(value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).get(rest) : null);
        }
        return values;
    }

    /**
     * The id a reference column holds where the referenced record is gone (a filter or query on
     * the column reads it, as SQL on the column does); null where none is stored.
     */
    private static Object storedId(DynamicObject object, DynamicProperty property, String prefix) {
        String key = prefix.isEmpty() ? "fid" : prefix.contains(".") ? "fdetailid" : "fentryid";
        List<Row> rows = select("select " + column(property) + " from " + object.getDataEntityType().getTable() + " where " + key
                + " = ?", object.getPkValue());
        Object id = rows.isEmpty() ? null : rows.get(0).get(column(property));
        return id == null || ((Number) id).longValue() == 0L ? null : id;
    }

    // ---- save and delete

    public static void save(DynamicObject record) {
        MainEntityType type = (MainEntityType) record.getDataEntityType();
        Object id = record.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            record.set("id", ID.genLongId());
            id = record.getPkValue();
        }
        // Unlike the platform's ORM, which updates the rows that already exist, this stub deletes
        // the header, entry and sub-entry rows stored under the id and then inserts the whole
        // record again.
        delete(type, id);
        insert(record, "fid", id, null, 0);
    }

    private static void insert(DynamicObject object, String keyColumn, Object parentId, String parentColumn, int depth) {
        DynamicObjectType type = object.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
            columns.add("fseq");
            values.add(object.get("seq"));
        }
        columns.add(keyColumn);
        values.add(object.getPkValue());
        for (DynamicProperty property : fields(type)) {
            Object value = object.get(property.getName());
            columns.add(column(property));
            values.add(value instanceof DynamicObject || value instanceof OrmLocaleValue ? QFilter.normalize(value) : value);
        }
        DB.execute(ROUTE, "insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        for (DynamicProperty entry : entries(type)) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getPkValue() == null || ((Number) row.getPkValue()).longValue() == 0L) {
                    row.set("id", ID.genLongId());
                }
                row.set("seq", i + 1);
                insert(row, depth == 0 ? "fentryid" : "fdetailid", object.getPkValue(), depth == 0 ? "fid" : "fentryid", depth + 1);
            }
        }
    }

    public static void delete(MainEntityType type, Object id) {
        for (DynamicProperty entry : entries(type)) {
            DynamicObjectType rowType = entry.getItemType();
            for (DynamicProperty sub : entries(rowType)) {
                DB.execute(ROUTE, "delete from " + sub.getItemType().getTable() + " where fentryid in (select fentryid from "
                        + rowType.getTable() + " where fid = ?)", new Object[] { id });
            }
            DB.execute(ROUTE, "delete from " + rowType.getTable() + " where fid = ?", new Object[] { id });
        }
        DB.execute(ROUTE, "delete from " + type.getTable() + " where fid = ?", new Object[] { id });
    }

}
