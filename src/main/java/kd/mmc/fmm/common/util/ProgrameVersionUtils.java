/*
 * Supports recipe versions. It decides whether versioning applies, from the material flag or from
 * the organization's mpdm_paramset entry, and builds the next fmm_programversion for a recipe's
 * material and creating org.
 */
package kd.mmc.fmm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @program: mmc.fmm
 * @description: 配方版本工具
 **/
public class ProgrameVersionUtils {

    private static final String PROGRAM_VERSION = "fmm_programversion";

    /**
     * 物料是否启用物料版本（有主物料时取主物料）
     * @param material 配方物料
     */
    public static boolean isMaterialVsersion(DynamicObject material) {
        DynamicObject master = MMCUtils.getDynamicObjectDynamicObjectData(material, "masterid");
        // A material with a masterid reference is judged by its master's flag, and a missing flag
        // reads as false.
        return MMCUtils.getDynamicObjectBooleanData(master == null ? material : master, "isenablematerialversion");
    }

    /**
     * 组织参数是否启用配方版本
     * @param orgId 组织ID
     */
    public static boolean isProgrameVsersion(Long orgId) {
        QFilter filter = new QFilter("key", "=", "isprogramversion").and(new QFilter("org", "=", orgId));
        DynamicObject param = QueryServiceHelper.queryOne("mpdm_paramset", "value", new QFilter[]{filter});
        // Only a stored value equal to true, ignoring case, enables versioning; no row means
        // disabled.
        return param != null && "true".equalsIgnoreCase(param.getString("value"));
    }

    /**
     * 按配方的物料和创建组织生成新版本，版本号 V+序号
     * @param program 配方
     * @param save 是否保存
     * @param createdIds 本批已生成的版本ID
     * @return 新版本
     */
    public static DynamicObject createAndGetProgrameVersion(DynamicObject program, boolean save, Set<Long> createdIds) {
        DynamicObject material = program.getDynamicObject("material");
        DynamicObject createOrg = program.getDynamicObject("createorg");
        QFilter filter = new QFilter("material", "=", material.getPkValue()).and(new QFilter("createorg", "=", createOrg.getPkValue()));
        // The number counts saved versions of the same material and org, so with two saved the new
        // one is V3. Versions built with save false are not counted, so two such calls in a row
        // produce the same number.
        int count = QueryServiceHelper.query(PROGRAM_VERSION, "id", new QFilter[]{filter}).size();
        DynamicObject version = new DynamicObject(EntityMetadataCache.getDataEntityType(PROGRAM_VERSION));
        // The id is generated up front so the version has a primary key before any save.
        version.set("id", ORM.create().genLongId(PROGRAM_VERSION));
        version.set("number", "V" + (count + 1));
        version.set("material", material);
        version.set("createorg", createOrg);
        // effectdate is midnight today in the server's default time zone.
        version.set("effectdate", Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{version});
        }
        return version;
    }
}
