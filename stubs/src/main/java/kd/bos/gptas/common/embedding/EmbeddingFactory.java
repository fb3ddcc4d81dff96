// Stand-in for the host platform: gives the embedding service of a model (all models use TextEmbedding).
package kd.bos.gptas.common.embedding;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;

public class EmbeddingFactory {

    public static EmbeddingService create(EmbeddingModel model) {
        return text -> new EmbeddingVector(TextEmbedding.embed(text));
    }
}
