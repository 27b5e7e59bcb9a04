/*
 * Stand-in for the platform (kd.bos): one import: the entity, the files (by url), the bills read
 * from each file and each file's log.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {

    private final String entity;
    private final Set<String> urls;
    private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();

    public ImportContext(String entity, List<String> urls) {
        this.entity = entity;
        this.urls = new LinkedHashSet<>(urls);
    }

    public String getEntity() {
        return entity;
    }

    public Set<String> getAllUrls() {
        return urls;
    }

    public void addBillData(String url, ImportBillData bill) {
        billData.computeIfAbsent(url, k -> new ArrayList<>()).add(bill);
    }

    public List<ImportBillData> getBillData(String url) {
        return billData.getOrDefault(url, new ArrayList<>());
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }
}
