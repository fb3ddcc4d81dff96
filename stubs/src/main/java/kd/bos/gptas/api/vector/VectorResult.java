// Stand-in for the host platform: one search hit: the chunk, the measure and its score.
package kd.bos.gptas.api.vector;

public class VectorResult {
    private final Chunk chunk;
    private final String similarityType;
    private final float score;

    public VectorResult(Chunk chunk, String similarityType, float score) {
        this.chunk = chunk;
        this.similarityType = similarityType;
        this.score = score;
    }

    public Chunk getChunk() {
        return chunk;
    }

    /** "COSINE" or "L2". */
    public String getSimilarityType() {
        return similarityType;
    }

    public float getScore() {
        return score;
    }

    @Override
    public String toString() {
        return similarityType + " " + score + " " + chunk;
    }
}
