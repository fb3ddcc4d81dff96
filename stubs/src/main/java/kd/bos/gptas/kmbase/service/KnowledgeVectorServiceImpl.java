// Stand-in for the host platform: the vector service of the knowledge bases' segments (repository id = the
// knowledge entity number): audited segments are stored here and retrieval searches them.
package kd.bos.gptas.kmbase.service;

import java.util.Collection;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.common.vectordb.VectorStore;

public class KnowledgeVectorServiceImpl extends VectorServiceImpl {

    public KnowledgeVectorServiceImpl(EmbeddingModel embeddingModel) {
        super(embeddingModel);
    }

    /** Removes every chunk of these knowledge records from the entity's store. */
    public int deleteByKnowledge(String entityId, Collection<Long> knowledgeIds) {
        return VectorStore.deleteByKnowledge(entityId, knowledgeIds);
    }
}
