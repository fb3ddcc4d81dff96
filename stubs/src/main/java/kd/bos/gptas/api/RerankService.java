// Stand-in for the host platform: re-scores search results against the query with the embedding measure.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.TextEmbedding;

public interface RerankService {

    static RerankService create(String rerankNumber) {
        return (query, results, topK) -> {
            List<Float> queryVector = TextEmbedding.embed(query);
            List<VectorResult> rescored = new ArrayList<>(results.size());
            for (VectorResult result : results) {
                Chunk chunk = result.getChunk();
                String text = chunk.getContent() == null ? "" : chunk.getContent();
                if (chunk.getExtendContent() != null) {
                    text += "\n" + chunk.getExtendContent();
                }
                float score = TextEmbedding.cosine(queryVector, TextEmbedding.embed(text));
                rescored.add(new VectorResult(chunk, SimilarityType.COSINE.name(), score));
            }
            rescored.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
            return new ArrayList<>(rescored.subList(0, Math.min(Math.max(topK, 0), rescored.size())));
        };
    }

    List<VectorResult> rerankSearchResults(String query, List<VectorResult> results, int topK);
}
