/*
 * Checks process plan nodes before they are saved. For each entity, node type A (document
 * conversion) needs both srcobj and targetobj set, and node type B (calculation node) needs at
 * least one configobj row. Any other type passes. Each missing value adds its own error to that
 * entity, so a type A node with both references empty reports two errors. An empty or null entity
 * array returns without checks.
 */
package kd.industry.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 流程节点保存校验
 *
 */
public class ProcessPlanNodeValidator extends AbstractValidator {

    @Override
    public void validate() {
    	ExtendedDataEntity[] objs = this.getDataEntities();
    	if(objs != null && objs.length > 0) {
    		
    		for (ExtendedDataEntity obj : objs) {
            	DynamicObject processPlanNode = obj.getDataEntity();
                // 节点类型
                String nodeType = processPlanNode.getString("nodetype");
                // The type is compared ignoring case, so a lowercase "a" is treated the same as
                // "A".
                if (StringUtils.equalsIgnoreCase("A", nodeType)){//节点类型为【单据转换】
                	Object srcObj = processPlanNode.get("srcobj");
                	if(srcObj == null) {
                		// This error does not stop the loop, so targetobj is still checked for the
                		// same node.
                		this.addErrorMessage(obj,ResManager.loadKDString("节点类型为【单据转换】，源单不能为空", "ProcessPlanNodeValidator_0", "mmc-fmm-opplugin", new Object[0]));
                	}
                	
                	Object tarObj = processPlanNode.get("targetobj");
                	if(tarObj == null) {
                		this.addErrorMessage(obj,ResManager.loadKDString("节点类型为【单据转换】，当前单不能为空", "ProcessPlanNodeValidator_1", "mmc-fmm-opplugin", new Object[0]));
                	}
                	
                }else if(StringUtils.equalsIgnoreCase("B", nodeType)) {//节点类型为【运算节点】
                
                	DynamicObjectCollection configObj = processPlanNode.getDynamicObjectCollection("configobj");
                	// A null collection and an empty one both fail with the same message.
                	if(configObj == null || configObj.size() < 1) {
                		this.addErrorMessage(obj,ResManager.loadKDString("节点类型为【运算节点】，配置对象不能为空", "ProcessPlanNodeValidator_2", "mmc-fmm-opplugin", new Object[0]));
                	}
                }
            }
    		
    		
    	}else {
    		
            return;
        }
   
    }

}
