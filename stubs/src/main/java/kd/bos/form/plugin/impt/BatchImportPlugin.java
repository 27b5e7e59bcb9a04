/*
 * Stand-in for the platform (kd.bos): the base of import plug-ins. resolveExcel() reads every
 * sheet of every file: row 2 (from 0) holds the field keys ("number", "name.zh_CN",
 * "createorg.number"), row 1 the entry key of entry columns ("entry.subentry" for a sub-entry),
 * data starts at row 4; a row with a header number starts a bill, a row without adds entry rows
 * to it, and a row's sub-entry cells add a sub-entry row to the last row of their entry. save()
 * builds each bill's record (references found by number or name), stores it (the store numbers
 * the rows) and answers {success, id, number} per bill, logging failures.
 */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

public abstract class BatchImportPlugin {

    protected ImportContext ctx;

    /** The host's import: reads the files, then saves each file's bills; the results by file. */
    public Map<String, ApiResult> runImport(ImportContext context) {
        this.ctx = context;
        resolveExcel();
        Map<String, ApiResult> results = new LinkedHashMap<>();
        for (String url : ctx.getAllUrls()) {
            results.put(url, save(ctx.getBillData(url), ctx.getLogger(url)));
        }
        return results;
    }

    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                    XSSFWorkbook workbook = new XSSFWorkbook(in)) {
                for (Sheet sheet : workbook) {
                    readSheet(url, sheet);
                }
            } catch (Exception e) {
                ctx.getLogger(url).log(0, String.valueOf(e.getMessage()));
            }
        }
    }

    private void readSheet(String url, Sheet sheet) {
        Row entryRow = sheet.getRow(1);
        Row keyRow = sheet.getRow(2);
        if (keyRow == null) {
            return;
        }
        JSONObject bill = null;
        int start = 0;
        for (int r = 4; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            JSONObject header = new JSONObject(true);
            Map<String, JSONObject> entryRows = new LinkedHashMap<>();
            for (int c = 0; c < keyRow.getLastCellNum(); c++) {
                String key = text(keyRow.getCell(c));
                String value = text(row.getCell(c));
                if (key.isEmpty() || value.isEmpty()) {
                    continue;
                }
                String entry = entryRow == null ? "" : text(entryRow.getCell(c));
                put(entry.isEmpty() ? header : entryRows.computeIfAbsent(entry, k -> new JSONObject(true)), key, value);
            }
            if (header.containsKey("number")) {
                if (bill != null) {
                    ctx.addBillData(url, new ImportBillData(bill, start, r - 1));
                }
                bill = header;
                start = r;
            }
            if (bill != null) {
                for (String entry : entryRows.keySet().stream().sorted(Comparator.comparing(key -> key.contains("."))).toList()) {
                    JSONObject target = bill;
                    String key = entry;
                    int dot = entry.indexOf('.');
                    if (dot > 0) {
                        JSONArray parents = rows(bill, entry.substring(0, dot));
                        if (parents.isEmpty()) {
                            parents.add(new JSONObject(true));
                        }
                        target = parents.getJSONObject(parents.size() - 1);
                        key = entry.substring(dot + 1);
                    }
                    rows(target, key).add(entryRows.get(entry));
                }
            }
        }
        if (bill != null) {
            ctx.addBillData(url, new ImportBillData(bill, start, sheet.getLastRowNum()));
        }
    }

    private static JSONArray rows(JSONObject target, String key) {
        JSONArray rows = target.getJSONArray(key);
        if (rows == null) {
            rows = new JSONArray();
            target.put(key, rows);
        }
        return rows;
    }

    /** "createorg.number" becomes {"createorg": {"number": value}}. */
    private static void put(JSONObject target, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            target.put(key, value);
        } else {
            JSONObject sub = target.getJSONObject(key.substring(0, dot));
            if (sub == null) {
                sub = new JSONObject(true);
                target.put(key.substring(0, dot), sub);
            }
            sub.put(key.substring(dot + 1), value);
        }
    }

    private static String text(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue())
                        : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue().trim();
            default:
                return "";
        }
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            if (bill.getData().isEmpty()) {
                continue;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("number", bill.getData().getString("number"));
            try {
                DynamicObject record = build(EntityMetadataCache.getDataEntityType(ctx.getEntity()), bill.getData());
                // Unlike the platform's import, which saves each bill through the entity's save
                // operation with its validators and operation plug-ins, this stub writes the built
                // record straight to the store, so no validator or operation plug-in runs on
                // imported bills.
                OrmEngine.save(record);
                result.put("success", true);
                result.put("id", String.valueOf(record.getPkValue()));
            } catch (RuntimeException e) {
                logger.log(bill.getStartIndex(), String.valueOf(e.getMessage()));
                result.put("success", false);
            }
            results.add(result);
        }
        return new ApiResult(results);
    }

    private static DynamicObject build(DynamicObjectType type, JSONObject data) {
        DynamicObject record = new DynamicObject(type);
        for (String key : data.keySet()) {
            DynamicProperty property = type.getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException("No field " + key + " on " + type.getName());
            }
            Object value = data.get(key);
            if ("entry".equals(property.getKind())) {
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = build(property.getItemType(), (JSONObject) row);
                    record.getDynamicObjectCollection(key).add(entryRow);
                }
            } else if (property instanceof BasedataProp) {
                record.set(key, findReference(property.getKind(), (JSONObject) value));
            } else if (value instanceof JSONObject) {
                OrmLocaleValue text = new OrmLocaleValue();
                ((JSONObject) value).forEach((locale, localeText) -> text.put(locale, String.valueOf(localeText)));
                record.set(key, text);
            } else {
                record.set(key, value);
            }
        }
        return record;
    }

    private static DynamicObject findReference(String entity, JSONObject key) {
        String field = key.containsKey("number") ? "number" : "name";
        List<DynamicObject> found = OrmEngine.find(entity, new QFilter[] { new QFilter(field, "=", key.get(field)) });
        if (found.isEmpty()) {
            throw new IllegalArgumentException(entity + " " + field + " " + key.get(field) + " not found");
        }
        return found.get(0);
    }
}
