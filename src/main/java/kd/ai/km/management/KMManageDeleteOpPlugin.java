/*
 * Deletes knowledge-base manager records together with the generated entities that belong to each
 * one. A validator first rejects any manager whose knowledge entity or QA entity still holds rows,
 * or that an enabled agent or task flow references according to a remote reference query. Before
 * the delete transaction, the knowledge, QA and group entity numbers for each manager are worked
 * out and stored as JSON in operation variables. After the transaction, those stored numbers are
 * read back to remove config rows, form metadata and permissions, so both hooks must run in order
 * within the same operation.
 */
package kd.ai.km.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.management.model.PermAssign;
import kd.ai.km.utils.KMManageUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMManageDeleteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Resource project name passed to ResManager when loading the validator's localized messages.
     */
    private static final String SYSTEM = "ai-km";
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String OPTION_KM_ENTITY = "kmEntityMap";
    private static final String OPTION_QA_ENTITY = "qaEntityMap";
    private static final String OPTION_GROUP_ENTITY = "groupEntityMap";

    private static final Logger log = LoggerFactory.getLogger(KMManageDeleteOpPlugin.class);

    /**
     * The validator runs before the transaction, so a rejected manager never reaches the cleanup
     * in afterExecuteOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new KMManageDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each map is keyed by manager number; if two records share a number, the later one
        // overwrites the earlier entry.
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> managerKMEntityMap = new HashMap<>(dataEntities.length);
        Map<String, String> managerQAEntityMap = new HashMap<>(dataEntities.length);
        Map<String, String> managerGroupEntityMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String managerNumber = dataEntity.getString("number");
            managerKMEntityMap.put(managerNumber, KMManageUtils.getKMEntityNumber(managerNumber));
            managerQAEntityMap.put(managerNumber, KMManageUtils.getKMQAEntityNumber(managerNumber));
            managerGroupEntityMap.put(managerNumber, KMManageUtils.getKMGroupEntityNumber(managerNumber));
        }

        // Operation variables only carry strings, so each map is serialized to JSON here and
        // parsed back after the transaction.
        getOption().setVariableValue(OPTION_KM_ENTITY, JSON.toJSONString(managerKMEntityMap));
        getOption().setVariableValue(OPTION_QA_ENTITY, JSON.toJSONString(managerQAEntityMap));
        getOption().setVariableValue(OPTION_GROUP_ENTITY, JSON.toJSONString(managerGroupEntityMap));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The "{}" default yields an empty map when a variable was never set, and each lookup
        // below then returns null.
        Map<String, String> kmEntityMap =
                SerializationUtils.fromJsonString(getOption().getVariableValue(OPTION_KM_ENTITY, "{}"), Map.class);
        Map<String, String> qaEntityMap =
                SerializationUtils.fromJsonString(getOption().getVariableValue(OPTION_QA_ENTITY, "{}"), Map.class);
        Map<String, String> groupEntityMap =
                SerializationUtils.fromJsonString(getOption().getVariableValue(OPTION_GROUP_ENTITY, "{}"), Map.class);
        // Collects three entity numbers per manager so that permissions are removed in a single
        // batch call after the loop.
        List<String> entityNumbers = new ArrayList<>(16);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String managerNumber = dataEntity.getString("number");
            String kmEntityNumber = kmEntityMap.get(managerNumber);
            String qaEntityNumber = qaEntityMap.get(managerNumber);
            String groupEntityNumber = groupEntityMap.get(managerNumber);
            deleteConfig(kmEntityNumber, qaEntityNumber);
            deleteMetadata(kmEntityNumber, qaEntityNumber, groupEntityNumber);
            entityNumbers.add(kmEntityNumber);
            entityNumbers.add(qaEntityNumber);
            entityNumbers.add(groupEntityNumber);
        }
        //删除权限
        PermAssign.deletePerm(entityNumbers.toArray(new String[0]));
    }

    /**
     * Resolves each entity number to its metadata id and deletes that form metadata in the order
     * QA, knowledge, group; a blank number skips its step, and a null id is passed to
     * deleteFormMetadataIfNotNull.
     */
    private void deleteMetadata(String kmEntityNumber, String qaEntityNumber, String groupEntityNumber) {
        if (StringUtils.isNotBlank(qaEntityNumber)) {
            String qaEntityId = MetadataDao.getIdByNumber(qaEntityNumber, MetaCategory.Entity);
            KMDesignerData.deleteFormMetadataIfNotNull(qaEntityId);
        }
        if (StringUtils.isNotBlank(kmEntityNumber)) {
            String kmEntityId = MetadataDao.getIdByNumber(kmEntityNumber, MetaCategory.Entity);
            KMDesignerData.deleteFormMetadataIfNotNull(kmEntityId);
        }
        if (StringUtils.isNotBlank(groupEntityNumber)) {
            String groupEntityId = MetadataDao.getIdByNumber(groupEntityNumber, MetaCategory.Entity);
            KMDesignerData.deleteFormMetadataIfNotNull(groupEntityId);
        }
    }

    /**
     * A single delete removes every config row whose kmformid.id equals either the knowledge or
     * the QA entity number.
     */
    private void deleteConfig(String kmEntityNumber, String qaEntityNumber) {
        List<String> kmEntityNumbers = Arrays.asList(kmEntityNumber, qaEntityNumber);
        DeleteServiceHelper.delete(ENTITY_KM_CONFIG, new QFilter[]{new QFilter("kmformid.id", "in", kmEntityNumbers)});
    }

    /**
     * For each manager, checks run in order: rows in the knowledge entity, rows in the QA entity,
     * then external references. A failure in either row check adds one message and skips the
     * remaining checks for that record.
     */
    private static class KMManageDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            if (this.dataEntities == null || this.dataEntities.length == 0) {
                return;
            }
            final String existKnlMsg = ResManager.loadKDString("知识库[%s]中存在知识，不允许删除。", "KMManageDeleteOpPlugin_0", SYSTEM);
            final String associatedAgentMsg = ResManager.loadKDString("当前知识库已被%1$s[%2$s]引用，请删除后再试。", "KMManageDeleteOpPlugin_1", SYSTEM);
            final String agentTypeName = ResManager.loadKDString("智能体", "KMManageDeleteOpPlugin_2", SYSTEM);
            final String processTypeName = ResManager.loadKDString("任务流", "KMManageDeleteOpPlugin_3", SYSTEM);
            // The reference service is queried once for the whole batch rather than once per
            // record.
            JSONObject associatedAgentInfos = getAssociatedAgentInfos();
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String managerNumber = data.getString("number");
                String kmEntityNumber = KMManageUtils.getKMEntityNumber(managerNumber);
                // An empty filter array makes exists true as soon as the entity holds any row at
                // all.
                if (QueryServiceHelper.exists(kmEntityNumber, new QFilter[0])) {
                    this.addMessage(dataEntity, String.format(existKnlMsg, managerNumber));
                    continue;
                }
                final String qaEntityNumber = KMManageUtils.getKMQAEntityNumber(managerNumber);
                if (QueryServiceHelper.exists(qaEntityNumber, null)) {
                    this.addMessage(dataEntity, String.format(existKnlMsg, managerNumber));
                    continue;
                }
                // 校验是否被智能体/任务流引用
                if (null == associatedAgentInfos || associatedAgentInfos.isEmpty()
                        || !associatedAgentInfos.containsKey(dataEntity.getBillPkId().toString())) {
                    continue;
                }
                validateAssociate(associatedAgentInfos.getJSONArray(dataEntity.getBillPkId().toString()),
                        dataEntity, associatedAgentMsg, agentTypeName, processTypeName);
            }
        }

        /**
         * 根据知识库id批量查询被哪些智能体/任务流引用
         *
         * @return JSONObject
         */
        private JSONObject getAssociatedAgentInfos() {
            // Sends the manager form id and all primary keys as one JSON string to the gai
            // reference service and returns its "data" object, keyed by primary key string. Any
            // exception, a blank reply or empty data returns null, which validate treats as no
            // references, so an unavailable service does not block deletion.
            List<Object> managerIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId)
                    .collect(Collectors.toList());
            JSONObject param = new JSONObject();
            param.put("formId", ENTITY_KM_MANAGER);
            param.put("dataIds", managerIds);
            String result = "";
            try {
                result = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiRefrenceService", "queryRefrenceDetailDatas", new Object[]{JSON.toJSONString(param)});
                log.info("query param: {},delete validate queryRefrenceDetailDatas result: {}", param, result);
            } catch (Exception e) {
                log.error("Failed to query reference details: {}", e.getMessage());
                return null;
            }
            if (StringUtils.isBlank(result)) {
                return null;
            }
            JSONObject resultJson = JSON.parseObject(result);
            JSONObject dataJson = resultJson.getJSONObject("data");
            if (null == dataJson || dataJson.isEmpty()) {
                return null;
            }
            return dataJson;
        }

        /**
         * Adds one message for each Map entry whose enable value equals the string "1"; two
         * enabled references therefore produce two messages. For example, {formId:"gai_agent",
         * name:"Helper", enable:"1"} fills the message with the agent label and [Helper]. Any
         * other formId leaves the type label empty.
         */
        private void validateAssociate(JSONArray agentInfos, ExtendedDataEntity dataEntity, String message, String agentTypeName, String processTypeName) {
            if (null == agentInfos || agentInfos.isEmpty()) {
                return;
            }
            for (Object info : agentInfos) {
                if (!(info instanceof Map)) {
                    continue;
                }
                Map<String, Object> infoMap = (Map<String, Object>) info;
                if (!"1".equals(infoMap.get("enable"))) {
                    continue;
                }
                Object formId = infoMap.get("formId");
                String type = "";
                if ("gai_agent".equals(formId)) {
                    type = agentTypeName;
                } else if ("gai_process".equals(formId)) {
                    type = processTypeName;
                }
                this.addMessage(dataEntity, String.format(message, type, infoMap.get("name")));
            }
        }
    }
}
