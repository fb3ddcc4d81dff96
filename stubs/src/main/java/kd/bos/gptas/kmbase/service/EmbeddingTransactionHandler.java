// Stand-in for the host platform: extra vector work of a knowledge entity's audit (save) and unaudit
// (deleteAll), named to the operation by an option variable handlerclass_*.
package kd.bos.gptas.kmbase.service;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitConfig;

public interface EmbeddingTransactionHandler {

    int getChunkCount(DynamicObject data);

    void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> consumer);

    void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data);
}
