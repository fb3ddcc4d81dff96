/*
 * Provides knowledge-base data operations: an organization filter covering an org and its
 * superiors, batch creation of QA records, existence checks for document or QA records under a
 * group subtree, lookup of the manager record by entity metadata ID, and the list of groups the
 * current user may see. The QA creators generate each record's primary key up front and map it to
 * the caller's seq, so that one save call can report failures back by seq. createQAKMObject wraps
 * a single pair into the JSON batch. isKnlExsit depends on getAllSubGroupIds, which reads the
 * hierarchy separator through getLongNumberDLM. The only shared state is static constants.
 */
package kd.ai.km.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.km.utils.KMManageUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 知识库数据服务
 */
public class KMDataServiceImpl implements KMDataService {
    private static final Log log = LogFactory.getLog(KMDataServiceImpl.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call, so the localized error
     * messages resolve under one project.
     */
    private static final String SYSTEM = "ai-km";
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String PROP_ID = "id";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_NAME = "name";
    /**
     * Dotted path used only in query filters, while the underscore-suffixed names below are field
     * keys set directly on new DynamicObjects.
     */
    private static final String PROP_CREATEORG_ID = "createorg.id";
    private static final String PROP_CREATEORG = "org_id";//使用组织
    private static final String PROP_CREATOR = "creator_id";
    private static final String PROP_GROUP_ID = "group_id";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_STATUS = "status";
    private static final String PROP_UPLOAD_STATUS = "uploadstatus";
    private static final String PROP_TYPE = "type";

    private static final String PROP_QUESTION = "question";
    /**
     * The *_tag fields hold the full text, while question and answer hold at most the first 200
     * characters, as set in both batch creators.
     */
    private static final String PROP_QUESTION_TAG = "question_tag";
    private static final String PROP_ANSWER = "answer";
    private static final String PROP_ANSWER_TAG = "answer_tag";
    private static final String PROP_ASSOCIATE_KNL = "associateknl_id";
    /**
     * Holds a JSON array text with one Q/A object for the record.
     */
    private static final String PROP_INPUT_CONTENT = "inputcontent_tag";// 输入内容，json
    /**
     * Fallback view number used by getKMGroupFilter when the caller passes a blank view number.
     */
    private static final String DEFAULT_ORG_VIEW_NUMBER = "15";

    /**
     * 根据组织ID获取知识库分组查询条件
     *
     * @param viewNumber 组织视图编码
     * @param orgId      当前组织ID
     * @return 能够使用的分组条件
     */
    @Override
    public QFilter getKMGroupFilter(String viewNumber, Long orgId) {
        if (StringUtils.isBlank(viewNumber)) {
            viewNumber = DEFAULT_ORG_VIEW_NUMBER;
        }
        // Looks up the superiors of orgId within the chosen organization view.
        List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
        if (CollectionUtils.isEmpty(allSuperiorOrgs)) {
            // With no superiors, only groups created by orgId itself match.
            return new QFilter(PROP_CREATEORG_ID, QCP.equals, orgId);
        } else {
            // Adds orgId to the helper's returned list, so groups created by the org or any
            // superior match. For example, org 300 with superiors [100, 200] gives createorg.id in
            // [100, 200, 300].
            allSuperiorOrgs.add(orgId);
            return new QFilter(PROP_CREATEORG_ID, QCP.in, allSuperiorOrgs);
        }
    }

    /**
     * 创建单个QA实体
     * 支持与关联知识库(知识库管理对象)关联,传入关联的知识库管理ID即可
     *
     * @param entityNumber  实体编码
     * @param createOrgId   使用组织ID
     * @param groupId       知识库分组ID
     * @param question      问题
     * @param answer        回答
     * @param associateKnlId 关联知识库ID
     * @return 创建成功返回空字符串，错误返回错误消息
     */
    @Override
    public String createQAKMObject(String entityNumber, Long createOrgId, Object groupId,  String question, String answer, Object associateKnlId){
        // Wraps the single pair as a one-element batch with seq 0. Any error is then keyed by 0,
        // which is why get(0) below returns its message.
        JSONArray qaArray = new JSONArray();
        JSONObject qaJson = new JSONObject();
        qaJson.put("Q", question);
        qaJson.put("A", answer);
        qaJson.put("seq", 0);
        qaArray.add(qaJson);
        Map<Integer, String> errorInfos = batchCreateQAKMObject(entityNumber, createOrgId, groupId, qaArray, associateKnlId);
        if (errorInfos.isEmpty()) {
            return "";
        }
        return errorInfos.get(0);
    }

    /**
     * 批量创建QA实体
     * 支持与关联知识库(知识库管理对象)关联,传入关联的知识库管理ID即可
     *
     * @param entityNumber  实体编码
     * @param createOrgId   使用组织ID
     * @param groupId       知识库分组ID
     * @param qaCol         问答列表
     * @param associateKnlId 关联知识库ID
     * @return 返回传入问答中创建失败问答的序号及失败原因，如果传入的问答全部成功，则返回一个空的map对象
     */
    @Override
    public Map<Integer, String> batchCreateQAKMObject(String entityNumber, Long createOrgId, Object groupId,
                                                      JSONArray qaCol, Object associateKnlId) {
        // The entity number and group ID are checked before anything else, and either one missing
        // throws KDBizException rather than returning an error map.
        if (StringUtils.isBlank(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("知识库实体编码不能为空。",
                    "KMDataServiceImpl_1", SYSTEM));
        }
        if (StringUtils.isBlank(groupId)) {
            throw new KDBizException(ResManager.loadKDString("分组ID不能为空。",
                    "KMDataServiceImpl_2", SYSTEM));
        }
        // A null or empty batch returns at once without running any save.
        if (null == qaCol || qaCol.isEmpty()) {
            return new HashMap<>(0);
        }
        List<DynamicObject> qaKMObjs = new ArrayList<>(qaCol.size());
        int seq = 0;
        Map<Integer, String> errorInfos = new HashMap<>(16);
        // Save errors identify records by primary key. This map converts each key back to the
        // caller's seq.
        Map<Long, Integer> dataIdToSeqMap = new HashMap<>(qaCol.size());
        String questionEmptyMsg = ResManager.loadKDString("问题不能为空。", "KMDataServiceImpl_0", SYSTEM);
        long userId = RequestContext.get().getCurrUserId();
        // One BaseModel for the entity is reused to create every new record in the loop.
        BaseModel baseModel = new BaseModel(entityNumber, "", new HashMap<>(0));
        for (Object qa : qaCol) {
            DynamicObject obj = (DynamicObject) baseModel.createNewData();
            // 构建基本信息
            long id = ID.genLongId();
            obj.set(PROP_ID, id);
            String number = "QA-" + id;
            obj.set(PROP_NUMBER, number); // 编码
            // Every new record starts with the same fixed enable, status and upload status codes
            // and type "qa", whatever the input.
            obj.set(PROP_ENABLE, "1");
            obj.set(PROP_STATUS, "A");
            obj.set(PROP_UPLOAD_STATUS, "I");
            obj.set(PROP_CREATEORG, createOrgId);
            obj.set(PROP_GROUP_ID, groupId);
            obj.set(PROP_CREATOR, userId);
            obj.set(PROP_TYPE, "qa");
            // 构建问答相关信息
            JSONObject qaJson = (JSONObject) qa;
            String question_tag = (String) qaJson.getOrDefault("Q", "");
            // An element without seq takes the loop position. Three elements without seq get 0, 1
            // and 2. Explicit seq values that repeat share one key in errorInfos, so the later
            // error overwrites the earlier one.
            Integer qaSeq = qaJson.getInteger("seq");
            if (null == qaSeq) {
                qaSeq = seq;
            }
            // A blank question is recorded as an error and its record is never added to the save
            // list. The position counter still advances so that positional seq values stay aligned
            // with the input.
            if (StringUtils.isBlank(question_tag)) {
                // 问题为空时,返回错误
                errorInfos.put(qaSeq, questionEmptyMsg);
                seq++;
                continue;
            }
            dataIdToSeqMap.put(id, qaSeq);
            String question = question_tag;
            // A 250-character question is stored in full in question_tag, while name and question
            // receive its first 200 characters.
            if (question_tag.length() > 200) {
                question = question_tag.substring(0, 200);
            }
            obj.set(PROP_NAME, question);
            obj.set(PROP_QUESTION_TAG, question_tag);
            obj.set(PROP_QUESTION, question);
            // A missing A key becomes an empty string, so the length check below has a value to
            // test.
            String answer_tag = (String) qaJson.getOrDefault("A","");
            String answer = answer_tag;
            if (answer.length() > 200) {
                answer = answer_tag.substring(0, 200);
            }
            obj.set(PROP_ANSWER_TAG, answer_tag);
            obj.set(PROP_ANSWER, answer);
            // 构建关联知识库管理对象数据ID
            obj.set(PROP_ASSOCIATE_KNL, associateKnlId);
            // Removes seq from the caller's own JSONObject, so the stored input content carries
            // the remaining keys only. The list's toString wraps the object's JSON text in
            // brackets.
            qaJson.remove("seq");
            obj.set(PROP_INPUT_CONTENT, Collections.singletonList(qaJson).toString());
            qaKMObjs.add(obj);
            seq++;
        }
        // 保存数据
        OperateOption option = OperateOption.create();
        // Every valid record goes into a single save operation. If every question was blank, the
        // array is empty but the save still runs.
        option.setVariableValue("isNeedSplit", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, qaKMObjs.toArray(new DynamicObject[0]), option);
        // On success, the map holds only the blank-question errors found during the loop.
        if (result.isSuccess()) {
            return errorInfos;
        }
        // 数据保存错误处理
        result.getAllErrorOrValidateInfo().stream().filter(info -> dataIdToSeqMap.containsKey(info.getPkValue())).forEach(info -> {
            int qaSeq = dataIdToSeqMap.get(info.getPkValue());
            errorInfos.put(qaSeq, info.getMessage());
        });
        return errorInfos;
    }

    /**
     * 批量创建QA问答
     *
     * @param qaEntityNumber 实体编码
     * @param qas            问答列表
     */
    @Override
    public Map<Integer, String> batchCreateQAKMObject(String qaEntityNumber, List<Map<String, Object>> qas) {
        // Requires non-null qas. Unlike the JSON overload, the entity number is not checked, and
        // the org, group and associated knowledge-base ID are read from each map's useOrg, groupId
        // and associateKnlId keys.
        List<DynamicObject> qaKMObjs = new ArrayList<>(qas.size());
        int seq = 0;
        Map<Integer, String> errorInfos = new HashMap<>(16);
        Map<Long, Integer> dataIdToSeqMap = new HashMap<>(qas.size());
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> qa : qas) {
            // 获取实体对象, 并填充基础数据
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(qaEntityNumber);
            long id = ID.genLongId();
            obj.set(PROP_ID, id);
            String number = "QA-" + id;
            obj.set(PROP_NUMBER, number); // 编码
            obj.set(PROP_ENABLE, "1");
            obj.set(PROP_STATUS, "A");
            obj.set(PROP_UPLOAD_STATUS, "I");
            // Values are set as found, so a map without useOrg or groupId leaves the field null.
            obj.set(PROP_CREATEORG, qa.get("useOrg"));
            obj.set(PROP_GROUP_ID, qa.get("groupId"));
            obj.set(PROP_CREATOR, userId);
            obj.set(PROP_TYPE, "qa");
            // A non-String Q value throws ClassCastException here.
            String question_tag = (String) qa.get("Q");
            Integer qaSeq = (Integer) qa.get("seq");
            if (null == qaSeq) {
                qaSeq = seq;
            }
            // A missing question is reported under its seq and never saved, as the JSON overload
            // does; the seq cast fails if seq is not an Integer.
            if (null == question_tag) {
                // Only a null question is rejected here. An empty or whitespace string passes and
                // is saved, whereas the JSON overload rejects blank text.
                errorInfos.put(qaSeq, ResManager.loadKDString("问题不能为空。", "KMDataServiceImpl_0", SYSTEM));
                seq++;
                continue;
            }
            dataIdToSeqMap.put(id, qaSeq);
            String question = question_tag;
            if (question_tag.length() > 200) {
                question = question_tag.substring(0, 200);

            }
            obj.set(PROP_NAME, question);
            obj.set(PROP_QUESTION_TAG, question_tag);
            obj.set(PROP_QUESTION, question);
            // A null or absent answer becomes an empty string before its length is checked.
            String answer_tag = null == qa.get("A") ? "" : (String) qa.get("A");
            String answer = answer_tag;
            if (answer.length() > 200) {
                answer = answer_tag.substring(0, 200);
            }
            obj.set(PROP_ANSWER_TAG, answer_tag);
            obj.set(PROP_ANSWER, answer);
            // 构建关联知识库管理对象数据ID
            obj.set(PROP_ASSOCIATE_KNL, qa.get("associateKnlId"));
            // 构建输入内容
            List<Map<String, String>> qaList = new ArrayList<>(1);
            // The input content is rebuilt from the truncated question and answer, whereas the
            // JSON overload stores the caller's full JSON.
            Map<String, String> map = new HashMap<>(2);
            map.put("Q", question);
            map.put("A", answer);
            qaList.add(map);
            obj.set(PROP_INPUT_CONTENT, SerializationUtils.toJsonString(qaList));
            qaKMObjs.add(obj);
            seq++;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        // Saving and error mapping follow the JSON overload: one save call, then errors are
        // translated from primary key to seq.
        OperationResult result = OperationServiceHelper.executeOperate("save", qaEntityNumber, qaKMObjs.toArray(new DynamicObject[0]), option);
        if (result.isSuccess()) {
            return errorInfos;
        }
        result.getAllErrorOrValidateInfo().stream().filter(info -> dataIdToSeqMap.containsKey(info.getPkValue())).forEach(info -> {
            int qaSeq = dataIdToSeqMap.get(info.getPkValue());
            errorInfos.put(qaSeq, info.getMessage());
        });
        return errorInfos;
    }

    /**
     * 根据实体编码及分组ID是否存在知识库
     * 如果groupId传入0，则查询该实体下是否有知识库；否则只查询该分组下是否有知识库
     *
     * @param kmNumber 知识库实体编码
     * @param groupId  分组ID
     * @return true: 存在; false: 不存在
     */
    @Override
    public boolean isKnlExsit(String kmNumber, Long groupId) {
        QFilter groupFilter;
        // A groupId of 0 builds no group condition. A null groupId fails when it is unboxed for
        // this comparison.
        if (groupId == 0) {
            groupFilter = null;
        } else {
            String groupEntityNumber = KMManageUtils.getKMGroupEntityNumber(kmNumber);
            // The group plus all of its descendants. An unknown group yields an empty list, which
            // becomes the IN filter.
            List<Long> allGroupIds = getAllSubGroupIds(groupEntityNumber, groupId);
            groupFilter = new QFilter("group.id", QCP.in, allGroupIds);
        }
        String docKMEntityNumber = KMManageUtils.getKMEntityNumber(kmNumber);
        // The document entity is queried first, and the QA entity only if the document entity has
        // no match. A blank entity number from KMManageUtils skips that query and counts as no
        // match.
        if (StringUtils.isNotBlank(docKMEntityNumber)
                && QueryServiceHelper.exists(docKMEntityNumber, new QFilter[]{groupFilter})){
            return true;
        }
        String qaKMEntityNumber = KMManageUtils.getKMQAEntityNumber(kmNumber);
        return StringUtils.isNotBlank(qaKMEntityNumber) && QueryServiceHelper.exists(qaKMEntityNumber, new QFilter[]{groupFilter});
    }

    /**
     * 根据知识库文档实体编码查询当前知识库管理的基础信息
     *
     * @param kmEntityNumber 知识库文档实体编码
     * @return 当前知识库管理的基础信息
     */
    @Override
    public DynamicObject getManagerByKMEntityNumber(String kmEntityNumber) {
        // Resolves the entity's metadata ID and loads the manager whose kmentityid stores it. The
        // two methods below differ only in comparing kmqaentityid or kmgroupentityid.
        String kmEntityId = MetadataDao.getIdByNumber(kmEntityNumber, MetaCategory.Entity);
        return BusinessDataServiceHelper.loadSingle(ENTITY_KM_MANAGER, new QFilter[]{new QFilter("kmentityid", QCP.equals, kmEntityId)});
    }

    /**
     * 根据知识库QA文档实体编码查询当前知识库管理的基础信息
     *
     * @param qaEntityNumber 知识库QA文档实体编码
     * @return 当前知识库管理的基础信息
     */
    @Override
    public DynamicObject getManagerByQAEntityNumber(String qaEntityNumber) {
        String qaEntityId = MetadataDao.getIdByNumber(qaEntityNumber, MetaCategory.Entity);
        return BusinessDataServiceHelper.loadSingle(ENTITY_KM_MANAGER, new QFilter[]{new QFilter("kmqaentityid", QCP.equals, qaEntityId)});
    }

    /**
     * 根据知识库分组实体编码查询当前知识库管理的基础信息
     *
     * @param groupEntityNumber 知识库分组实体编码
     * @return 当前知识库管理的基础信息
     */
    @Override
    public DynamicObject getManagerByGroupEntityNumber(String groupEntityNumber){
        String groupEntityId = MetadataDao.getIdByNumber(groupEntityNumber, MetaCategory.Entity);
        return BusinessDataServiceHelper.loadSingle(ENTITY_KM_MANAGER, new QFilter[]{new QFilter("kmgroupentityid", QCP.equals, groupEntityId)});
    }

    /**
     * 获取该分组ID及所有子级分组
     *
     * @param groupEntityNumber 分组实体编码
     * @param groupId           分组ID
     * @return 分组ID及所有子级分组
     */
    @Override
    public List<Long> getAllSubGroupIds(String groupEntityNumber, Long groupId) {
        // Reads the group's long number, the path from which its descendants are found.
        DynamicObject queryGroup = QueryServiceHelper.queryOne(groupEntityNumber, "longnumber", new QFilter[]{
                new QFilter(PROP_ID, QCP.equals, groupId)
        });
        // An unknown group returns an empty list, which does not contain groupId either.
        if (null == queryGroup) {
            return new ArrayList<>(0);
        }
        String longNumber = queryGroup.getString("longnumber");
        // 获取分组实体的长编码分隔符，默认为"."
        String longNumberDLM = getLongNumberDLM(groupEntityNumber);
        // With long number "01" and separator ".", the pattern "01.%" matches "01.02" and
        // "01.02.03". It does not match "01" itself or a sibling such as "010".
        QFilter filter = new QFilter("longnumber", QCP.like, longNumber + longNumberDLM + "%");
        DynamicObjectCollection subGroups = QueryServiceHelper.query(groupEntityNumber, PROP_ID, new QFilter[]{
                filter
        });
        // groupId comes first, followed by every descendant in query order.
        List<Long> result = new ArrayList<>(subGroups.size() + 1);
        result.add(groupId);
        if (!subGroups.isEmpty()) {
            result.addAll(subGroups.stream().map(g -> g.getLong(PROP_ID)).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * 获取当前用户可访问的知识库分组ID列表（基于可见范围进行过滤）
     *
     * @param groupEntityNumber 知识库分组实体编码
     * @return 当前用户可访问的分组ID列表
     */
    @Override
    public List<Long> getAccessibleGroupIds(String groupEntityNumber) {
        // 获取当前用户ID
        long userId = RequestContext.get().getCurrUserId();
        // 获取用户所属组织列表
        List<Long> userOrgIds = UserServiceHelper.getOrgsUserJoin(userId);
        // 获取用户角色列表
        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(userId);
        // %1s and %2s are minimum widths rather than argument positions, so the arguments are
        // formatted in order.
        log.info(String.format("current user: id:%1s,userOrgIds:%2s,userRoleIds:%2s", userId, userOrgIds, userRoleIds));
        // 查询所有知识库分组
        DynamicObject[] groups = BusinessDataServiceHelper.load(
                groupEntityNumber,
                "visiblerole_tag, visibleorg_tag, visibleuser_tag, effectivelogic, visiblerange",
                null
        );
        // 初始化可访问分组ID列表
        List<Long> accessibleGroupIds = new ArrayList<>();

        // 遍历所有分组，进行可见性过滤
        for (DynamicObject group : groups) {
            Long groupId = group.getLong("id");
            String visibleRange = group.getString("visiblerange");

            // 如果可见范围为public，直接添加
            if ("public".equals(visibleRange)) {
                accessibleGroupIds.add(groupId);
                continue;
            }

            // 获取分组的可见性配置
            String visibleRoles = group.getString("visiblerole_tag");
            String visibleOrgs = group.getString("visibleorg_tag");
            String visibleUsers = group.getString("visibleuser_tag");
            String effectiveLogic = group.getString("effectivelogic");
            log.info(String.format("visible: visibleRoles:%1s,visibleOrgs:%2s,visibleUsers:%2s", visibleRoles, visibleOrgs, visibleUsers));
            // 检查用户是否在可见范围内
            boolean hasAccess = false;

            // 如果没有设置任何可见性规则，则不可见
            if ((visibleRoles == null || visibleRoles.isEmpty()) &&
                    (visibleOrgs == null || visibleOrgs.isEmpty()) &&
                    (visibleUsers == null || visibleUsers.isEmpty())) {
                continue;
            }

            // 检查用户是否匹配任一条件
            boolean userMatch = false;
            boolean orgMatch = false;
            boolean roleMatch = false;

            // 检查用户
            if (visibleUsers != null && !visibleUsers.isEmpty()) {
                // Tags are comma-separated IDs that are trimmed before parsing. In "101, abc,202",
                // the entries 101 and 202 are compared and abc is skipped.
                String[] userIdArray = visibleUsers.split(",");
                for (String userIdStr : userIdArray) {
                    try {
                        if (Long.parseLong(userIdStr.trim()) == userId) {
                            userMatch = true;
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                        // 忽略无效的用户ID
                    }
                }
            }

            // 检查组织
            if (visibleOrgs != null && !visibleOrgs.isEmpty()) {
                String[] orgIdArray = visibleOrgs.split(",");
                for (String orgIdStr : orgIdArray) {
                    try {
                        Long orgId = Long.parseLong(orgIdStr.trim());
                        // Org IDs are compared as Long values against the orgs the user has
                        // joined.
                        if (userOrgIds.contains(orgId)) {
                            orgMatch = true;
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                        // 忽略无效的组织ID
                    }
                }
            }

            // 检查角色（多选基础资料）
            if (visibleRoles != null && !visibleRoles.isEmpty()) {
                String[] roleIdArray = visibleRoles.split(",");
                for (String roleIdStr : roleIdArray) {
                    try {
                        // Role IDs are compared as trimmed strings against the user's role ID set.
                        if (userRoleIds.contains(roleIdStr.trim())) {
                            roleMatch = true;
                            break;
                        }
                    } catch (Exception ignored) {
                        // 忽略无效的角色ID
                    }
                }
            }

            // 根据逻辑关系判断是否可见
            if ("1".equals(effectiveLogic)) {
                // 与条件：所有设置的条件都必须满足
                hasAccess = true;
                // 只验证已设置的条件，跳过未设置的条件
                if (visibleUsers != null && !visibleUsers.isEmpty() && !userMatch) {
                    hasAccess = false;
                }
                if (hasAccess && visibleOrgs != null && !visibleOrgs.isEmpty() && !orgMatch) {
                    hasAccess = false;
                }
                if (hasAccess && visibleRoles != null && !visibleRoles.isEmpty() && !roleMatch) {
                    hasAccess = false;
                }
            } else {
                // 或条件：任一条件满足即可
                hasAccess = userMatch || orgMatch || roleMatch;
            }

            if (hasAccess) {
                accessibleGroupIds.add(groupId);
            }
        }

        log.info(String.format("accessibleGroupIds: %1s,", accessibleGroupIds));
        // 如果没有可访问的分组，添加一个不存在的ID来确保查询返回空结果
        if (accessibleGroupIds.isEmpty()) {
            // The returned list therefore always has at least one element, so an IN filter built
            // from it is never empty.
            accessibleGroupIds.add(-1L);
        }

        return accessibleGroupIds;
    }

    /**
     * 获取实体单据类型的longnumberdlm 字段内容
     *
     * @param entityNumber 实体编码
     * @return longnumberdlm的值，默认为"."
     */
    private String getLongNumberDLM(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 判断实体是否包含 parent 字段（排除普通基础资料类型）
        if (entityType.getProperties().containsKey("parent")) {
            ParentBasedataProp parentProp = (ParentBasedataProp) entityType.getProperty("parent");
            return parentProp.getLongNumberDLM();
        }
        return ".";
    }

}
