/*
 * Checks manufacturing BOM entities when they are submitted or saved, and adds error or warning
 * messages for each entity that breaks a rule. For each BOM, validate checks the header first. It
 * then checks co-product rows through copEntryValidate, then each component row through
 * entryMatVal, matAttrValidate, the quantity check, qtyEntryValidate, workstationEmtryVal, and the
 * version, warehouse, option and duplicate checks. Version-rule comparisons use the BOM type's
 * default rule and run only on submit outside the pdm_ecobom entity. matAttrValidate also writes
 * entryisjumplevel back onto each row it checks, so validation changes the data. Duplicate rows
 * are found through a map that lives for one BOM and is filled by
 * BOMUniqueUtil.repeatEntryValidate.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * <p>制造bom提交时校验器
 */
public class MFTBOMSubmitValidator extends AbstractValidator {

	/**
	 * Does anything only for the submit and save operation keys, compared ignoring case; other
	 * operations add no messages. A header-level failure such as a version-rule mismatch skips
	 * every row of that BOM. A row-level failure usually skips only the remaining checks of that
	 * row.
	 */
	@Override
	public void validate() {
		String operate = getOperateKey();
		ExtendedDataEntity[] objs = getDataEntities();
		// True only when the operation is submit and the inherited entityKey is not pdm_ecobom.
		// For example, a save gives false, so no version-rule comparison happens on save at any
		// level.
		boolean isCheckVersionRule = "submit".equalsIgnoreCase(operate)&& !"pdm_ecobom".equals(entityKey);
		if ("submit".equalsIgnoreCase(operate)||"save".equalsIgnoreCase(operate)) {
			for (ExtendedDataEntity obj : objs) {
				// 校验BOM头
				DynamicObject bom = obj.getDataEntity();
				if (bom == null) {
					continue;
				}
				String bomNum = bom.getString("number");
				DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bom, "type");
				// Without a BOM type there is no purpose, version flag or repeat setting, so the
				// whole BOM is skipped with no message.
				if (type == null) {
					continue;
				}
				boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type, "isversion");
				String purpose = MMCUtils.getDynamicObjectStringData(type, "purpose");
				DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(bom, "material");
				// Purposes "A" and "C" need the header material. The error does not stop
				// processing, and material may still be replaced by materialid below.
				if (("A".equals(purpose) || "C".equals(purpose)) && material == null) {
					addErrorMessage(obj, String.format(
							ResManager.loadKDString("提交失败：请先填写物料生产信息，BOM“：%s”产品编码对应生产信息为空。", "MFTBOMSubmitValidator_19", "mmc-fmm-opplugin")
							, bomNum));

				}
				// When the entity type declares materialid, its value replaces material, so the
				// null check that follows tests materialid instead.
				if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
					material = MMCUtils.getDynamicObjectDynamicObjectData(bom, "materialid");
				}
				// A BOM without a material gets no further checks, including its co-product and
				// component rows.
				if (material == null) {
					continue;
				}
				boolean isEntryOptTrue = false;
				String optionCtl = MMCUtils.getDynamicObjectStringData(bom, "optioncontrol");
				String configproperties = material.getString("configproperties");
				String configType = type.getString("configtype");
				// All three codes must match. The resulting flag later requires every component
				// row to be optional.
				if ("A".equals(configType)
						&& "3".equals(configproperties)
						&& "A".equals(optionCtl)) {
					isEntryOptTrue = true;
				}
				DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(bom, "version");

				DynamicObject bomTypeRule = BOMUniqueUtil.getBomTypeDefVersionRule(type);
				// A header version under a different rule adds one error and skips the co-product
				// and component checks for this BOM.
				if (isCheckVersionRule && !BOMUniqueUtil.checkIsSameRule(bomTypeRule, version)) {
					DynamicObject versionRule = BOMUniqueUtil.getVersionRule(version);
					addErrorMessage(obj, String.format(ResManager.loadKDString(
							"提交失败：BOM“%1$s”的版本号对应的版本规则“%2$s”与BOM类型的版本规则“%3$s”不一致，请修改。", "MFTBOMSubmitValidator_22", "mmc-fmm-opplugin")
							, bomNum, versionRule.getString("number"), bomTypeRule.getString("number")));
					continue;
				}

