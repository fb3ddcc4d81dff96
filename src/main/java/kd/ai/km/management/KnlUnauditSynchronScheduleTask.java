/*
 * A scheduled task that unaudits expired knowledge records and their related QA records. For each
 * enabled knowledge manager, it finds the entity objects linked through kmentityid and then
 * unaudits that entity's records in status "C" whose expiretime has passed, collecting their keys.
 * It then does the same for the QA entity linked through kmqaentityid, where a record also
 * qualifies if its associateknl is among those collected keys. This makes the knowledge pass a
 * precondition of the QA pass. Operation errors are logged rather than thrown, and a failure for
 * one manager does not stop the others.
 */
package kd.ai.km.management;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调度反审核已逾期的知识数据
 */
public class KnlUnauditSynchronScheduleTask extends AbstractTask {

    private static final Logger LOG = LoggerFactory.getLogger(KnlUnauditSynchronScheduleTask.class);
    
    @Override
    public void setTaskId(String id) {
        // Prefixes the scheduler-assigned id with the class name.
        super.setTaskId("KnlUnauditSynchronScheduleTask"+id);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
                "aikm_knl_manager",
                new QFilter[]{
                            new QFilter("enable","=","1")
                        }
        );

        for (DynamicObject manager : result.values()) {
            try {
                String entityId = manager.getString("kmentityid");
                String qaentityId = manager.getString("kmqaentityid");
                // Collects keys of expired knowledge records for the QA filter; it is reset for
                // each manager.
                Set<Object> expireEntityIds = new HashSet<>();
                if (StringUtils.isNotBlank(entityId)) {
                    Map<Object, DynamicObject> entityObject = BusinessDataReader.loadFromCache(
                            "bos_entityobject",
                            new QFilter[]{
                                    new QFilter("dentityid", "=", entityId)
                            }
                    );
                    if (!entityObject.isEmpty()) {
                        for (DynamicObject entity : entityObject.values()) {
                            // The entity object's "id" value is used as the entity number for
                            // loading and for the unaudit operation.
                            String entityNumber = entity.getString("id");
                            Map<Object, DynamicObject> knls = BusinessDataReader.loadFromCache(
                                    entityNumber,
                                    new QFilter[]{
                                            new QFilter("expiretime", "<=", new Date()),
                                            new QFilter("status","=","C")
                                    }
                            );
                            if (!knls.isEmpty()) {
                                // Keys are added before unaudit runs, so QA records linked to them
                                // are still selected even if the unaudit fails.
                                expireEntityIds.addAll(knls.keySet());
                                OperationResult opResult = OperationServiceHelper.executeOperate(
                                        "unaudit",
                                        entityNumber,
                                        knls.values().toArray(new DynamicObject[0])
                                );
                                List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                                // Validation and error messages are only logged; the loop moves on
                                // to the next entity.
                                if (!validResult.isEmpty()) {
                                    LOG.error(showValidateResult(validResult));
                                }
                            }
                        }
                    }
                }

                if (StringUtils.isNotBlank(qaentityId)) {
                    Map<Object, DynamicObject> qaEntityObject = BusinessDataReader.loadFromCache(
                            "bos_entityobject",
                            new QFilter[]{
                                new QFilter("dentityid", "=", qaentityId)
                            }
                    );
                    if (!qaEntityObject.isEmpty()) {
                        for (DynamicObject entity : qaEntityObject.values()) {
                            String entityNumber = entity.getString("id");
                            Map<Object, DynamicObject> knls = BusinessDataReader.loadFromCache(
                                    entityNumber,
                                    new QFilter[]{
                                            new QFilter("expiretime", "<=", new Date())
                                                    .or(new QFilter("associateknl", "in", expireEntityIds)),
                                            new QFilter("status", "=", "C")
                                    }
                            );
                            if (!knls.isEmpty()) {
                                OperationResult opResult = OperationServiceHelper.executeOperate(
                                        "unaudit",
                                        entityNumber,
                                        knls.values().toArray(new DynamicObject[0])
                                );
                                List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                                if (!validResult.isEmpty()) {
                                    LOG.error(showValidateResult(validResult));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
        }
    }
    /**
     * 拼接校验失败信息，超过2000个字符即停止拼接
     * */
    public String showValidateResult(List<IOperateInfo> errorInfos){
        // Messages are concatenated without separators. The length is checked only after each
        // append, so the result can exceed 2000: for example, 1900 characters followed by a
        // 300-character message returns 2200.
        StringBuilder errorMsg = new StringBuilder();
        for (IOperateInfo errorInfo : errorInfos) {
            errorMsg.append(errorInfo.getMessage());
            if (errorMsg.length() > 2000) return errorMsg.toString();
        }

        return errorMsg.toString();
    }
}
