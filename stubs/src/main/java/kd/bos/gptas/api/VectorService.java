// Stand-in for the host platform: text search in the knowledge vector stores of the given entities, giving the
// best hit of each knowledge record (a QA pair is stored as a "Q" and a "QA" chunk).
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.kmbase.service.KnowledgeVectorServiceImpl;

public interface VectorService {

    static VectorService create(EmbeddingModel embeddingModel) {
        return (repositoryIds, text, topK) -> {
            VectorQuery query = new VectorQuery();
            query.setRepositoryIds(repositoryIds);
            query.setQueryText(text);
            List<VectorResult> results = new ArrayList<>();
            Set<String> records = new HashSet<>();
            for (VectorResult result : new KnowledgeVectorServiceImpl(embeddingModel).searchByVector(query)) {
                if (results.size() < topK
                        && records.add(result.getChunk().getEntityId() + "#" + result.getChunk().getKnowledgeId())) {
                    results.add(result);
                }
            }
            return results;
        };
    }

    List<VectorResult> search(List<String> repositoryIds, String text, int topK);
}
