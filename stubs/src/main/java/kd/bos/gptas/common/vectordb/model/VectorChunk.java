// Stand-in for the host platform: a chunk with its vector and the measure it is searched by, as stored.
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.SimilarityType;

public class VectorChunk {
    private final Chunk chunk;
    private final List<Float> vector;
    private String similarityType = SimilarityType.COSINE.name();

    public VectorChunk(Chunk chunk, List<Float> vector) {
        this.chunk = chunk;
        this.vector = vector;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    /** "COSINE" (the default) or "L2". */
    public String getSimilarityType() {
        return similarityType;
    }
}
