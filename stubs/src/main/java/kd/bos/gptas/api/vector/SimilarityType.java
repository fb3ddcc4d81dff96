// Stand-in for the host platform: how a search scores: COSINE (higher is closer) or L2 distance (lower is closer).
package kd.bos.gptas.api.vector;

public enum SimilarityType {
    COSINE, L2
}
