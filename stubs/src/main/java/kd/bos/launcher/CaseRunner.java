/*
 * Stand-in for the platform (kd.bos): the host's start. It runs one case file the way the
 * platform runs an operation or an import, and prints the outcome as JSON:
 * mvn -q compile exec:java -Dexec.args=examples/<case>.json
 * A case stores its "data" in a fresh database, then runs either an operation ("entity",
 * "operation", "plugins", "ids" or "bills", "variables") or an import ("entity", "import",
 * "files"), and shows every record of the entities in "show".
 */
package kd.bos.launcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.id.ID;
import kd.bos.orm.OrmEngine;
import kd.bos.servicehelper.QueryServiceHelper;

public class CaseRunner {

    public static void main(String[] args) throws IOException {
        // The libraries' own logging (log4j API, used by POI) goes to standard error, not before the JSON.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.out.println(JSON.toJSONString(run(Paths.get(args[0])), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static JSONObject run(Path caseFile) throws IOException {
        String text = new String(Files.readAllBytes(caseFile), StandardCharsets.UTF_8);
        Path dir = caseFile.toAbsolutePath().getParent();
        return run(JSON.parseObject(text, Feature.OrderedField), dir);
    }

    /** Runs a case; files of an import are found relative to dir. */
    public static JSONObject run(JSONObject spec, Path dir) {
        OrmEngine.reset();
        JSONObject data = spec.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object record : data.getJSONArray(entity)) {
                    OrmEngine.save(fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) record, true));
                }
            }
        }
        JSONObject out = new JSONObject(true);
        try {
            if (spec.containsKey("import")) {
                runImport(spec, dir, out);
            } else {
                runOperation(spec, out);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        JSONObject show = new JSONObject(true);
        for (Object entity : spec.getJSONArray("show") == null ? new JSONArray() : spec.getJSONArray("show")) {
            JSONArray records = new JSONArray();
            for (DynamicObject record : OrmEngine.find((String) entity, null)) {
                records.add(toJson(record));
            }
            show.put((String) entity, records);
        }
        out.put("show", show);
        return out;
    }

    private static void runOperation(JSONObject spec, JSONObject out) throws ReflectiveOperationException {
        String entity = spec.getString("entity");
        String operation = spec.getString("operation");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : spec.getJSONArray("ids") == null ? new JSONArray() : spec.getJSONArray("ids")) {
            DynamicObject record = OrmEngine.loadById(entity, id);
            if (record != null) {
                records.add(record);
            }
        }
        for (Object bill : spec.getJSONArray("bills") == null ? new JSONArray() : spec.getJSONArray("bills")) {
            DynamicObject record = fromJson(type, (JSONObject) bill, false);
            if (((Number) record.getPkValue()).longValue() == 0L) {
                record.set("id", ID.genLongId());
            }
            // A form gives a new bill status A.
            if (type.getProperty("status") != null && !((JSONObject) bill).containsKey("status")
                    && !QueryServiceHelper.exists(entity, record.getPkValue())) {
                record.set("status", "A");
            }
            records.add(record);
        }
        OperateOption option = new OperateOption();
        JSONObject variables = spec.getJSONObject("variables");
        if (variables != null) {
            variables.forEach((key, value) -> option.setVariableValue(key, value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (Object name : spec.getJSONArray("plugins")) {
            Object plugin = Class.forName((String) name).getDeclaredConstructor().newInstance();
            if (plugin instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) plugin);
            } else {
                ((AbstractOperationServicePlugIn) plugin).initialize(option, result);
                plugins.add((AbstractOperationServicePlugIn) plugin);
            }
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
            plugins.forEach(plugin -> plugin.onAddValidators(validators));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[records.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(records.get(i), i);
            }
            for (AbstractValidator validator : validators.getValidators()) {
                validator.initialize(entity, operation, extended, result);
                validator.validate();
            }
            Set<Object> failed = new HashSet<>();
            for (Map<String, Object> message : result.getMessages()) {
                if ("error".equals(message.get("level"))) {
                    failed.add(message.get("index"));
                }
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                if (!failed.contains(i)) {
                    passed.add(records.get(i));
                }
            }
            if (!passed.isEmpty()) {
                execute(plugins, operation, passed.toArray(new DynamicObject[0]));
            }
        } catch (RuntimeException e) {
            out.put("exception", String.valueOf(e.getMessage()));
        }
        JSONArray messages = new JSONArray();
        result.getMessages().forEach(message -> messages.add(new JSONObject(message)));
        out.put("messages", messages);
    }

    private static void execute(List<AbstractOperationServicePlugIn> plugins, String operation, DynamicObject[] records) {
        BeforeOperationArgs before = new BeforeOperationArgs(operation, records);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operation, before.getDataEntities());
        plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
        records = begin.getDataEntities();
        // The platform takes these status changes from each operation's own configuration; this
        // stub fixes them by operation name, writes them to a field named "status", and treats
        // every other operation except "save" and "delete" as changing nothing stored.
        String status = operation.equals("submit") ? "B" : operation.equals("audit") ? "C" : operation.equals("unaudit") ? "A" : null;
        for (DynamicObject record : records) {
            if (status != null) {
                record.set("status", status);
            }
            if (operation.equals("delete")) {
                OrmEngine.delete((MainEntityType) record.getDataEntityType(), record.getPkValue());
            } else if (status != null || operation.equals("save")) {
                OrmEngine.save(record);
            }
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operation, records);
        plugins.forEach(plugin -> plugin.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(operation, end.getDataEntities());
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
    }

    private static void runImport(JSONObject spec, Path dir, JSONObject out) throws ReflectiveOperationException {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(spec.getString("import")).getDeclaredConstructor().newInstance();
        List<String> urls = new ArrayList<>();
        for (Object file : spec.getJSONArray("files")) {
            urls.add(dir.resolve((String) file).toString());
        }
        ImportContext context = new ImportContext(spec.getString("entity"), urls);
        JSONArray results = new JSONArray();
        for (Map.Entry<String, ApiResult> result : plugin.runImport(context).entrySet()) {
            JSONObject file = new JSONObject(true);
            file.put("file", dir.relativize(Paths.get(result.getKey())).toString());
            file.put("data", result.getValue() == null ? null : result.getValue().getData());
            file.put("log", context.getLogger(result.getKey()).getLines());
            results.add(file);
        }
        out.put("results", results);
    }

    /**
     * A record from its JSON: references by id (while the data is stored, a reference is only
     * its id, as the record it names may come later), entries as arrays, dates as text.
     */
    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json, boolean storing) {
        DynamicObject record = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty property = type.getProperty(key);
            Object value = json.get(key);
            if (property == null) {
                throw new IllegalArgumentException("No field " + key + " on " + type.getName());
            } else if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = fromJson(property.getItemType(), (JSONObject) row, storing);
                    rows.add(entryRow);
                    if (!((JSONObject) row).containsKey("seq")) {
                        entryRow.set("seq", rows.size());
                    }
                }
            } else if (property instanceof BasedataProp && storing && value != null) {
                DynamicObject reference = new DynamicObject(EntityMetadataCache.getDataEntityType(property.getKind()));
                reference.set("id", value);
                record.set(key, reference);
            } else {
                record.set(key, value);
            }
        }
        return record;
    }

    /** A record as JSON: references as their id, entries as arrays, dates as yyyy-MM-dd HH:mm:ss. */
    public static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty property : record.getDataEntityType().getPropertyList()) {
            Object value = record.get(property.getOrdinal());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof OrmLocaleValue) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            } else if (value instanceof BigDecimal) {
                value = new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
            }
            json.put(property.getName(), value);
        }
        return json;
    }
}
