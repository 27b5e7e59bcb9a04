/*
 * Checks each BOM in the batch against its BOM type's purpose. A BOM without a type gets an error
 * and no further checks. For purpose "C", the header configured code is required. For every
 * purpose except "B", the component entries are then checked by entryValidate. That method
 * resolves each entry's material, reads its configuration property, reports configured-code
 * mismatches when the purpose is "C", and writes the property back onto the entry. Errors are
 * added against the ExtendedDataEntity, so one BOM can collect several messages.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述：物料BOM校验，如果BOM类型的用途为“订单”，则配置号字段必填
 */
public class BOMConfigCodeValidator extends AbstractValidator {

	/**
	 * 校验数据对象标准，例如必录字段
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] objs = getDataEntities();
		// A null or empty batch has nothing to validate.
		if (objs == null || objs.length <= 0) {
			return;
		}

		for (ExtendedDataEntity obj : objs) {
			DynamicObject bom = obj.getDataEntity();

			// 校验BOM类型必录
			DynamicObject typeObj = bom.getDynamicObject("type");
			if (typeObj == null) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写BOM类型。",
						"BOMConfigCodeValidator_5", "mmc-fmm-opplugin")));
				// Without a type there is no purpose to read, so the remaining checks for this BOM
				// are skipped.
				continue;
			}
			String purpose = typeObj.getString("purpose");
			// 用途为“B”时不做配置号校验
			if (!"B".equals(purpose)) {
				// 如果是订单BOM，配置号字段必录，否则非必录
				DynamicObject configCodeObj = bom.getDynamicObject("configuredcode");
				// A purpose-"C" BOM missing its header code is reported, and its entries are then
				// neither checked nor given configproperties.
				if ("C".equals(purpose) && (configCodeObj == null)) {
					this.addErrorMessage(obj, String.format(ResManager.loadKDString("BOM类型“%s”用途为“订单”，请填写“配置号”。",
							"BOMConfigCodeValidator_6", "mmc-fmm-opplugin"), typeObj.getString("number")));
				} else {
					// Reached for purpose "C" with a header code, or for any purpose other than
					// "B" and "C". In the latter case the entry loop only copies configproperties
					// onto each entry.
					entryValidate(bom, obj);
				}
			}
		}
	}

	/**
	 * BOM用途为“订单”时，配置件分录必须填写“配置号”，通用件分录不能填写“配置号”；并将物料的配置属性写入分录
	 */
	public void entryValidate(DynamicObject bom, ExtendedDataEntity obj) {
		// typeObj is non-null here because validate only calls this method after its own null
		// check on the type.
		DynamicObject typeObj = bom.getDynamicObject("type");
		String purpose = typeObj.getString("purpose");
		DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
		if (entryCol == null) {
			return;
		}
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entry = entryCol.get(i);
			DynamicObject entryMatInfo = entry.getDynamicObject("entrymaterial");
			// 分录存在“entrymaterialid”属性时以其为准
			if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
				// When the property exists on the entry type, its value replaces entrymaterial
				// even if that value is null.
				entryMatInfo = entry.getDynamicObject("entrymaterialid");
			}

			// 添加空值判断，避免保存时检验NullPointerException
			if (entryMatInfo == null) {
				this.addErrorMessage(obj,
						String.format(ResManager.loadKDString("组件分录第%s行,组件编码为空，请填写组件编码。",
								"BOMConfigCodeValidator_7", "mmc-fmm-opplugin"), i + 1));
				// Returns rather than continues, so entries after the first empty component are
				// neither checked nor given configproperties.
				return;
			}
			DynamicObject entryMatObj = null;
			// For bd_materialmftinfo records the configuration property is read from the masterid
			// material; any other record is read directly.
			if ("bd_materialmftinfo".equals(entryMatInfo.getDataEntityType().getName())) {
				entryMatObj = entryMatInfo.getDynamicObject("masterid");
			} else {
				entryMatObj = entryMatInfo;
			}
			String configproperties = entryMatObj.getString("configproperties");
			DynamicObject entryConfigCode = entry.getDynamicObject("entryconfiguredcode");
			// "2" marks a configured component, which under purpose "C" must carry an entry
			// configured code; the next check is the reverse. For example, purpose "C", property
			// "1" and an entry code set gives the second error.
			if ("C".equals(purpose) && "2".equals(configproperties) && entryConfigCode == null) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString(
						"组件分录第“%1$s”行，组件编码“%2$s”对应物料为配置件，请填写“配置号”。", "BOMConfigCodeValidator_8",
						"mmc-fmm-opplugin"), i + 1, entryMatObj.getString("number")));
			}
			if ("C".equals(purpose) && !"2".equals(configproperties) && entryConfigCode != null) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString(
						"组件分录第“%1$s”行,组件编码“%2$s”对应物料为通用件，不能填写“配置号”。", "BOMConfigCodeValidator_9",
						"mmc-fmm-opplugin"), i + 1, entryMatObj.getString("number")));
			}
			// 将组件分录上的“配置属性”赋值
			entry.set("configproperties", configproperties);
		}
	}
}
