/*
 * Checks, on save or submit, that each production version's begin and end dates fall inside the
 * effective range of its BOM's version and of its process route's version. getVersionData first
 * maps each production version's key to the id of each linked version. It then loads those
 * versions with one query per kind and replaces each mapped id with the loaded object. The two
 * check methods look up the loaded version by the production version's key and add one error when
 * the range is not contained.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 包含两个校验：
 * 1、校验生产版本的生效失效时间是否在关联的工艺路线版本的有效日期中（实际是工艺版本的生效失效时间）
 * 2、校验生产版本的生效失效时间是否在关联的BOM版本的有效日期中（实际是BOM版本的生效失效时间）
 *
 */
public class ManuVersionEffectTimeValidator extends AbstractValidator {

    /**
     * Records the invalid or expiration date of each version that is checked.
     */
    private static final Log logger = LogFactory.getLog(ManuVersionEffectTimeValidator.class);

    /**
     * 校验
     */
    @Override
    public void validate() {

        // 生产版本 id 和 BOM版本 映射
        Map<Object, Object> bomAndVersionMap = new HashMap<>(16);
        // Keyed by production version primary key. Values start as route version ids and are
        // replaced by loaded version objects in getVersionData.
        Map<Object, Object> routeAndVersionMap = new HashMap<>(16);

        // 获取version
        getVersionData(bomAndVersionMap, routeAndVersionMap);

        // 遍历所有生产版本信息
        for (int i = 0; i < this.dataEntities.length; i++) {
            // 取出当前生产版本信息
            DynamicObject manuVersion = this.dataEntities[i].getDataEntity();
            String operateKey = this.getOperateKey();
            // 如果是保存或者提交
            switch (operateKey) {
                case "save":
                case "submit":
                    // Both save and submit fall through to default after running the two checks;
                    // any other key runs neither.
                    checkVersionWithBomTime(this.dataEntities[i], manuVersion, bomAndVersionMap);
                    checkVersionWithRouteTime(this.dataEntities[i], manuVersion, routeAndVersionMap);
                default:
                    break;
            }
        }
    }

