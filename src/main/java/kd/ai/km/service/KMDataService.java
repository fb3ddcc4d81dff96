package kd.ai.km.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Data access for knowledge bases, QA objects and groups.
 */
public interface KMDataService {

    /**
     * Each call builds a new implementation instance with no caching.
     */
    static KMDataService create(){
        return new KMDataServiceImpl();
    }

    /**
     * 根据组织ID获取知识库分组查询条件
     * @param viewNumber 组织视图编码
     * @param orgId 当前组织ID
     * @return 知识库的”查询过滤器“
     */
    QFilter getKMGroupFilter(String viewNumber, Long orgId);

    /**
     * 指定实体编码来创建对应的对象
     * @param entityNumber 实体编码
     * @param createOrgId 使用组织ID
     * @param groupId    知识库分组ID
     * @param question     QA对象中的问题
     * @param answer     QA对象中的答案
     * @param associateKnlId 关联知识库ID
     * @return 创建成功返回空字符串，错误返回错误消息
     */
    String createQAKMObject(String entityNumber, Long createOrgId, Object groupId, String question, String answer, Object associateKnlId);
    /**
     * Creates many QA objects of one org and group, linked to one knowledge, from a JSON array;
     * the result maps the seq of each item that failed to its error message.
     */
    Map<Integer, String> batchCreateQAKMObject(String entityNumber, Long createOrgId, Object groupId, JSONArray qaCol, Object associateKnlId);
    /**
     * Creates one QA object per data map and returns the error messages of failed items keyed by
     * seq.
     */
    Map<Integer, String> batchCreateQAKMObject(String qaEntityNumber, List<Map<String, Object>> qas);

    /**
     * 查询知识库在分组下是否存在知识
     * @param kmNumber 知识库编码
     * @param groupId 分组ID，0 表示不限分组
     * @return true: 存在，反之不存在
     */
    boolean isKnlExsit(String kmNumber, Long groupId);

    /**
     * Finds the managing record from the knowledge entity number.
     */
    DynamicObject getManagerByKMEntityNumber(String entityNumber);

    /**
     * Finds the managing record from the QA entity number; its name gives QA search titles their
     * prefix.
     */
    DynamicObject getManagerByQAEntityNumber(String entityNumber);

    DynamicObject getManagerByGroupEntityNumber(String entityNumber);

    /**
     * 获取该分组ID及所有子级分组
     * @param groupEntityNumber  分组实体编码
     * @param groupId  分组ID
     * @return 分组ID及所有子级分组
     */
    List<Long> getAllSubGroupIds(String groupEntityNumber, Long groupId);

    /**
     * Group ids of the given group entity that the current user can access.
     */
    List<Long> getAccessibleGroupIds(String groupEntityNumber);
}
