// Stand-in for the host platform: a hook of a vector service: sees chunks before they are stored and results
// after a search; tells the split config of a store.
package kd.bos.gptas.common;

import java.util.List;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;

public interface VectorStorePlugin {

    List<VectorChunk> preStore(List<VectorChunk> vectorChunks);

    List<VectorResult> postSearch(List<VectorResult> results);

    SplitConfig getSplitConfig(String entityId);
}
