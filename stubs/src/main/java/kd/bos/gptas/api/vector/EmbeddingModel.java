// Stand-in for the host platform: the embedding models; an AI service instance whose service number is the
// constant's name makes a model available. All of them embed with the local TextEmbedding.
package kd.bos.gptas.api.vector;

public enum EmbeddingModel {
    BGE_M3("bge-m3", 8192),
    BGE_LARGE_ZH("bge-large-zh-v1.5", 512),
    M3E_BASE("m3e-base", 512);

    private final String modelName;
    private final int maxToken;

    EmbeddingModel(String modelName, int maxToken) {
        this.modelName = modelName;
        this.maxToken = maxToken;
    }

    public String getModelName() {
        return modelName;
    }

    /** The longest text (in characters) the model takes; a chunk size must not exceed it. */
    public int getMaxToken() {
        return maxToken;
    }
}
