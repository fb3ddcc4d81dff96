// Stand-in for the host platform: a vector service over the in-memory VectorStore: embeds chunks with the local
// text embedding and stores them under their repository id (an entity number), deletes them by chunk id, and
// searches by cosine (or L2) with the query's repositories, chunk types, groups and top-K. Its plug-ins see the
// chunks before storing (preStore) and the results after searching (postSearch).
package kd.bos.gptas.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.TextEmbedding;
import kd.bos.gptas.common.vectordb.VectorStore;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VectorServiceImpl {
    private static final Log log = LogFactory.getLog(VectorServiceImpl.class);
    private List<VectorStorePlugin> plugins = new ArrayList<>();
    private final List<EmbeddingCompleteListener> listeners = new ArrayList<>();

    public VectorServiceImpl(EmbeddingModel embeddingModel) {
    }

    public void setVectorStorePlugin(List<VectorStorePlugin> plugins) {
        this.plugins = plugins == null ? new ArrayList<>() : new ArrayList<>(plugins);
    }

    public void addEmbeddingCompleteListener(EmbeddingCompleteListener listener) {
        listeners.add(listener);
    }

    public void save(Chunk chunk) {
        store(chunk.getEntityId(), Collections.singletonList(chunk));
    }

    public void save(String entityId, Long knowledgeId, Long chunkId, String content) {
        store(entityId, Collections.singletonList(new Chunk(chunkId, entityId, knowledgeId, content)));
    }

    /** Stores the chunks under the entity id; false when the store could not be written. */
    public boolean batchSave(String entityId, List<Chunk> chunks) {
        try {
            store(entityId, chunks);
            return true;
        } catch (RuntimeException e) {
            log.error("Vector store write failed for " + entityId, e);
            return false;
        }
    }

    public void delete(String entityId, List<Long> chunkIds) {
        VectorStore.delete(entityId, chunkIds);
    }

    public List<VectorResult> searchByVector(VectorQuery query) {
        List<Float> queryVector = query.getQueryVector();
        if (queryVector == null || queryVector.isEmpty()) {
            if (StringUtils.isBlank(query.getQueryText())) {
                return new ArrayList<>();
            }
            queryVector = TextEmbedding.embed(query.getQueryText());
        }
        List<VectorResult> results = new ArrayList<>();
        List<String> repositoryIds = query.getRepositoryIds() == null ? new ArrayList<>() : query.getRepositoryIds();
        for (String repositoryId : repositoryIds) {
            for (VectorChunk stored : VectorStore.list(repositoryId)) {
                Chunk chunk = stored.getChunk();
                if (query.getChunkTypes() != null && !query.getChunkTypes().isEmpty()
                        && !query.getChunkTypes().contains(chunk.getChunkType())) {
                    continue;
                }
                if (query.getGroupIds() != null && !query.getGroupIds().isEmpty()
                        && !containsNumber(query.getGroupIds(), chunk.getGroupId())) {
                    continue;
                }
                String type = stored.getSimilarityType();
                float score = SimilarityType.L2.name().equals(type)
                        ? TextEmbedding.l2(queryVector, stored.getVector())
                        : TextEmbedding.cosine(queryVector, stored.getVector());
                results.add(new VectorResult(chunk.copy(), SimilarityType.L2.name().equals(type)
                        ? SimilarityType.L2.name() : SimilarityType.COSINE.name(), score));
            }
        }
        // Closest first: cosine high to low, L2 distance low to high.
        results.sort((a, b) -> Float.compare(closeness(b), closeness(a)));
        if (query.getTopK() > 0 && results.size() > query.getTopK()) {
            results = new ArrayList<>(results.subList(0, query.getTopK()));
        }
        for (VectorStorePlugin plugin : plugins) {
            results = plugin.postSearch(results);
        }
        return results;
    }

    private static boolean containsNumber(List<?> numbers, Long value) {
        for (Object number : numbers) {
            if (value != null && number != null && Long.parseLong(number.toString()) == value) {
                return true;
            }
        }
        return false;
    }

    private static float closeness(VectorResult result) {
        return SimilarityType.L2.name().equals(result.getSimilarityType()) ? 1f - result.getScore() : result.getScore();
    }

    private void store(String entityId, List<Chunk> chunks) {
        List<VectorChunk> vectorChunks = new ArrayList<>(chunks.size());
        int embedded = 0;
        for (Chunk chunk : chunks) {
            chunk.setEntityId(entityId);
            if (StringUtils.isBlank(chunk.getContent())) {
                continue;
            }
            // A "QA" chunk is found by its question and its answer together.
            String text = "QA".equals(chunk.getChunkType()) && StringUtils.isNotBlank(chunk.getExtendContent())
                    ? chunk.getContent() + "\n" + chunk.getExtendContent() : chunk.getContent();
            vectorChunks.add(new VectorChunk(chunk.copy(), TextEmbedding.embed(text)));
            embedded++;
            for (EmbeddingCompleteListener listener : listeners) {
                listener.accept(embedded);
            }
        }
        for (VectorStorePlugin plugin : plugins) {
            vectorChunks = plugin.preStore(vectorChunks);
        }
        VectorStore.put(entityId, vectorChunks);
    }
}