				// 联产品信息非空校验
				DynamicObjectCollection copEntry = bom.getDynamicObjectCollection("copentry");
				// Co-product rows are checked before component rows, and their errors do not stop
				// the component checks.
				copEntryValidate(obj, copEntry,isCheckVersionRule,bomTypeRule);
				// 校验组件分录
				Object entryObj = MMCUtils.getDynamicObjectData(bom, "entry");
				// The empty fallback makes the row loop run zero times when the entry value is not
				// a collection.
				DynamicObjectCollection entrys = new DynamicObjectCollection();
				if (entryObj instanceof DynamicObjectCollection) {
					entrys = (DynamicObjectCollection) entryObj;
				}
				// 重复校验口径
				String checkRepeat = type.getString("checkrepeat");
				// 重复校验维度
				String verifyDimension = type.getString("verifydimension");
				// 重复校验数据缓存
				Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);
				// repeatEntryDataMap is created per BOM, so duplicates are only detected among the
				// rows of the same BOM.
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					DynamicObject entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
					// Same purpose rule as for the header, applied per row. The row is skipped
					// because the later checks need the material.
					if (("A".equals(purpose) || "C".equals(purpose)) && entrymaterial == null) {
						addErrorMessage(obj, String.format(
								ResManager.loadKDString("组件分录第%s行，组件编码对应物料生产信息为空，请维护物料生产信息。", "MFTBOMSubmitValidator_20", "mmc-fmm-opplugin")
								, i + 1));
						continue;
					}
					// As with the header, entrymaterialid overrides entrymaterial when the row
					// type declares it.
					if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
						entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
					}
					if (entrymaterial == null) {
						continue;
					}
					// The master record, when present, is the object read for the version flag and
					// by entryMatVal; otherwise the material itself is used.
					Object entrymaterialMaster = MMCUtils.getDynamicObjectDynamicObjectData(entrymaterial, "masterid");
					DynamicObject entrymaterialObj = entrymaterial;
					if(entrymaterialMaster instanceof DynamicObject){
						entrymaterialObj = (DynamicObject) entrymaterialMaster;
					}
					Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(entrymaterialObj, "isenablematerialversion");
					// entryMatVal only adds a message and never stops the row.
					entryMatVal(obj, entrymaterialObj, purpose,i);
					String entrymaterialattr = MMCUtils.getDynamicObjectStringData(entry, "entrymaterialattr");
					// 物控BOM不校验
					if (!"B".equals(purpose)) {
						// Purpose "B" skips this check. When it runs, it sets entryisjumplevel
						// before it can fail, so a rejected row may already have changed.
						boolean retFlag = matAttrValidate(obj, entry, entrymaterial,entrymaterialattr, i);
						if (!retFlag) {
							continue;
						}
					}
					// 用量分子
					BigDecimal entryqtynumerator = MMCUtils.getDynamicObjectBigDecimalData(entry,
							"entryqtynumerator");
					// ZERO.compareTo(x) >= 0 means x <= 0. For example, 0 or -1 fails and 0.5
					// passes.
					if (BigDecimal.ZERO.compareTo(entryqtynumerator) >= 0) {
						addErrorMessage(obj, String.format(
								ResManager.loadKDString("第%s行组件分录，用量分子必须大于0。", "MFTBOMSubmitValidator_21", "mmc-fmm-opplugin")
								, i + 1));
						continue;
					}
					// 校验用量分录
					qtyEntryValidate(obj, entry, i);
						// 校验分录工作中心
						workstationEmtryVal(obj, entry, i);
						// qtyEntryValidate and workstationEmtryVal only add messages, so the
						// version checks run whatever they found.
						DynamicObject entryversion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
						if (entryversion == null) {
							// A missing version is an error when the material enables versions.
							// Otherwise it is an error when the BOM type is versioned and the row
							// is not a purchased part.
							if (isenablematerialversion) {
								addErrorMessage(obj, String.format(
										ResManager.loadKDString("组件分录第%s行，请填写“版本号”。", "MFTBOMSubmitValidator_28", "mmc-fmm-opplugin")
										, i + 1));
								continue;
							} else if (!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr) && isVersion) {
								addErrorMessage(obj, String.format(
										ResManager.loadKDString("BOM类型开启版本管理，组件分录第%s行“版本号”必录。", "MFTBOMSubmitValidator_29", "mmc-fmm-opplugin")
										, i + 1));
								continue;
							}
						} else { // 版本号非空
							// A filled version is compared with the BOM type's rule only when
							// isCheckVersionRule is set.
							if(isCheckVersionRule && !BOMUniqueUtil.checkIsSameRule(bomTypeRule, entryversion)){
								DynamicObject versionRule = BOMUniqueUtil.getVersionRule(entryversion);
								addErrorMessage(obj, String.format(
										ResManager.loadKDString("提交失败：BOM“%1$s”的第“%2$s”行组件分录的版本号对应的版本规则“%3$s”与BOM类型的版本规则“%4$s”不一致，请修改。", "MFTBOMSubmitValidator_23", "mmc-fmm-opplugin")
										, bomNum,i+1, versionRule.getString("number"),bomTypeRule.getString("number")));
								continue;
							}
						}

						DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrywarehouse");
						DynamicObject entrylocation = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrylocation");
						// The warehouse is reloaded from bd_warehouse by primary key to read
						// isopenlocation and its entryentity location rows.
						if (entrywarehouse != null) {
							entrywarehouse = BusinessDataServiceHelper.loadSingle(entrywarehouse.getPkValue(),"bd_warehouse");
							Boolean isopenlocation = MMCUtils.getDynamicObjectBooleanData(entrywarehouse, "isopenlocation");
							// A location-enabled warehouse with no location filled passes without
							// a check.
							if (isopenlocation && entrylocation == null) {
								// 启用仓位但未填写仓位时不校验
							} else if (isopenlocation) {
								DynamicObjectCollection entryentitys = entrywarehouse.getDynamicObjectCollection("entryentity");
								Boolean istrue = Boolean.FALSE;
								// Linear search for a location with the same primary key. For
								// example, warehouse locations L1 and L2 with row location L3
								// leave istrue false and raise the error.
								for (int j = 0; j < entryentitys.size(); j++) {
									DynamicObject entryentity = entryentitys.get(j);
									DynamicObject location = MMCUtils.getDynamicObjectDynamicObjectData(entryentity, "location");
									if (entrylocation != null && location != null
											&& entrylocation.getPkValue().equals(location.getPkValue())) {
										istrue = Boolean.TRUE;
										break;
									}
								}
								if (!istrue) {
									addErrorMessage(obj, String.format(
											ResManager.loadKDString("组件分录第%1$s行。默认发料仓库“%2$s”，不存在仓位“%3$s”。", "MFTBOMSubmitValidator_24", "mmc-fmm-opplugin")
											,i + 1, MMCUtils.getDynamicObjectStringData(entrywarehouse, "name"), MMCUtils.getDynamicObjectStringData(entrylocation, "name")));
									continue;
								}
							} else if (entrylocation != null) {
								addErrorMessage(obj, String.format(
										ResManager.loadKDString("组件分录第%s行,默认发料仓库未启用仓位,不能填写仓位。", "MFTBOMSubmitValidator_5", "mmc-fmm-opplugin")
										, i + 1));
								continue;
							}
						} else if (entrylocation != null) {
							addErrorMessage(obj,
									String.format(ResManager.loadKDString("组件分录第%s行,未填写默认发料仓库,不能填写仓位。", "MFTBOMSubmitValidator_6", "mmc-fmm-opplugin")
									, i + 1));
							continue;
						}
						DynamicObject entryoutwarehouse = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryoutwarehouse");
						DynamicObject entryoutlocation = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryoutlocation");
						// The transfer-out warehouse and location follow the same three rules as
						// the default issue warehouse.
						if (entryoutwarehouse != null) {
							entryoutwarehouse = BusinessDataServiceHelper.loadSingle(entryoutwarehouse.getPkValue(),"bd_warehouse");
							Boolean isopenlocation = MMCUtils.getDynamicObjectBooleanData(entryoutwarehouse, "isopenlocation");
							if (isopenlocation && entryoutlocation == null) {
								// 启用仓位但未填写仓位时不校验
							} else if (isopenlocation) {
								DynamicObjectCollection entryentitys = entryoutwarehouse.getDynamicObjectCollection("entryentity");
								Boolean istrue = Boolean.FALSE;
								for (int j = 0; j < entryentitys.size(); j++) {
									DynamicObject entryentity = entryentitys.get(j);
									DynamicObject location = MMCUtils.getDynamicObjectDynamicObjectData(entryentity, "location");
									if (entryoutlocation != null && location != null
											&& entryoutlocation.getPkValue().equals(location.getPkValue())) {
										istrue = Boolean.TRUE;
										break;
									}
								}
								if (!istrue) {
									addErrorMessage(obj, String.format(
											ResManager.loadKDString("组件分录第“%1$s”行，调出仓库“%2$s”,不存在仓位“%3$s”。", "MFTBOMSubmitValidator_7", "mmc-fmm-opplugin")
											,i + 1, MMCUtils.getDynamicObjectStringData(entryoutwarehouse, "name"), MMCUtils.getDynamicObjectStringData(entryoutlocation, "name")));
									continue;
								}
							} else if (entryoutlocation != null) {
								addErrorMessage(obj,
										String.format(ResManager.loadKDString("组件分录第%s行,调出仓库未启用仓位,不能填写仓位。", "MFTBOMSubmitValidator_8", "mmc-fmm-opplugin")
										, i + 1));
								continue;
							}
						} else if (entryoutlocation != null) {
							addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%s行,未填写调出仓库,不能填写仓位。", "MFTBOMSubmitValidator_9", "mmc-fmm-opplugin")
									,i + 1));
							continue;
						}
						// 特征件时物料控制为可选
                        String entryConfigproperties = entrymaterial.getString("configproperties");
						boolean opt = entry.getBoolean("opt");
						// A component with configproperties "3" must not be optional. There is no
						// continue, so the checks that follow still run.
						if ("3".equals(entryConfigproperties) && opt){
							addErrorMessage(obj, String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料属性为特征件，只能为不可选。", "MFTBOMSubmitValidator_25", "mmc-fmm-opplugin")
									, entry.getString("seq"), entrymaterial.getString("number")));
						}
						// 选项组件时子级物料控制为可选
						if (isEntryOptTrue && !opt) {
							// When the header flag is set, each row must be optional. A "3"
							// component row then always gets exactly one of these two errors: the
							// previous one if opt is true, this one if it is false.
							addErrorMessage(obj, String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。", "MFTBOMSubmitValidator_26", "mmc-fmm-opplugin")
									, entry.getString("seq"), entrymaterial.getString("number")));
						}
						// Checkrepeat "A" or the pdm_ecobom entity turns duplicate checking off.
						// Rows skipped earlier by continue never reach the map, so they are not
						// compared.
						if (!"A".equals(checkRepeat)&& !"pdm_ecobom".equals(entityKey)) {
							DynamicObject repeatRow = BOMUniqueUtil.repeatEntryValidate(verifyDimension, repeatEntryDataMap, entry);
							// "B" adds a warning and "C" adds an error. Any other value adds
							// nothing, even when a repeat row is found.
							if (repeatRow != null && "B".equals(checkRepeat)) {// 警告
								String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entry, checkRepeat);
								addWarningMessage(obj, infoMsg);
							} else if (repeatRow != null && "C".equals(checkRepeat)) { //禁止
								String infoMsg = BOMUniqueUtil.buildErrorMessageInfo(verifyDimension, entry, checkRepeat);
								addErrorMessage(obj, infoMsg);
							}
						}
				}
			}
		}
	}

	/**
	 * configProperties is read only when the object's entity is bd_material. For other entities it
	 * stays empty, so the check never fires. For purpose "A", values "2" and "3" are rejected.
	 */
	private void entryMatVal(ExtendedDataEntity obj,DynamicObject entrymaterialObj,String purpose,int rowIndex) {
		String entityName = entrymaterialObj.getDataEntityType().getName();
		String configProperties="";
		if("bd_material".equals(entityName)) {
			configProperties = entrymaterialObj.getString("configproperties");
		}
		if(("2".equals(configProperties)||"3".equals(configProperties)) && "A".equals(purpose)){
			addErrorMessage(obj, String.format(
					ResManager.loadKDString("组件分录第%1$s行，制造BOM时，组件编码不能为配置件或特征件。", "MFTBOMSubmitValidator_27", "mmc-fmm-opplugin")
					,rowIndex + 1));
		}
	}

	/**
	 * Sums workentryqty per work-center primary key and stops at the first problem, so a row gets
	 * at most one message. For example, with entryqty 10 and rows WC1 4, WC2 5, WC1 7, WC1 reaches
	 * 11, which is more than 10, and the error names WC1.
	 */
	private void workstationEmtryVal(ExtendedDataEntity obj, DynamicObject entry, int rowIndex) {
		BigDecimal entryQty = entry.getBigDecimal("entryqty");
		DynamicObjectCollection workEntryCol = entry.getDynamicObjectCollection("workstationentry");
		if (workEntryCol == null) {
			return;
		}
		// Keyed by the work center's primary key as a string, so separate rows for the same center
		// add up.
		Map<String, BigDecimal> qytMap = new HashMap<>(100);
		for (int i = 0; i < workEntryCol.size(); i++) {
			DynamicObject workEntry = workEntryCol.get(i);
			DynamicObject workcenter = workEntry.getDynamicObject("workcenter");
			// An empty work center ends the check for this row; later work-station rows are not
			// summed.
			if (workcenter == null) {
				addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，请填写工作中心。", "MFTBOMSubmitValidator_15", "mmc-fmm-opplugin")
						, rowIndex + 1));
				return;
			}
			BigDecimal wokrEntryQyt = workEntry.getBigDecimal("workentryqty");
			String workcenterId = workcenter.getPkValue().toString();
			String workcenterNum = workcenter.getString("number");
			BigDecimal totolCount = qytMap.get(workcenterId);
			if (totolCount == null) {// 初次添加
				// Covers the first row of a center alone exceeding entryqty. A quantity equal to
				// entryqty passes.
				if (wokrEntryQyt.compareTo(entryQty) > 0) {
					addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，工作中心[%2$s]数量总和大于组件数量，请重新配置。", "MFTBOMSubmitValidator_10", "mmc-fmm-opplugin")
							,rowIndex + 1, workcenterNum));
					return;
				}
				qytMap.put(workcenterId, wokrEntryQyt);
			} else {// 已经添加，进行累加
				BigDecimal count = totolCount.add(wokrEntryQyt);
				if (count.compareTo(entryQty) > 0) {
					addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，工作中心[%2$s]数量总和大于组件数量，请重新配置。", "MFTBOMSubmitValidator_10", "mmc-fmm-opplugin")
							,rowIndex + 1, workcenterNum));
					return;
				}
				qytMap.put(workcenterId, count);
			}
		}
	}

	/**
	 * 物料属性校验
	 *
	 * @param entry 单据体数据包
	 * @param i    行号
	 * @return true:通过 false:不通过
	 */
	public boolean matAttrValidate(ExtendedDataEntity obj, DynamicObject entry, DynamicObject entrymaterial,String entrymaterialattr, int i) {

		// Purchased parts get entryisjumplevel false. Phantom parts get true and are then checked,
		// and other attributes pass unchanged with true.
		String entryQtyType = MMCUtils.getDynamicObjectStringData(entry, "entryqtytype");
		if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr)) {
			// 采购件，不体现虚拟件
			entry.set("entryisjumplevel", Boolean.FALSE);
		} else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entrymaterialattr)) {
			// 虚拟件下   不能选择阶梯类型的用量
			entry.set("entryisjumplevel", Boolean.TRUE);
			// Step quantity type is refused for phantom parts; the match ignores case.
			if (StringUtils.equalsIgnoreCase(entryQtyType, MFTBOMEntryQtyTypeEnum.STEP.getValue())) {
				// 不能为阶梯用量类型
				addErrorMessage(obj, String.format(
						ResManager.loadKDString("组件分录第%s行，“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", "MFTBOMSubmitValidator_11", "mmc-fmm-opplugin")
						,i + 1));
				return false;
			}
			//虚拟件下，不能设置安装位置
			DynamicObjectCollection setupentryCol = entry.getDynamicObjectCollection("setupentry");
			// Any setup (installation position) row on a phantom part fails. A null or empty
			// collection passes.
			if (setupentryCol != null && !setupentryCol.isEmpty()) {
				addErrorMessage(obj, String.format(
						ResManager.loadKDString("第%s行组件分录的“物料属性”为“虚拟”，无法设置安装位置。", "MFTBOMSubmitValidator_12", "mmc-fmm-opplugin")
						,i + 1));
				return false;
			}
		}
		return true;

	}

	/**
	 * Returns at once for a null collection. Each row is checked on its own, so every failing row
	 * adds its own message.
	 */
	public void copEntryValidate(ExtendedDataEntity obj, DynamicObjectCollection copEntry,boolean isCheckVersionRule,DynamicObject bomTypeRule) {
		if (copEntry == null) {
			return;
		}
		for (int i = 0; i < copEntry.size(); i++) {
			DynamicObject copEntryObj = copEntry.get(i);
			DynamicObject mftInfoObj = copEntryObj.getDynamicObject("copentrymaterial");
			if (mftInfoObj == null) {
				addErrorMessage(obj, String.format(
						ResManager.loadKDString("联副产品第%s行，产品编码为空，请填写产品编码。", "MFTBOMSubmitValidator_30", "mmc-fmm-opplugin")
						,i + 1));
				continue;
			}
			String isjointproduct = mftInfoObj.getString("isjointproduct");
			// Only the exact string "false" is rejected. Any other value, including null, goes on
			// to the version check.
			if ("false".equals(isjointproduct)) {
				addErrorMessage(obj,
						String.format(ResManager.loadKDString("联副产品第%s行，产品编码对应生产信息未开启联副产品。", "MFTBOMSubmitValidator_13", "mmc-fmm-opplugin")
						,i + 1));
				continue;
			} else {
				// 校验版本号
				DynamicObject entryversion = copEntryObj.getDynamicObject("copentryversion");
				// The version is compared only on submit outside pdm_ecobom and only when it is
				// filled; an empty version is not an error here.
				if(isCheckVersionRule && entryversion!=null && !BOMUniqueUtil.checkIsSameRule(bomTypeRule, entryversion)){
					DynamicObject versionRule = BOMUniqueUtil.getVersionRule(entryversion);
					addErrorMessage(obj, String.format(
							ResManager.loadKDString("联副产品第“%1$s”行版本号对应的版本规则“%2$s”与BOM类型的版本规则“%3$s”不一致，请修改。", "MFTBOMSubmitValidator_31", "mmc-fmm-opplugin")
							,i+1, versionRule.getString("number"),bomTypeRule.getString("number")));
				}
			}
		}
	}

	/**
	 * Compares each pair of step ranges once. They overlap when start m is below end n and end m
	 * is above start n. For example, [0,10] and [10,20] give 10 > 10 false, so touching ranges
	 * pass, while [0,10] and [5,20] overlap.
	 */
	public void qtyEntryValidate(ExtendedDataEntity obj, DynamicObject entry, int i) {
		DynamicObjectCollection qtyentrys = entry.getDynamicObjectCollection("qtyentry");
		for (int m = 0; m < qtyentrys.size(); m++) {
			DynamicObject qtyentry = qtyentrys.get(m);
			BigDecimal qtyentrybatchstartqty = MMCUtils.getDynamicObjectBigDecimalData(qtyentry, "qtyentrybatchstartqty");
			BigDecimal qtyentrybatchendqty = MMCUtils.getDynamicObjectBigDecimalData(qtyentry, "qtyentrybatchendqty");
			for (int n = m + 1; n < qtyentrys.size(); n++) {
				DynamicObject qtyentry1 = qtyentrys.get(n);
				BigDecimal qtyentrybatchstartqty1 = MMCUtils.getDynamicObjectBigDecimalData(qtyentry1,
						"qtyentrybatchstartqty");
				BigDecimal qtyentrybatchendqty1 = MMCUtils.getDynamicObjectBigDecimalData(qtyentry1, "qtyentrybatchendqty");
				if (!(qtyentrybatchstartqty.compareTo(qtyentrybatchendqty1) < 0
						&& qtyentrybatchendqty.compareTo(qtyentrybatchstartqty1) > 0)) {
					continue;
				} else {
					// Each overlapping pair adds its own message, so the same row number can
					// appear more than once.
					addErrorMessage(obj,
							String.format(ResManager.loadKDString("组件分录第%s行，对应阶梯用量出现重叠，请重新配置。", "MFTBOMSubmitValidator_14", "mmc-fmm-opplugin")
							,i + 1));
				}
			}
		}
	}

}
