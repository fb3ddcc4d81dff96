// Stand-in for the host platform: builds a knowledge entity's SplitConfig from its bos_knl_kmconfig row (found by
// kmformid = entity number; fields chunksize, separators, indexmethod, enableindex, enablevector, enablefulltext,
// maxq, q, qa, each read when the row has it). Without a row the defaults of SplitConfig hold.
package kd.bos.gptas.kmbase.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class KMConfigReader {
    public static final String CONFIG_ENTITY = "bos_knl_kmconfig";

    public static SplitConfig getSplitConfig(String entityNumber) {
        SplitConfig config = new SplitConfig();
        config.setFormId(entityNumber);
        if (StringUtils.isBlank(entityNumber)) {
            return config;
        }
        List<DynamicObject> rows = DataStore.find(CONFIG_ENTITY,
                new QFilter[]{new QFilter("kmformid", "=", entityNumber)}, null);
        if (rows.isEmpty()) {
            return config;
        }
        DynamicObject row = rows.get(0);
        if (has(row, "chunksize") && row.getInt("chunksize") > 0) {
            config.setChunkSize(row.getInt("chunksize"));
        }
        if (has(row, "separators") && StringUtils.isNotBlank(row.getString("separators"))) {
            config.setSeparators(row.getString("separators"));
        }
        if (has(row, "indexmethod") && StringUtils.isNotBlank(row.getString("indexmethod"))) {
            for (EmbeddingModel model : EmbeddingModel.values()) {
                if (model.name().equals(row.getString("indexmethod").trim())) {
                    config.setEmbeddingModel(model);
                }
            }
        }
        if (has(row, "enableindex")) {
            config.setEnableIndex(row.getBoolean("enableindex"));
        }
        if (has(row, "enablevector")) {
            config.setEnableVector(row.getBoolean("enablevector"));
        }
        if (has(row, "enablefulltext")) {
            config.setEnableFullText(row.getBoolean("enablefulltext"));
        }
        if (has(row, "maxq") && row.get("maxq") != null && row.getBigDecimal("maxq").intValue() > 0) {
            config.setMaxQ(row.getBigDecimal("maxq").intValue());
        }
        if (has(row, "q")) {
            config.setEmbedQ(row.getBoolean("q"));
        }
        if (has(row, "qa")) {
            config.setEmbedQA(row.getBoolean("qa"));
        }
        return config;
    }

    private static boolean has(DynamicObject row, String field) {
        return row.getDynamicObjectType() != null && row.getDynamicObjectType().getProperty(field) != null;
    }
}
