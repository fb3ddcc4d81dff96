/*
 * Registers KMBaseDeleteValidator on this operation, so the operation checks each record for
 * linked question-answer rows through that validator.
 */
package kd.ai.km.tpl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 知识库主实体、快速问答
 */
public class KMBaseDeleteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 添加操作校验
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = new KMBaseDeleteValidator();
        e.addValidator(validator);
    }
}
