// Stand-in for the host platform: the root item of a form, a view on the metadata's top level (id and number).
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormAp extends ControlAp {

    public FormAp(JSONObject json) {
        super(json);
    }

    /** Gives the form its default script plug-in ("jsPlugins": ["<number>.js"]) when it has none. */
    private void initializeJsPlugin() {
        JSONArray jsPlugins = json.getJSONArray("jsPlugins");
        if (jsPlugins == null || jsPlugins.isEmpty()) {
            jsPlugins = new JSONArray();
            jsPlugins.add(json.getString("number") + ".js");
            json.put("jsPlugins", jsPlugins);
        }
    }
}
