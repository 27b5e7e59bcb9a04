/*
 * Prepares lookup data for a route (pdm_route) batch import, then cleans the routes the import has
 * saved. resolveExcel clears the lookup maps held on RouteConst and this instance's two strategy
 * sets, reads every uploaded workbook through readExcel, and only then hands over to the
 * platform's own parsing. readExcel gathers key column values from every sheet and runs one bulk
 * query per kind of base data to fill those maps. After the platform save, save reloads the routes
 * that saved successfully and clears references that are not enabled, status "C" base data for the
 * entry's organisation. It also clears formula and sequence fields that no longer match, then
 * writes the routes back.
 */
package kd.mmc.fmm.opplugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.fmm.common.constants.RouteConst;
import kd.mmc.fmm.common.util.MMCUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 工艺路线导入：读取多Sheet的excel（第3行为列名，第5行起为数据），预先查询相关基础资料，保存后清理不合法的引用数据
 */
public class RouteImportOp extends BatchImportPlugin implements IImportDataPlugin {
    //存放工作中心取的工序方案编码
    public final Set<String> activeOpStNumberStSet = new HashSet<>(32);
    //存放工作中心取的工序方案名称
    public final Set<String> activeOpStNameStSet = new HashSet<>(32);

    /**
     * Class-wide logger; resolveExcel writes every read failure here, whatever is shown in the
     * import log.
     */
    private static Log logger = LogFactory.getLog(RouteImportOp.class);

    /**
     * 是否为真
     */
    public static boolean isTrue(Object val) {
        // A null value is false. A Boolean is unboxed. Any other value is compared through its
        // string form, so "TRUE", "true" and the Integer 1 give true, while "yes", "0" and 2 give
        // false.
        if (val == null) {
            return false;
        }
        if (val instanceof Boolean) {
            return (boolean) val;
        }
        // String.valueOf lets numbers and other objects take the same text test, so an Integer 1
        // matches the "1" literal.
        String literal = String.valueOf(val);
        if ("true".equalsIgnoreCase(literal) || "1".equals(literal)) {
            return true;
        }
        return false;
    }

