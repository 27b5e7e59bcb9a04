/*
 * Validates process routes before they are saved, and collects every error rather than stopping at
 * the first. For each route it compares the unit on the header with the material base unit and
 * with each process entry's head unit. It also fills an empty workshop on each entry and groups
 * the entries by parent sequence and operation number. Those groups then drive the checks on
 * overlapping validity dates and on the sequence rows, with engineering-change routes skipping
 * some checks. Finally, one query over all saved routes rejects removing stored entries that carry
 * an engineering-change reference.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.DateCommonUtils;
import kd.mmc.fmm.common.util.MMCUtils;

public class ProcessRouteSaveValidator extends AbstractValidator {

    private final static Log logger = LogFactory.getLog(ProcessRouteSaveValidator.class);
    /**
     * 主序列
     */
    private static final String MAIN_PROSEQ = "1";

    /**
     * 校验处理
     */
    @Override
    public void validate() {
        /* ------------------ 分录增删校验相关 ------------------ */
        // 修改行的主键集合
        Set<Long> routeIDSet = new HashSet<>(16);
        // 修改行中各序列点(包含子集序列)的ID值
        Set<Long> processEntryIdSet = new HashSet<>(16);

        // Each data entity is one route in the batch; routeIDSet and processEntryIdSet collect
        // values across all of them so the deletion check after the loop needs only a single
        // query.
        int n = this.dataEntities.length;
        for (int i = 0; i < n; ++i) {
            DynamicObject entity = this.dataEntities[i].getDataEntity();
            //是否是工程变更的路线
            boolean isEcoRoute = isEcoRoute(entity);
            DynamicObjectCollection entryCol = entity.getDynamicObjectCollection("processentry");
            // 编码
            String routeNumber = MMCUtils.getDynamicObjectStringData(entity, "number");
            //计量单位
            DynamicObject unitDO = MMCUtils.getDynamicObjectDynamicObjectData(entity, "unit");

            // The header unit key is passed into checkOptionInfo, where each process entry's head
            // unit is compared against it.
            long unitPKValue = MMCUtils.getDynamicObjectPK(unitDO);
            //产品类型
            String processType = MMCUtils.getDynamicObjectStringData(entity, "processtype", "");

            // 物料基本单位与计量单位是否一致
            if ("A".equals(processType)) {
                //产品
                DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(entity, "material");
                //产品基本单位
                DynamicObject materialUnitDO = MMCUtils.getDynamicObjectDynamicObjectData(materialDO, "baseunit");

                // Both units must be present. The error fires when at least one key is positive
                // and the two differ: unit 100 against base unit 200 fails, while 0 against 0
                // passes.
                if (unitDO != null && materialUnitDO != null) {
                    long materiaPKValue = MMCUtils.getDynamicObjectPK(materialUnitDO);
                    if ((unitPKValue > 0 || materiaPKValue > 0) && unitPKValue != materiaPKValue) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("物料基本单位与基本信息页签“计量单位”不一致，请修改。", "ProcessRouteSaveValidator_10", "mmc-fmm-opplugin", new Object[0]));
                    }
                }
            }

            // 入库点明细组，用以校验每一行是否重叠
            List<DynamicObject> storageEntries = new ArrayList<>(16);
            // 避免多次循环，定义一个map用来做需要判断的校验集合
            // String：父序列  Map<String, List<DynamicObject>: 工序号 -> 对象
            Map<String, Map<String, List<DynamicObject>>> parentMap = new HashMap<>(16);
            //子序列中工序重复校验，用来做需要判断的校验集合
            //String:父序列  Set<String> 工序号
            Map<String, Set<String>> processOperationNoMap = new HashMap<>(4);

            logger.info("开始记录数据");
            // 处理路线明细-工艺序列
            for (DynamicObject processEntry : entryCol) {
                // 入库点检测，用于校验
                if (processEntry.getBoolean("storagepoint")) {
                    // Storage-point entries are set aside so their validity ranges can be compared
                    // pairwise after all entries have been processed.
                    storageEntries.add(processEntry);
                }
                // 处理工序信息
                this.handleOptionInfo(processEntry);
                // 校验工序信息
                this.checkOptionInfo(this.dataEntities[i], processEntry, unitPKValue, parentMap, processOperationNoMap);

                // 记录本次保存的工序分录ID
                if (processEntry.getPkValue() != null) {
                    // Entries that still exist in this save are recorded here. Stored entries of
                    // these routes whose ids are absent from this set are the ones being deleted.
                    processEntryIdSet.add((Long) processEntry.getPkValue());
                }
            }

            // 校验同一父序列，工序号重复时 --- 生效和失效时间不能重叠
            if (!isEcoRoute) {
                // Duplicate operation numbers with overlapping dates are only checked on ordinary
                // routes, not on engineering-change routes.
                this.checkRepeatOptionNo(this.dataEntities[i], routeNumber, parentMap);
            }

            //序列校验
            this.checkManyProcess(dataEntities[i], i, processOperationNoMap);

            // 入库点里的有效时间之间不可重叠
            int size = storageEntries.size();
            if (size > 1 && !isEcoRoute) {
                // The loop compares each unordered pair once: with three storage points it checks
                // (0,1), (0,2) and (1,2). Every overlapping pair adds its own error, so the same
                // message can appear several times.
                for (int j = 0; j < size; j++) {
                    DynamicObject processEntry = storageEntries.get(j);
                    Date entryvaliddate = processEntry.getDate("entryvaliddate");
                    Date entryinvaliddate = processEntry.getDate("entryinvaliddate");
                    // The last element has no later partner to compare with, so the outer loop
                    // stops there.
                    if (j == size - 1) {
                        break;
                    }
                    for (int k = j + 1; k < size; k++) {
                        DynamicObject otherEntry = storageEntries.get(k);
                        Date entryvaliddate2 = otherEntry.getDate("entryvaliddate");
                        Date entryinvaliddate2 = otherEntry.getDate("entryinvaliddate");
                        // 入库点只在同一条路线的时候，两个两个进行比
                        if (DateCommonUtils.DateIsUnion(entryvaliddate, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
                            this.addErrorMessage(this.dataEntities[i],
                                    String.format(ResManager.loadKDString(
                                            "工艺路线%1$s，在生效时间和失效时间区间重叠内入库点不唯一，请修改。",
                                            "ProcessRouteSaveValidator_2", "mmc-fmm-opplugin", new Object[0]), routeNumber));
                        }
                    }
                }

            }

            // 非工程变更路线记录其ID
            Long routeId = entity.getLong("id"); // 工艺路线ID
            // Only ordinary routes that already have a stored id take part in the deletion check;
            // a new route with id 0 has no stored entries to lose.
            if (routeId != null && !routeId.equals(0L) && !isEcoRoute) {
                routeIDSet.add(routeId);
            }
        }

        if (!routeIDSet.isEmpty()) {
            Set<Long> existsRouteIDSet = new HashSet<>(16); // 已经存在变更单维护信息的工艺路线ID集合
            // The filter selects stored entries of the saved routes that are not among the entry
            // ids kept in this batch, meaning the entries that are being removed.
            QFilter qfilter = new QFilter("id", "in", routeIDSet);
            // 除本次修改以外，查询数据库中是否还存在其他变更数据
            qfilter.and(new QFilter("processentry.id", "not in", processEntryIdSet));

            // Queries the stored route data, aliasing each entry's change-order id as entryecnid,
            // and returns one row per matching entry.
            DynamicObjectCollection routes = QueryServiceHelper.query("pdm_route",
                    "id,processentry.entryecnid entryecnid",
                    new QFilter[]{qfilter});
            if (routes != null && !routes.isEmpty()) {
                for (DynamicObject route : routes) {
                    Long routeId = route.getLong("id");
                    Long ecnId = route.getLong("entryecnid");
                    // A removed entry blocks the save only if it carries a non-zero change-order
                    // id; removed entries without one are allowed.
                    if (ecnId != null && !ecnId.equals(0L)) {
                        existsRouteIDSet.add(routeId);
                    }
                }
            }

            // 给出工艺路线维护工程变更单信息的错误提示
            if (!existsRouteIDSet.isEmpty()) {
                int routeCount = this.dataEntities.length;
                // Errors are attached by matching each entity's id against the blocked set, so
                // every entity in the batch with that id receives the message.
                for (int i = 0; i < routeCount; i++) {
                    DynamicObject route = dataEntities[i].getDataEntity();
                    Long routeId = route.getLong("id");
                    if (existsRouteIDSet.contains(routeId)) {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                                        "工艺路线“%1$s”的工序信息分录已经存在工程变更维护数据，不允许进行分录删除操作。",
                                        "ProcessRouteSaveValidator_3", "mmc-fmm-opplugin",
                                        new Object[0]),
                                route.getString("number")));
                    }
                }
            }
        }
    }

    /**
     * 工序活动校验
     * 【工序明细】中的工序活动页签中活动、标准公式、工时/定额公式对应的“工序阶段”必须是一致的
     *
     * @param processEntry 工序明细行
     * @return 错误信息列表
     */
    public List<String> checkOpFormula(DynamicObject processEntry) {
        // Returns one message per activity row whose stages differ, and an empty list for a null
        // entry; the caller adds each message as an error.
        List<String> resultStrList = new ArrayList<>(4);
        if (processEntry == null) {
            return resultStrList;
        }
        String entryParent = processEntry.getString("parent");
        String entryOperationno = processEntry.getString("operationno");

        DynamicObjectCollection actEntryCol = processEntry.getDynamicObjectCollection("actentryentity");
        //工序活动
        for (DynamicObject actEntry : actEntryCol) {

            //活动
            DynamicObject activityDO = MMCUtils.getDynamicObjectDynamicObjectData(actEntry, "activity");
            //活动工序阶段
            String activeStageStr = "";
            // A missing activity or formula leaves its stage as the empty string, so a row with
            // neither an activity nor formulas passes, while activity stage X with no report
            // formula fails because "" differs from X.
            if (activityDO != null) {
                activeStageStr = MMCUtils.getDynamicObjectStringData(activityDO, "processstage");
            }
            //标准 数量公式
            DynamicObject standardFormulaDO = MMCUtils.getDynamicObjectDynamicObjectData(actEntry, "standardformula");
            //标准公式 阶段
            String standardFormulaStageStr = "";
            if (standardFormulaDO != null) {
                standardFormulaStageStr = MMCUtils.getDynamicObjectStringData(standardFormulaDO, "processstage");
            }
            //申报 数量公式
            DynamicObject reportFormulaDO = MMCUtils.getDynamicObjectDynamicObjectData(actEntry, "standardformula1");

            //申报公式 阶段
            String reportFormulaStageStr = "";
            if (reportFormulaDO != null) {
                reportFormulaStageStr = MMCUtils.getDynamicObjectStringData(reportFormulaDO, "processstage");
            }

            // The row passes only when all three stages are equal.
            if (activeStageStr.equals(standardFormulaStageStr)
                    && activeStageStr.equals(reportFormulaStageStr)) {
                // 工序活动工序阶段=标准公式工序阶段=申报公式工序阶段，校验通过
                continue;
            }
            String resultStr = String.format(ResManager.loadKDString(
                    "工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行，工序活动与标准公式的工序阶段不一致。", "ProcessRouteSaveValidator_11", "mmc-fmm-opplugin",
                    new Object[]{}
            ), entryParent, entryOperationno, actEntry.get("seq"));
            resultStrList.add(resultStr);
        }
        return resultStrList;

    }

    /**
     * Runs once per process entry. It performs the unit and machining-type checks and registers
     * the entry in both grouping maps; a null parentMap returns before anything is checked.
     */
    public void checkOptionInfo(ExtendedDataEntity dataEntity, DynamicObject processEntry, long unitPKValue,
                                Map<String, Map<String, List<DynamicObject>>> parentMap,
                                Map<String, Set<String>> processOperationNoMap) {
        if (dataEntity == null || processEntry == null || parentMap == null) {
            return;
        }

        //分录计量单位
        DynamicObject headunitDO = MMCUtils.getDynamicObjectDynamicObjectData(processEntry, "headunit");
        long headUnitPkValue = MMCUtils.getDynamicObjectPK(headunitDO);
        // 分录计量单位与基本信息页签计量单位一致
        if ((unitPKValue > 0 || headUnitPkValue > 0) && unitPKValue != headUnitPkValue) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("基本信息页签“计量单位”与工序明细“表头单位”不一致，请修改。",
                            "ProcessRouteSaveValidator_12", "mmc-fmm-opplugin", new Object[0]));
        }

        //加工类型
        String machTypeStr = MMCUtils.getDynamicObjectStringData(processEntry, "machiningtype");
        //工序控制策略
        DynamicObject opCtrlStrateDO = MMCUtils.getDynamicObjectDynamicObjectData(processEntry, "oprctrlstrategy");
        //活动模式
        String promodeStr = MMCUtils.getDynamicObjectStringData(opCtrlStrateDO, "promode");

        //有两个都不为空时，加工类型应该与工序控制策略的活动模式一致
        if (StringUtils.isNotEmpty(machTypeStr) && StringUtils.isNotEmpty(promodeStr)
                && !StringUtils.equals(machTypeStr, promodeStr)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("“加工类型”与工序控制策略对应的加工类型不一致，请修改。",
                            "ProcessRouteSaveValidator_13", "mmc-fmm-opplugin", new Object[0]));
        }

        //父序列
        String parentStr = MMCUtils.getDynamicObjectStringData(processEntry, "parent");
        //工序序号
        String opNoStr = MMCUtils.getDynamicObjectStringData(processEntry, "operationno");

        // Get-or-create for the nested map. Putting both levels back on every call stores any
        // newly created map; entries sharing a parent and operation number end up in one list.
        Map<String, List<DynamicObject>> opNoMap = parentMap.get(parentStr);
        if (opNoMap == null) {
            opNoMap = new HashMap<>(16);
        }
        List<DynamicObject> entryList = opNoMap.get(opNoStr);
        if (entryList == null) {
            entryList = new ArrayList<>(16);
        }
        entryList.add(processEntry);
        opNoMap.put(opNoStr, entryList);
        parentMap.put(parentStr, opNoMap);

        // 工序活动阶段=标准公式阶段=申报公式阶段
        List<String> checStrList = this.checkOpFormula(processEntry);
        if (checStrList != null && !checStrList.isEmpty()) {
            for (String message : checStrList) {
                this.addErrorMessage(dataEntity, message);
            }
        }

        // Without processOperationNoMap, the parent-to-operation index is not built, and
        // checkManyProcess then skips its input/output checks.
        if (processOperationNoMap == null) {
            return;
        }
        //父序列包含的工序
        Set<String> optionNoSet = processOperationNoMap.get(parentStr);
        if (optionNoSet == null) {
            optionNoSet = new HashSet<>(2);
            optionNoSet.add(opNoStr);
        } else {
            optionNoSet.add(opNoStr);
        }
        processOperationNoMap.put(parentStr, optionNoSet);

    }

    /**
     * 校验同一父序列下，是否存在重复的工序号，且工序生效、失效时间 是否有重叠
     *
     * @param dataEntity  数据实体
     * @param routeNumber 工艺路线编码
     * @param parentMap   以父序列 -> 工序号 -> 对象 的顺序存放
     */
    public void checkRepeatOptionNo(ExtendedDataEntity dataEntity, String routeNumber, Map<String, Map<String, List<DynamicObject>>> parentMap) {
        // Only lists with two or more entries are compared. For example, two entries under parent
        // "1" with operation "10" are compared once, and an overlapping date range yields one
        // error naming the route, the parent and the operation.
        if (dataEntity == null || parentMap == null) {
            return;
        }
        Set<Map.Entry<String, Map<String, List<DynamicObject>>>> entries = parentMap.entrySet();

        for (Map.Entry<String, Map<String, List<DynamicObject>>> parentMapEntry : entries) {
            String parentStr = parentMapEntry.getKey();
            Map<String, List<DynamicObject>> opNoMap = parentMapEntry.getValue();
            Set<Map.Entry<String, List<DynamicObject>>> opNoEntries = opNoMap.entrySet();
            for (Map.Entry<String, List<DynamicObject>> opNoMapEntry : opNoEntries) {
                List<DynamicObject> entryList = opNoMapEntry.getValue();

                int size = entryList.size();
                if (size > 1) {
                    for (int i = 0; i < size; i++) {
                        DynamicObject processEntry = entryList.get(i);
                        Date entryvaliddate = processEntry.getDate("entryvaliddate");
                        Date entryinvaliddate = processEntry.getDate("entryinvaliddate");

                        if (i == size - 1) {
                            break;
                        }
                        for (int j = i + 1; j < size; j++) {
                            DynamicObject otherEntry = entryList.get(j);
                            Date entryvaliddate2 = otherEntry.getDate("entryvaliddate");
                            Date entryinvaliddate2 = otherEntry.getDate("entryinvaliddate");
                            if (DateCommonUtils.DateIsUnion(entryvaliddate, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
                                String opNoStr = opNoMapEntry.getKey();
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "工艺路线“%1$s”，工序序列“%2$s”，存在相同的工序号“%3$s”，生效时间和失效时间区间重叠，请修改。",
                                                "ProcessRouteSaveValidator_14", "mmc-fmm-opplugin", new Object[0]), routeNumber, parentStr, opNoStr));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验多条工序序列
     */
    public void checkManyProcess(ExtendedDataEntity dataEntity, int row, Map<String, Set<String>> processOperationNoMap) {
        if (dataEntity == null) {
            return;
        }
        // Validates the sequence rows in "entryentity" against each other and against the
        // operations registered by checkOptionInfo.
        DynamicObject routeDO = dataEntity.getDataEntity();
        //路线编码
        String routeNumber = routeDO.getString("number");

        DynamicObjectCollection proListDOC = routeDO.getDynamicObjectCollection("entryentity");
        if (proListDOC == null) {
            return;
        }
        Map<String, Integer> proSeqMap = new HashMap<>(4);

        // An AtomicBoolean is used because the forEach lambda below cannot assign a local
        // variable.
        AtomicBoolean mainProFlag = new AtomicBoolean(false);
        // key: 工序序列值 value:工序序列类型
        Map<String, String> proTypeMap = new HashMap<>(2);
        // The first pass maps sequence value to type so a reference resolves whatever its row
        // position. Blank values are skipped, and if a value repeats, the later row's type wins.
        for (DynamicObject rowDo : proListDOC) {
            String processSeq = rowDo.getString("processseq");
            String proType = rowDo.getString("processseqtype");
            if (StringUtils.isNotEmpty(processSeq)) {
                proTypeMap.put(processSeq, proType);
            }

        }

        proListDOC.stream().forEach(rowDO -> {
            int seq = rowDO.getInt("seq");
            String processSeqValue = rowDO.getString("processseq");
            String proTypeValue = rowDO.getString("processseqtype");
            // A row is the main sequence only when its type is "A" and its number is "1". The next
            // two checks flag a row that has just one of these two properties.
            if (StringUtils.equals(MAIN_PROSEQ, processSeqValue)
                    && StringUtils.equals("A", proTypeValue)) {
                mainProFlag.set(true);
            }
            if (StringUtils.equals("A", proTypeValue)
                    && !StringUtils.equals(MAIN_PROSEQ,
                    processSeqValue)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("主序列序列号固定为“1”，请修改。", "ProcessRouteSaveValidator_7", "mmc-fmm-opplugin", new Object[0]));
            }
            if (!StringUtils.equals("A", proTypeValue) && StringUtils.equals(MAIN_PROSEQ,
                    processSeqValue)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("主序列序列号固定为“1”，请修改。", "ProcessRouteSaveValidator_7", "mmc-fmm-opplugin", new Object[0]));
            }

            //序列号相同时的判断
            if (proSeqMap.containsKey(processSeqValue)) {
                int pre = proSeqMap.get(processSeqValue);
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行序列号重复。", "ProcessRouteSaveValidator_18", "mmc-fmm-opplugin",
                                new Object[0]), pre, seq));
            } else {
                proSeqMap.put(processSeqValue, seq);
            }

            // Any row that is neither sequence "1" nor type "A" must reference a sequence number
            // present in proTypeMap.
            String reference = rowDO.getString("reference");
            // 主序列不校验
            if (!StringUtils.equals(MAIN_PROSEQ, processSeqValue)
                    && !StringUtils.equals("A", proTypeValue) && !proTypeMap.containsKey(reference)) {
                //序列的参照序列不存在
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString(
                                "序列“%1$s”的参照序列“%2$s”不存在。", "ProcessRouteSaveValidator_20", "mmc-fmm-opplugin",
                                new Object[0]),
                        processSeqValue, reference));
            }

            // A reference that resolves to a type-"B" sequence is rejected; a missing or
            // unresolved reference yields null and does not trigger this error.
            String processTypeValue = proTypeMap.get(reference);
            //参照序列不能是并行序列
            if (StringUtils.equals("B", processTypeValue)) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("序列%s为并行序列，不可作为参照序列，请修改。", "ProcessRouteSaveValidator_21", "mmc-fmm-opplugin", new Object[0]),
                        reference));
            }

            //工程变更不校验
            if (!isEcoRoute(routeDO) && processOperationNoMap != null) {
                //判断参考工序中是否有转出工序
                Set<String> optionNoSet = processOperationNoMap.get(reference);
                // When the reference sequence has registered operations, the row's output
                // operation must be one of them; when it has none, the null set skips both checks.
                String output = rowDO.getString("output");

                if (optionNoSet != null && !optionNoSet.contains(output)) {
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("工艺路线“%1$s”，工序序列“%2$s”的参照序列“%3$s”中工序“%4$s”不存在，请修改转出工序。",
                                            "ProcessRouteSaveValidator_16", "mmc-fmm-opplugin",
                                            new Object[0]),
                            routeNumber, processSeqValue, reference, output));
                }
                //判断参考工序中是否有转入工序
                String input = rowDO.getString("input");
                // The input operation is checked against the same reference set and produces its
                // own separate error.
                if (optionNoSet != null && !optionNoSet.contains(input)) {
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("工艺路线“%1$s”，工序序列“%2$s”的参照序列“%3$s”中工序“%4$s”不存在，请修改转入工序。",
                                            "ProcessRouteSaveValidator_17", "mmc-fmm-opplugin",
                                            new Object[0]),
                            routeNumber, processSeqValue, reference, input));
                }

            }
        });

        //判断是否存在主序列
        if (!mainProFlag.get()) {
            this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("工艺路线“%s”，必须录入主序列，请修改。",
                            "ProcessRouteSaveValidator_9", "mmc-fmm-opplugin", new Object[0]),
                    routeNumber));
        }
    }


    /**
     * 处理工序信息（生产车间为空时，带出工作中心的车间）
     *
     * @param processEntry 工序明细行
     */
    public void handleOptionInfo(DynamicObject processEntry) {

        // Copies the work center's workshop into productionworkshop only when that field is empty
        // and the work center supplies one; an existing value is left unchanged.
        if (processEntry == null) {
            return;
        }

        DynamicObject workCenterDO = MMCUtils.getDynamicObjectDynamicObjectData(processEntry, "workcenter");

        // 生产车间
        DynamicObject productWorkshopDO = MMCUtils.getDynamicObjectDynamicObjectData(processEntry, "productionworkshop");
        if (productWorkshopDO == null) {
            // 生产车间没值，去带出关联工作中心的车间数据
            DynamicObject workshop = MMCUtils.getDynamicObjectDynamicObjectData(workCenterDO, "workshop");
            if (workshop != null) {
                processEntry.set("productionworkshop", workshop);
            }
        }
    }

    /**
     * 是否是工程变更路线
     */
    public boolean isEcoRoute(DynamicObject route) {
        // Decides by the entity type name alone; the route passed in must not be null.
        return "pdm_ecoroute".equals(route.getDataEntityType().getName());
    }
}
