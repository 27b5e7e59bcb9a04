/*
 * Corrects manufacturing BOMs of entity pdm_mftbom after a batch import has saved them, then
 * writes the corrected bills back. resolveExcel clears the shared static maps on MFTBOMConst
 * before parsing starts. save lets the parent class save the rows, then passes the per-row result
 * maps to dealOtherFields, which reloads every BOM reported as saved. For the whole batch it loads
 * lookup data once: material masters, feature types, manufacturing material info per organization,
 * BOM versions, and valid organization–warehouse and warehouse–location pairs. It then fixes
 * header, entry and copentry fields of each BOM from those maps, and one SaveServiceHelper.update
 * call stores the results.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.constants.MFTBOMConst;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

public class MFTBOMImportOp extends BatchImportPlugin implements IImportDataPlugin{
	
	/**
	 * Reads a loosely typed success flag from a save result: null gives false, a Boolean gives its
	 * own value, and anything else is turned into a string that counts as true only for "true" in
	 * any case or exactly "1". For example, Integer 1 and "TRUE" give true, while "yes" and "0"
	 * give false.
	 */
	public static boolean isTrue(Object val) {
		if(val == null) {
			return false;
		}
		if(val instanceof Boolean) {
			return (Boolean) val;
		}
		String literal = String.valueOf(val);
		if("true".equalsIgnoreCase(literal) || "1".equals(literal)) {
			return true;
		}
		return false;
	}

	/**
	 * Empties the static lookup maps held on MFTBOMConst before the parent parses the sheet. Those
	 * maps are static and shared, so without this step entries left by an earlier import would
	 * remain in them during this one.
	 */
	@Override
	protected void resolveExcel(){
		MFTBOMConst.matMap.clear();
		MFTBOMConst.bomVerMap.clear();
		MFTBOMConst.bomMap.clear();
		MFTBOMConst.bomTypeMap.clear();
		MFTBOMConst.matInfoNumMap.clear();
		super.resolveExcel();
	}
	
	/**
	 * 获取单据实体类型
	 */
	public MainEntityType getExportMainEntityType(String entityNumber, DynamicObject errorData) {
		// Resolves the entity type from the metadata cache by entity number alone; the errorData
		// argument is not used.
		return EntityMetadataCache.getDataEntityType(entityNumber);
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// The parent save runs first. Only its result data, a list of per-row maps, shows which
		// bills were stored and under which ids.
		ApiResult r = super.save(rowdatas, logger);
		if(r != null && r.getData() != null) {
			Object data = r.getData();
			List<DynamicObject> saveDatas = new ArrayList<>(128);
			// Only a List result is post-processed. Otherwise saveDatas stays empty and the update
			// below receives an empty array.
			if(data instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> dataList = (List<Object>) data;
				List<DynamicObject> retData = dealOtherFields(dataList);
				if(retData != null && !retData.isEmpty()) {
					saveDatas.addAll(retData);
				}
			}
			// A single update call covers every corrected BOM in this batch.
			SaveServiceHelper.update(saveDatas.toArray(new DynamicObject[saveDatas.size()]));
		}
		return r;
	}

	/**
	 * Collects the ids of rows whose "success" flag passes isTrue and whose "id" text is not
	 * blank. These ids drive the one batch load in dealOtherFields.
	 */
	private Set<Long> getBomIdSet(List<Object> dataList) {
		Set<Long> idSet = new HashSet<>(dataList.size());
		for(Object o : dataList) {
			if(o instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) o;
				String id = String.valueOf(map.get("id"));
				if(isTrue(map.get("success")) && StringUtils.isNotBlank(id)) {
					idSet.add(Long.parseLong(id));
				}
			}
		}
		return idSet;
	}

	/**
	 * Lists the header, entry and copentry fields that are loaded for each saved BOM. The later
	 * steps read and set these fields on the loaded objects.
	 */
	private String getBomSelectProperties() {
		return "createorg,material,version,auxproperty,type,type.purpose,materialid,qtybaseunit,"
				+ "entry.id,entry.entrytype,entry.entrymaterial,entry.entrymaterialid,entry.featuretype,entry.configproperties,"
				+ "entry.entrymaterialattr,entry.entryunit,entry.entryisjumplevel,entry.entryversion,entry.entryqtytype,"
				+ "entry.entryownertype,entry.entryowner,entry.entrysupplyorg,entry.entryisstockalloc,"
				+ "entry.entrywarehouse,entry.entrylocation,entry.entryoutorg,entry.entryoutwarehouse,"
				+ "entry.entryoutlocation,entry.opt,entry.qtyopt,entry.preferopt,entry.minqtyopt,"
				+ "entry.maxqtyopt,copentry.copentrymaterial,copentry.copentryunit,copentry.copentrymaterialid,"
				+ "copentry.copentryversion,copentry.copentryauxproperty";
	}

	/**
	 * Indexes the loaded BOMs by primary key, cast to Long so that Long.parseLong of a result id
	 * finds them.
	 */
	private Map<Long, DynamicObject> convertBomMap(DynamicObject[] boms) {
		Map<Long, DynamicObject> map = new HashMap<>(boms.length);
		for(DynamicObject bom : boms) {
			map.put((Long) bom.getPkValue(), bom);
		}
		return map;
	}

	/**
	 * Runs in two phases. First it loads the saved BOMs and builds every lookup map and pair set
	 * for the whole batch, so the per-row phase only reads maps and sets. Then, for each
	 * successful row, it fixes the header, then the entries, then the copentry rows, and returns
	 * the modified objects for save to update.
	 */
	private List<DynamicObject> dealOtherFields(List<Object> dataList){
		List<DynamicObject> saveDatas = new ArrayList<>();
		Set<Long> bomIdSet = getBomIdSet(dataList);
		DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", 
				getBomSelectProperties(), new QFilter[] {new QFilter("id", QCP.in, bomIdSet)});
		Map<Long, DynamicObject> bomMap = convertBomMap(boms);
		// The material masters, feature types and versions are keyed by primary key. The
		// manufacturing info is keyed "orgId_masterId". The warehouse and location sets hold
		// "orgId_warehouseId" and "warehouseId_locationId" strings.
		Map<Object, DynamicObject> materialMasterMap = getMaterialMaster(boms);
		Map<Object, DynamicObject> featureTypeMap = getFeatureTypeMap(boms);
		Map<String, DynamicObject> materialMftMap = getMaterialMftInfo(boms);
		Map<Object, DynamicObject> bomVersionMap = getVersionMap(boms);
		Set<String> orgWarehouseIdSet = getWarehouseMap(boms);
		Set<String> warehouseLocationIdSet = getLocationMap(boms);
		for(Object o : dataList) {
			if(o instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) o;
				Object success = map.get("success");
				String id = String.valueOf(map.get("id"));
				// Uses the same success and id test as getBomIdSet, so each BOM handled here was
				// part of the batch load.
				if(isTrue(success) && StringUtils.isNotBlank(id)) {
					DynamicObject bom = bomMap.get(Long.parseLong(id));
					DynamicObject matObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "materialid");
					DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
					Long orgId = orgObj == null ? 0L: orgObj.getLong("id");
					if(matObj != null) {
						// Replaces the loaded material reference with the bd_material record (id,
						// configproperties, baseunit) taken from the master map.
						matObj = materialMasterMap.get(matObj.getPkValue());
						// A missing creating organization counts as 0. For example, org 100 and
						// master 200 give the key "100_200".
						String keyString = getMaterialOrgKey(orgId, matObj.getPkValue());
						DynamicObject mft = materialMftMap.get(keyString);
						// The material field gets the manufacturing info found for this
						// organization and master. When no record passed the filters in
						// getMaterialMftInfo, the lookup returns null and null is stored.
						bom.set("material", mft);
						DynamicObject baseunit = MMCUtils.getDynamicObjectDynamicObjectData(matObj, "baseunit");
						// The base quantity unit follows the master's base unit, or 0 when the
						// master has none.
						Long baseunitId = baseunit == null ? 0L: Long.parseLong(baseunit.getPkValue().toString());
						bom.set("qtybaseunit", baseunitId);
						bom.set("qtybaseunit_id", baseunitId);
					}
					DynamicObject version = bom.getDynamicObject("version");
					if(version != null && matObj != null) {//取bd_bomversion_new物料判断主数据是否存在
						version = getNewDataFromMap(version, bomVersionMap);
						DynamicObject verMaterial = version == null ? null : version.getDynamicObject("material");
						// A version is kept only if its material is the header's master material.
						// Versions not found in bomVersionMap, which holds only records with
						// enable 1 and status C, fall back to the loaded reference before this
						// comparison.
						if(verMaterial == null || !verMaterial.getPkValue().equals(matObj.getPkValue())) {
							bom.set("version", null);
						}
					}
					// Entries go before copentry rows, and both use the same lookup maps built
					// above.
					dealEntryFields(bom, materialMftMap, materialMasterMap, featureTypeMap, bomVersionMap, 
							orgWarehouseIdSet, warehouseLocationIdSet);
					dealCopEntryField(bom, materialMftMap, bomVersionMap, materialMasterMap);
					saveDatas.add(bom);
				}
			}
		}
		return saveDatas;
	}

	/**
	 * Swaps a reference for its preloaded record with the same primary key. The original reference
	 * is kept when the key is absent, and null stays null.
	 */
	private DynamicObject getNewDataFromMap(DynamicObject oldData, Map<Object, DynamicObject> cacheMap) {
		if(oldData != null) {
			DynamicObject newData = cacheMap.get(oldData.getPkValue());
			if(newData != null) {
				oldData = newData;
			}
		}
		return oldData;
	}

	/**
	 * Fixes each entry of one BOM in this order: material or feature fields, unit, version, owner,
	 * stock allocation, the warehouse and location pairs, and finally the option flags. The
	 * warehouse checks run after the stock-allocation clearing, so rows with allocation off pass
	 * through them with their out fields already null.
	 */
	private void dealEntryFields(DynamicObject bom, Map<String, DynamicObject> materialMftMap, 
			Map<Object, DynamicObject> materialMasterMap, Map<Object, DynamicObject> featureTypeMap, 
			Map<Object, DynamicObject> bomVersionMap, Set<String> orgWarehouseIdSet,
			Set<String> warehouseLocationIdSet) {
		DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
		DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
		for(DynamicObject entry : entrys) {
			DynamicObject entrymatObj = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
			// Only type A entries were put into materialMasterMap, so rows of any other type keep
			// the reference as loaded.
			entrymatObj = getNewDataFromMap(entrymatObj, materialMasterMap);
			String entryType = entry.getString("entrytype");//A 物料;B 特征
			DynamicObject featureTypeObj = MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype");
			DynamicObject entrybaseunit = MMCUtils.getDynamicObjectDynamicObjectData(entrymatObj, "baseunit");
			// For type B rows the unit comes from the feature type's basicunit instead of a
			// material's base unit.
			if("B".equals(entryType)) {
				featureTypeObj = getNewDataFromMap(featureTypeObj, featureTypeMap);
				entrybaseunit = MMCUtils.getDynamicObjectDynamicObjectData(featureTypeObj, "basicunit");
				// The material, material id and their _id columns are all set to 0, and the
				// attribute and config fields are set to a single space.
				entry.set("entrymaterial", 0L);
				entry.set("entrymaterial_id", 0L);
				entry.set("entrymaterialid", 0L);
				entry.set("entrymaterialid_id", 0L);
				entry.set("entrymaterialattr", " ");
				entry.set("configproperties", " ");
			} else {
				// Any row that is not type B is handled as a material row and has its feature type
				// set to 0.
				entry.set("featuretype", 0L);
				if(entrymatObj != null) {
					// As on the header path, a missing creating organization falls back to 0.
					String keyString = getMaterialOrgKey(orgObj == null ? 0L : orgObj.getPkValue(), entrymatObj.getPkValue());
					DynamicObject mft = materialMftMap.get(keyString);
					// The material attribute stays "" when no manufacturing info was found. None
					// of the jump-level rules below match "", so the imported flag is left as it
					// is.
					String entrymaterialAttr = "";
					if(mft != null) {
						entrymaterialAttr = MMCUtils.getDynamicObjectStringData(mft, "materialattr");
					}
					entry.set("entrymaterial", mft);
					entry.set("entrymaterialattr", entrymaterialAttr);
					
					String isJumpLevel = entry.getString("entryisjumplevel");//是否跳级
					// A phantom-part attribute forces jump level on and a purchased-part attribute
					// forces it off. Fabricated and externally processed parts only get false as a
					// default when the imported value is null or empty.
					if(StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.PHANTOMPART.getValue())) {
						entry.set("entryisjumplevel", true);
					}
					if(StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.PURCHASEDPART.getValue())) {
						entry.set("entryisjumplevel", false);
					}
					if((StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.FABRICATEDPART.getValue()) ||
							StringUtils.equalsIgnoreCase(entrymaterialAttr, MaterialAttrEnum.EXTERNALPROCESSINPART.getValue())) &&
							(isJumpLevel == null || "".equals(isJumpLevel))) {
						entry.set("entryisjumplevel", false);
					}
				}
			}
			// Material rows take configproperties from their material; type B rows keep it blank.
			if(entrymatObj != null && !"B".equals(entryType)) {
				String configproperties = MMCUtils.getDynamicObjectStringData(entrymatObj, "configproperties");
				entry.set("configproperties", configproperties);
			}
			// The entry unit is always overwritten, with the chosen base unit or null, and its id
			// column becomes 0 when there is none.
			Long entrybaseunitId = 0L;
			if(entrybaseunit != null) {
				entrybaseunitId = MMCUtils.getDynamicObjectPK(entrybaseunit);
			}
			entry.set("entryunit", entrybaseunit);
			entry.set("entryunit_id", entrybaseunitId);
			DynamicObject entryversion = entry.getDynamicObject("entryversion");
			// Uses the same version rule as the header, checked against this entry's material
			// master.
			if(entryversion != null && entrymatObj != null) {//取bd_bomversion_new物料判断主数据是否存在
				entryversion = getNewDataFromMap(entryversion, bomVersionMap);
				DynamicObject verMaterial = entryversion == null ? null : entryversion.getDynamicObject("material");
				if(verMaterial == null || !verMaterial.getPkValue().equals(entrymatObj.getPkValue())) {
					entry.set("entryversion", null);
				}
			}
			String entryownertype = entry.getString("entryownertype");
			// An owner is cleared whenever the owner type is bos_org.
			if("bos_org".equals(entryownertype)) {
				entry.set("entryowner", null);
			}
			// With stock allocation off, the out organization, out warehouse and out location are
			// all cleared.
			boolean entryisstockalloc = entry.getBoolean("entryisstockalloc");
			if(!entryisstockalloc) {
				entry.set("entryoutorg", null);
				entry.set("entryoutwarehouse", null);
				entry.set("entryoutlocation", null);
			}
			//判断entrysupplyorg entrywarehouse entrylocation、entryoutorg、entryoutwarehouse 和 entryoutlocation是否有效
			dealWarehouseAndLocation(entry, "entrysupplyorg", "entrywarehouse", "entrylocation", orgWarehouseIdSet, 
					warehouseLocationIdSet);
			// The same validation is applied to the out organization, out warehouse and out
			// location.
			dealWarehouseAndLocation(entry, "entryoutorg", "entryoutwarehouse", "entryoutlocation", orgWarehouseIdSet, 
					warehouseLocationIdSet);
			//opt为否时清除preferopt，qtyopt为否时数量上下限置0
			boolean opt =  entry.getBoolean("opt");
			if(!opt) {
				entry.set("preferopt", false);
			}
			// The minimum and maximum option quantities are reset to zero whenever qtyopt is off.
			boolean qtyopt =  entry.getBoolean("qtyopt");
			if(!qtyopt) {
				entry.set("minqtyopt", BigDecimal.ZERO);
				entry.set("maxqtyopt", BigDecimal.ZERO);
			}
		}
	}

	/**
	 * Validates one organization, warehouse and location triple of an entry, given by its field
	 * names. The warehouse is checked first so that a cleared warehouse also clears the location.
	 */
	private void dealWarehouseAndLocation(DynamicObject entry, String orgFieldNumber,
			String warehouseFieldNumber, String locationFieldNumber,
			Set<String> orgWarehouseIdSet, Set<String> warehouseLocationIdSet) {
		DynamicObject entrysupplyorg = entry.getDynamicObject(orgFieldNumber);
		DynamicObject entrywarehouse = entry.getDynamicObject(warehouseFieldNumber);
		//判断warehouse
		if(((entrysupplyorg != null) & (entrywarehouse != null))) {//为空不校验
			String keyString = entrysupplyorg.getPkValue() + "_" + entrywarehouse.getPkValue();
			if(!orgWarehouseIdSet.contains(keyString)) {
				entry.set(warehouseFieldNumber, null);
				entrywarehouse = null;
			}
		}
		// A warehouse with no organization is always cleared.
		if(entrysupplyorg == null) {
			entry.set(warehouseFieldNumber, null);
			entrywarehouse = null;
		}
		//判断location
		DynamicObject entrylocation = entry.getDynamicObject(locationFieldNumber);
		// A location is only kept under a warehouse that survived the checks above. The pair
		// "warehouseId_locationId" must be in the set built by getLocationMap.
		if(entrywarehouse == null) {
			entry.set(locationFieldNumber, null);
			entrylocation = null;
		} else if(entrylocation != null) {
			String keyString = entrywarehouse.getPkValue() + "_" + entrylocation.getPkValue();
			if(!warehouseLocationIdSet.contains(keyString)) {
				entry.set(locationFieldNumber, null);
				entrylocation = null;
			}
		}
	}

	/**
	 * Fixes each copentry row: it sets the manufacturing info for the row's material under the
	 * BOM's organization, the unit from the material's base unit, and applies the same version
	 * rule as the header and entries.
	 */
	private void dealCopEntryField(DynamicObject bom, Map<String, DynamicObject> materialMftMap,
			Map<Object, DynamicObject> bomVersionMap, Map<Object, DynamicObject> materialMasterMap) {
		DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
		DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
		for(DynamicObject copentry : copentrys) {
			DynamicObject copEntryMatObj = MMCUtils.getDynamicObjectDynamicObjectData(copentry, "copentrymaterialid");
			copEntryMatObj = getNewDataFromMap(copEntryMatObj, materialMasterMap);
			// Rows without a material keep their copentrymaterial value, but their unit is still
			// cleared below.
			if(copEntryMatObj != null) {
				String keyString = getMaterialOrgKey(orgObj == null ? 0L : orgObj.getPkValue(), copEntryMatObj.getPkValue());
				DynamicObject mft = materialMftMap.get(keyString);
				copentry.set("copentrymaterial", mft);
			}
			DynamicObject copEntryBaseUnit = MMCUtils.getDynamicObjectDynamicObjectData(copEntryMatObj, "baseunit");
			Long entrybaseunitId = 0L;
			if(copEntryBaseUnit != null) {
				entrybaseunitId = MMCUtils.getDynamicObjectPK(copEntryBaseUnit);
			}
			copentry.set("copentryunit", copEntryBaseUnit);
			copentry.set("copentryunit_id", entrybaseunitId);
			DynamicObject copentryversion = copentry.getDynamicObject("copentryversion");
			if(copentryversion != null && copEntryMatObj != null) {//取bd_bomversion_new物料判断主数据是否存在
				copentryversion = getNewDataFromMap(copentryversion, bomVersionMap);
				DynamicObject verMaterial = copentryversion == null ? null : copentryversion.getDynamicObject("material");
				if(verMaterial == null || !verMaterial.getPkValue().equals(copEntryMatObj.getPkValue())) {
					copentry.set("copentryversion", null);
				}
			}
		}
		
	}
	
	/**
	 * Builds the "org_master" key by plain string concatenation. Long ids from getLong and Long
	 * primary keys give the same text, so keys built here match those built in getMaterialMftInfo.
	 */
	private String getMaterialOrgKey(Object orgId, Object materialMasterId) {
		return String.valueOf(orgId) + "_" + String.valueOf(materialMasterId);
	}
	
	/**
	 * 只取在制物料信息
	 * @param boms
	 * @return
	 */
	private Map<String, DynamicObject> getMaterialMftInfo(DynamicObject[] boms) {//同一个表单，同一个主物料对应的物料信息
		// Runs one query per organization for the masters used under it. The resulting map is
		// keyed "orgId_masterId", so the same master can map to a different record under each
		// organization.
		Map<Long, Set<Long>> orgMaterialMap = getMaterialIdSet(boms);
		Map<String, DynamicObject> mftMap = new HashMap<>(16);
		if(orgMaterialMap == null || orgMaterialMap.isEmpty()) {
			return mftMap;
		}
		for(Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
			Long orgId = entrys.getKey();
			Set<Long> materialMasterId = entrys.getValue();
			QFilter qFilter = new QFilter("masterid", QCP.in, materialMasterId);
			// The base data filter for bd_materialmftinfo limits the records to those available to
			// this organization. Enable 1 and status C narrow them further.
			qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));//只有在制物料
			qFilter.and(new QFilter("enable", QCP.equals, "1"));
			qFilter.and(new QFilter("status", QCP.equals, "C"));		
			// Organizations whose query returns nothing are skipped, so their keys simply miss
			// later and callers store null.
			Map<Object, DynamicObject> mftCacheMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", 
					"id,masterid,mftunit,materialattr", new QFilter[] {qFilter});
			if(mftCacheMap == null || mftCacheMap.isEmpty()) {
				continue;
			}
			for(Entry<Object, DynamicObject> mfts : mftCacheMap.entrySet()) {
				DynamicObject mft = mfts.getValue();
				// When two records share a master under one organization, the one read last
				// replaces the earlier one.
				String keyString = getMaterialOrgKey(orgId, mft.getDynamicObject("masterid").getPkValue());
				mftMap.put(keyString, mft);
			}
		}
		return mftMap;
	}

	/**
	 * Get-or-create for the set of ids under one key. The put back is needed because a newly
	 * created set is not yet in the map.
	 */
	private void addToLongMap(Long keyString, Long value, Map<Long, Set<Long>> map) {
		Set<Long> idSet = map.get(keyString);
		if(idSet == null) {
			idSet = new HashSet<>(16);
		}
		idSet.add(value);
		map.put(keyString, idSet);
	}

	/**
	 * Groups master ids by the BOM's creating organization, with 0 when it is missing. It takes
	 * entry materials of every entry type, the header material and copentry materials.
	 */
	private Map<Long, Set<Long>> getMaterialIdSet(DynamicObject[] boms) {
		Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
		if(boms == null || boms.length < 1) {
			return orgMaterialMap;
		}
		for(DynamicObject bom : boms) {
			DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
			Long orgId = orgObj == null ? 0L: orgObj.getLong("id");
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for(DynamicObject entryData : entry) {
				DynamicObject entrymarerialid = entryData.getDynamicObject("entrymaterialid");
				if(entrymarerialid != null) {
					addToLongMap(orgId, entrymarerialid.getLong("id"), orgMaterialMap);
				}
			}
			DynamicObject materialid = bom.getDynamicObject("materialid");
			if(materialid != null) {
				addToLongMap(orgId, materialid.getLong("id"), orgMaterialMap);
			}
			DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
			for(DynamicObject copentryData : copentry) {
				DynamicObject copentrymarerialidObj = copentryData.getDynamicObject("copentrymaterialid");
				if(copentrymarerialidObj != null) {
					addToLongMap(orgId, copentrymarerialidObj.getLong("id"), orgMaterialMap);
				}
			}
		}
		return orgMaterialMap;
		
	}

	/**
	 * Loads, in one cached query, the bd_material records for type A entry materials, header
	 * materials and copentry materials, keyed by primary key. An empty map is returned without
	 * querying when no ids are found.
	 */
	private Map<Object, DynamicObject> getMaterialMaster(DynamicObject[] boms) {
		Map<Object, DynamicObject> dataMap = new HashMap<>(16);
		if(boms == null || boms.length < 1) {
			return dataMap;
		}
		Set<Long> matSet = new HashSet<>(64);
		for(DynamicObject bom : boms) {
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for(DynamicObject entryData : entry) {
				String entrytype = entryData.getString("entrytype");//A 物料;B 特征
				if(!"A".equals(entrytype)) {//只取物料
					continue;
				}
				DynamicObject entrymarerialid = entryData.getDynamicObject("entrymaterialid");
				if(entrymarerialid == null) {
					continue;
				}
				matSet.add(entrymarerialid.getLong("id"));
			}
			DynamicObject materialid = bom.getDynamicObject("materialid");
			if(materialid != null) {
				matSet.add(materialid.getLong("id"));
			}
			DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
			for(DynamicObject copentryData : copentry) {
				DynamicObject copentrymarerialidObj = copentryData.getDynamicObject("copentrymaterialid");
				if(copentrymarerialidObj == null) {
					continue;
				}
				matSet.add(copentrymarerialidObj.getLong("id"));
			}
		}
		if(matSet.isEmpty()) {
			return dataMap;
		}
		QFilter qFilter = new QFilter("id", QCP.in, matSet);
		dataMap = BusinessDataServiceHelper.loadFromCache("bd_material", 
				"id,configproperties,baseunit", new QFilter[] {qFilter});
		return dataMap;
	}

	/**
	 * Collects the feature types of all entries, whatever their entry type, and loads id and
	 * basicunit in one cached query.
	 */
	private Map<Object, DynamicObject> getFeatureTypeMap(DynamicObject[] boms) {
		Map<Object, DynamicObject> dataMap = new HashMap<>(16);
		if(boms == null || boms.length < 1) {
			return dataMap;
		}
		Set<Long> idSet = new HashSet<>(64);
		for(DynamicObject bom : boms) {
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for(DynamicObject entryData : entry) {
				DynamicObject featuretype = entryData.getDynamicObject("featuretype");
				if(featuretype == null) {
					continue;
				}
				idSet.add(featuretype.getLong("id"));
			}
		}
		if(idSet.isEmpty()) {
			return dataMap;
		}
		QFilter qFilter = new QFilter("id", QCP.in, idSet);
		dataMap = BusinessDataServiceHelper.loadFromCache("mpdm_featuretype",
				"id,basicunit", new QFilter[] {qFilter});
		return dataMap;
	}

	/**
	 * Collects the entry, header and copentry version ids and loads their material and type from
	 * bd_bomversion_new.
	 */
	private Map<Object, DynamicObject> getVersionMap(DynamicObject[] boms) {
		Map<Object, DynamicObject> dataMap = new HashMap<>(16);
		if(boms == null || boms.length < 1) {
			return dataMap;
		}
		Set<Long> idSet = new HashSet<>(64);
		for(DynamicObject bom : boms) {
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for(DynamicObject entryData : entry) {
				DynamicObject entryversion = entryData.getDynamicObject("entryversion");
				if(entryversion == null) {
					continue;
				}
				idSet.add(entryversion.getLong("id"));
			}
			
			DynamicObject version = bom.getDynamicObject("version");
			if(version != null) {
				idSet.add(version.getLong("id"));
			}
			DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
			for(DynamicObject copentryData : copentry) {
				DynamicObject copentryversion = copentryData.getDynamicObject("copentryversion");
				if(copentryversion == null) {
					continue;
				}
				idSet.add(copentryversion.getLong("id"));
			}
		}
		if(idSet.isEmpty()) {
			return dataMap;
		}
		// Only versions with enable 1 and status C are returned. Other ids are absent, so
		// getNewDataFromMap falls back to the loaded reference for them.
		QFilter qFilter = new QFilter("id", QCP.in, idSet);
		qFilter.and(new QFilter("enable", QCP.equals, "1"));
		qFilter.and(new QFilter("status", QCP.equals, "C"));
		return BusinessDataServiceHelper.loadFromCache("bd_bomversion_new", 
				"id,material,type", new QFilter[] {qFilter});
	}

	/**
	 * 获填对应组织+仓库组合是否对应
	 * @param boms
	 * @return
	 */
	private Set<String> getWarehouseMap(DynamicObject[] boms) {
		// Gathers every organization and warehouse id used in supply or out pairs where both are
		// set. It then queries im_warehousesetup with initstatus B and startstatus B, and returns
		// the "org_warehouse" pairs that actually exist.
		Set<String> matchIdSet = new HashSet<>(64);
		if(boms == null || boms.length < 1) {
			return matchIdSet;
		}
		Set<Long> warehouseIdSet = new HashSet<>(16);
		Set<Long> orgIdSet = new HashSet<>(16);
		for(DynamicObject bom : boms) {
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for(DynamicObject entryData : entry) {
				DynamicObject entrysupplyorg = entryData.getDynamicObject("entrysupplyorg");
				DynamicObject entrywarehouse = entryData.getDynamicObject("entrywarehouse");
				if((entrysupplyorg != null) & (entrywarehouse != null)) {
					orgIdSet.add(entrysupplyorg.getLong("id"));
					warehouseIdSet.add(entrywarehouse.getLong("id"));
				}
				DynamicObject entryoutorg = entryData.getDynamicObject("entryoutorg");
				DynamicObject entryoutwarehouse = entryData.getDynamicObject("entryoutwarehouse");
				if((entryoutorg != null) & (entryoutwarehouse != null)) {
					orgIdSet.add(entryoutorg.getLong("id"));
					warehouseIdSet.add(entryoutwarehouse.getLong("id"));
				}
			}
		}
		// The query uses the cross product of the two id sets, but only pairs found in stored rows
		// enter the result.
		if(orgIdSet.isEmpty() || warehouseIdSet.isEmpty()) {
			return matchIdSet;
		}
		QFilter qfilter = new QFilter("org", QCP.in, orgIdSet);
		qfilter.and(new QFilter("warehouse", QCP.in, warehouseIdSet));
		qfilter.and(new QFilter("initstatus", QCP.equals, "B"));
		qfilter.and(new QFilter("startstatus", QCP.equals, "B"));
		DynamicObjectCollection warehouseColl = QueryServiceHelper.query("im_warehousesetup", "warehouse,org", new QFilter[] {qfilter});
		for(DynamicObject warehouse : warehouseColl) {
			matchIdSet.add(warehouse.getLong("org") + "_" + warehouse.getLong("warehouse"));
		}
		return matchIdSet;
	}

	/**
	 * 获取仓库+仓位组合是否对应
	 * @param boms
	 * @return
	 */
	private Set<String> getLocationMap(DynamicObject[] boms) {
		// Gathers warehouse and location ids from entries where both are set. It queries
		// bd_warehouse records with isopenlocation true, enable 1 and status C, and returns
		// "warehouseId_locationId" pairs from their entryentity rows.
		Set<String> matchIdSet = new HashSet<>(64);
		if(boms == null || boms.length < 1) {
			return matchIdSet;
		}
		Set<Long> warehouseIdSet = new HashSet<>(16);
		Set<Long> locationIdSet = new HashSet<>(16);
		for(DynamicObject bom : boms) {
			DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
			for(DynamicObject entryData : entry) {
				DynamicObject entrylocation = entryData.getDynamicObject("entrylocation");
				DynamicObject entrywarehouse = entryData.getDynamicObject("entrywarehouse");
				if((entrylocation != null) & (entrywarehouse != null)) {
					locationIdSet.add(entrylocation.getLong("id"));
					warehouseIdSet.add(entrywarehouse.getLong("id"));
				}
				DynamicObject entryoutlocation = entryData.getDynamicObject("entryoutlocation");
				DynamicObject entryoutwarehouse = entryData.getDynamicObject("entryoutwarehouse");
				if((entryoutlocation != null) & (entryoutwarehouse != null)) {
					locationIdSet.add(entryoutlocation.getLong("id"));
					warehouseIdSet.add(entryoutwarehouse.getLong("id"));
				}
			}
		}
		if(locationIdSet.isEmpty() || warehouseIdSet.isEmpty()) {
			return matchIdSet;
		}
		QFilter qfilter = new QFilter("id", QCP.in, warehouseIdSet);
		qfilter.and(new QFilter("entryentity.location", QCP.in, locationIdSet));
		qfilter.and(new QFilter("isopenlocation", QCP.equals, true));
		qfilter.and(new QFilter("enable", QCP.equals, "1"));
		qfilter.and(new QFilter("status", QCP.equals, "C"));
		// The alias "location" lets each result row's location id be read with
		// getLong("location").
		DynamicObjectCollection locationColl = QueryServiceHelper.query("bd_warehouse", "id,entryentity.location location", new QFilter[] {qfilter});
		for(DynamicObject location : locationColl) {
			matchIdSet.add(location.getLong("id") + "_" + location.getLong("location"));
		}
		return matchIdSet;
	}
	
}