    /**
     * 校验生产版本的生效失效时间是否在关联的BOM版本的有效日期中（实际是BOM版本的生效失效时间）
     */
    private void checkVersionWithBomTime(ExtendedDataEntity dataEntity, DynamicObject manuVersion,
        Map<Object, Object> versionMap) {
        // 获取当前生产版本信息关联的BOM信息
        DynamicObject bom = manuVersion.getDynamicObject("bom");
        if (bom == null) {
            return;
        }
        // 获取关联BOM的版本
        boolean checkTimeFlag = false;
        // A BOM without a version had nothing mapped in getVersionData, so there is nothing to
        // compare.
        if (bom.get("version") == null) {
            return;
        }
        Object manuVersionPkValue = manuVersion.getPkValue();
        // The cast relies on getVersionData having replaced the mapped id with the loaded
        // bd_bomversion_new object.
        DynamicObject version = (DynamicObject)versionMap.get(manuVersionPkValue);
        Date effectDate = version.getDate("effectdate");
        Date invalidDate = version.getDate("invaliddate");
        logger.info("BOM版本号 " + version.getString("number") + " 的当前失效时间：" + invalidDate.toString());
        Date beginDate = manuVersion.getDate("begindate");// 开始时间
        Date endDate = manuVersion.getDate("enddate");// 结束时间
        // The range is accepted only when the version starts no later than begindate and ends no
        // earlier than enddate; equal dates pass. Example: a version valid from day 10 to day 20
        // rejects a production version from day 12 to day 25, because the invalid date is before
        // the end date.
        if (effectDate.compareTo(beginDate) > 0 || invalidDate.compareTo(endDate) < 0) {// 生产版本的时间要在BOM版本的时间范围里面
            checkTimeFlag = true;
        }
        if (checkTimeFlag) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("生产版本的生失效时间不在BOM版本的生失效时间范围内，请修改数据。",
                "ManuVersionEffectTimeValidator_4", "mmc-fmm-opplugin", new Object[0]));
        }

    }

    /**
     * 校验生产版本的生效失效时间是否在关联的工艺路线版本的有效日期中（实际是工艺版本的生效失效时间）
     */
    private void checkVersionWithRouteTime(ExtendedDataEntity dataEntity, DynamicObject manuVersion,
        Map<Object, Object> versionMap) {
        // 获取当前生产版本信息关联的工艺路线信息
        DynamicObject route = manuVersion.getDynamicObject("processroute");
        if (route == null) {
            return;
        }
        // 获取关联工艺路线的版本
        boolean checkTimeFlag = false;

        // Same rule as the BOM check: no route version means no mapping and no check.
        if (route.get("version") == null) {
            return;
        }
        Object manuVersionPkValue = manuVersion.getPkValue();
        DynamicObject version = (DynamicObject)versionMap.get(manuVersionPkValue);
        // Route versions use effectivedate and expirationdate where BOM versions use effectdate
        // and invaliddate.
        Date effectDate = version.getDate("effectivedate");
        Date invalidDate = version.getDate("expirationdate");
        logger.info("工艺路线版本号 " + version.getString("number") + " 的当前失效时间：" + invalidDate.toString());
        Date beginDate = manuVersion.getDate("begindate");// 开始时间
        Date endDate = manuVersion.getDate("enddate");// 结束时间
        // Same containment test as the BOM check, applied to the route version's range.
        if (effectDate.compareTo(beginDate) > 0 || invalidDate.compareTo(endDate) < 0) {// 生产版本的时间要在工艺版本的时间范围里面
            checkTimeFlag = true;
        }
        if (checkTimeFlag) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("生产版本的生失效时间不在工艺路线版本的生失效时间范围内，请修改数据。",
                "ManuVersionEffectTimeValidator_5", "mmc-fmm-opplugin", new Object[0]));
        }
    }

    /**
     * 查询BOM版本、工艺路线版本
     */
    private void getVersionData(Map<Object, Object> bomAndVersionMap, Map<Object, Object> routeAndVersionMap) {
        // bom version id
        Set<Object> bomVersionIds = new HashSet<>(16);
        // route version id
        Set<Object> routeVersionIds = new HashSet<>(16);

        // 遍历所有生产版本信息
        for (int i = 0; i < this.dataEntities.length; i++) {
            // 取出当前生产版本信息
            DynamicObject manuVersion = this.dataEntities[i].getDataEntity();
            // bom
            DynamicObject bom = manuVersion.getDynamicObject("bom");
            // Only production versions with both a BOM and a BOM version get a map entry.
            if (bom != null) {
                DynamicObject version = bom.getDynamicObject("version");
                if (version != null) {
                    Object versionId = version.getPkValue();
                    // 记录bom version id
                    bomVersionIds.add(versionId);
                    // 记录生产版本 id 和 version id 映射
                    bomAndVersionMap.put(manuVersion.getPkValue(), versionId);
                }
            }
            // route
            DynamicObject route = manuVersion.getDynamicObject("processroute");
            if (route != null) {
                DynamicObject version = route.getDynamicObject("version");
                if (version != null) {
                    Object versionId = version.getPkValue();
                    // 记录route version id
                    routeVersionIds.add(versionId);
                    // 记录生产版本 id 和 version id 映射
                    routeAndVersionMap.put(manuVersion.getPkValue(), versionId);
                }
            }
        }

        // 查询BOM版本
        QFilter bomFilter = new QFilter("id", "in", bomVersionIds);
        // One load covers every BOM version in the batch and fetches only the fields the checks
        // read.
        DynamicObject[] bomVersionDyns = BusinessDataServiceHelper.load("bd_bomversion_new",
            "id,number,effectdate,invaliddate", new QFilter[] {bomFilter});
        for (DynamicObject dyn : bomVersionDyns) {
            for (Entry<Object, Object> entry : bomAndVersionMap.entrySet()) {
                // Each loaded version replaces every map value equal to its id, so production
                // versions sharing a BOM version share one object. The cost is loaded versions
                // times map entries.
                if (dyn.get("id").equals(entry.getValue())) {
                    bomAndVersionMap.put(entry.getKey(), dyn);
                }
            }
        }
        // 查询route版本
        QFilter routeFilter = new QFilter("id", "in", routeVersionIds);
        // Route versions are loaded and substituted the same way, from mpdm_processversion.
        DynamicObject[] routeVersionDyns = BusinessDataServiceHelper.load("mpdm_processversion",
            "id,number,effectivedate,expirationdate", new QFilter[] {routeFilter});
        for (DynamicObject dyn : routeVersionDyns) {
            for (Entry<Object, Object> entry : routeAndVersionMap.entrySet()) {
                if (dyn.get("id").equals(entry.getValue())) {
                    routeAndVersionMap.put(entry.getKey(), dyn);
                }
            }
        }
    }

}
