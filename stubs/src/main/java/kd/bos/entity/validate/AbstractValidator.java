/*
 * Stand-in for the platform (kd.bos): the base of validators. The host hands it the records,
 * the entity and the operation, runs validate(), and reads the messages from the result.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperationResult result;

    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The stand-in has no operation names of its own: an operation is named by its key. */
    public String getOperationName() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addMessage(dataEntity == null ? -1 : dataEntity.getDataEntityIndex(), "error", message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        result.addMessage(dataEntity == null ? -1 : dataEntity.getDataEntityIndex(), "warning", message);
    }
}
