/*
 * Retrieves knowledge-base chunks for a query text. It validates the call, loads enabled knowledge
 * records, and picks for each one the text or QA entity to search according to the search mode. It
 * then runs vector searches grouped by embedding model, and either reranks the candidates or
 * filters them by threshold and keeps the best topK. Both public entry points, retrieval and
 * retrievalWithGroups, funnel into getVectorResults; the second also carries caller group numbers
 * that narrow which groups of a knowledge base are searched. A RetrievalParam travels through
 * searchByMode, doSearch and searchByEmbeddingModel, and caches one query embedding per embedding
 * model for its own lifetime. convertToKMSearchResults turns a result list into a map under the
 * key "results".
 */
package kd.ai.km.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.km.management.index.KMIndexServiceImpl;
import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.search.utils.KMSearchUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.kmbase.service.KnowledgeVectorServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * AIKMService接口的实现类
 * 负责AIKM的核心业务逻辑实现，包括知识检索、搜索结果处理等功能
 */
public class AIKMServiceImpl implements AIKMService {
    private static final Log logger = LogFactory.getLog(AIKMServiceImpl.class);

    // 常量定义
    private static final String RESULTS_KEY = "results";
    /**
     * Candidate multiplier used when reranking: each vector search asks for topK times this value,
     * e.g. topK 5 fetches 15 per knowledge-base search, so the reranker has a wider pool from
     * which to pick the final 5.
     */
    private static final int RERANK_MULTIPLIER = 3;
    /**
     * Both services are created once per instance of this class and shared by every retrieval call
     * on it: kmConfigService supplies a split config per entity number, and kmDataService supplies
     * the group IDs the current user may access.
     */
    private final KMConfigService kmConfigService = KMConfigService.create();
    private final KMDataService kmDataService = KMDataService.create();
    private EmbeddingService embeddingService;

    /**
     * 实现知识检索接口
     * 不带分组信息调用内部检索方法
     * @param query 查询文本
     * @param knowledgeIds 调用方的知识库ID列表
     * @param searchMode 搜索模式
     * @param topK 返回结果数量
     * @param threshold 相似度阈值
     * @param rerank 是否启用重排序
     * @param rerankNumber 重排序编号
     * @return 检索到的向量结果列表
     */
    @Override
    public List<VectorResult> retrieval(String query, List<Long> knowledgeIds, String searchMode,
                                        Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        // 直接调用带分组信息的内部方法，传入null作为分组映射
        return getVectorResults(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, null);
    }

    /**
     * 内部方法，执行实际的检索逻辑
     * @param query 查询文本
     * @param knowledgeIds 知识库 ID 列表
     * @param searchMode 搜索模式
     * @param topK 返回结果数量
     * @param threshold 相似度阈值
     * @param rerank 是否启用重排序
     * @param rerankNumber 重排序编号
     * @param knowledgeWithGroupMap 包含知识库和分组信息的映射
     * @return 检索到的向量结果列表
     */
    private List<VectorResult> getVectorResults(String query, List<Long> knowledgeIds, String searchMode,
                                      Integer topK, Float threshold, Boolean rerank, String rerankNumber,
                                      Map<String, Map<String, Object>> knowledgeWithGroupMap) {
        // Runs the pipeline in a fixed order: validate, build RetrievalParam, resolve entities,
        // attach caller group numbers, search, drop empty chunks, then rerank or apply the
        // threshold. Validation comes first so that SearchMode.valueOf below cannot throw and topK
        // is known to be positive.
        logger.info("Starting retrieval with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}, knowledgeWithGroupMap:{}",
                query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, knowledgeWithGroupMap);

        // 1. 参数验证
        validateParameters(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);

        // 2. 构建检索参数
        RetrievalParam retrievalParam = new RetrievalParam();
        retrievalParam.setQuery(query);
        retrievalParam.setSearchMode(RetrievalParam.SearchMode.valueOf(searchMode));
        retrievalParam.setTopK(topK);
        // A null threshold becomes -1. isPassingThreshold treats any value at or below 0 as no
        // filter, and in handleRerank the -1 lets through every reranked result scoring -1 or
        // more.
        retrievalParam.setThreshold(threshold != null ? threshold : -1);
        // A null rerank means no rerank; validation only demands rerankNumber when rerank is
        // exactly TRUE.
        retrievalParam.setRerank(rerank != null ? rerank : false);
        retrievalParam.setRerankNumber(rerankNumber);

        // 3. 获取实体并准备搜索
        Map<Long, KnowledgeEntity> entitiesById = getKnowledgeEntities(knowledgeIds);
        // IDs that are disabled, absent from the cache or failed to load are missing from
        // entitiesById and are dropped here. Entities whose chosen entity number is blank are
        // dropped as well.
        List<KnowledgeEntity> knowledgeEntities = prepareKnowledgeEntities(knowledgeIds, entitiesById, retrievalParam.getSearchMode());
        // Group numbers are attached after preparation so that in TEXT_QA mode both the text entry
        // and the QA entry of a knowledge base receive them. Keys are the knowledge ID as a
        // string, matching how retrievalWithGroups builds the map.
        if (knowledgeWithGroupMap != null) {
            for (KnowledgeEntity knowledgeEntity : knowledgeEntities) {
                Map<String, Object> map = knowledgeWithGroupMap.get(String.valueOf(knowledgeEntity.getKnowledgeId()));
                if (map != null) {
                    // The value under "g" must be a String[] or this cast throws
                    // ClassCastException. A missing "g" leaves groupNumbers null, which
                    // searchByEmbeddingModel treats as no caller restriction.
                    knowledgeEntity.setGroupNumbers((String[])map.get("g"));
                }
            }
        }
        // From here on the parameter carries the entity list that searchByMode splits and that
        // searchByEmbeddingModel consults for group numbers and group entity numbers.
        retrievalParam.setKnowledgeEntities(knowledgeEntities);

        // 4. 执行向量搜索
        List<VectorResult> vectorResults = searchByMode(retrievalParam);

        // 5. 过滤和后处理结果
        List<VectorResult> filteredResults = filterEmptyResults(vectorResults);

        // 6. 处理重排序或应用阈值和top K限制
        List<VectorResult> finalResults = retrievalParam.isRerank() ?
                handleRerank(filteredResults, retrievalParam) :
                applyThresholdAndTopK(filteredResults, retrievalParam);

        logger.info("Retrieval completed. Final results count: {}", finalResults.size());
        return finalResults;
    }

