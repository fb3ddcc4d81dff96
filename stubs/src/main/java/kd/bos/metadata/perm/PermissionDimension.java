// Stand-in for the host platform: the permission dimension of an entity (DIM_ORG, DIM_NULL ..) and the field that
// gives a row's dimension value.
package kd.bos.metadata.perm;

import com.alibaba.fastjson.JSONObject;

public class PermissionDimension {
    private final JSONObject json;

    public PermissionDimension(JSONObject json) {
        this.json = json;
    }

    public void setDimension(String dimension) {
        json.put("dimension", dimension);
    }

    /** The id of the field that gives the dimension. */
    public void setDataDimension(String dataDimension) {
        json.put("dataDimension", dataDimension);
    }

    public void setDataDimensionField(String dataDimensionField) {
        json.put("dataDimensionField", dataDimensionField);
    }
}
