/*
 * Delegates validation of each data entity to an injected IOpService. A KDBizException or
 * KDException thrown for one entity becomes an error message on that entity and marks the whole
 * result as failed, and the loop then moves on to the next entity.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.arapcommon.service.IOpService;

/**
 * 业务单据公共业务操作校验器
 *
 */
public  class CommonOpValidator extends AbstractValidator {
    protected IOpService iservice;
    public CommonOpValidator() {
    }

    /**
     * entityKey is the inherited field naming the entity this validator runs on.
     */
    public CommonOpValidator(IOpService iservice, String entityKey) {
        this.iservice = iservice;
        this.entityKey = entityKey;
    }

    /**
     * 业务自定义校验
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            try {
                iservice.validate(info);
            } catch (KDBizException e) {
                exceptionProcess(dataEntity, e, ErrorLevel.Error);
            } catch (KDException e) {
                exceptionProcess(dataEntity, e, ErrorLevel.Error);
            }
        }
    }

    /**
     * 业务自定义异常处理
     * @param dataEntity
     * @param e
     * @param error
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error){
        addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
        // One failing entity is enough to make the whole validation result unsuccessful.
        getValidateResult().setSuccess(false);
    }
}