    /**
     * Runs before the platform's own parsing so the maps on RouteConst are filled when later
     * import code reads them. One failing file is logged and recorded empty, and the loop goes on
     * to the next URL.
     */
    @Override
    protected void resolveExcel() {
        // 获取上传的附件文件服务
        FileService service = FileServiceFactory.getAttachmentFileService();
        // One URL per uploaded file; each is opened through the attachment file service.
        Iterator<String> urlIterator = ctx.getAllUrls().iterator();

        // 初始化变量
        RouteConst.operatDescMap.clear();
        // These maps live on RouteConst rather than on this instance, so they are emptied here on
        // every run; otherwise values from an earlier import would still be found. They are
        // cleared once before the loop, so when several files are uploaded their lookups add up in
        // the same maps.
        RouteConst.machTypeMap.clear();
        RouteConst.materialUnitMap.clear();
        RouteConst.operatActiveMap.clear();
        RouteConst.columnMap.clear();
        RouteConst.routeVerMap.clear();
        RouteConst.existRoute.clear();
        RouteConst.existEcnRoute.clear();
        // The two instance sets are filled as a side effect of getBaseData for work centres and
        // must start empty for each run as well.
        activeOpStNumberStSet.clear();
        activeOpStNameStSet.clear();
        while (urlIterator.hasNext()) {
            String url = urlIterator.next();
            // The stream is closed in the finally block below whether readExcel succeeds or
            // throws.
            InputStream in = service.getInputStream(url);
            try {
                readExcel(in);
            } catch (Exception e) {
                logger.error(e);
                // The system parameter decides whether the full exception goes to this file's
                // import log or only a message.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    ctx.getLogger(url).log(0, e);
                }
                else {
                    // The exception's own message is shown only when it is a KDBizException,
                    // such as the wrapped read failure from readExcel. Anything else gets a
                    // generic message.
                    String importErrMsg = e instanceof KDBizException ? e.getMessage() :
                            ResManager.loadKDString("解析异常，请查日志分析", "RouteImportOp_0",
                                    "mmc-fmm-opplugin");
                    ctx.getLogger(url).log(0, importErrMsg);
                }
                // Records an empty bill data entry under this URL, so the failed file still has an
                // entry in the import context.
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                try {
                    // A failure to close is only logged at info level, so it never hides the
                    // result of the read.
                    in.close();
                } catch (IOException e1) {
                    logger.info("输入流关闭异常" + e1.getMessage());
                }
            }

        }
        // The platform parsing runs after all files have been read, so the lookup maps already
        // hold the values from every file.
        super.resolveExcel();
    }

    /**
     * Reads the platform parameter named ProcessRouteMaxByteSize; readExcel uses it only when it
     * is above zero.
     */
    public int getMaxSize() {
        return PdmParamSetHelper.getIntParamValue("ProcessRouteMaxByteSize");
    }

    /**
     * 读取Excel
     */
    public void readExcel(InputStream inputStream) {
        // Declared outside the try so the finally block can close the workbook even when opening
        // it fails; closeQuietly accepts the null left in that case.
        XSSFWorkbook xssfWorkbook = null;
        try {
            int maxByteArraySize = getMaxSize();
            // Zero or a negative value leaves POI's own byte array limit unchanged. A positive
            // value raises the limit so that large workbooks can be opened; the setting is a
            // static POI setting, so it also applies to later workbook reads in the same process.
            if (maxByteArraySize > 0) {
                IOUtils.setByteArrayMaxOverride(maxByteArraySize);
            }
            xssfWorkbook = new XSSFWorkbook(inputStream);
            int number = xssfWorkbook.getNumberOfSheets();
            // 存放各关键列在所有Sheet中的取值
            Set<String> opNumberInfoSet = new HashSet<>(64);
            Set<String> opNameInfoSet = new HashSet<>(64);
            Set<String> opStNumberInfoSet = new HashSet<>(64);
            Set<String> opStNameInfoSet = new HashSet<>(64);
            Set<String> materNumberInfoSet = new HashSet<>(64);
            Set<String> materNameInfoSet = new HashSet<>(64);
            Set<String> workInfoNumberSet = new HashSet<>(64);
            Set<String> workInfoNameSet = new HashSet<>(64);
            Set<String> createOrgNumberInfoSet = new HashSet<>(64);
            Set<String> createOrgNameInfoSet = new HashSet<>(64);
            Set<String> routeNumberInfoSet = new HashSet<>(64);
            Set<String> routeNameInfoSet = new HashSet<>(64);
            // These sets record which suffix, "number" or "name", the header used for each
            // reference column. They are shared by all sheets, so a "number" header on any sheet
            // makes the later query filter by number.
            Set<String> createOrgColName = new HashSet<>(2);
            Set<String> opColName = new HashSet<>(2);
            Set<String> materialColName = new HashSet<>(2);
            Set<String> workColName = new HashSet<>(2);
            Set<String> opStColName = new HashSet<>(2);
            // Every sheet is read the same way, so a workbook may split its data across several
            // sheets that each carry their own header row.
            for (int i = 0; i < number; i++) {
                XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(i);
                int rownum = xssfSheet.getPhysicalNumberOfRows();
                // getPhysicalNumberOfRows counts only rows that exist in the file. Four or fewer
                // means the sheet has no row beyond the header block, so it is skipped.
                if (rownum <= 4) {
                    continue;
                }
                // 获取单元格值 所在行 第三行 为列名
                XSSFRow columnRow = xssfSheet.getRow(2);
                // getLastCellNum is one past the last cell index, so the loop below visits every
                // header cell; missing cells are skipped.
                short lastCellNum = columnRow.getLastCellNum();
                // Column positions are kept per sheet because each sheet may order its columns
                // differently. A set allows several columns of the same kind, such as the three
                // language variants of the route name.
                Set<Integer> opNumberIndex = new HashSet<>(2);
                Set<Integer> opNameIndex = new HashSet<>(2);
                Set<Integer> opStNumberIndex = new HashSet<>(2);
                Set<Integer> opStNameIndex = new HashSet<>(2);
                Set<Integer> materNumberIndex = new HashSet<>(2);
                Set<Integer> materNameIndex = new HashSet<>(2);
                Set<Integer> workNumberIndex = new HashSet<>(2);
                Set<Integer> workNameIndex = new HashSet<>(2);
                Set<Integer> createOrgNumberIndex = new HashSet<>(2);
                Set<Integer> createOrgNameIndex = new HashSet<>(2);
                // The unit column sets are created per sheet. Each sheet's loop then replaces the
                // "unit", "headunit" and "operationunit" entries of columnMap, so those entries
                // describe the last sheet that has data, while the other entries are shared sets
                // built from all sheets.
                Set<String> unitColName = new HashSet<>(2);
                Set<String> headUnitColName = new HashSet<>(2);
                Set<String> optionUnitColName = new HashSet<>(2);
                Set<Integer> routeNumberIndex = new HashSet<>(2);
                Set<Integer> routeNameIndex = new HashSet<>(2);
                // 获取关键列名行信息 createorg.number,operation.number,workcenter.number
                for (int cellIndex = 0; cellIndex < lastCellNum; cellIndex++) {
                    XSSFCell cell = columnRow.getCell(cellIndex);
                    if (cell == null) {
                        continue;
                    }
                    String columnName = cell.getStringCellValue();
                    // Matching is on the exact key text; any other column falls to the default
                    // branch and is ignored here.
                    switch (columnName) {
                        // The bare "number" and "name.*" columns belong to the route itself and
                        // feed the check for routes that already exist.
                        case "number":
                            routeNumberIndex.add(cellIndex);
                            break;
                        case "name.zh_CN":
                        case "name.en_US":
                        case "name.zh_TW":
                            routeNameIndex.add(cellIndex);
                            break;
                        // 创建组织编码
                        case "createorg.number":
                            // The substring keeps the text after the first dot, so
                            // "createorg.number" adds "number" and "createorg.name" adds "name".
                            createOrgColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            createOrgNumberIndex.add(cellIndex);
                            break;
                        // 创建组织名称
                        case "createorg.name":
                            createOrgNameIndex.add(cellIndex);
                            createOrgColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 工序编码
                        case "operation.number":
                            opNumberIndex.add(cellIndex);
                            opColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 工序名称
                        case "operation.name":
                            opNameIndex.add(cellIndex);
                            opColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 工序方案编码
                        case "oprctrlstrategy.number":
                            opStNumberIndex.add(cellIndex);
                            opStColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 工序方案名称
                        case "oprctrlstrategy.name":
                            opStNameIndex.add(cellIndex);
                            opStColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 物料编码
                        case "material.number":
                            materNumberIndex.add(cellIndex);
                            materialColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 物料名称
                        case "material.name":
                            materNameIndex.add(cellIndex);
                            materialColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 工作中心编码
                        case "workcenter.number":
                            workNumberIndex.add(cellIndex);
                            workColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 工作中心名称
                        case "workcenter.name":
                            workNameIndex.add(cellIndex);
                            workColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 单位
                        case "unit.number":
                        case "unit.name":
                            unitColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 表头单位
                        case "headunit.number":
                        case "headunit.name":
                            headUnitColName.add(columnName.substring(columnName.indexOf(".") + 1,
                                    columnName.length()));
                            break;
                        // 运算单位
                        case "operationunit.number":
                        case "operationunit.name":
                            optionUnitColName.add(columnName.substring(columnName
                                    .indexOf(".") + 1, columnName.length()));
                            break;
                        default:
                    }

                }
                // columnMap tells later import code whether each reference column was given by
                // number or by name.
                RouteConst.columnMap.put("unit", unitColName);
                RouteConst.columnMap.put("headunit", headUnitColName);
                RouteConst.columnMap.put("operationunit", optionUnitColName);
                RouteConst.columnMap.put("material", materialColName);
                RouteConst.columnMap.put("operation", opColName);
                RouteConst.columnMap.put("oprctrlstrategy", opStColName);
                RouteConst.columnMap.put("workcenter", workColName);
                // 跳过前四行取值，遍历查询相关信息的实体
                for (int row = 4; row < rownum; row++) {
                    XSSFRow rowInfo = xssfSheet.getRow(row);
                    if (rowInfo == null) {
                        continue;
                    }
                    // Each getMapInfo call returns the values found in this row at the recorded
                    // column positions; a sheet without that column gives an empty set and adds
                    // nothing.
                    opNumberInfoSet.addAll(getMapInfo(opNumberIndex, rowInfo));
                    opNameInfoSet.addAll(getMapInfo(opNameIndex, rowInfo));
                    opStNumberInfoSet.addAll(getMapInfo(opStNumberIndex, rowInfo));
                    opStNameInfoSet.addAll(getMapInfo(opStNameIndex, rowInfo));
                    materNumberInfoSet.addAll(getMapInfo(materNumberIndex, rowInfo));
                    materNameInfoSet.addAll(getMapInfo(materNameIndex, rowInfo));
                    workInfoNumberSet.addAll(getMapInfo(workNumberIndex, rowInfo));
                    workInfoNameSet.addAll(getMapInfo(workNameIndex, rowInfo));
                    createOrgNumberInfoSet.addAll(getMapInfo(createOrgNumberIndex, rowInfo));
                    createOrgNameInfoSet.addAll(getMapInfo(createOrgNameIndex, rowInfo));
                    // Route numbers and names are collected by their own rule: the name is used
                    // only when the row has no route number.
                    getRouteCellInfo(routeNumberInfoSet, routeNameInfoSet, routeNumberIndex,
                            routeNameIndex, rowInfo);
                }
            }
            // 查询组织
            // 根据组织编码或组织名称查询 组织实体，生成key= 组织编码或组织名称 ， value =组织ID
            List<QFilter> creatOrgList = new ArrayList<>(1);
            // Organisations are looked up by number when any sheet had a createorg.number column,
            // otherwise by name. When neither column exists the name branch runs with an empty
            // value set.
            String createOrgKeyStr = "number";
            if (createOrgColName.contains("number")) {
                creatOrgList.add(new QFilter("number", "in", createOrgNumberInfoSet));
                createOrgKeyStr = "number";
            } else {
                creatOrgList.add(new QFilter("name", "in", createOrgNameInfoSet));
                createOrgKeyStr = "name";
            }
            getBaseData("bos_org", creatOrgList, createOrgKeyStr, "id,number", "id");

            // 查询工序
            List<QFilter> opQFList = new ArrayList<>(1);
            // The operation map takes each operation's number, or each language text of its name,
            // to its name field.
            String opKeyStr = getQFilterKeyStr(opColName, opQFList, opNumberInfoSet, opNameInfoSet);
            RouteConst.operatDescMap.putAll(getBaseData("mpdm_workprocedure", opQFList, opKeyStr,
                    "id,number,name", "name"));
            // 查询基本单位
            // 输出物料编码/名称对应基本单位的Map
            List<QFilter> materQFList = new ArrayList<>(1);
            // The material map takes each material key to its base unit object, loaded with its
            // number and name.
            String materKeyStr = getQFilterKeyStr(materialColName, materQFList, materNumberInfoSet,
                    materNameInfoSet);
            RouteConst.materialUnitMap.putAll(getBaseData("bd_material", materQFList, materKeyStr,
                    "id,number,baseunit.number,baseunit.name", "baseunit"));
            // 查询工作中心
            // 输出工作中心 编码/名称 对应 工序活动表及工序方案
            List<QFilter> workQFList = new ArrayList<>(1);
            String workKeyStr = getQFilterKeyStr(workColName, workQFList, workInfoNumberSet,
                    workInfoNameSet);
            // Two result fields are requested, so each work centre key maps to a small map holding
            // "processactivetable" and "processstrategy". An empty activity table is left out of
            // that map. This call also fills activeOpStNumberStSet and activeOpStNameStSet, so it
            // has to run before the strategy query below.
            RouteConst.operatActiveMap.putAll(getBaseData("mpdm_workcentre", workQFList, workKeyStr,
                    "id,number,processstrategy.id,processstrategy.number"
                            + ",processstrategy.name,processstrategy.promode"
                            + ",processactivetable.processnumber"
                            + ",processactivetable.activeformula"
                            + ",processactivetable.reportformula"
                            + ",processactivetable.processqty,processactivetable.processunit"
                            + ",processactivetable.processroutecontrol", "processactivetable",
                    "processstrategy"));

            // 查询工序方案
            // 将工作中心取的信息加入到 工序方案code 和name的对应集合
            opStNumberInfoSet.addAll(activeOpStNumberStSet);
            opStNameInfoSet.addAll(activeOpStNameStSet);
            List<QFilter> opStQFList = new ArrayList<>(1);
            String opStKeyStr = getQFilterKeyStr(opStColName, opStQFList, opStNumberInfoSet,
                    opStNameInfoSet);
            // 输出工序方案 编码/名称 对应 加工模式
            RouteConst.machTypeMap.putAll(getBaseData("mpdm_proctrlstrategy", opStQFList, opStKeyStr,
                    "id,number,promode", "promode"));
            // 获取已存在的工艺路线
            RouteConst.existRoute.putAll(getRouteMap("pdm_route", routeNumberInfoSet, routeNameInfoSet));
            // 获取工艺路线实体的存在的ECN记录
            RouteConst.existEcnRoute.putAll(getExistsECNRouteMap("pdm_route", routeNumberInfoSet,
                    routeNameInfoSet));
        } catch (IOException e) {
            // Wrapping in KDBizException lets resolveExcel show this translated read failure
            // message instead of its generic parse error.
            throw new KDBizException(e, new ErrorCode("readExcel-exeption",
                    ResManager.loadKDString("读取EXCEL失败。", "RouteImportOp_1", "mmc-fmm-opplugin")));

        } finally {
            IOUtils.closeQuietly(xssfWorkbook);
        }
    }

    /**
     * 获取查询集键值字符串
     *
     * @param colName       判断数字编码名称位置
     * @param qFilters      查询集
     * @param numberInfoSet 数字编码集
     * @param nameInfoSet   名称数据集
     * @return 键值字符串
     */
    public String getQFilterKeyStr(Set<String> colName, List<QFilter> qFilters,
                                   Set<String> numberInfoSet, Set<String> nameInfoSet) {
        // With a null set or list no filter is added and "number" is returned. A "number" header
        // wins over a "name" header: for {"number","name"} the filter is on number and "number" is
        // returned, while for {"name"} alone the filter is on name and "name" is returned.
        String keyStr = "number";
        if (colName == null || qFilters == null) {
            return keyStr;
        }
        if (colName.contains("number")) {
            qFilters.add(new QFilter("number", "in", numberInfoSet));
            keyStr = "number";
        } else {
            qFilters.add(new QFilter("name", "in", nameInfoSet));
            keyStr = "name";
        }
        return keyStr;
    }

    /**
     * 根据列序号列表 判断对应行对应值
     *
     * @param sets    列序号列表
     * @param rowInfo 行信息
     * @return 对应值集合
     */
    public Set<String> getMapInfo(Set<Integer> sets, XSSFRow rowInfo) {
        // Returns a fresh set for each call, so callers can merge it straight into their own sets.
        // A null row gives an empty set.
        Set<String> valueInfo = new HashSet<>(32);
        Iterator<Integer> iterator = sets.iterator();
        if (rowInfo == null) {
            return valueInfo;
        }
        while (iterator.hasNext()) {
            Integer index = iterator.next();
            XSSFCell cell = rowInfo.getCell(index);
            // A missing cell adds nothing, but an existing cell of another type, such as a blank
            // one, adds the empty string, because cellValue starts as "".
            if (cell == null) {
                continue;
            }
            String cellValue = "";
            CellType cellType = cell.getCellType();
            // The type is compared by enum name. A numeric cell becomes plain text, a boolean
            // becomes "true" or "false", and a formula cell gives its formula text, not its
            // computed value.
            if (cellType.name().equals("STRING")) {
                cellValue = cell.getStringCellValue();
            } else if (cellType.name().equals("NUMERIC")) {
                double numericCellValue = cell.getNumericCellValue();
                // BigDecimal.valueOf with toPlainString keeps codes readable, for example 1001.0
                // gives "1001" and 1.0E10 gives "10000000000" rather than scientific notation.
                BigDecimal bigDecimal = BigDecimal.valueOf(numericCellValue);
                cellValue = bigDecimal.stripTrailingZeros().toPlainString();
            } else if (cellType.name().equals("BOOLEAN")) {
                cellValue = cell.getBooleanCellValue() + "";
            } else if (cellType.name().equals("FORMULA")) {
                cellValue = cell.getCellFormula() + "";
            }
            valueInfo.add(cellValue);
        }
        return valueInfo;
    }

    /**
     * 获取基础资料
     *
     * @param formID       实体标识
     * @param qFilterLists 过滤条件
     * @param keyField     字段key,支持多语言字段
     * @param filterField  加载的字段
     * @return 结果键值对引用，其中多个结果值放入值map，value为Object 根据入参fields获取实体中字段值
     */
    public Map<String, Object> getBaseData(String formID, List<QFilter> qFilterLists, String keyField,
                                           String filterField, String... resultFields) {
        // Status "C" and enable "1" filters are always added to the caller's filters, so disabled
        // base data, or base data in another status, never reaches a lookup map. With no result
        // fields nothing is queried and an empty map is returned.
        Map<String, Object> resultMap = new HashMap<>(32);
        List<QFilter> qFilters = new ArrayList<>(4);
        if (resultFields == null || resultFields.length <= 0) {
            return resultMap;
        }
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.addAll(qFilterLists);
        // 按字段过滤后，加载实体
        DynamicObject[] dynamicObjDOC = BusinessDataServiceHelper.load(formID,
                filterField, qFilters.toArray(new QFilter[qFilters.size()]));

        // BusinessDataServiceHelper.load fetches only the fields listed in filterField, so every
        // key and result field read below must be listed there.
        if (dynamicObjDOC == null || dynamicObjDOC.length <= 0) {
            return resultMap;
        }
        //若存在多值部分字段查询情况
        boolean multipleFlag = false;
        // One result field gives a map whose values are that field's value. Two or more give a map
        // whose values are maps from field name to value.
        if (resultFields.length > 1) {
            multipleFlag = true;
        }
        // Results go into a HashMap, so when two entities share a key, such as the same name in
        // two organisations, the one loaded later replaces the earlier.
        for (DynamicObject dynamicObj : dynamicObjDOC) {
            // 获取key值字段对象
            Object keyObj = dynamicObj.get(keyField);
            // 不存在多值字段情况
            if (!multipleFlag) {
                // 获取结果字段对象
                Object valueObj0 = dynamicObj.get(resultFields[0]);
                // 获取key的数据类型
                if (keyObj instanceof String) {
                    // An empty entry collection is not stored, so callers never see a key whose
                    // collection has no rows.
                    if (valueObj0 instanceof DynamicObjectCollection && ((DynamicObjectCollection) valueObj0).isEmpty()) {
                        continue;
                    }
                    resultMap.put(keyObj.toString(), valueObj0);
                } else if (keyObj instanceof OrmLocaleValue) {
                    OrmLocaleValue keyOrmLocal = (OrmLocaleValue) keyObj;
                    Map<String, Object> ormLocalMapValue = getOrmLocalMapValue(keyOrmLocal, valueObj0);
                    resultMap.putAll(ormLocalMapValue);
                }
            } else {
                // 存在多个结果字段情况
                Map<String, Object> valueMap = new HashMap<>(2);
                // 循环获取入参字段值
                for (int i = 0; i < resultFields.length; i++) {
                    // 获取入参字段值
                    Object valueObj = dynamicObj.get(resultFields[i]);
                    // An empty collection is left out of valueMap, so a work centre without
                    // activity rows has no "processactivetable" key at all.
                    if (valueObj instanceof DynamicObjectCollection && ((DynamicObjectCollection) valueObj).isEmpty()) {
                        continue;
                    }
                    valueMap.put(resultFields[i], valueObj);
                    // Each work centre's default process strategy is recorded in this import's sets.
                    // readExcel later merges them into the strategy query.
                    if ("processstrategy".equals(resultFields[i]) && valueObj instanceof DynamicObject) {
                        DynamicObject proStrategyDO = (DynamicObject) valueObj;
                        String number = MMCUtils.getDynamicObjectStringData(proStrategyDO, "number");
                        String name = MMCUtils.getDynamicObjectStringData(proStrategyDO, "name");
                        activeOpStNumberStSet.add(number);
                        activeOpStNameStSet.add(name);
                    }
                }
                // 获取key的数据类型
                if (keyObj instanceof String) {
                    // A String key stores the field map directly; a multilingual key stores the
                    // same map under every language text.
                    resultMap.put(keyObj.toString(), valueMap);
                } else if (keyObj instanceof OrmLocaleValue) {
                    OrmLocaleValue keyOrmLocal = (OrmLocaleValue) keyObj;
                    Map<String, Object> ormLocalMapValue = getOrmLocalMapValue(keyOrmLocal, valueMap);
                    resultMap.putAll(ormLocalMapValue);
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取多语言以value为key值键对映射
     */
    public Map<String, Object> getOrmLocalMapValue(OrmLocaleValue keyOrmLocal, Object valueObj) {
        // For a name {zh_CN: "A", en_US: "B"} the result is {"A": value, "B": value}. Languages
        // that share a text collapse into one entry, and a null name gives an empty map.
        Map<String, Object> result = new HashMap<>(4);
        if (keyOrmLocal == null) {
            return result;
        }
        Set<String> keyOrmKey = keyOrmLocal.keySet();
        Iterator<String> iterator = keyOrmKey.iterator();
        while (iterator.hasNext()) {
            // The locale code itself is not kept; only the text for that locale becomes a key.
            String key = keyOrmLocal.get(iterator.next());
            result.put(key, valueObj);
        }
        return result;
    }

    /**
     * 获取工艺路线实体已存在值
     */
    public Map<String, List<String>> getRouteMap(String pdm_route, Set<String> routeNumberInfoSet,
                                                 Set<String> routeNameInfoSet) {
        // Routes in status "C" or "B" that are enabled count as existing.
        Map<String, List<String>> resltMap = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("status", "=", "C").or(new QFilter("status", "=", "B")));
        // Number and name are combined with OR, so a route is found when either its number or its
        // name was collected from the workbook.
        qFilterList.add(new QFilter("number", "in", routeNumberInfoSet).or(
                new QFilter("name", "in", routeNameInfoSet)));
        qFilterList.add(new QFilter("enable", "=", "1"));
        DynamicObjectCollection routeDOC = QueryServiceHelper.query("pdm_route",
                "number,createorg.number", qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (routeDOC == null || routeDOC.isEmpty()) {
            return resltMap;
        }
        // Values are grouped by route number. Two routes "R1" created by organisations "O1" and
        // "O2" give R1 → [O1, O2].
        for (DynamicObject routeDO : routeDOC) {
            String key = routeDO.getString("number");
            String value = routeDO.getString("createorg.number");
            List<String> valueList;
            if (resltMap.containsKey(key)) {
                valueList = resltMap.get(key);
                valueList.add(value);
            } else {
                valueList = new ArrayList<>(2);
                valueList.add(value);
            }
            resltMap.put(key, valueList);
        }
        return resltMap;
    }

    /**
     * 获取工艺路线实体存在的ECN记录
     */
    public Map<String, List<String>> getExistsECNRouteMap(String pdm_route, Set<String> routeNumberInfoSet,
                                                          Set<String> routeNameInfoSet) {
        // Unlike getRouteMap, no status or enable filter is added here, so any route with a
        // matching change record is included whatever its state.
        Map<String, List<String>> resltMap = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(4);
        // A change record id above zero marks a process entry that carries a change record; the
        // same OR match on number or name as getRouteMap picks the routes.
        qFilterList.add(new QFilter("processentry.entryecnid", ">", 0));
        qFilterList.add(new QFilter("number", "in", routeNumberInfoSet).or(
                new QFilter("name", "in", routeNameInfoSet)));
        DynamicObjectCollection routeDOC = QueryServiceHelper.query("pdm_route",
                "number,createorg.number", qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (routeDOC == null || routeDOC.isEmpty()) {
            return resltMap;
        }
        for (DynamicObject routeDO : routeDOC) {
            String key = routeDO.getString("number");
            String value = routeDO.getString("createorg.number");
            List<String> valueList;
            if (resltMap.containsKey(key)) {
                valueList = resltMap.get(key);
                valueList.add(value);
            } else {
                valueList = new ArrayList<>(2);
                valueList.add(value);
            }
            resltMap.put(key, valueList);
        }
        return resltMap;
    }

    /**
     * 获取行数据
     */
    public void getRouteCellInfo(Set<String> routeNumberInfoSet, Set<String> routeNameInfoSet,
                                 Set<Integer> routeNumberIndex, Set<Integer> routeNameIndex,
                                 XSSFRow rowInfo) {
        // Both sets are filled in place. Number cells are read first. Name cells are read only
        // when no number cell in the row has text, so a row with number "R1" and name "X" adds
        // only "R1", while a row with an empty number and name "X" adds "X".
        if (routeNumberIndex == null && routeNameIndex == null) {
            return;
        }
        if (rowInfo == null) {
            return;
        }
        boolean exitNumber = false;
        if (routeNumberIndex != null) {
            Iterator<Integer> iterator = routeNumberIndex.iterator();
            while (iterator.hasNext()) {
                int cellIndex = iterator.next();
                XSSFCell routeNumberCell = rowInfo.getCell(cellIndex);
                String routeNumberStr = getCellValue(routeNumberCell);
                if (StringUtils.isNotEmpty(routeNumberStr)) {
                    exitNumber = true;
                }
                if (routeNumberInfoSet != null) {
                    // An empty number cell still adds "" to the number set; only the choice of
                    // whether names are read depends on a non-empty number.
                    routeNumberInfoSet.add(routeNumberStr);
                }
            }
        }
        if (!exitNumber && routeNameIndex != null) {
            Iterator<Integer> iterator = routeNameIndex.iterator();
            while (iterator.hasNext()) {
                int cellIndex = iterator.next();
                XSSFCell routeNameCell = rowInfo.getCell(cellIndex);
                String routeNameStr = getCellValue(routeNameCell);
                if (routeNameInfoSet != null) {
                    routeNameInfoSet.add(routeNameStr);
                }
            }
        }
    }

    /**
     * 获取单元格值
     */
    public String getCellValue(XSSFCell cell) {
        // Uses the same conversion as getMapInfo: a missing cell gives "", a numeric 1001.0 gives
        // "1001", and a formula cell gives its formula text.
        String cellValue = "";
        if (cell == null) {
            return cellValue;
        }
        CellType cellType = cell.getCellType();
        if (cellType.name().equals("STRING")) {
            cellValue = cell.getStringCellValue();
        } else if (cellType.name().equals("NUMERIC")) {
            double numericCellValue = cell.getNumericCellValue();
            BigDecimal bigDecimal = BigDecimal.valueOf(numericCellValue);
            cellValue = bigDecimal.stripTrailingZeros().toPlainString();
        } else if (cellType.name().equals("BOOLEAN")) {
            cellValue = cell.getBooleanCellValue() + "";
        } else if (cellType.name().equals("FORMULA")) {
            cellValue = cell.getCellFormula() + "";
        }
        return cellValue;
    }

    /**
     * The platform save runs first; the cleanup then works only on routes that it reports as
     * saved.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        // Without result data there is nothing to clean, and the platform result is returned
        // unchanged.
        if (result == null || result.getData() == null) {
            return result;
        }
        Object data = result.getData();
        List<DynamicObject> saveDatas = new ArrayList<>();
        // The result data is expected to be a list of per-row maps carrying "success" and "id";
        // any other shape skips the cleanup.
        if (data instanceof List) {
            List<Object> dataList = (List<Object>) data;
            List<DynamicObject> retData = checkFields(dataList);
            if (retData != null && !retData.isEmpty()) {
                saveDatas.addAll(retData);
            }
        }
        // The cleaned routes are written in one update call, while the returned result is still
        // the platform's own, so row messages do not change.
        SaveServiceHelper.update(saveDatas.toArray(new DynamicObject[saveDatas.size()]));
        return result;
    }

    /**
     * Lists every route and entry field that clearIllegalData reads or clears, so routes loaded
     * with this list can be changed and written back with those fields.
     */
    private String getSelectFields() {
        return "material,auxproperty,processtype,routeversion,materialgroup"
                + ",processentry.workcenter,processentry.parent,processentry.actentryentity.id"
                + ",activity,operationno,standardformula,standardformula1"
                + ",processentry.productionorg,processentry.productionworkshop"
                + ",processentry.operation,processentry.oprctrlstrategy,processentry.purchaseorg"
                + ",processentry.supplier,entryentity.processseqtype"
                + ",entryentity.reference,entryentity.output,entryentity.input";
    }

    /**
     * Only rows whose "success" passes isTrue and whose id is not blank are collected; the set
     * also removes repeated ids.
     */
    private HashSet<Long> getRouteIdSet(List<Object> dataList) {
        HashSet<Long> idSet = new HashSet<>();
        for (Object o : dataList) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map map = (Map) o;
            Object success = map.get("success");
            String number = String.valueOf(map.get("number"));
            String id = String.valueOf(map.get("id"));
            if (isTrue(success) && StringUtils.isNotBlank(id)) {
                idSet.add(Long.parseLong(id));
            }
        }
        return idSet;
    }

    /**
     * Loads all saved routes with one call, builds the six organisation-scoped caches from those
     * same routes, and then cleans each saved route. With no saved ids, no query is run.
     */
    private List<DynamicObject> checkFields(List<Object> dataList) {
        List<DynamicObject> saveDatas = new ArrayList<>();
        HashSet<Long> idSet = getRouteIdSet(dataList);
        if (idSet.isEmpty()) {
            return saveDatas;
        }
        String selectFields = getSelectFields();
        // Routes are reloaded with the full field list because the rows in the save result hold
        // only status data such as "success" and "id".
        DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", selectFields,
                new QFilter[]{new QFilter("id", "in", idSet)});
        Map<Long, DynamicObject> routeMap = convertRouteMap(routes);
        // Every cache map is keyed "orgId_dataId", so one lookup answers whether that record is
        // valid for that organisation.
        Map<String, DynamicObject> workCentreData = getWorkCentreData(routes);
        Map<String, DynamicObject> workshopsetupData = getWorkshopsetupData(routes);
        Map<String, DynamicObject> workproceduresData = getWorkproceduresData(routes);
        Map<String, DynamicObject> oprctrlstrategyData = getOprctrlstrategyData(routes);
        Map<String, DynamicObject> activityData = getActivityData(routes);
        Map<String, DynamicObject> supplierData = getSupplierData(routes);
        for (Object o : dataList) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map map = (Map) o;
            Object success = map.get("success");
            String id = String.valueOf(map.get("id"));
            if (isTrue(success) && StringUtils.isNotBlank(id)) {
                // The route comes from the reloaded map; clearIllegalData changes it in place
                // before it is added to the list to be saved.
                DynamicObject route = routeMap.get(Long.parseLong(id));
                clearIllegalData(route, workCentreData, workshopsetupData, workproceduresData,
                        oprctrlstrategyData, activityData, supplierData);
                saveDatas.add(route);
            }
        }
        return saveDatas;
    }

    /**
     * Work centre ids are grouped by production organisation, and each organisation gets one
     * cached load that keeps only ids that are enabled, status "C" and allowed for that
     * organisation by the base data control filter. A work centre 200 that passes for organisation
     * 100 is stored under "100_200"; one that fails is simply absent.
     */
    private Map<String, DynamicObject> getWorkCentreData(DynamicObject[] routes) {
        Map<Long, Set<Long>> workCentreMap = getWorkCentreGroupByOrg(routes);
        Map<String, DynamicObject> dataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return dataMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : workCentreMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> workCentreId = entrys.getValue();
            QFilter qFilter = new QFilter("id", "in", workCentreId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            // loadFromCache returns entities keyed by id. An organisation with no valid ids is
            // skipped, so its references are later treated as invalid.
            Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
                    "mpdm_workcentre", "id", new QFilter[]{qFilter});
            if (cacheMap == null || cacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> cache : cacheMap.entrySet()) {
                DynamicObject cacheValue = cache.getValue();
                String keyString = replaceOrgKey(orgId, cacheValue.getLong("id"));
                dataMap.put(keyString, cacheValue);
            }
        }
        return dataMap;
    }

    /**
     * Same pattern as the work centre lookup, applied to production workshops grouped by the
     * entry's production organisation.
     */
    private Map<String, DynamicObject> getWorkshopsetupData(DynamicObject[] routes) {
        Map<Long, Set<Long>> workshopsetupMap = getWorkshopsetupByOrg(routes);
        Map<String, DynamicObject> dataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return dataMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : workshopsetupMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> workshopsetupMapId = entrys.getValue();
            QFilter qFilter = new QFilter("id", "in", workshopsetupMapId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
                    "mpdm_workshopsetup", "id", new QFilter[]{qFilter});
            if (cacheMap == null || cacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> cache : cacheMap.entrySet()) {
                DynamicObject cacheValue = cache.getValue();
                String keyString = replaceOrgKey(orgId, cacheValue.getLong("id"));
                dataMap.put(keyString, cacheValue);
            }
        }
        return dataMap;
    }

    /**
     * Same pattern, applied to the operations on each process entry, grouped by production
     * organisation.
     */
    private Map<String, DynamicObject> getWorkproceduresData(DynamicObject[] routes) {
        Map<Long, Set<Long>> workproceduresMap = getWorkproceduresByOrg(routes);
        Map<String, DynamicObject> dataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return dataMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : workproceduresMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> workproceduresMapId = entrys.getValue();
            QFilter qFilter = new QFilter("id", "in", workproceduresMapId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
                    "mpdm_workprocedure", "id", new QFilter[]{qFilter});
            if (cacheMap == null || cacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> cache : cacheMap.entrySet()) {
                DynamicObject cacheValue = cache.getValue();
                String keyString = replaceOrgKey(orgId, cacheValue.getLong("id"));
                dataMap.put(keyString, cacheValue);
            }
        }
        return dataMap;
    }

    /**
     * Same pattern, applied to the process control strategies on each process entry.
     */
    private Map<String, DynamicObject> getOprctrlstrategyData(DynamicObject[] routes) {
        Map<Long, Set<Long>> oprctrlstrategyIdMap = getOprctrlstrategyByOrg(routes);
        Map<String, DynamicObject> dataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return dataMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : oprctrlstrategyIdMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> oprctrlstrategyMapId = entrys.getValue();
            QFilter qFilter = new QFilter("id", "in", oprctrlstrategyMapId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_proctrlstrategy", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
                    "mpdm_proctrlstrategy", "id", new QFilter[]{qFilter});
            if (cacheMap == null || cacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> cache : cacheMap.entrySet()) {
                DynamicObject cacheValue = cache.getValue();
                String keyString = replaceOrgKey(orgId, cacheValue.getLong("id"));
                dataMap.put(keyString, cacheValue);
            }
        }
        return dataMap;
    }

    /**
     * Same pattern, applied to the activities in each process entry's activity rows, grouped by
     * the parent entry's production organisation.
     */
    private Map<String, DynamicObject> getActivityData(DynamicObject[] routes) {
        Map<Long, Set<Long>> activityIdMap = getActivityByOrg(routes);
        Map<String, DynamicObject> dataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return dataMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : activityIdMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> activityIdMapId = entrys.getValue();
            QFilter qFilter = new QFilter("id", "in", activityIdMapId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_processactivity", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
                    "mpdm_processactivity", "id", new QFilter[]{qFilter});
            if (cacheMap == null || cacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> cache : cacheMap.entrySet()) {
                DynamicObject cacheValue = cache.getValue();
                String keyString = replaceOrgKey(orgId, cacheValue.getLong("id"));
                dataMap.put(keyString, cacheValue);
            }
        }
        return dataMap;
    }

    /**
     * Same pattern, applied to suppliers, with the organisation taken from the entry's purchase
     * organisation instead of its production organisation.
     */
    private Map<String, DynamicObject> getSupplierData(DynamicObject[] routes) {
        Map<Long, Set<Long>> supplierIdMap = getSupplierByOrg(routes);
        Map<String, DynamicObject> dataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return dataMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : supplierIdMap.entrySet()) {
            Long orgId = entrys.getKey();
            Set<Long> supplierIdMapId = entrys.getValue();
            QFilter qFilter = new QFilter("id", "in", supplierIdMapId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            Map<Object, DynamicObject> cacheMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_supplier", "id", new QFilter[]{qFilter});
            if (cacheMap == null || cacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> cache : cacheMap.entrySet()) {
                DynamicObject cacheValue = cache.getValue();
                String keyString = replaceOrgKey(orgId, cacheValue.getLong("id"));
                dataMap.put(keyString, cacheValue);
            }
        }
        return dataMap;
    }

    /**
     * Only entries with both a work centre and a production organisation are grouped;
     * clearIllegalData also leaves entries without an organisation unchecked.
     */
    private Map<Long, Set<Long>> getWorkCentreGroupByOrg(DynamicObject[] routes) {
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return orgDataMap;
        }
        for (DynamicObject route : routes) {
            DynamicObjectCollection processentry = route
                    .getDynamicObjectCollection("processentry");
            processentry.forEach(entryRow -> {
                DynamicObject workcenter = entryRow.getDynamicObject("workcenter");
                DynamicObject productionorg = entryRow.getDynamicObject("productionorg");
                // Returning from the lambda skips just this entry; the forEach moves on to the
                // next one.
                if (workcenter == null || productionorg == null) {
                    return;
                }
                Long workcenterId = workcenter.getLong("id");
                Long productionorgId = productionorg.getLong("id");
                addToLongMap(productionorgId, workcenterId, orgDataMap);
            });
        }
        return orgDataMap;
    }

    private Map<Long, Set<Long>> getWorkshopsetupByOrg(DynamicObject[] routes) {
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return orgDataMap;
        }
        for (DynamicObject route : routes) {
            DynamicObjectCollection processentry = route
                    .getDynamicObjectCollection("processentry");
            processentry.forEach(entryRow -> {
                DynamicObject productionworkshop = entryRow.getDynamicObject("productionworkshop");
                DynamicObject productionorg = entryRow.getDynamicObject("productionorg");
                if (productionworkshop == null || productionorg == null) {
                    return;
                }
                Long productionworkshopId = productionworkshop.getLong("id");
                Long productionorgId = productionorg.getLong("id");
                addToLongMap(productionorgId, productionworkshopId, orgDataMap);
            });
        }
        return orgDataMap;
    }

    private Map<Long, Set<Long>> getWorkproceduresByOrg(DynamicObject[] routes) {
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return orgDataMap;
        }
        for (DynamicObject route : routes) {
            DynamicObjectCollection processentry = route
                    .getDynamicObjectCollection("processentry");
            processentry.forEach(entryRow -> {
                DynamicObject operation = entryRow.getDynamicObject("operation");
                DynamicObject productionorg = entryRow.getDynamicObject("productionorg");
                if (operation == null || productionorg == null) {
                    return;
                }
                Long operationId = operation.getLong("id");
                Long productionorgId = productionorg.getLong("id");
                addToLongMap(productionorgId, operationId, orgDataMap);
            });
        }
        return orgDataMap;
    }

    private Map<Long, Set<Long>> getOprctrlstrategyByOrg(DynamicObject[] routes) {
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return orgDataMap;
        }
        for (DynamicObject route : routes) {
            DynamicObjectCollection processentry = route
                    .getDynamicObjectCollection("processentry");
            processentry.forEach(entryRow -> {
                DynamicObject oprctrlstrategy = entryRow.getDynamicObject("oprctrlstrategy");
                DynamicObject productionorg = entryRow.getDynamicObject("productionorg");
                if (oprctrlstrategy == null || productionorg == null) {
                    return;
                }
                Long oprctrlstrategyId = oprctrlstrategy.getLong("id");
                Long productionorgId = productionorg.getLong("id");
                addToLongMap(productionorgId, oprctrlstrategyId, orgDataMap);
            });
        }
        return orgDataMap;
    }

    /**
     * Walks two levels: each process entry gives the organisation, and each of its activity rows
     * gives an activity id.
     */
    private Map<Long, Set<Long>> getActivityByOrg(DynamicObject[] routes) {
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return orgDataMap;
        }
        for (DynamicObject route : routes) {
            DynamicObjectCollection processentry = route
                    .getDynamicObjectCollection("processentry");
            processentry.forEach(entryRow -> {
                DynamicObject productionorg = entryRow.getDynamicObject("productionorg");
                DynamicObjectCollection actentryentity = entryRow
                        .getDynamicObjectCollection("actentryentity");
                actentryentity.forEach(subEntryRow -> {
                    DynamicObject activity = subEntryRow.getDynamicObject("activity");
                    // The organisation check sits inside the inner loop, so an entry without a
                    // production organisation contributes no activity ids at all.
                    if (activity == null || productionorg == null) {
                        return;
                    }
                    Long activityId = activity.getLong("id");
                    Long productionorgId = productionorg.getLong("id");
                    addToLongMap(productionorgId, activityId, orgDataMap);
                });
            });
        }
        return orgDataMap;
    }

    /**
     * Suppliers are grouped by purchase org.
     */
    private Map<Long, Set<Long>> getSupplierByOrg(DynamicObject[] routes) {
        Map<Long, Set<Long>> orgDataMap = new HashMap<>(16);
        if (routes == null || routes.length < 1) {
            return orgDataMap;
        }
        for (DynamicObject route : routes) {
            DynamicObjectCollection processentry = route
                    .getDynamicObjectCollection("processentry");
            // Entries with a supplier but no purchase organisation are not grouped and are left
            // unchecked by clearIllegalData.
            processentry.forEach(entryRow -> {
                DynamicObject supplier = entryRow.getDynamicObject("supplier");
                DynamicObject purchaseorg = entryRow.getDynamicObject("purchaseorg");
                if (supplier == null || purchaseorg == null) {
                    return;
                }
                Long supplierId = supplier.getLong("id");
                Long purchaseorgId = purchaseorg.getLong("id");
                addToLongMap(purchaseorgId, supplierId, orgDataMap);
            });
        }
        return orgDataMap;
    }

    /**
     * Creates the set on first use. Calling it with (100, 7) and then (100, 9) leaves 100 → {7,
     * 9}, and a repeated id is stored once.
     */
    private void addToLongMap(Long orgId, Long DataId, Map<Long, Set<Long>> map) {
        Set<Long> idSet = map.get(orgId);
        if (idSet == null) {
            idSet = new HashSet<>(16);
        }
        idSet.add(DataId);
        map.put(orgId, idSet);
    }

    /**
     * Builds the "orgId_dataId" key; getValidNewDataFromMap and the activity check build the same
     * form, so all three must keep this format.
     */
    private String replaceOrgKey(Object orgId, Object dataId) {
        return String.valueOf(orgId) + "_" + String.valueOf(dataId);
    }

    /**
     * The map is presized to the number of routes. The primary key is cast to Long, which the id
     * lookup in checkFields also needs.
     */
    private Map<Long, DynamicObject> convertRouteMap(DynamicObject[] routes) {
        Map<Long, DynamicObject> map = new HashMap<>(routes.length);
        for (DynamicObject route : routes) {
            map.put((Long) route.getPkValue(), route);
        }
        return map;
    }

    /**
     * Returns the cached record when the reference is valid for that organisation, or null when it
     * is missing or not valid there. A null reference also gives null.
     */
    private DynamicObject getValidNewDataFromMap(String orgid, DynamicObject oldData,
                                                 Map<String, DynamicObject> cacheMap) {
        if (oldData != null) {
            return cacheMap.get(orgid + "_" + oldData.getPkValue().toString());
        }
        return null;
    }

    /**
     * Changes the route in place. Each reference is checked against the cache for its own
     * organisation and set to null when it is not found there; a reference on an entry without the
     * needed organisation is left as it is.
     */
    private void clearIllegalData(DynamicObject route, Map<String,
            DynamicObject> WorkcentreData, Map<String, DynamicObject> workshopsetupData,
                                  Map<String, DynamicObject> workproceduresData, Map<String,
            DynamicObject> oprctrlstrategyData, Map<String, DynamicObject> activityData,
                                  Map<String, DynamicObject> supplierData) {
        String processtype = route.getString("processtype");
        // Process type "B" keeps the material group and "A" keeps the material. Type "A" clears
        // the group, "B" clears the material, and any other type clears both.
        if (!"B".equals(processtype)) {
            route.set("materialgroup", null);
        }
        if (!"A".equals(processtype)) {
            route.set("material", null);
        }
        DynamicObjectCollection processentry = route.getDynamicObjectCollection("processentry");
        // Every process entry is checked in the same order: work centre, workshop, operation and
        // strategy use the production organisation, and the supplier uses the purchase
        // organisation.
        processentry.forEach(entryRow -> {
            DynamicObject workcenter = entryRow.getDynamicObject("workcenter");
            DynamicObject productionorg = entryRow.getDynamicObject("productionorg");
            if (workcenter != null && productionorg != null) {
                Long orgId = productionorg.getLong("id");
                // The returned value is used only to test validity; a valid reference is not
                // replaced by the cached record.
                workcenter = getValidNewDataFromMap(orgId.toString(), workcenter,
                        WorkcentreData);
                if (workcenter == null) {
                    entryRow.set("workcenter", null);
                }
            }
            DynamicObject productionworkshop = entryRow.getDynamicObject("productionworkshop");
            if (productionworkshop != null && productionorg != null) {
                Long orgId = productionorg.getLong("id");
                productionworkshop = getValidNewDataFromMap(orgId.toString(), productionworkshop,
                        workshopsetupData);
                if (productionworkshop == null) {
                    entryRow.set("productionworkshop", null);
                }
            }
            DynamicObject operation = entryRow.getDynamicObject("operation");
            if (operation != null && productionorg != null) {
                Long orgId = productionorg.getLong("id");
                operation = getValidNewDataFromMap(orgId.toString(), operation,
                        workproceduresData);
                if (operation == null) {
                    entryRow.set("operation", null);
                }
            }
            DynamicObject oprctrlstrategy = entryRow.getDynamicObject("oprctrlstrategy");
            if (oprctrlstrategy != null && productionorg != null) {
                Long orgId = productionorg.getLong("id");
                oprctrlstrategy = getValidNewDataFromMap(orgId.toString(), oprctrlstrategy,
                        oprctrlstrategyData);
                if (oprctrlstrategy == null) {
                    entryRow.set("oprctrlstrategy", null);
                }
            }
            DynamicObjectCollection actentryentity = entryRow
                    .getDynamicObjectCollection("actentryentity");
            // An activity row is kept only when its activity is found in the cache for the entry's
            // production organisation.
            actentryentity.forEach(subEntryRow -> {
                DynamicObject activity = subEntryRow.getDynamicObject("activity");
                // 缺少活动或生产组织时视为无效活动
                DynamicObject isExies = null;
                if (activity != null && productionorg != null) {
                    Long orgId = productionorg.getLong("id");
                    String activityId = String.valueOf(activity.getLong("id"));
                    isExies = activityData.get(orgId + "_" + activityId);
                }
                // For a valid activity the two formulas are checked against its process stage, but
                // only when both are set; a row with just one formula is not compared. When both
                // are set, each formula whose stage differs is cleared on its own.
                if (isExies != null) {
                    String activityProcessstage = activity.getString("processstage");
                    DynamicObject standardformula =
                            subEntryRow.getDynamicObject("standardformula");
                    DynamicObject standardformula1 =
                            subEntryRow.getDynamicObject("standardformula1");
                    if (standardformula != null && standardformula1 != null) {
                        String routeProcessstage = standardformula.getString("processstage");
                        String routeProcessstage1 = standardformula1.getString("processstage");
                        if (!Objects.equals(activityProcessstage, routeProcessstage)) {
                            subEntryRow.set("standardformula", null);
                        }
                        if (!Objects.equals(activityProcessstage, routeProcessstage1)) {
                            subEntryRow.set("standardformula1", null);
                        }
                    }
                } else {
                    // A missing or invalid activity clears the activity and both formulas, since
                    // the formulas are checked against the activity's stage.
                    subEntryRow.set("standardformula", null);
                    subEntryRow.set("standardformula1", null);
                    subEntryRow.set("activity", null);
                }
            });

            DynamicObject supplier = entryRow.getDynamicObject("supplier");
            DynamicObject purchaseorg = entryRow.getDynamicObject("purchaseorg");
            // The supplier check uses the purchase organisation, matching how getSupplierByOrg
            // grouped supplier ids.
            if (supplier != null && purchaseorg != null) {
                Long orgId = purchaseorg.getLong("id");
                supplier = getValidNewDataFromMap(orgId.toString(), supplier, supplierData);
                if (supplier == null) {
                    entryRow.set("supplier", null);
                }
            }

            // This loop sits inside the process entry loop, so it runs once for each process
            // entry; later passes find the values already set and repeat the same result.
            DynamicObjectCollection entryentity = route.getDynamicObjectCollection("entryentity");
            entryentity.forEach(enetryRow -> {
                String processseqtype =
                        enetryRow.getString("processseqtype");
                // Sequence type "C" forces the reference to 1 before it is read below, so such
                // rows always match process entries whose parent is "1".
                if ("C".equals(processseqtype)) {
                    enetryRow.set("reference", 1);
                }
                DynamicObjectCollection subProcessentrys = new DynamicObjectCollection();
                String reference = enetryRow.getString("reference");
                String output = enetryRow.getString("output");
                String input = enetryRow.getString("input");
                // Gathers the process entries whose parent equals this row's reference, which
                // gives the operations that belong to this sequence.
                for (DynamicObject process : processentry) {
                    String parent = process.getString("parent");
                    if (StringUtils.equals(reference, parent)) {
                        subProcessentrys.add(process);
                    }
                }

                Set<String> operationnos = new HashSet<>();
                subProcessentrys.forEach(subProcessentry -> operationnos.add(subProcessentry.getString("operationno")));
                // Output and input must name one of those operation numbers. With reference "1",
                // child operation numbers {"10", "20"}, output "20" and input "30", the output
                // stays and the input is cleared.
                if (!operationnos.contains(output)) {
                    enetryRow.set("output", null);
                }
                if (!operationnos.contains(input)) {
                    enetryRow.set("input", null);
                }
            });
        });
    }
}
