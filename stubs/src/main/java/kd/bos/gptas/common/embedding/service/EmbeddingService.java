// Stand-in for the host platform: turns a text into its embedding.
package kd.bos.gptas.common.embedding.service;

import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public interface EmbeddingService {

    EmbeddingVector embed(String text);
}
