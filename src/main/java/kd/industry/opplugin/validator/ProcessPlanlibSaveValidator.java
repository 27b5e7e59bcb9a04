/*
 * Checks a process plan library record on save or submit by reading two linked inputs: the drawing
 * XML and the JSON node data keyed by cell id. Each direct child of the XML root is treated either
 * as a line (edge attribute set) or as a process node. Lines need a source and a target, and nodes
 * need a node data entry with a code and a name. Lines that have a target are then checked against
 * process node records loaded by id. A conversion node's source document must match the current
 * document of the node the line starts from. Other operation keys produce no errors.
 */
package kd.industry.opplugin.validator;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 单据保存校验
 *
 */
public class ProcessPlanlibSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 1、查找需要处理的数据
    	String operate= this.getOperateKey();
    	ExtendedDataEntity[] objs = this.getDataEntities();
    	if(objs != null && objs.length > 0) {
    		// The key is compared ignoring case. Any key other than save or submit passes with no
    		// errors.
    		if ("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate)) {

	    		for (ExtendedDataEntity obj : objs) {
	    			bizValidator(obj);
	    		}
    		}
    	}else {
    	    return;
        }
    }
    
    
    
    private void bizValidator(ExtendedDataEntity obj) {
    	DynamicObject businessPlan = obj.getDataEntity();
        // A null entity is skipped without an error.
        if(businessPlan == null) {
        	return;
        }
        
        String cellsData = businessPlan.getString("nodedata_tag");
        // A blank node data or drawing value ends the check for this entity with one error,
        // because the later steps parse both.
        if(StringUtils.isBlank(cellsData)) {
        	this.addErrorMessage(obj,ResManager.loadKDString("节点为空，请新增至少一个节点。", "ProcessPlanlibSaveValidator_0", "mmc-fmm-opplugin", new Object[0]));
        	return;
        }
        String rootXml = businessPlan.getString("xml_tag");
        if(StringUtils.isBlank(rootXml)) {
        	this.addErrorMessage(obj,ResManager.loadKDString("画板信息为空，请先保存画板信息。", "ProcessPlanlibSaveValidator_1", "mmc-fmm-opplugin", new Object[0]));
        	return;
        }
        @SuppressWarnings({ "unchecked", "rawtypes" })
		Map<String,Map<String,String>> cellsDataMap =(Map)JSON.parse(cellsData);
        Document document;
        try {
			// 禁止解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(new StringReader(rootXml));
		} catch (DocumentException | SAXException e1) {
			// A malformed drawing throws, which ends the whole validation instead of adding an
			// error to this entity.
			throw new KDBizException(e1.getMessage());
		}
        Element root = document.getRootElement();
        // Only direct children of the root are read; nested elements are not examined.
        List<Element> mxCellElements = root.elements();
        
        // A root with no children counts as an empty drawing and reuses the blank xml_tag message.
        if(mxCellElements.isEmpty()) {
        	this.addErrorMessage(obj,ResManager.loadKDString("画板信息为空，请先保存画板信息。", "ProcessPlanlibSaveValidator_1", "mmc-fmm-opplugin", new Object[0]));
        	return;
        }
        // Collects only lines that have a target, for checkNode to check later.
        Set<Element> edgeElement = new HashSet<Element>(mxCellElements.size());
        for(int i = 0;i< mxCellElements.size(); i++) {
        	Element cell = mxCellElements.get(i);
        	String id = cell.attributeValue("id");
        	String edge = cell.attributeValue("edge");
        	//连接线校验
        	if(StringUtils.isNotBlank(edge)) {
        		String source = cell.attributeValue("source");
            	String target = cell.attributeValue("target");
            	if(StringUtils.isBlank(source)) {
            		this.addErrorMessage(obj,String.format(ResManager.loadKDString("线节点“%s”，源节点为空。", "ProcessPlanlibSaveValidator_2", "mmc-fmm-opplugin", new Object[0]),id));
            	}
            	// If the source cell has node data, its name replaces the raw id in the
            	// missing-target message. Otherwise the id is shown.
            	Map<String, String> map = cellsDataMap.get(source);
            	if(map != null) {
            		source = map.get("selectname");
            	}
            	if(StringUtils.isBlank(target)) {
            		this.addErrorMessage(obj,String.format(ResManager.loadKDString("线节点“%1$s”、源节点“%2$s”，其目标节点为空，请正确连接目标节点。", "ProcessPlanlibSaveValidator_3", "mmc-fmm-opplugin", new Object[0]),id,source));
            		
            	}else {
            		// A line is collected even when its source was blank. checkNode skips it later
            		// because no node data matches that source.
            		edgeElement.add(cell);
            	}
            //流程节点校验
        	}else {
        		// A missing entry and a blank code give the same message. The name is checked only
        		// when a code is present, so each node adds at most one error here.
        		Map<String, String> map =cellsDataMap.get(id);
        		if(map != null) {
        			String processNode = map.get("processnode");
                	if(StringUtils.isBlank(processNode)) {
                		this.addErrorMessage(obj,String.format(ResManager.loadKDString("流程节点“%s”，节点编码为空。", "ProcessPlanlibSaveValidator_4", "mmc-fmm-opplugin", new Object[0]),id));
                		
                	}else {
                		String selectName = map.get("selectname");
                    	if(StringUtils.isBlank(selectName)) {
                    		this.addErrorMessage(obj,String.format(ResManager.loadKDString("流程节点“%s”，节点名称为空。", "ProcessPlanlibSaveValidator_5", "mmc-fmm-opplugin", new Object[0]),id));
                    		
                    	}
                	}
        		}else {
        			this.addErrorMessage(obj,String.format(ResManager.loadKDString("流程节点“%s”，节点编码为空。", "ProcessPlanlibSaveValidator_4", "mmc-fmm-opplugin", new Object[0]),id));
        		}
        		
        	}
        }
        // Runs even if errors were added above, using the lines collected so far.
        this.checkNode(obj,cellsDataMap,edgeElement);
    }
    /**
     * 校验流程节点是否关联单据转换流程
     */
    private void checkNode(ExtendedDataEntity obj, Map<String,Map<String,String>> cellsDataMap, Set<Element> edgeElement) {
        // With no complete lines there is nothing to compare, and no query is made.
        if(edgeElement == null || edgeElement.size() < 1) {
        	return;
        }
        // Starts empty so lookups return null when no node id qualifies for loading.
        Map<Object, DynamicObject> processNodesCacheMap = new HashMap<>(1);
        Set<Long> processPlanNodeIds = new HashSet<Long>(cellsDataMap.size());
        for(Map<String,String> nodeInfo : cellsDataMap.values()) {
        	String processNodeId = nodeInfo.get("processnode");
        	// Blank codes and "0" mean no linked process node. A non-numeric code makes
        	// Long.parseLong throw NumberFormatException.
        	if(StringUtils.isNotBlank(processNodeId) && !StringUtils.equals("0", processNodeId)) {
        		processPlanNodeIds.add(Long.parseLong(processNodeId));
        	}
        }
        if(processPlanNodeIds.size() > 0) {
        	QFilter qf = new QFilter("id","in",processPlanNodeIds);
        	// Loads all referenced process nodes in one cached query, so the per-line lookups
        	// below make no further queries.
        	processNodesCacheMap = BusinessDataServiceHelper.loadFromCache("fmm_processplannode",qf.toArray());
        }
        for(Element cell : edgeElement) {
        	String source = cell.attributeValue("source");
        	String target = cell.attributeValue("target");
        	// Lines whose target has no node data, or a node that is gone, are skipped.
        	Map<String, String> map = cellsDataMap.get(target);
        	if(map == null) {
        	    continue;
            }
        	String processNodeIdstr = map.get("processnode");
        	String selectName = map.get("selectname");
        	if(StringUtils.isNotBlank(processNodeIdstr) && !StringUtils.equals("0", processNodeIdstr)) {
        		Long processNodeId = Long.parseLong(processNodeIdstr);
        		DynamicObject processNode = processNodesCacheMap.get(processNodeId);
        		if(processNode == null) {
        		    continue;
                }
        		String nodeType = processNode.getString("nodetype");
        		// Calculation nodes have no documents to chain, so lines into them are skipped.
        		if(StringUtils.equalsIgnoreCase("B", nodeType)) {//处理运算节点不做校验
        		    continue;
                }
        		String srcobjid = processNode.getString("srcobj.id");
        		String targetid = processNode.getString("targetobj.id");
        		// A node that converts a document into the same document is skipped. For example,
        		// srcobj.id "100" and targetobj.id "100" are both read as strings and match.
        		if(StringUtils.equalsIgnoreCase(srcobjid, targetid)) {//当前目标节点存在源单目标单是一样得单据转换的情况
        		    continue;
                }
        		Map<String, String> sourceMap = cellsDataMap.get(source);
        		// sourceMap is null when the line starts from a cell without node data; nodeCheck
        		// then returns without an error.
        		this.nodeCheck(obj, processNodesCacheMap, selectName, srcobjid, sourceMap);
        	}
        }
    }

    /**
     * 流程校验
     * @param obj
     * @param processNodesCacheMap
     * @param selectName
     * @param srcobjid
     * @param sourceMap
     */
    private void nodeCheck(ExtendedDataEntity obj, Map<Object, DynamicObject> processNodesCacheMap, String selectName, String srcobjid, Map<String, String> sourceMap) {
        if(sourceMap == null) {
            return;
        }
        String sourceProcessNodeIdstr = sourceMap.get("processnode");
        String sourceSelectName = sourceMap.get("selectname");
        // Rule: the target's source document must equal the previous node's current document; e.g.
        // if the previous node produces document 100, the next must take 100 as its source.
        // Sources without node data, with a blank or "0" code, or with a node that is gone, are not checked.
        if(StringUtils.isNotBlank(sourceProcessNodeIdstr) && !StringUtils.equals("0", sourceProcessNodeIdstr)) {
            Long sourceProcessNodeId = Long.parseLong(sourceProcessNodeIdstr);
            DynamicObject sourceProcessNode = processNodesCacheMap.get(sourceProcessNodeId);
            if(sourceProcessNode == null) {
                return;
            }
            // The previous node's current document id is read as a string so it compares directly
            // with the srcobjid string passed in.
            String targetobjid = sourceProcessNode.getString("targetobj.id");
            if(!StringUtils.equals(srcobjid, targetobjid)) {//源单=上一节点当前单
                // The message names both nodes by selectname. For example, if node Cut takes
                // document 100 as its source and the previous node Weld produces 200, the error
                // names Cut and Weld.
                this.addErrorMessage(obj,String.format(ResManager.loadKDString("节点【%1$s】的源单不等于上一节点【%2$s】的当前单", "ProcessPlanlibSaveValidator_6", "mmc-fmm-opplugin", new Object[0]),selectName,sourceSelectName));
            }
        }
    }
}
