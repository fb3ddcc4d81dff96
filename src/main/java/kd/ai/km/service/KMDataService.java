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
     * 指定知识库编码获取它的查询过滤器
     * @param kmEntityNumber 知识库实体编码
     * @param userId 用户ID
     * @return 知识库的”查询过滤器“
     */
    QFilter getKMGroupFilter(String kmEntityNumber, Long userId);

    /**
     * 指定实体编码来创建对应的对象
     * @param entityNumber 实体编码
     * @param groupId    group Id
     * @param question     QA对象中的问题
     * @param answer     QA对象中的答案
     * @param subject    QA对象中的标题
     * @param sFileId    QA对象中的文件Id
     * @return 生成的QA对象的Id
     */
    String createQAKMObject(String entityNumber, Long groupId, Object question, String answer, String subject, Object sFileId);
    /**
     * Creates many QA objects under one group and file from a JSON array; the result maps each
     * input index to the new object's id.
     */
    Map<Integer, String> batchCreateQAKMObject(String qaEntityNumber, Long groupId, Object sFileId, JSONArray QADatas, Object splitEntityNumber);
    /**
     * Creates one QA object per data map and returns new ids keyed by input index.
     */
    Map<Integer, String> batchCreateQAKMObject(String entityNumber, List<Map<String, Object>> data);

    /**
     * 查询一个QA对象是否存在
     * @param entityNumber 知识库的实体编码
     * @param id qa对象的Id
     * @return true: 存在，反之不存在
     */
    boolean isKnlExsit(String entityNumber, Long id);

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
     * 获取指定知识库的所有子知识库
     * @param kmEntityNumber  知识库
     * @param parentId  父级知识库
     * @return 返回所有的子级知识库Id
     */
    List<Long> getAllSubGroupIds(String kmEntityNumber, Long parentId);

    /**
     * Group ids of the given knowledge base that the current user can access.
     */
    List<Long> getAccessibleGroupIds(String kmEntityNumber);
}
