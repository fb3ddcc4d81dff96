// Stand-in for the host platform: reads a knowledge entity's split configuration (its bos_knl_kmconfig row).
package kd.bos.gptas.api;

import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;

public interface KMConfigService {

    static KMConfigService create() {
        return KMConfigReader::getSplitConfig;
    }

    SplitConfig getSplitConfig(String entityNumber);
}