    /**
     * 实现带分组信息的检索接口
     * 根据传入的Map提取知识库ID，并传递整个Map供后续分组过滤使用
     * @param query 查询文本
     * @param knowledgeIds 知识库ID和分组信息的Map列表
     * @param searchMode 搜索模式（Q_CONTENT_ONLY/Q_ONLY/QA_ONLY/TEXT_ONLY/TEXT_QA）
     * @param topK 返回结果数量
     * @param threshold 相似度阈值
     * @param rerank 是否启用重排序
     * @param rerankNumber 重排模型编号
     * @return 检索结果列表
     */
    @Override
    public List<VectorResult> retrievalWithGroups(String query, List<Map<String, Object>> knowledgeIds, String searchMode,
                                         Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        // Each map must hold the knowledge ID as a Long under "k", or the cast below throws. The
        // loop runs before validateParameters, so the list itself must be non-null here.
        logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}",
                query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        // 从Map中提取知识库ID列表
        List<Long> ids = new ArrayList<>(16);
        Map<String, Map<String, Object>> mapWithGroup = new HashMap<>(16);
        for (Map<String, Object> knowledge : knowledgeIds) {
            ids.add((Long) knowledge.get("k"));
            // The whole map is kept, keyed by String.valueOf of the ID, so getVectorResults can
            // later read its "g" entry. If two maps share an ID, the later one replaces the
            // earlier here while the ID appears twice in ids.
            mapWithGroup.put(String.valueOf(knowledge.get("k")), knowledge);
        }
        return getVectorResults(query, ids, searchMode, topK, threshold, rerank, rerankNumber, mapWithGroup);
    }

    /**
     * 将向量搜索结果转换为KMSearchResult格式
     * @param results 向量搜索结果列表
     * @param searchMode 搜索模式
     * @return 转换后的结果Map
     */
    @Override
    public Map<String, Object> convertToKMSearchResults(List<VectorResult> results,String searchMode) {
        // A null list yields a map holding an empty list under "results" instead of failing. Every
        // returned map is an immutable singleton map.
        if (results == null) {
            return Collections.singletonMap(RESULTS_KEY, Collections.emptyList());
        }

        logger.info("Converting {} vector results to KMSearchResult objects", results.size());
        // Only the exact name Q_CONTENT_ONLY switches the conversion into its Q-content form; any
        // other string, including null or an unknown name, does not.
        boolean isQContentOnly = RetrievalParam.SearchMode.Q_CONTENT_ONLY.name().equals(searchMode);
        List<KMSearchResult> kmSearchResults = KMSearchUtils.getKMSearchResultByVector(results, true, true, isQContentOnly);

        // 将KMSearchResult对象序列化为Map列表
        String jsonString = JSON.toJSONString(kmSearchResults, SerializerFeature.WriteMapNullValue);
        // Serializing with WriteMapNullValue and parsing back yields plain maps that keep keys
        // whose values are null, in place of the KMSearchResult objects.
        List<Map> resultMaps = JSON.parseArray(jsonString, Map.class);

        return Collections.singletonMap(RESULTS_KEY, resultMaps);
    }

    /**
     * Decides which entity each knowledge base is searched through and stores it as
     * useEntityNumber. The QA entity is used for Q_CONTENT_ONLY, Q_ONLY and QA_ONLY, and the text
     * entity for TEXT_ONLY. TEXT_QA gets up to two separate entries per base. The output follows
     * the order of knowledgeIds, and a repeated ID yields a repeated entry.
     */
    private List<KnowledgeEntity> prepareKnowledgeEntities(List<Long> knowledgeIds,
                                                           Map<Long, KnowledgeEntity> entitiesById,
                                                           RetrievalParam.SearchMode searchMode) {
        List<KnowledgeEntity> knowledgeEntities;

        // TEXT_QA builds new entity objects instead of changing the loaded one, since one base may
        // need both a text entry and a QA entry with different useEntityNumber values. For
        // example, a base with both numbers set yields two entries, while a base with only a text
        // number yields one.
        if (searchMode == RetrievalParam.SearchMode.TEXT_QA) {
            // 对于TEXT_QA模式，需要分别处理文本和问答
            knowledgeEntities = new ArrayList<>();
            for (Long id : knowledgeIds) {
                KnowledgeEntity entity = entitiesById.get(id);
                if (entity != null) {
                    if (StringUtils.isNotBlank(entity.getEntityNumber())) {
                        KnowledgeEntity textEntity = new KnowledgeEntity(
                                id, entity.getEntityNumber(), entity.getQaEntityNumber(), entity.getGroupEntityNumber());
                        textEntity.setUseEntityNumber(entity.getEntityNumber());
                        knowledgeEntities.add(textEntity);
                    }
                    if (StringUtils.isNotBlank(entity.getQaEntityNumber())) {
                        KnowledgeEntity qaEntity = new KnowledgeEntity(
                                id, entity.getEntityNumber(), entity.getQaEntityNumber(), entity.getGroupEntityNumber());
                        qaEntity.setUseEntityNumber(entity.getQaEntityNumber());
                        knowledgeEntities.add(qaEntity);
                    }
                }
            }
        } else {
            // The other modes change the entity from entitiesById in place and return it. Entities
            // whose selected number is blank are filtered out after the switch, so a TEXT_ONLY
            // search skips bases that only have a QA entity.
            knowledgeEntities = knowledgeIds.stream()
                    .map(entitiesById::get)
                    .filter(Objects::nonNull)
                    .map(knowledgeEntity -> {
                        switch (searchMode) {
                            case Q_CONTENT_ONLY:
                            case Q_ONLY:
                            case QA_ONLY:
                                knowledgeEntity.setUseEntityNumber(knowledgeEntity.getQaEntityNumber());
                                break;
                            case TEXT_ONLY:
                                knowledgeEntity.setUseEntityNumber(knowledgeEntity.getEntityNumber());
                                break;
                        }
                        return knowledgeEntity;
                    })
                    .filter(entity -> StringUtils.isNotBlank(entity.getUseEntityNumber()))
                    .collect(Collectors.toList());
        }

        return knowledgeEntities;
    }

    /**
     * Loads the records whose enable field equals "1" for the requested IDs from the business data
     * cache. It resolves each stored metadata ID of the text, QA and group entities to its entity
     * number through MetadataDao. The result is keyed by record id; IDs not found or not enabled
     * are simply absent.
     */
    private Map<Long, KnowledgeEntity> getKnowledgeEntities(List<Long> knowledgeIds) {
        Map<Long, KnowledgeEntity> entitiesById = new HashMap<>();

        try {
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("aikm_knl_manager",
                    new QFilter[]{
                            new QFilter("enable", "=", "1"),
                            new QFilter("id", "in", knowledgeIds)
                    });

            for (DynamicObject dynamicObject : result.values()) {
                // A failure on one record is logged and only that record is skipped. A failure of
                // the cache load itself is wrapped in a RuntimeException and aborts the retrieval.
                try {
                    Long id = dynamicObject.getLong("id");
                    String entityId = dynamicObject.getString("kmentityid");
                    String qaEntityId = dynamicObject.getString("kmqaentityid");
                    String kmgroupEntityId = dynamicObject.getString("kmgroupentityid");

                    String entityNumber = MetadataDao.getNumberById(entityId);
                    String qaEntityNumber = MetadataDao.getNumberById(qaEntityId);
                    String groupEntityNumber = MetadataDao.getNumberById(kmgroupEntityId);

                    entitiesById.put(id, new KnowledgeEntity(id, entityNumber, qaEntityNumber, groupEntityNumber));
                } catch (Exception e) {
                    logger.error("Error processing knowledge entity IDs for record: " + dynamicObject, e);
                }
            }
        } catch (Exception e) {
            logger.error("Error loading knowledge entities from cache", e);
            throw new RuntimeException(e);
        }

        return entitiesById;
    }

    /**
     * 验证输入参数的合法性
     * @param query 查询文本
     * @param knowledgeIds 知识库 ID 列表
     * @param searchMode 搜索模式
     * @param topK 返回结果数量
     * @param threshold 阈值
     * @param rerank 重排序标志
     * @param rerankNumber 重排序编号
     */
    private void validateParameters(String query, List<Long> knowledgeIds,
                                    String searchMode, Integer topK, Float threshold,
                                    Boolean rerank, String rerankNumber) {
        // Collects every problem before throwing, so one IllegalArgumentException reports them all
        // joined with "; ". For example, a blank query with topK 0 gives "query cannot be null or
        // empty; topK must be greater than 0".
        List<String> errors = new ArrayList<>();

        if (StringUtils.isBlank(query)) {
            errors.add("query cannot be null or empty");
        }

        if (knowledgeIds == null || knowledgeIds.isEmpty()) {
            errors.add("knowledgeIds cannot be null or empty");
        }

        if (StringUtils.isBlank(searchMode)) {
            errors.add("searchMode cannot be null or empty");
        } else {
            try {
                // Checks only that the name exactly matches a SearchMode constant, case included,
                // so that getVectorResults can call valueOf without a try.
                RetrievalParam.SearchMode.valueOf(searchMode);
            } catch (IllegalArgumentException e) {
                errors.add("invalid searchMode: " + searchMode);
            }
        }

        if (topK == null || topK <= 0) {
            errors.add("topK must be greater than 0");
        }

        // Null is allowed and means no threshold; 0 and 1 are both accepted.
        if (threshold != null && (threshold < 0 || threshold > 1)) {
            errors.add("threshold must be between 0 and 1");
        }

        // rerankNumber is only required when rerank is TRUE; a null rerank counts as false.
        if (Boolean.TRUE.equals(rerank) && StringUtils.isBlank(rerankNumber)) {
            errors.add("rerankNumber is required when rerank is true");
        }

        if (!errors.isEmpty()) {
            String errorMessage = String.join("; ", errors);
            logger.error("Parameter validation failed: {}", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * 根据搜索模式执行不同的搜索策略
     * @param param 检索参数
     * @return 搜索结果列表
     */
    private List<VectorResult> searchByMode(RetrievalParam param) {
        // Maps each mode to the chunk types searched: Q_CONTENT_ONLY and Q_ONLY both search "Q"
        // chunks, QA_ONLY searches "QA" and TEXT_ONLY searches "TEXT". TEXT_QA splits the entities
        // and searches each half with its own chunk type.
        switch (param.getSearchMode()) {
            case Q_CONTENT_ONLY:
            case Q_ONLY:
                return doSearch(param, Collections.singletonList("Q"));
            case QA_ONLY:
                return doSearch(param, Collections.singletonList("QA"));
            case TEXT_ONLY:
                return doSearch(param, Collections.singletonList("TEXT"));
            case TEXT_QA:
                return searchTextQA(param);
            default:
                throw new IllegalArgumentException("Unsupported search mode: " + param.getSearchMode());
        }
    }

    /**
     * 执行文本和QA的混合搜索
     * 处理文本和问答模式的知识库分类搜索
     * 当启用重排序时，每个调用的topK值都乘以3
     *
     * @param param 检索参数
     * @return 合并后的搜索结果列表
     */
    private List<VectorResult> searchTextQA(RetrievalParam param) {
        logger.info("Executing search for TEXT_QA mode");

        // An entry counts as text when its useEntityNumber equals its text entity number, and
        // otherwise as QA. This relies on prepareKnowledgeEntities having set a non-null
        // useEntityNumber on every TEXT_QA entry, since a null one would throw here.
        Map<Boolean, List<KnowledgeEntity>> entities = param.getKnowledgeEntities().stream()
                .collect(Collectors.partitioningBy(e ->
                        e.getUseEntityNumber().equals(e.getEntityNumber())));

        // partitioningBy always provides both keys, so neither list is null even when every entry
        // falls on one side.
        List<KnowledgeEntity> textEntities = entities.get(true);
        List<KnowledgeEntity> qaEntities = entities.get(false);

        List<VectorResult> results = new ArrayList<>();

        if (!textEntities.isEmpty()) {
            // Each half runs on its own copy, so the two searches get separate entity lists and
            // separate embedding caches. Their results are simply concatenated, text first, and
            // ranked later by rerank or threshold.
            RetrievalParam textParam = createParamCopy(param);
            textParam.setKnowledgeEntities(textEntities);
            results.addAll(doSearch(textParam, Collections.singletonList("TEXT")));
        }

        if (!qaEntities.isEmpty()) {
            RetrievalParam qaParam = createParamCopy(param);
            qaParam.setKnowledgeEntities(qaEntities);
            results.addAll(doSearch(qaParam, Collections.singletonList("QA")));
        }
        logger.info("TEXT_QA search completed. Total results after merging: {}", results.size());
        return results;
    }

    /**
     * 创建检索参数的副本
     * 用于在处理TEXT_QA模式时创建子查询参数
     *
     * @param original 原始检索参数
     * @return 复制的检索参数
     */
    private RetrievalParam createParamCopy(RetrievalParam original) {
        // Copies the scalar settings only. The entity list is left null and must be set by the
        // caller before doSearch. The vector cache starts empty, so the query is embedded again
        // for each copy that searches.
        RetrievalParam copy = new RetrievalParam();
        copy.setQuery(original.getQuery());
        copy.setSearchMode(original.getSearchMode());
        copy.setTopK(original.getTopK());
        copy.setThreshold(original.getThreshold());
        copy.setRerank(original.isRerank());
        copy.setRerankNumber(original.getRerankNumber());
        return copy;
    }

    /**
     * 实际执行搜索的核心方法
     * 根据嵌入模型将知识库分组，并在每组上分别执行搜索
     * 当启用重排序时，每个调用的topK值都乘以3
     * @param param 检索参数
     * @param collectionTypes 集合类型列表
     * @return 搜索结果列表
     */
    private List<VectorResult> doSearch(RetrievalParam param, List<String> collectionTypes) {
        // Turns the chosen entity numbers into split configs, groups them by embedding model and
        // searches each group. An empty entity list returns an empty result without calling any
        // service.
        List<String> useEntityNumbers = param.getKnowledgeEntities().stream()
                .map(KnowledgeEntity::getUseEntityNumber)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        if (useEntityNumbers.isEmpty()) {
            logger.warn("No valid knowledge entities found for search");
            return Collections.emptyList();
        }

        // Bases without a split config are dropped in getConfigsByModel and are never searched.
        Map<EmbeddingModel, List<SplitConfig>> configsByModel = getConfigsByModel(useEntityNumbers);
        // 当启用重排序时，每个调用的topK值都乘以3
        int searchTopK = param.isRerank() ? param.getTopK() * RERANK_MULTIPLIER : param.getTopK();
        // searchTopK is only the per-search candidate count; the caller's topK is applied again
        // later by rerank or by applyThresholdAndTopK.
        return executeSearchByModels(configsByModel, param, collectionTypes, searchTopK);
    }

    /**
     * 根据嵌入模型分组知识库配置
     * @param entityNumbers 知识库实体编码列表
     * @return 嵌入模型到分割配置的映射
     */
    private Map<EmbeddingModel, List<SplitConfig>> getConfigsByModel(List<String> entityNumbers) {
        // Grouping by embedding model gives each model one vector service and one query embedding.
        // Within a model, configs keep the order of entityNumbers.
        return entityNumbers.stream()
                .map(kmConfigService::getSplitConfig)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(SplitConfig::getEmbeddingModel));
    }

    /**
     * 在各组嵌入模型上执行搜索操作
     * @param configsByModel 嵌入模型到分割配置的映射
     * @param param 检索参数
     * @param collectionTypes 集合类型列表
     * @param searchTopK 每个调用的topK值
     * @return 合并后的搜索结果列表
     */
    private List<VectorResult> executeSearchByModels(Map<EmbeddingModel, List<SplitConfig>> configsByModel,
                                                     RetrievalParam param, List<String> collectionTypes, int searchTopK) {
        // Concatenates the results of each model. A failure in any model's search propagates as a
        // RuntimeException, and whatever earlier models returned is discarded.
        List<VectorResult> results = new ArrayList<>();
        for (Map.Entry<EmbeddingModel, List<SplitConfig>> entry : configsByModel.entrySet()) {
            results.addAll(searchByEmbeddingModel(entry.getKey(), entry.getValue(), param, collectionTypes, searchTopK));
        }
        return results;
    }

    /**
     * 使用特定嵌入模型执行搜索
     * 在同一嵌入模型的知识库上执行搜索
     * @param model 嵌入模型
     * @param configs 分割配置列表
     * @param param 检索参数
     * @param chunkTypes 块类型列表
     * @param searchTopK 每个调用的topK值
     * @return 搜索结果列表
     */
    private List<VectorResult> searchByEmbeddingModel(EmbeddingModel model, List<SplitConfig> configs,
                                                      RetrievalParam param, List<String> chunkTypes, int searchTopK) {
        // For each config, meaning one knowledge-base entity, it works out which group IDs may be
        // searched and builds a VectorQuery limited to that entity. It then runs the vector search
        // and, for text searches with an index enabled, merges in index hits. The config's form ID
        // is used to look up the group entity number, so it must equal a useEntityNumber in the
        // entity list; duplicate numbers keep their first mapping.
        logger.info("Searching with model: {}, query: '{}', topK: {}",
                model.getModelName(), param.getQuery(), searchTopK);

        // One vector service per model, shared by all configs in this group.
        KnowledgeVectorServiceImpl impl = new KnowledgeVectorServiceImpl(model);

        // 创建知识库实体到分组编号的映射
        Map<String, String> groupEntityNumberByEntity = param.getKnowledgeEntities().stream()
                .collect(Collectors.toMap(KnowledgeEntity::getUseEntityNumber, KnowledgeEntity::getGroupEntityNumber, (v1,v2)-> v1));

        List<VectorResult> results = new ArrayList<>();
        for (SplitConfig config : configs) {
            try {
                // 获取当前知识库的分组编号
                String groupEntityNumber = groupEntityNumberByEntity.get(config.getFormId());

                // 获取上游应用的分组信息
                KnowledgeEntity knowledgeEntity = param.getKnowledgeEntityWithFormID(config.getFormId());
                List<Long> accessibleGroupIds;
                // Caller group numbers take priority: they are resolved to group IDs by querying
                // the group entity for rows whose number is in the list, reading at most 1000
                // rows. Without caller group numbers, the user's accessible groups from
                // kmDataService are used.
                if (knowledgeEntity != null && knowledgeEntity.getGroupNumbers() != null && knowledgeEntity.getGroupNumbers().length>0) {
                    try(DataSet groups = QueryServiceHelper.queryDataSet("", // 使用空字符串作为算法名称
                            groupEntityNumber,
                            "id",
                            new QFilter[]{
                                    new QFilter("number", "in", knowledgeEntity.getGroupNumbers())
                            },
                            "id",
                            1000)) {
                        accessibleGroupIds = new ArrayList<>(16);
                        // The DataSet is closed by try-with-resources once its id column has been
                        // read into the list.
                        for (Row row : groups) {
                            // 获取分组ID
                            accessibleGroupIds.add(row.getLong("id"));
                        }
                    }
                    // An empty match must not fall through, because an empty ID list would leave
                    // the query below without any group IDs.
                    if (accessibleGroupIds.isEmpty()) {
                        logger.info("group not exists.");
                        // If the caller's group numbers match no group, this knowledge base is
                        // skipped; results of the other configs are kept.
                        continue;
                    }
                } else {
                    // 过滤出当前用户有权访问的分组ID
                    accessibleGroupIds = kmDataService.getAccessibleGroupIds(groupEntityNumber);
                }

                // The query is limited to this single entity. Its vector comes from the per-model
                // cache in RetrievalParam and is empty when vector search is disabled for the
                // config.
                VectorQuery query = new VectorQuery();
                query.setRepositoryIds(Collections.singletonList(config.getFormId()));
                query.setQueryVector(param.getVectors(config));
                if (CollectionUtils.isNotEmpty(chunkTypes)) {
                    query.setChunkTypes(chunkTypes);
                }

                // When the accessible list is null or empty, the query is sent without group IDs.
                if (CollectionUtils.isNotEmpty(accessibleGroupIds)) {
                    query.setGroupIds(accessibleGroupIds);
                }

                // The raw query text goes along with the vector, so the search receives text even
                // when the vector is empty.
                query.setQueryText(param.getQuery());
                // 使用计算后的searchTopK作为topK参数
                query.setTopK(searchTopK);

                // Results of all configs accumulate in one list. A failure at any step for a
                // config is rethrown below and stops the whole retrieval.
                List<VectorResult> search = impl.searchByVector(query);
                results.addAll(search);

                // 如果启用了索引，从索引中获取更多结果
                if (chunkTypes.contains("TEXT") && config.isEnableIndex()) {
                    // Index merge: every result gathered so far, including those from earlier
                    // configs, is keyed by chunk ID. Each index hit is added if its chunk is new,
                    // or replaces the existing result when it scores at least as well.
                    Map<Long, VectorResult> map = new HashMap<>(16);
                    results.forEach(vectorResult -> {
                        if (vectorResult.getChunk() != null) {
                            map.put(vectorResult.getChunk().getId(), vectorResult);
                        }
                    });
                    // The same query, with its topK and group IDs, is sent to the index service
                    // for this model.
                    search = new KMIndexServiceImpl(model).searchByVector(query);
                    for (VectorResult vectorResult : search) {
                        if (vectorResult.getChunk() != null) {
                            VectorResult existVectorResult = map.get(vectorResult.getChunk().getId());
                            if (existVectorResult == null) {
                                results.add(vectorResult);
                                map.put(vectorResult.getChunk().getId(), vectorResult);
                            } else {
                                // The similarity type of the existing result decides the
                                // direction, and ties count as not higher, so the index hit wins a
                                // tie. With COSINE, an existing 0.8 is replaced by an index 0.8 or
                                // 0.9 but kept against 0.7. With other types, an existing 0.2 is
                                // replaced by 0.2 or 0.1 but kept against 0.3.
                                boolean isHigher = (SimilarityType.COSINE.name().equals(existVectorResult.getSimilarityType())
                                        ? existVectorResult.getScore() > vectorResult.getScore()
                                        : existVectorResult.getScore() < vectorResult.getScore());
                                    if (!isHigher) {
                                        results.remove(existVectorResult);
                                        map.put(vectorResult.getChunk().getId(), vectorResult);
                                        results.add(vectorResult);
                                    }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Wrapping and rethrowing means one failing knowledge base fails the whole call,
                // unlike the empty-group case above, which only skips it.
                logger.error("Error searching with model: " + model.getModelName() + " and config: " + config.getFormId(), e);
                throw new RuntimeException(e);
            }
        }
        return results;
    }

    /**
     * 过滤空结果
     * 移除没有有效chunk或内容为空的结果
     * @param results 原始搜索结果列表
     * @return 过滤后的结果列表
     */
    private List<VectorResult> filterEmptyResults(List<VectorResult> results) {
        // Runs before rerank or threshold, so results with no chunk or blank content never take a
        // topK slot or reach the reranker.
        List<VectorResult> filtered = results.stream()
                .filter(result -> result.getChunk() != null && StringUtils.isNotBlank(result.getChunk().getContent()))
                .collect(Collectors.toList());

        logger.info("Search completed. Total results: {}, after filtering: {}",
                results.size(), filtered.size());
        return filtered;
    }

    /**
     * 应用阈值和topK限制
     * 根据相似度评分和阈值过滤结果，并按相似度排序后取前topK个
     * @param results 原始搜索结果列表
     * @param param 检索参数
     * @return 应用阈值和topK后的结果列表
     */
    private List<VectorResult> applyThresholdAndTopK(List<VectorResult> results, RetrievalParam param) {
        // Example: topK 2, threshold 0.6 and cosine scores 0.9, 0.5 and 0.7 give 0.9 then 0.7. For
        // a lower-is-better type, the same threshold keeps only scores at or below 0.4, sorted
        // ascending.
        return results.stream()
                .filter(result -> isPassingThreshold(result, param))
                .sorted((a, b) -> compareResults(a, b, param))
                .limit(param.getTopK())
                .collect(Collectors.toList());
    }

    /**
     * 检查结果是否通过阈值过滤
     * 根据分数是越高越好还是越低越好应用不同的阈值逻辑
     * @param result 向量搜索结果
     * @param param 检索参数
     * @return true表示通过阈值过滤，否则为false
     */
    private boolean isPassingThreshold(VectorResult result, RetrievalParam param) {
        // Zero and the -1 that stands for a null threshold both disable filtering.
        if (param.getThreshold() <= 0) {
            return true;
        }

        boolean isHigherBetter = isHigherBetterScenario(result, param);
        if (isHigherBetter) {
            return result.getScore() >= param.getThreshold();
        }

        // For lower-is-better scores the threshold is flipped, so a threshold of 0.75 keeps scores
        // up to 0.25.
        double invertedThreshold = 1 - param.getThreshold();
        return result.getScore() <= invertedThreshold;
    }

    /**
     * 比较两个搜索结果
     * 根据相似度类型和重排序标志正确比较两个结果
     * @param a 第一个搜索结果
     * @param b 第二个搜索结果
     * @param param 检索参数
     * @return 比较结果（-1、0或1）
     */
    private int compareResults(VectorResult a, VectorResult b, RetrievalParam param) {
        // Sorts best first. When both results share a direction, their raw scores are compared,
        // descending for higher-is-better and ascending otherwise. When they differ, a
        // lower-is-better score s is mapped to 1 - s so both sit on one scale. For example, cosine
        // 0.8 against another type's 0.1 compares 0.8 with 0.9 and puts the latter first.
        boolean aIsHigherBetter = isHigherBetterScenario(a, param);
        boolean bIsHigherBetter = isHigherBetterScenario(b, param);

        if (aIsHigherBetter && bIsHigherBetter) {
            // 两者都是正常场景 - 更高的分数更好
            return Double.compare(b.getScore(), a.getScore());
        } else if (!aIsHigherBetter && !bIsHigherBetter) {
            // 两者都是扭曲场景 - 更低的分数更好
            return Double.compare(a.getScore(), b.getScore());
        } else {
            // 混合场景 - 统一比较
            // 将扭曲场景的分数反转后再比较
            double normalizedScoreA = aIsHigherBetter ? a.getScore() : (1 - a.getScore());
            double normalizedScoreB = bIsHigherBetter ? b.getScore() : (1 - b.getScore());
            return Double.compare(normalizedScoreB, normalizedScoreA);
        }
    }

    /**
     * 确定是否为更高分数更好的场景
     * 如果应用了重排序或使用余弦相似度，则为更高分数更好
     * @param result 向量搜索结果
     * @param param 检索参数
     * @return true表示更高分数更好，否则为false
     */
    private boolean isHigherBetterScenario(VectorResult result, RetrievalParam param) {
        // Both callers arrive here with rerank off, since getVectorResults thresholds only when
        // rerank is false and handleRerank passes a copy with rerank set to false. The similarity
        // type therefore decides, and only COSINE counts as higher-is-better.
        return param.isRerank() || SimilarityType.COSINE.name().equals(result.getSimilarityType());
    }

    /**
     * 处理重排序
     * 使用重排序服务对结果进行重排序
     * @param vectorResults 向量搜索结果列表
     * @param param 检索参数
     * @return 重排序后的结果列表
     */
    private List<VectorResult> handleRerank(List<VectorResult> vectorResults, RetrievalParam param) {
        // The reranker receives every non-empty candidate, up to the multiplied topK per searched
        // config, and is asked for the caller's topK. Reranked scores are then treated as
        // higher-is-better, with no inversion of the threshold.
        logger.info("Starting rerank for {} results", vectorResults.size());

        if (StringUtils.isBlank(param.getRerankNumber())) {
            logger.info("No rerank number provided, returning original results");
            RetrievalParam noRerankParam = createParamCopy(param);
            noRerankParam.setRerank(false);
            return applyThresholdAndTopK(vectorResults, noRerankParam);
        }

        List<VectorResult> rerankedResults = RerankService.create(param.getRerankNumber())
                .rerankSearchResults(param.getQuery(), vectorResults, param.getTopK());

        // Unlike isPassingThreshold, a threshold of 0 is applied here as a plain lower bound.
        return rerankedResults.stream()
                .filter(result -> result.getScore() >= param.getThreshold())
                .collect(Collectors.toList());
    }

    /**
     * 知识库实体信息内部类
     * 用于存储知识库的相关实体ID信息
     */
    private static class KnowledgeEntity {
        /**
         * Set once when the record is loaded: the knowledge record ID and the entity numbers of
         * its text, QA and group entities. prepareKnowledgeEntities checks the text and QA numbers
         * for blank before using them.
         */
        private final Long knowledgeId;
        private final String entityNumber;
        private final String qaEntityNumber;
        private final String groupEntityNumber;
        /**
         * The entity number actually searched for this entry, set by prepareKnowledgeEntities to
         * either entityNumber or qaEntityNumber. searchTextQA relies on that equality to tell text
         * entries from QA entries.
         */
        private String useEntityNumber;
        /**
         * Caller-supplied group numbers; when null or empty, the user's accessible groups are used
         * instead.
         */
        private String[] groupNumbers;

        public KnowledgeEntity(Long knowledgeId, String entityNumber, String qaEntityNumber, String groupEntityNumber) {
            this.knowledgeId = knowledgeId;
            this.entityNumber = entityNumber;
            this.qaEntityNumber = qaEntityNumber;
            this.groupEntityNumber = groupEntityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getQaEntityNumber() {
            return qaEntityNumber;
        }

        public String getGroupEntityNumber() {
            return groupEntityNumber;
        }

        public String getUseEntityNumber() {
            return useEntityNumber;
        }

        public Long getKnowledgeId() {
            return knowledgeId;
        }

        public void setUseEntityNumber(String useEntityNumber) {
            this.useEntityNumber = useEntityNumber;
        }

        public String[] getGroupNumbers() {
            return groupNumbers;
        }

        public void setGroupNumbers(String[] groupNumbers) {
            this.groupNumbers = groupNumbers;
        }
    }

    /**
     * 检索参数封装类
     * 包含执行检索所需的所有参数信息
     */
    private static class RetrievalParam {
        /**
         * Validated by exact name in validateParameters. Each constant selects both the entity
         * used, text or QA, and the chunk types searched.
         */
        public enum SearchMode {
            Q_CONTENT_ONLY, Q_ONLY, QA_ONLY, TEXT_ONLY, TEXT_QA
        }

        private String query;
        private List<KnowledgeEntity> knowledgeEntities;
        private SearchMode searchMode;
        /**
         * topK is positive after validation, and threshold is -1 when the caller gave none.
         */
        private int topK;
        private float threshold;
        private boolean rerank;
        private String rerankNumber;

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public List<KnowledgeEntity> getKnowledgeEntities() {
            return knowledgeEntities;
        }

        public void setKnowledgeEntities(List<KnowledgeEntity> knowledgeEntities) {
            this.knowledgeEntities = knowledgeEntities;
        }

        public SearchMode getSearchMode() {
            return searchMode;
        }

        public void setSearchMode(SearchMode searchMode) {
            this.searchMode = searchMode;
        }

        public int getTopK() {
            return topK;
        }

        public void setTopK(int topK) {
            this.topK = topK;
        }

        public float getThreshold() {
            return threshold;
        }

        public void setThreshold(float threshold) {
            this.threshold = threshold;
        }

        public boolean isRerank() {
            return rerank;
        }

        public void setRerank(boolean rerank) {
            this.rerank = rerank;
        }

        public String getRerankNumber() {
            return rerankNumber;
        }

        public void setRerankNumber(String rerankNumber) {
            this.rerankNumber = rerankNumber;
        }

        /**
         * 根据知识库表单ID获取对应的知识库实体信息
         * @param formId 知识库表单ID
         * @return 知识库实体信息，如果找不到则返回null
         */
        public KnowledgeEntity getKnowledgeEntityWithFormID(String formId){
            // Returns the first entry, in list order, whose text or QA number equals formId;
            // formId must be non-null or equals throws. In TEXT_QA, the entries of one base share
            // the same group numbers, so whichever entry matches, the groups used are the same.
            for (KnowledgeEntity knowledgeEntity : knowledgeEntities) {
                if (formId.equals(knowledgeEntity.getEntityNumber())) {
                    return knowledgeEntity;
                } else if (formId.equals(knowledgeEntity.getQaEntityNumber())) {
                    return knowledgeEntity;
                }
            }
            return null;
        }

        // 按嵌入模型缓存当前查询文本的向量
        private final Map<EmbeddingModel, List<Float>> vectors = new HashMap<>(16);

        /**
         * Embeds the query at most once per embedding model for this parameter object and reuses
         * the vector for every config of that model. Configs with vector search disabled get an
         * empty list and trigger no embedding. Copies made by createParamCopy do not share this
         * cache.
         */
        public List<Float> getVectors(SplitConfig config) {
            if (!config.isEnableVector()) {
                return Collections.emptyList();
            }
            List<Float> vector = vectors.get(config.getEmbeddingModel());
            if (vector == null) {
                EmbeddingService embeddingService = EmbeddingFactory.create(config.getEmbeddingModel());
                EmbeddingVector embeddingVector = embeddingService.embed(this.getQuery());
                vector = embeddingVector.getVector();
                vectors.put(config.getEmbeddingModel(), vector);
            }
            return vector;
        }
    }

}
