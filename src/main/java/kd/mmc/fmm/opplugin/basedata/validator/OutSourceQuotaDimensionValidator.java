/*
 * Validates quota bills by dimension before an operation runs. Bills are grouped by quota
 * category, and only bills in status A are kept. Stored quota rows of the same category with any
 * other status are loaded from fmm_purquota. The current bills' entry rows are converted into a
 * DataSet with the same row layout. Stored rows carry dataindex -1 and current rows carry their
 * index in the validator's entity array, so checks can mix both sources and still attach errors
 * only to current bills. The checks cover date overlap, combination-value uniqueness, result-value
 * uniqueness and quota-ratio sums.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OutSourceQuotaDimensionValidator extends AbstractValidator {

    private static final String sysTem = "mmc-fmm-opplugin";

    private static final Log log = LogFactory.getLog(OutSourceQuotaDimensionValidator.class);

    @Override
    public void validate() {
        // prepareData fills both maps keyed by quota category id. Bills without a quota category
        // are never put in either map, so they are never checked.
        Map<Long, List<ExtendedDataEntity>> curBillMap = new HashMap<>();
        Map<Long, DynamicObject> quotaCategoryMap = new HashMap<>();
        prepareData(curBillMap, quotaCategoryMap);
        for (Map.Entry<Long, List<ExtendedDataEntity>> listEntry : curBillMap.entrySet()) {
            Long categoryId = listEntry.getKey();
            List<ExtendedDataEntity> bills = listEntry.getValue();
            // Filtering happens after grouping, so a category whose bills are all outside status A
            // still reaches the query and checks below, with no current rows.
            bills = filter(bills);
            DynamicObject quotaCategory = quotaCategoryMap.get(categoryId);
            if (quotaCategory != null) {
                // curData is built with the query's RowMeta so it lines up column for column with
                // pmQuota, which the union in checkDataUnique relies on. Each check below is
                // handed a copy rather than the shared set. Try-with-resources closes both sets.
                try (DataSet pmQuota = queryData(bills, quotaCategory);
                     DataSet curData = convertToDataSet(bills, pmQuota.getRowMeta());) {
                    checkDataUnique(pmQuota, curData.copy(), quotaCategory);
                    checkResultUnique(curData.copy(), quotaCategory);
                    checkQuotaRatio(curData.copy(), quotaCategory);
                } catch (Exception ex) {
                    log.error("quota validator error", ex);
                    throw new KDBizException(ResManager.loadKDString("校验异常。",
                            "OutSourceQuotaDimensionValidator_3",sysTem,new Object[0]));
                }
            }
        }

    }

    /**
     * 只保留状态为A的单据
     */
    private List<ExtendedDataEntity> filter(List<ExtendedDataEntity> bills) {
        // Stored rows are queried with status other than A, so the current rows and the stored
        // rows never come from bills with the same status.
        return bills.stream().filter(e -> e.getDataEntity().getString("status").equals("A")).collect(Collectors.toList());
    }

    private void checkDataUnique(DataSet pmQuota, DataSet curData, DynamicObject quotaCategory) {
        // Shared by the three checks below: a bill whose index is already in the set is not given
        // the combination-exists message again, so each bill gets it at most once from this
        // method.
        Set<Integer> errorData = new HashSet<>();
        //校验本单
        checkDateUniqueInSelf(curData.copy(), quotaCategory, errorData);
        //校验全量数据
        DataSet union = pmQuota.union(curData.copy());
        checkDateUniqueInAll(union.copy(), quotaCategory, errorData);
        //校验组合值的唯一性
        checkDataUniqueInAll(union.copy(), quotaCategory, errorData);
    }

    /**
     * 校验组合值的唯一性
     *
     * @param pmQuota 全量数据
     * @param quotaCategory 配额类型
     * @param errorData 错误数据
     */
    private void checkDataUniqueInAll(DataSet pmQuota, DynamicObject quotaCategory, Set<Integer> errorData) {
        //获取本单的组合值维度
        List<String> conditionDimensions = getConditionDimensionFields(quotaCategory);
        Set<String> selectFields = new HashSet<>(16);
        selectFields.add("dataindex");
        for (String dimension : conditionDimensions) {
            selectFields.add(dimension);
        }
        // distinct on dataindex plus the condition dimensions collapses several entries of one
        // bill with the same combination into one row. It also collapses all stored rows with that
        // combination, since they share -1. A group with more than one row therefore holds at
        // least two different sources.
        pmQuota = pmQuota.select(selectFields.toArray(new String[selectFields.size()])).distinct();
        //组合值的维度中，生效日期、失效日期都不存在时，才校验组合值的唯一性
        if (!conditionDimensions.contains("entryentity.effectdate") && !conditionDimensions.contains("entryentity.expirydate")) {
            DataSet[] splitByGroup = pmQuota.splitByGroup(conditionDimensions.toArray(new String[conditionDimensions.size()]));
            // The message names the configured combination, with '+' separators turned into the
            // enumeration comma.
            String msg = String.format(ResManager.loadKDString("同一配额类型中，%s的组合值已存在，请修改。",
                    "OutSourceQuotaDimensionValidator_0", sysTem, new Object[0]),
                    quotaCategory.getString("condimension").replace('+','、'));
            for (DataSet dataSet : splitByGroup) {
                int count = 0;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // The first row of each group is never reported; only the second and later
                    // rows are. Example: if a stored row (-1) comes second after current bill 3,
                    // neither is flagged; if bill 3 comes second, bill 3 is flagged.
                    if (++count > 1) {
                        Integer dataIndex = row.getInteger("dataindex");
                        //添加错误信息
                        if (!dataIndex.equals(-1) && errorData.add(dataIndex)) {
                            addErrorMessage(getDataEntities()[dataIndex], msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验本单内的生效日期、失效日期不存在交叉
     *
     * @param pmQuota 本单数据
     * @param quotaCategory 配额类别
     * @param errorData 错误数据
     */
    private void checkDateUniqueInSelf(DataSet pmQuota, DynamicObject quotaCategory, Set<Integer> errorData) {
        // getConditionDimensionFields parses a fresh list on each call, so removing and adding
        // items here does not affect the other checks.
        List<String> conditionDimensions = getConditionDimensionFields(quotaCategory);
        //组合值中同时包含生效日期、失效日期时，需要校验本单的日期
        if (conditionDimensions.contains("entryentity.effectdate") && conditionDimensions.contains("entryentity.expirydate")) {
            conditionDimensions.remove("entryentity.effectdate");
            conditionDimensions.remove("entryentity.expirydate");
            // Grouping by the non-date dimensions plus dataindex confines each group to the
            // entries of a single bill that share one combination.
            conditionDimensions.add("dataindex");
            DataSet[] splitByGroup = pmQuota.splitByGroup(conditionDimensions.toArray(new String[conditionDimensions.size()]));
            String msg = String.format(ResManager.loadKDString("同一配额类型中，%s的组合值已存在，请修改。",
                    "OutSourceQuotaDimensionValidator_0", sysTem, new Object[0]),
                    quotaCategory.getString("condimension").replace('+','、'));
            List<Map<Integer, List<Object[]>>> groupList = new ArrayList<>(16);
            for (DataSet dataSet : splitByGroup) {
                // Sorting by effect date, then expiry date, lets an overlap be found by comparing
                // each row only with the one before it.
                dataSet = dataSet.orderBy(new String[]{"entryentity.effectdate asc", "entryentity.expirydate asc"});
                Map<Integer, List<Object[]>> groupBillMap = new HashMap<>();
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Integer dataIndex = row.getInteger("dataindex");
                    Date effectdate = row.getDate("entryentity.effectdate");
                    Date expirydate = row.getDate("entryentity.expirydate");
                    // Because dataindex is a grouping key, each groupBillMap holds exactly one
                    // key.
                    List<Object[]> list = groupBillMap.computeIfAbsent(dataIndex, (key) -> new ArrayList<>());
                    list.add(new Object[]{dataIndex, effectdate, expirydate});
                }
                groupList.add(groupBillMap);
            }
            //日期交叉校验逻辑
            for (Map<Integer, List<Object[]>> groupBillMap : groupList) {
                for (Map.Entry<Integer, List<Object[]>> entry : groupBillMap.entrySet()) {
                    Integer dataIndex = entry.getKey();
                    Date preValidDate = null, preInValidDate = null;
                    List<Object[]> value = entry.getValue();
                    for (Object[] obj : value) {
                        Date curValidDate = (Date) obj[1];
                        Date curInValidDate = (Date) obj[2];
                        //校验失效日期与当前行的生效日期，不能存在交叉
                        if (preValidDate != null && preInValidDate != null && (preValidDate.compareTo(curValidDate) != 0 || preInValidDate.compareTo(curInValidDate) != 0)) {
                            if (preInValidDate.compareTo(curValidDate) >= 0) {
                                if (errorData.add(dataIndex)) {
                                    addErrorMessage(getDataEntities()[dataIndex], msg);
                                }
                                // One overlap is enough to flag the bill, so the remaining rows of
                                // this group are not examined.
                                break;
                            }
                        }
                        preValidDate = curValidDate;
                        preInValidDate = curInValidDate;
                    }
                }
            }
        }
    }

    /**
     * 校验全量数据的生效日期、失效日期是否存在交叉
     *
     * @param pmQuota 全量数据
     * @param quotaCategory 配额类别
     * @param errorData 错误数据
     */
    private void checkDateUniqueInAll(DataSet pmQuota, DynamicObject quotaCategory, Set<Integer> errorData) {
        List<String> conditionDimensions = getConditionDimensionFields(quotaCategory);
        Set<String> selectFields = new HashSet<>(16);
        selectFields.add("dataindex");
        for (String dimension : conditionDimensions) {
            selectFields.add(dimension);
            if (dimension.startsWith("entryentity.")) {
                // Any entry-level dimension adds entryentity.seq, so separate entries that differ
                // only by line number survive the distinct below.
                selectFields.add("entryentity.seq");
            }
        }
        pmQuota = pmQuota.select(selectFields.toArray(new String[selectFields.size()])).distinct();
        //组合值的维度中，如果生效日期、失效日期同时存在，则需要校验全量数据的日期
        if (conditionDimensions.contains("entryentity.effectdate") && conditionDimensions.contains("entryentity.expirydate")) {
            conditionDimensions.remove("entryentity.effectdate");
            conditionDimensions.remove("entryentity.expirydate");
            // Unlike the self check, dataindex is not a grouping key here, so stored rows and rows
            // of different current bills with the same non-date combination meet in one group.
            DataSet[] splitByGroup = pmQuota.splitByGroup(conditionDimensions.toArray(new String[conditionDimensions.size()]));
            String msg = String.format(ResManager.loadKDString("同一配额类型中，%s的组合值已存在，请修改。",
                    "OutSourceQuotaDimensionValidator_0", sysTem, new Object[0]),
                    quotaCategory.getString("condimension").replace('+','、'));
            //日期交叉校验逻辑
            for (DataSet dataSet : splitByGroup) {
                dataSet = dataSet.orderBy(new String[]{"entryentity.effectdate asc", "entryentity.expirydate asc"});
                Date preDate = null;
                Integer preDataIndex = null;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Date curValidDate = row.getDate("entryentity.effectdate");
                    Date curInValidDate = row.getDate("entryentity.expirydate");
                    Integer dataIndex = row.getInteger("dataindex");
                    // The first row seeds the comparison with its expiry date and bill index even
                    // if its dates are null.
                    if (preDataIndex == null) {
                        preDataIndex = dataIndex;
                        preDate = curInValidDate;
                    } else {
                        // Later rows missing either date are skipped without replacing the
                        // previous row, so the next row is compared with the last dated one.
                        if (curValidDate == null || curInValidDate == null) {
                            continue;
                        }
                        // Adjacent rows from the same bill are not compared here; the self check
                        // covers those. Two stored rows are never compared either, because both
                        // carry -1.
                        if (!dataIndex.equals(preDataIndex) && preDate != null) {
                            // Example: stored row -1 valid Jan–Jun followed by bill 2 valid
                            // May–Dec. June is on or after May, so bill 2 is flagged and the
                            // stored row is skipped because of its -1 index.
                            if (preDate.compareTo(curValidDate) >= 0) {
                                if (dataIndex != -1 && errorData.add(dataIndex)) {
                                    addErrorMessage(getDataEntities()[dataIndex], msg);
                                }
                                if (preDataIndex != -1 && errorData.add(preDataIndex)) {
                                    addErrorMessage(getDataEntities()[preDataIndex], msg);
                                }
                            }
                        }
                        preDate = curInValidDate;
                        preDataIndex = dataIndex;
                    }
                }
            }
        }
    }

    /**
     * 校验同一组合值、同一优先级下的配额比例之和是否为100
     */
    private void checkQuotaRatio(DataSet dataSet, DynamicObject quotaCategory) {
        List<String> dimensionFields = getConditionDimensionFields(quotaCategory);
        // Called with current rows only. The grouping keys do not include dataindex, so entries of
        // different current bills with the same combination are summed together.
        DataSet[] dimensionGroups = dataSet.splitByGroup(dimensionFields.toArray(new String[dimensionFields.size()]));
        String resourceId = "OutSourceQuotaDimensionValidator_2";
        String msg = ResManager.loadKDString("第%1$s行，%2$s同一优先级配额比例之和不为100，请修改。", resourceId, sysTem, new Object[0]);
        String conDimension = quotaCategory.getString("condimension");
        List<Object[]> ratioList = new ArrayList<>(16);
        for (DataSet group : dimensionGroups) {
            // Within one combination, each supply rank must add up to 100 on its own.
            DataSet[] priorityGroups = group.splitByGroup(new String[]{"entryentity.supplyrank"});
            for (DataSet priorityGroup : priorityGroups) {
                priorityGroup = priorityGroup.orderBy(new String[]{"dataindex asc", "entryentity.seq desc"});
                BigDecimal ratio = BigDecimal.ZERO;
                while (priorityGroup.hasNext()) {
                    Row row = priorityGroup.next();
                    Integer dataIndex = row.getInteger("dataindex");
                    Integer seq = row.getInteger("entryentity.seq");
                    BigDecimal quotarate = row.getBigDecimal("entryentity.quotarate");
                    // Adds up the quota rates of every row in the priority group; each row's bill
                    // index and line number are kept for the messages.
                    ratio = ratio.add(quotarate);
                    ratioList.add(new Object[]{dataIndex, seq});
                }
                // compareTo ignores scale, so 100.00 counts as 100. Example: rank 1 rows of 60 and
                // 30 sum to 90, and both rows get a message with their own line numbers.
                if (ratio.compareTo(new BigDecimal(100)) != 0) {
                    for (Object[] obj : ratioList) {
                        Integer dataIndex = (Integer) obj[0];
                        Integer seq = (Integer) obj[1];
                        if (dataIndex != null && dataIndex != -1) {
                            addErrorMessage(getDataEntities()[dataIndex], String.format(msg, seq, conDimension.replace('+', '、')));
                        }
                    }
                }
                // Cleared per priority group so rows of one group are never reported under
                // another.
                ratioList.clear();
            }
        }
    }

    /**
     * 校验当前的组合值以及结果值是否满足唯一性(同一个组合值下，结果值不允许重复)
     */
    private void checkResultUnique(DataSet dataSet, DynamicObject quotaCategory) {
        List<String> conDimensions = getConditionDimensionFields(quotaCategory);
        // Adding dataindex keeps each group within one bill, so result duplicates are only sought
        // among entries of the same bill with the same combination.
        conDimensions.add("dataindex");
        List<String> resultDimensions = getResultDimensionFields(quotaCategory);
        DataSet[] splitByGroups = dataSet.splitByGroup(conDimensions.toArray(new String[conDimensions.size()]));
        List<Object[]> repeatData = new ArrayList<>(16);
        // Loaded as a localized resource and used below to join the dimension names in the
        // message.
        String replaceTag = ResManager.loadKDString("、", "OutSourceQuotaDimensionValidator_5", sysTem, new Object[0]);
        for (DataSet splitByGroup : splitByGroups) {
            // Result dimensions exclude dates, ratio and supply rank, so two entries clash when
            // all remaining result fields match.
            DataSet[] resultGroups = splitByGroup.splitByGroup(resultDimensions.toArray(new String[resultDimensions.size()]));
            String conDimension = quotaCategory.getString("condimension");
            String resultDimension = quotaCategory.getString("resultdimension");
            for (DataSet result : resultGroups) {
                while (result.hasNext()) {
                    Row row = result.next();
                    Integer dataIndex = row.getInteger("dataindex");
                    Integer seq = row.getInteger("entryentity.seq");
                    repeatData.add(new Object[]{dataIndex, seq});
                }
                if (repeatData.size() > 1) {
                    String resourceID = "QuotaDimensionValidator_1";
                    String msg = ResManager.loadKDString("第%1$s行，%2$s相同的数据，%3$s存在重复，请修改。", resourceID, sysTem, new Object[0]);
                    String calDimensionStr = conDimension.replace("+", replaceTag);
                    String resultDimensionStr = resultDimension.replace("+", replaceTag);
                    for (Object[] data : repeatData) {
                        Integer dataIndex = (Integer) data[0];
                        if (-1 != dataIndex) {
                            addErrorMessage(getDataEntities()[dataIndex], String.format(msg, data[1], calDimensionStr, resultDimensionStr));
                        }
                    }
                }

                // Reset per result subgroup so each clash is reported only with its own rows.
                repeatData.clear();
            }
        }
    }

    /**
     * 按配额类型分组，将配额类型相同的单据放到一起
     */
    private void prepareData(Map<Long, List<ExtendedDataEntity>> curBillMap, Map<Long, DynamicObject> quotaCategoryMap) {
        // dataEntities is the full batch handed to the validator; its positions are the indexes
        // used later as dataindex.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotaCategory = bill.getDynamicObject("quotacategory");
            if (quotaCategory != null) {
                Long quotaCategoryId = (Long) quotaCategory.getPkValue();
                List<ExtendedDataEntity> groupList = curBillMap.get(quotaCategoryId);
                if (groupList == null) {
                    groupList = new ArrayList<>();
                    curBillMap.put(quotaCategoryId, groupList);
                }
                groupList.add(data);
                // A category seen on several bills is stored once; later bills overwrite the entry
                // for the same id.
                quotaCategoryMap.put(quotaCategoryId, quotaCategory);
            }
        }
    }

    /**
     * 获取配额类型的组合值维度
     *
     * @param quotaCategory   配额类型
     * @return 组合值维度
     */
    private List<String> getConditionDimensionFields(DynamicObject quotaCategory) {
        String conDimensionJson = quotaCategory.getString("condimensionjson");
        // The JSON array is parsed into a new list on each call, so callers may change it freely.
        // Quota rate and supply rank are removed so they never act as grouping keys;
        // checkQuotaRatio groups by supply rank separately.
        List<String> dimensionFields = JSON.parseObject(conDimensionJson, List.class);
        dimensionFields.remove("entryentity.quotarate");
        dimensionFields.remove("entryentity.supplyrank");
        return dimensionFields;
    }

    /**
     * 获取配额类型的结果值维度
     *
     * @param quotaCategory   配额类型
     */
    private List<String> getResultDimensionFields(DynamicObject quotaCategory) {
        String resultDimensionJson = quotaCategory.getString("resultdimensionjson");
        // Dates, ratio and supply rank are removed so result uniqueness compares only the
        // remaining result fields.
        List<String> dimensionFields = JSON.parseObject(resultDimensionJson, List.class);
        dimensionFields.remove("entryentity.effectdate");
        dimensionFields.remove("entryentity.expirydate");
        dimensionFields.remove("entryentity.quotarate");
        dimensionFields.remove("entryentity.supplyrank");
        return dimensionFields;
    }

    /**
     * 查询相同配额类型下的数据
     *
     * @param bills         校验的单据
     * @param quotaCategory 维度配额类型
     */
    private DataSet queryData(List<ExtendedDataEntity> bills, DynamicObject quotaCategory) {
        String conDimensionJson = quotaCategory.getString("condimensionjson");
        // Parsed as sets and used only to choose filters and select fields, so quota rate and
        // supply rank stay in here.
        Set<String> conDimensions = JSON.parseObject(conDimensionJson, Set.class);
        String resultDimensionJson = quotaCategory.getString("resultdimensionjson");
        Set<String> resultDimensions = JSON.parseObject(resultDimensionJson, Set.class);
        QFilter qFilter = new QFilter("quotacategory", "=", quotaCategory.getPkValue());
        // Rows in status A are left out of the stored data.
        qFilter = qFilter.and(new QFilter("status", "!=", "A"));
        // The org, material, procedure and supplier filters apply only when that field is a
        // condition dimension. Their id sets come from the current bills, narrowing stored rows to
        // those that can share a combination with a current bill.
        if (conDimensions.contains("org")) {
            Set<Object> orgIds = new HashSet<>(16);
            for (ExtendedDataEntity dataEntity : bills) {
                DynamicObject bill = dataEntity.getDataEntity();
                orgIds.add(bill.getLong("org.id"));
            }
            qFilter = qFilter.and(new QFilter("org", "in", orgIds));
        }
        if (conDimensions.contains("entryentity.material")) {
            Set<Object> materialIds = new HashSet<>();
            for (ExtendedDataEntity dataEntity : bills) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    materialIds.add(entry.getLong("material.id"));
                }
            }
            qFilter = qFilter.and(new QFilter("entryentity.material", "in", materialIds));
        }
        if (conDimensions.contains("entryentity.procedure")) {
            Set<Object> procedureIds = new HashSet<>();
            for (ExtendedDataEntity dataEntity : bills) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    procedureIds.add(entry.getLong("procedure.id"));
                }
            }
            qFilter = qFilter.and(new QFilter("entryentity.procedure", "in", procedureIds));
        }
        if (conDimensions.contains("entryentity.supplier")) {
            Set<Object> providorIds = new HashSet<>();
            for (ExtendedDataEntity dataEntity : bills) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    providorIds.add(entry.getLong("supplier.id"));
                }
            }
            qFilter = qFilter.and(new QFilter("entryentity.supplier", "in", providorIds));
        }
        QFilter[] filters = new QFilter[]{qFilter};
        Set<String> selectFields = new HashSet<>();
        selectFields.addAll(conDimensions);
        selectFields.addAll(resultDimensions);
        selectFields.add("number");
        selectFields.add("org");
        selectFields.add("quotacategory");
        selectFields.add("status");
        selectFields.add("enable");
        selectFields.add("entryentity.seq");
        selectFields.add("entryentity.quotarate");
        selectFields.add("entryentity.supplyrank");
        // The constant column marks every stored row with -1, which the checks use to avoid
        // attaching errors to stored data.
        selectFields.add("-1 as dataindex");
        //查询配置的组合值、结果值及校验所需的字段，已有数据的dataindex固定为-1
        StringJoiner joiner = new StringJoiner(",");
        // The HashSet gives no fixed column order; convertToDataSet reads column names from the
        // resulting RowMeta, so the order does not matter.
        for (String field : selectFields) {
            joiner.add(field);
        }
        // No order is requested; each check sorts or groups the rows itself.
        return QueryServiceHelper.queryDataSet("queryFmmQuota", "fmm_purquota", joiner.toString(), filters, null);
    }

    /**
     * 按查询结果的字段结构，将本单的分录数据转换为DataSet，基础资料字段取其id
     */
    private DataSet convertToDataSet(List<ExtendedDataEntity> bills, RowMeta rowMeta) {
        // Column names are taken from the query's row meta, so the current rows have exactly the
        // stored rows' layout.
        String[] fields = rowMeta.getFieldNames();
        List<Object[]> currentData = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : bills) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectType mainObjectType = bill.getDynamicObjectType();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // One row per entry; a bill with no entries adds nothing to the current data.
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i];
                    if (field.equals("dataindex")) {
                        // The index within the validator's data entities, used later by
                        // getDataEntities()[dataIndex] to attach messages to the right bill.
                        row[i] = dataEntity.getDataEntityIndex();
                    } else if (field.contains("entryentity.")) {
                        // The prefix is stripped to read the entry's own property, e.g.
                        // entryentity.seq reads seq from the entry.
                        String entryField = field.replace("entryentity.", "");
                        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty(entryField);
                        // Base-data fields become a long id, or null when empty, so the column
                        // holds comparable values for grouping and union instead of objects.
                        if (property instanceof BasedataProp) {
                            DynamicObject object = (DynamicObject) entry.get(entryField);
                            if (object != null) {
                                row[i] = object.getLong("id");
                            } else {
                                row[i] = null;
                            }
                        } else {
                            row[i] = entry.get(entryField);
                        }
                    } else {
                        // Header-level columns such as org, number, status and enable are read
                        // from the bill itself, with the same id handling for base-data fields.
                        DynamicProperty property = mainObjectType.getProperty(field);
                        if (property instanceof BasedataProp) {
                            DynamicObject object = (DynamicObject) bill.get(field);
                            if (object != null) {
                                row[i] = object.getLong("id");
                            } else {
                                row[i] = null;
                            }
                        } else {
                            row[i] = bill.get(field);
                        }
                    }
                }
                currentData.add(row);
            }
        }
        // Builds an in-memory DataSet with the query's row meta so it can be unioned with the
        // stored rows.
        return Algo.create("createCurrentQuotaData").createDataSet(currentData, rowMeta);
    }
}
