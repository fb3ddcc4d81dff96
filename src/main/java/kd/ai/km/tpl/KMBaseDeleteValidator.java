/*
 * Blocks deletion of a knowledge record while question-answer rows still point at it. validate
 * uses EntityUtils to resolve the entity bound to the billlistap list of the entity being deleted.
 * For each record, it loads rows of that entity whose associateknl equals the record's primary
 * key. It adds an error to every record that still has such rows.
 */
package kd.ai.km.tpl;

import java.util.Map;

import kd.ai.km.utils.EntityUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

/**
 * 知识库基本信息，删除时校验关联的数据（问答对等）
 *
 */
public class KMBaseDeleteValidator extends AbstractValidator {

    private static final String BILLLISTAP = "billlistap";

    /**
     * 执行删除操作时校验是否关联问答库（快速问答主实体）
     *
     */
    @Override
    public void validate() {
        String entityNumber = EntityUtils.getBilllistBindEntityId(getEntityKey(), BILLLISTAP);
        // If no bound entity is found, nothing is checked and every record passes.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object fid = dataEntity.getBillPkId();
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(entityNumber, new QFilter[] { new QFilter("associateknl", "=", fid) });
            if (!result.isEmpty()) {
                // 请先删除当前知识中的所有问答对后，再执行删除操作。
                addErrorMessage(dataEntity, ResManager.loadKDString("请先删除当前知识中的所有问答对后，再执行删除操作。", "KMBaseDeleteValidator_0", "ai-km"));
            }
        }
    }
}
