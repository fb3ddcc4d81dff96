// Stand-in for the host platform: a check an operation runs on its data entities before doing its work. The messages
// it adds are errors: the data entity is left out of the operation (a fatal error stops the whole operation).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private final List<OperateErrorInfo> validateResult = new ArrayList<>();
    private final List<ExtendedDataEntity> reported = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        validateResult.clear();
        reported.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** The number of the entity the operation runs on. */
    public String getEntityKey() {
        return entityKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        reported.add(dataEntity);
        validateResult.add(new OperateErrorInfo(OperateErrorInfo.ERROR, message, dataEntity == null ? null : dataEntity.getBillPkId()));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        reported.add(dataEntity);
        validateResult.add(new OperateErrorInfo(OperateErrorInfo.FATAL_ERROR, message, dataEntity == null ? null : dataEntity.getBillPkId()));
    }

    /** The data entities the last validate() reported. */
    public List<ExtendedDataEntity> getReportedEntities() {
        return reported;
    }

    /** The messages added by the last validate(). */
    public List<OperateErrorInfo> getValidateResult() {
        return validateResult;
    }
}
