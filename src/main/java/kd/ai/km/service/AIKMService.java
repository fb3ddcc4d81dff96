package kd.ai.km.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;

public interface AIKMService {

    /**
     * Vector retrieval scoped to group ids; useIncludeSub decides whether subgroups are searched
     * as well.
     */
    List<VectorResult> retrieval(String question, List<Long> groupId, String entityNumber, Integer topN,
                                 Float minSim, Boolean useIncludeSub, String searchMode);

    /**
     * Same as retrieval but takes group descriptor maps, and isQAOnly limits hits to QA chunks.
     */
    List<VectorResult> retrievalWithGroups(String question, List<Map<String, Object>> groups, String entityNumber,
                                           Integer topN, Float minSim, Boolean isQAOnly, String searchMode);

    /**
     * 将检索结果列表转换为 KMSearchResult 结果列表
     * @param vectorResult 检索结果列表
     * @param searchMode 搜索模式
     * @return 搜索结果
     */
    Map<String, Object> convertToKMSearchResults(List<VectorResult> vectorResult, String searchMode);
}
