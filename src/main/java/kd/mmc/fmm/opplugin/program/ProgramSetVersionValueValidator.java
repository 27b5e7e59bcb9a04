/*
 * Gives each recipe a version during the submit operation when it has a material and a create org
 * but no version yet. A version is made only if versioning is enabled by the material or by the
 * create org's parameter. Org parameter results are cached in orgParamMap for the length of one
 * validate call. Ids of versions already created go into unVersionIdSet, which is passed to
 * ProgrameVersionUtils for the entities that follow. An exception on one entity is logged and
 * turned into an error message on that entity, and the rest are still processed.
 */
package kd.mmc.fmm.opplugin.program;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.ProgrameVersionUtils;

/**
 * @program: mmc.fmm
 * @description: 配方赋值版本号
 **/
public class ProgramSetVersionValueValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(ProgramSetVersionValueValidator.class);

    @Override
    public void validate() {
        // The version is generated only when the operate key is "submit", in any letter case;
        // other operations leave the entities untouched.
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        // 提交时按组织级参数生成配方版本
        if ("submit".equalsIgnoreCase(operate)) {
            // Both collections live for one validate call and are shared by every entity in the
            // batch.
            Map<Long, String> orgParamMap = new HashMap<>(16);
            Set<Long> unVersionIdSet = new HashSet<>(16);
            for (ExtendedDataEntity obj : objs) {
                try {
                    DynamicObject programeObj = obj.getDataEntity();
                    this.createProgrameVersion(programeObj, orgParamMap, unVersionIdSet);
                } catch (Exception e) {
                    log.error(e);
                    this.addErrorMessage(obj, e.getMessage());
                }
            }
        }
    }

    /**
     * 初始化ID
     * @param obj 实体数据
     */
    public void initRouteId(DynamicObject obj) {
        // The pk is cast to Long, so it must be a Long or null. A null or 0 pk gets a new id from
        // ORM.genLongId for the entity's type.
        Object pk = obj.getPkValue();
        if (pk == null || ((Long)pk).equals(0L)) {
            // 获取主键ID
            obj.set("id", ORM.create().genLongId(obj.getDynamicObjectType().getName()));
        }
    }

    /**
     * 未设置版本时，如果物料或组织参数启用版本，创建版本并赋值
     * @param obj 配方数据
     * @param orgParamMap 组织版本参数
     * @param unVersionIdSet 已生成的版本ID集合
     */
    public void createProgrameVersion(DynamicObject obj, Map<Long, String> orgParamMap, Set<Long> unVersionIdSet) {
        // 获取物料信息
        DynamicObject material = obj.getDynamicObject("material");
        // 获取创建组织信息
        DynamicObject createOrg = obj.getDynamicObject("createorg");
        // 版本号
        DynamicObject version = obj.getDynamicObject("version");
        // Without a material or a create org, no version is created.
        if (material == null || createOrg == null) {
            return;
        }
        // An existing version is kept as it is.
        if (version != null) {
            return;
        }
        boolean isMaterialVersion = ProgrameVersionUtils.isMaterialVsersion(material);
        Long orgId = (Long)createOrg.getPkValue();
        // Cached as the string "true" or "false". An empty or missing entry means the org has not
        // been looked up yet, and the result is stored after the lookup.
        String isOpenVersionS = orgParamMap.get(orgId);
        if (StringUtils.isEmpty(isOpenVersionS)) {
            boolean isOpenVersion = ProgrameVersionUtils.isProgrameVsersion(orgId);
            isOpenVersionS = isOpenVersion ? "true" : "false";
            orgParamMap.put(orgId, isOpenVersionS);
        }
        // The recipe is skipped only when neither the material nor the org parameter enables
        // versioning.
        if (!isMaterialVersion && !"true".equalsIgnoreCase(isOpenVersionS)) {
            // 不启用版本的不处理
            return;
        }
        // The id is set before the version is created, so a recipe without a pk has one by the
        // time it is passed in.
        initRouteId(obj);
        DynamicObject newProgrameVersion = ProgrameVersionUtils.createAndGetProgrameVersion(obj, true, unVersionIdSet);
        // The result is written to version even when it is null; only a non-null version's id is
        // recorded in unVersionIdSet.
        obj.set("version", newProgrameVersion);
        if (newProgrameVersion != null) {
            unVersionIdSet.add((Long)newProgrameVersion.getPkValue());
        }
    }
}
