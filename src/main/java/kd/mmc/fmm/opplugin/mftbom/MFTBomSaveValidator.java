/*
 * Checks BOM documents at save time, adding error or warning messages to each entity rather than
 * throwing. For each entity it checks the product material, the component entry rows and the
 * co/by-product rows, using rules chosen by the BOM type's purpose and configuration type. Before
 * the per-entity loop, getMaterialIdSet gathers the material ids that need a production-info
 * check, grouped by creating organization. getMaterialMftInfo then queries enabled, audited
 * bd_materialmftinfo records once per organization and keys them with getMaterialOrgKey. The main
 * loop reads that shared map for the product and for each entry-type A component, then passes the
 * collected component ids to copEntryValidate.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * 保存校验器
 *
 */
public class MFTBomSaveValidator extends AbstractValidator {
	/**
	 * 1.BOM类型.用途=制造，产品编码配置属性只能为空或通用件
	 * 2.BOM类型.用途=配置，配置方式=组件选配，产品编码配置属性只能为配置件或特征件
	 * 3.BOM类型.用途=配置，配置方式=特征选配，产品编码配置属性只能为配置件
	 * 4.BOM类型.用途=订单，产品编码配置属性只能为配置件
	 */
	@Override
	public void validate() {
		// Returning here when there are no entities also skips the production-info query below.
		ExtendedDataEntity[] objs = getDataEntities();
		if(objs == null || objs.length == 0) {
			return;
		}
		//查询选择组织下物料可用且已审核的物料生产信息
		Map<String, DynamicObject> materialMftMap = getMaterialMftInfo();
		for (ExtendedDataEntity obj : objs) {
			DynamicObject bom = obj.getDataEntity();
			// An entity with no data, product material or BOM type is skipped silently, so none of
			// its component or co-product rows are checked either.
			if(bom == null){
				continue;
			}
			DynamicObject materialid = bom.getDynamicObject("materialid");
			if(materialid == null){
				continue;
			}
			long matId = materialid.getLong("id");
			String matNum = materialid.getString("number");

			// The product's configproperties decides the purpose rules below and is compared
			// against "", "1", "2" and "3".
			String configproperties = MMCUtils.getDynamicObjectStringData(materialid, "configproperties");

			DynamicObject type = bom.getDynamicObject("type");
			if(type == null){
				continue;
			}
			String purpose = type.getString("purpose");
			String configtype = type.getString("configtype");

			DynamicObject materialInfo = bom.getDynamicObject("material");
			DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
			// A missing creating organization falls back to id 0, the same fallback
			// getMaterialIdSet uses, so the lookup keys still match, e.g. "0_123".
			Long orgId = orgObj == null ? 0 : orgObj.getLong("id");
			// flag stays true unless the lookup applies. Only purposes A and C with an empty
			// "material" field consult the map, and any other product passes the production-info
			// check by default.
			boolean flag = true;
			if(("A".equals(purpose) || "C".equals(purpose)) && materialInfo == null){
				String keyString = getMaterialOrgKey(orgId,materialid.getPkValue());
				DynamicObject mft = materialMftMap.get(keyString);
				flag = mft != null;
			}
			DynamicObject createorg = bom.getDynamicObject("createorg");
			DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
			// Purposes A and B reject a configured code on the header, while purpose C accepts
			// one.
			if(("A".equals(purpose) || "B".equals(purpose)) && configuredcode != null) {
				String s = ResManager.loadKDString("BOM类型为制造或配置时不能录入配置号。", "MFTBomSaveValidator_9",
					"mmc-fmm-opplugin");
				this.addErrorMessage(obj, s);
			}

			if("A".equals(purpose)) {
				// Purpose A accepts product configproperties "" or "1" only, so a value of "2"
				// adds MFTBomSaveValidator_2.
				if(!"".equals(configproperties) && !"1".equals(configproperties)) {
					String s = ResManager.loadKDString("BOM类型.用途=制造，只能导入配置属性为空的产品编码。", "MFTBomSaveValidator_2",
						"mmc-fmm-opplugin");
					this.addErrorMessage(obj, s);
				}
				// This error can only appear for purposes A and C, the two purposes where flag can
				// become false.
				if(!flag) {
					String s = String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。", "MFTBomSaveValidator_10",
						"mmc-fmm-opplugin"), materialid.getString("number"), MMCUtils.getDynamicObjectStringData(createorg, "name"));
					this.addErrorMessage(obj, s);
				}
			} else if("B".equals(purpose)) {
				// For purpose B, configtype A allows product values "2" or "3" and configtype B
				// allows only "2". Any other configtype adds no product error.
				if("A".equals(configtype)) {
					if(!"2".equals(configproperties) && !"3".equals(configproperties)) {
						String s = ResManager.loadKDString("BOM类型.用途=配置，配置方式=组件选配，只能导入配置属性为配置件或特征件的产品编码。", "MFTBomSaveValidator_3",
							"mmc-fmm-opplugin");
						this.addErrorMessage(obj, s);
					}
				} else if("B".equals(configtype)) {
					if(!"2".equals(configproperties)) {
						String s = ResManager.loadKDString("BOM类型.用途=配置，配置方式=特征选配，只能导入配置属性为配置件的产品编码。", "MFTBomSaveValidator_4",
							"mmc-fmm-opplugin");
						this.addErrorMessage(obj, s);
					}
				}
			} else if("C".equals(purpose)) {
				// Purpose C requires "2", so an empty configproperties fails here, unlike under
				// purpose A.
				if(!"2".equals(configproperties)) {
					String s = ResManager.loadKDString("BOM类型.用途=订单，只能导入配置属性为配置件的产品编码。", "MFTBomSaveValidator_5",
						"mmc-fmm-opplugin");
					this.addErrorMessage(obj, s);
				}
				if(!flag) {
					String s = String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。", "MFTBomSaveValidator_10",
						"mmc-fmm-opplugin"), materialid.getString("number"), MMCUtils.getDynamicObjectStringData(createorg, "name"));
					this.addErrorMessage(obj, s);
				}
			}
			// isEntryOptTrue is set only when the product's configproperties is "3" and both
			// configtype and optioncontrol are "A". It is applied to each type-A component further
			// down.
			boolean isEntryOptTrue = false;

			// 组件选配、选项控制为单选且主产品编码配置属性为特征件时，组件必须为可选
			String optionCtl = bom.getString("optioncontrol");
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			// This checks that the entity type defines materialid before reading it again. The
			// product was already found non-null above.
			if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
				String entryConfigproperties = bom.getDynamicObject("materialid").getString("configproperties");
				if ("3".equals(entryConfigproperties)) {
					if ("A".equals(configtype) && "A".equals(optionCtl)) {
						isEntryOptTrue = true;
					}
					// These two row checks run on every entry row, whatever its entry type, but
					// only when the product's configproperties is "3".
					for (DynamicObject entryData : entry) {
						String entryqtytype = entryData.getString("entryqtytype");
						Boolean entryisjumplevel = entryData.getBoolean("entryisjumplevel");
						// An entry quantity type of "C" on a jump-level row is rejected.
						if ("C".equals(entryqtytype) && entryisjumplevel) {
							this.addErrorMessage(obj, String.format(
									ResManager.loadKDString("组件第%s行:跳层件不能设置为阶梯。", "MFTBomSaveValidator_25", "mmc-fmm-opplugin",
									entryData.getString("seq"))));
						}
						DynamicObject entryMaterialObj = entryData.getDynamicObject("entrymaterialid");
						if (entryMaterialObj != null && "3".equals(entryMaterialObj.getString("configproperties"))) {
							this.addErrorMessage(obj, String.format(ResManager.loadKDString(
									"主产品为特征件时组件不能选择特征件，组件第%s行为特征件。", "MFTBomSaveValidator_1",
									"mmc-fmm-opplugin", entryData.getString("seq"))));
						}
					}
				}
			}

			// This set collects the material ids of entry-type A components. copEntryValidate uses
			// it to catch a co/by-product that equals a component.
			Set<Long> entryMatSet = new HashSet<>(entry.size());
			// 唯一性校验参数
			String checkRepeat = type.getString("checkrepeat");
			String verifyDimension = type.getString("verifydimension");
			Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);
			for (DynamicObject entryData : entry) {
				String entrytype = entryData.getString("entrytype");
				// An empty or null entry type is reported, but the row still goes through
				// fieldMustInputVal, which treats it like a non-"B" row.
				if (entrytype == null || "".equals(entrytype)) {
					String s = ResManager.loadKDString("组件第%s行:组件类型为空，请录入组件类型。", "MFTBomSaveValidator_20",
							"mmc-fmm-opplugin", entryData.getString("seq"));
					this.addErrorMessage(obj, s);
				}
				fieldMustInputVal(obj, entryData);
				// All checks from here on apply only to entry type "A". Rows of other types stop
				// after the required-field check.
				if(!"A".equals(entrytype)){
					continue;
				}
				DynamicObject entryconfiguredcode = entryData.getDynamicObject("entryconfiguredcode");
				DynamicObject entrymarerialid = entryData.getDynamicObject("entrymaterialid");
				if(entrymarerialid == null){
					continue;
				}
				long entryMatrId = entrymarerialid.getLong("id");
				// A component equal to the product material is an error, but its id is still added
				// to entryMatSet.
				if(matId == entryMatrId) {
					String s = ResManager.loadKDString("产品编码“%s”不能和组件编码相同，请修改。", "MFTBomSaveValidator_13",
						"mmc-fmm-opplugin", matNum);
					this.addErrorMessage(obj, s);
				}
				entryMatSet.add(entryMatrId);
				DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");
				boolean flags = true;
				// This follows the same rule as flag for the product. Only purposes A and C with
				// an empty entrymaterial field look up production info, and the lookup uses the
				// BOM's creating organization.
				if(entrymaterial == null && ("A".equals(purpose) || "C".equals(purpose))){
					String keyString = getMaterialOrgKey(orgId,entrymarerialid.getPkValue());
					DynamicObject mft = materialMftMap.get(keyString);
					flags = mft != null;
				}
				// The component's configproperties is read directly here, while the product's
				// value was read through MMCUtils.
				String entryConfigproperties = entrymarerialid.getString("configproperties");
				if("A".equals(purpose)) {
					if(!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
						String s = ResManager.loadKDString("组件第%s行:BOM类型.用途=制造，只能导入配置属性为空的组件编码。", "MFTBomSaveValidator_6",
							"mmc-fmm-opplugin", entryData.getString("seq"));
						this.addErrorMessage(obj, s);
					}
					if(entryconfiguredcode != null){
						String s = ResManager.loadKDString("组件第%s行:BOM类型为制造或配置时不能录入配置号。", "MFTBomSaveValidator_11",
							"mmc-fmm-opplugin", entryData.getString("seq"));
						this.addErrorMessage(obj, s);
					}
					if(!flags) {
						String s = String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料在BOM创建组织%3$s下不存在可用且已审核的物料生产信息。", "MFTBomSaveValidator_12",
							"mmc-fmm-opplugin"), entryData.getString("seq"), entrymarerialid.getString("number"), MMCUtils.getDynamicObjectStringData(createorg, "name"));
						this.addErrorMessage(obj, s);
					}
				} else if("B".equals(purpose)) {
					if("B".equals(configtype)) {
						// Under configtype B, a component may be "", "1" or "2", so a "3"
						// component adds MFTBomSaveValidator_7.
						if(!"2".equals(entryConfigproperties) && !"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
							String s = ResManager.loadKDString("组件第%s行:BOM类型.用途=配置，配置方式=特征选配，只能导入配置属性为配置件或为空的组件编码。", "MFTBomSaveValidator_7",
								"mmc-fmm-opplugin", entryData.getString("seq"));
							this.addErrorMessage(obj, s);
						}
					}
					// When the product is "3", components must be "" or "1" under any configtype.
					// For example, a "2" component under configtype B passes the check above but
					// fails here.
					if("3".equals(configproperties)){
						if(!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
							String s = ResManager.loadKDString("第%s行：BOM类型.用途=配置，产品编码为特征件，组件编码只能为通用件。", "MFTBomSaveValidator_21",
									"mmc-fmm-opplugin", entryData.getString("seq"));
							this.addErrorMessage(obj, s);
						}
					}
					if(entryconfiguredcode != null){
						String s = ResManager.loadKDString("组件第%s行：BOM类型为制造或配置时不能录入配置号。", "MFTBomSaveValidator_22",
								"mmc-fmm-opplugin", entryData.getString("seq"));
						this.addErrorMessage(obj, s);
					}
				} else if("C".equals(purpose)) {
					// Purpose C allows components of "", "1" or "2", although the product itself
					// must be "2".
					if(!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties) && !"2".equals(entryConfigproperties)) {
						String s = ResManager.loadKDString("组件第%s行:BOM类型.用途=订单，组件分录只能录入配置属性为配置件或空的物料。", "MFTBomSaveValidator_8",
							"mmc-fmm-opplugin", entryData.getString("seq"));
						this.addErrorMessage(obj, s);
					}
					if(!flags) {
						String s = String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料在BOM创建组织%3$s下不存在可用且已审核的物料生产信息。", "MFTBomSaveValidator_12",
							"mmc-fmm-opplugin"), entryData.getString("seq"), entrymarerialid.getString("number"), MMCUtils.getDynamicObjectStringData(createorg, "name"));
						this.addErrorMessage(obj, s);
					}
				}
				boolean opt = entryData.getBoolean("opt");
				// This check applies under every purpose: a component with configproperties "3"
				// must not be optional.
				if("3".equals(entryConfigproperties) && opt){
					this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料属性为特征件，只能为不可选。", "MFTBomSaveValidator_23",
							"mmc-fmm-opplugin"), entryData.getString("seq"), entrymarerialid.getString("number")));

				}
				// isEntryOptTrue was computed before the entry loop, and while it is set every
				// non-optional type-A component fails.
				if(isEntryOptTrue && !opt){
					this.addErrorMessage(obj, String.format(ResManager
							.loadKDString("组件第%1$s行物料%2$s：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。", "MFTBomSaveValidator_24",
									"mmc-fmm-opplugin"), entryData.getString("seq"), entrymarerialid.getString("number")));

				}

				// 唯一性校验
				if (!"A".equals(checkRepeat) && !"pdm_ecobom".equals(this.entityKey)) {
					// Duplicate checking is skipped for checkrepeat "A" and for entity key
					// pdm_ecobom. repeatEntryValidate receives this BOM's shared map, and a
					// non-null return is treated as a duplicate of an earlier row.
					DynamicObject repeatRow = BOMUniqueUtil.repeatEntryValidate(verifyDimension, repeatEntryDataMap, entryData);
					if (repeatRow != null && "B".equals(checkRepeat)) {
						String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entryData, checkRepeat);
						// "B" only warns, and continue moves on to the next row. Since "B" and "C"
						// exclude each other, the error branch below would not run for this row
						// anyway.
						this.addWarningMessage(obj, infoMsg);
						continue;
					}
					if (repeatRow != null && "C".equals(checkRepeat)) {
						String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entryData, checkRepeat);
						this.addErrorMessage(obj, infoMsg);
					}
				}
			}

			// 联副产品校验
			DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
			// This runs after all entry rows, so entryMatSet holds every type-A component material
			// of this BOM.
			copEntryValidate(obj,materialid,copentry,entryMatSet);
		}
	}

	/**
	 * Compares each co/by-product row's material with the product and with the type-A component
	 * materials, skipping rows without a material. Both messages show the co-product number, which
	 * is the same as the clashing number.
	 */
	private void copEntryValidate(ExtendedDataEntity obj, DynamicObject matObj, DynamicObjectCollection copentry,
			Set<Long> entryMatSet) {
		if(copentry == null || copentry.isEmpty()){
			return;
		}
		// matObj is the product material, which validate has already checked for null.
		long matId = matObj.getLong("id");
		for (int i = 0; i < copentry.size(); i++) {
			DynamicObject copEntryObj = copentry.get(i);

			DynamicObject copEntryMatObj = copEntryObj.getDynamicObject("copentrymaterialid");
			if(copEntryMatObj == null){
				continue;
			}

			long copEntryMatId = copEntryMatObj.getLong("id");
			String copEntryMatNum = copEntryMatObj.getString("number");

			if(matId == copEntryMatId){
				String s = ResManager.loadKDString("产品编码“%s”不能和联副产品编码相同，请修改。", "MFTBomSaveValidator_14",
					"mmc-fmm-opplugin", copEntryMatNum);
				this.addErrorMessage(obj, s);
			}
			// entryMatSet holds only entry-type A components, so a clash with a component row of
			// another type is not reported.
			if(entryMatSet.contains(copEntryMatId)) {
				String s = ResManager.loadKDString("组件编码“%s”不能和联副产品编码相同，请修改。", "MFTBomSaveValidator_15",
					"mmc-fmm-opplugin", copEntryMatNum);
				this.addErrorMessage(obj, s);
			}
		}
	}

	/**
	 * 字段必录校验
	 * 1、组件类型为选项类时，特征类字段不能为空
	 * 2、其他组件类型时，组件编码字段不能为空
	 */
	private void fieldMustInputVal(ExtendedDataEntity obj, DynamicObject entryObj) {
		// Type "B" rows need featuretype, and every other value, including null or empty, needs
		// entrymaterialid. A row with a blank type and no material therefore gets both the
		// empty-type error from validate and this one.
		String entrytype = entryObj.getString("entrytype");
		String seq = entryObj.getString("seq");
		if("B".equals(entrytype)) {
			DynamicObject featuretypeObj = entryObj.getDynamicObject("featuretype");
			if(featuretypeObj == null) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第“%1$s”行，用量类型为“选项类”，特征类字段必录",
					"MFTBomSaveValidator_16", "mmc-fmm-opplugin"), seq));
			}
		} else {
			DynamicObject entryMatObj = entryObj.getDynamicObject("entrymaterialid");
			if(entryMatObj == null) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第“%1$s”行，用量类型为“库存”，组件编码字段必录",
					"MFTBomSaveValidator_17", "mmc-fmm-opplugin"), seq));
			}
		}
	}

	/**
	 * 获取组织+物料拼接串
	 */
	private String getMaterialOrgKey(Object orgId, Object materialMasterId) {
		// Joins organization and material id with an underscore, so organization 5 and material 42
		// give "5_42". The builder and every lookup must pass the same id values for keys to
		// match.
		return String.valueOf(orgId) + "_" + String.valueOf(materialMasterId);
	}

	/**
	 * 获取 组织-物料-可用且已审核的物料生产信息 集合
	 */
	private Map<String, DynamicObject> getMaterialMftInfo() {
		// The ids are grouped by creating organization, so one query runs per organization rather
		// than per BOM or per row.
		Map<Long, Set<Long>> orgMaterialMap = getMaterialIdSet();
		Map<String, DynamicObject> mftMap = new HashMap<>(16);
		if(orgMaterialMap == null || orgMaterialMap.isEmpty()){
			return mftMap;
		}
		for(Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
			Long orgId = entrys.getKey();
			Set<Long> materialMasterId = entrys.getValue();
			// The filter combines masterid in the collected ids, the base-data filter for that
			// organization, enable "1" and status "C". Only id and masterid are loaded, through
			// the cache.
			QFilter qFilter = new QFilter("masterid", "in", materialMasterId);
			qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
			qFilter.and(new QFilter("enable", "=", "1"));
			qFilter.and(new QFilter("status", "=", "C"));
			Map<Object, DynamicObject> mftCacheMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,masterid", new QFilter[]{qFilter});
			if(mftCacheMap == null || mftCacheMap.isEmpty()){
				continue;
			}
			for(Map.Entry<Object, DynamicObject> mfts : mftCacheMap.entrySet()) {
				DynamicObject mft = mfts.getValue();
				// The key is rebuilt from the record's masterid, so it matches keys made from the
				// BOM's material ids. If several records share a masterid in one organization, the
				// last one read wins, which does not matter because only presence is tested.
				String keyString = getMaterialOrgKey(orgId, mft.getDynamicObject("masterid").getPkValue());
				mftMap.put(keyString, mft);
			}
		}
		return mftMap;
	}

	/**
	 * 获取 组织-物料 集合 且需要判断是否存在可用且已审核的物料生产
	 */
	private Map<Long, Set<Long>> getMaterialIdSet() {
		// This applies the same skip rules and purpose and entry conditions as the main loop in
		// validate, so the map holds the materials that loop may look up.
		ExtendedDataEntity[] objs = getDataEntities();
		if(objs == null || objs.length == 0) {
			return new HashMap<>(16);
		}
		Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject bom = obj.getDataEntity();
			if(bom == null){
				continue;
			}
			DynamicObject materialid = bom.getDynamicObject("materialid");
			DynamicObject type = bom.getDynamicObject("type");
			if(type == null || materialid == null){
				continue;
			}
			String purpose = type.getString("purpose");
			DynamicObject materialInfo = bom.getDynamicObject("material");
			DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
			Long orgId = orgObj == null ? 0 : orgObj.getLong("id");
			Set<Long> materialMasterIdSet = orgMaterialMap.get(orgId);
			// One set is reused per organization, so BOMs with the same creating organization are
			// merged into a single query.
			if(materialMasterIdSet == null){
				materialMasterIdSet = new HashSet<>(16);
			}
			if(("A".equals(purpose) || "C".equals(purpose)) && materialInfo == null){
				materialMasterIdSet.add(materialid.getLong("id"));
			}
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for (DynamicObject entryData : entry) {
				String entrytype = entryData.getString("entrytype");
				if(!"A".equals(entrytype)){
					continue;
				}
				DynamicObject entrymarerialid = entryData.getDynamicObject("entrymaterialid");
				if(entrymarerialid == null){
					continue;
				}
				DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");
				if(entrymaterial == null && ("A".equals(purpose) || "C".equals(purpose))){
					materialMasterIdSet.add(entrymarerialid.getLong("id"));
				}
			}
			orgMaterialMap.put(orgId, materialMasterIdSet);
		}
		return orgMaterialMap;
	}
}
