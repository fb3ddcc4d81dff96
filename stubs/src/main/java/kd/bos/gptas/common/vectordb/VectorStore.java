// Stand-in for the host platform: the in-memory vector database: per repository id (an entity number, "_index"
// for question indexes) the stored chunks with their vectors, one per chunk type and chunk id.
package kd.bos.gptas.common.vectordb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.common.vectordb.model.VectorChunk;

public class VectorStore {
    private static final Map<String, Map<String, VectorChunk>> REPOSITORIES = new LinkedHashMap<>();

    public static synchronized void put(String repositoryId, List<VectorChunk> chunks) {
        Map<String, VectorChunk> repository = REPOSITORIES.computeIfAbsent(repositoryId, k -> new LinkedHashMap<>());
        for (VectorChunk chunk : chunks) {
            repository.put(chunk.getChunk().getChunkType() + ":" + chunk.getChunk().getId(), chunk);
        }
    }

    /** Removes the chunks of these ids, whatever their chunk type. */
    public static synchronized int delete(String repositoryId, Collection<Long> chunkIds) {
        Map<String, VectorChunk> repository = REPOSITORIES.get(repositoryId);
        if (repository == null || chunkIds == null) {
            return 0;
        }
        int before = repository.size();
        repository.values().removeIf(chunk -> chunkIds.contains(chunk.getChunk().getId()));
        return before - repository.size();
    }

    /** Removes every chunk of these knowledge records. */
    public static synchronized int deleteByKnowledge(String repositoryId, Collection<Long> knowledgeIds) {
        Map<String, VectorChunk> repository = REPOSITORIES.get(repositoryId);
        if (repository == null) {
            return 0;
        }
        int before = repository.size();
        repository.values().removeIf(chunk -> knowledgeIds.contains(chunk.getChunk().getKnowledgeId()));
        return before - repository.size();
    }

    public static synchronized List<VectorChunk> list(String repositoryId) {
        Map<String, VectorChunk> repository = REPOSITORIES.get(repositoryId);
        return repository == null ? new ArrayList<>() : new ArrayList<>(repository.values());
    }
}
