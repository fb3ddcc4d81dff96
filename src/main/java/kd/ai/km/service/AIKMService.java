package kd.ai.km.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;

public interface AIKMService {

    /**
     * Vector retrieval over the given knowledge bases; rerank decides whether the hits are
     * reranked by the rerank service rerankNumber.
     */
    List<VectorResult> retrieval(String query, List<Long> knowledgeIds, String searchMode, Integer topK,
                                 Float threshold, Boolean rerank, String rerankNumber);

    /**
     * Same as retrieval but takes knowledge maps, each with its knowledge id under "k" and the
     * group numbers to search under "g".
     */
    List<VectorResult> retrievalWithGroups(String query, List<Map<String, Object>> knowledgeIds, String searchMode,
                                           Integer topK, Float threshold, Boolean rerank, String rerankNumber);

    /**
     * 将检索结果列表转换为 KMSearchResult 结果列表
     * @param vectorResult 检索结果列表
     * @param searchMode 搜索模式
     * @return 搜索结果
     */
    Map<String, Object> convertToKMSearchResults(List<VectorResult> vectorResult, String searchMode);
}
