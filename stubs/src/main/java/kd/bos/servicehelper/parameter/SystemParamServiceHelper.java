// Stand-in for the host platform: app parameters, kept in memory per app, org and view type. An app's defaults
// come from appparams.json on the class path ([{"appId", "viewType", "params": {..}}]), as its parameter form
// would give them.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();
    private static final JSONArray DEFAULTS;

    static {
        try {
            DEFAULTS = JSON.parseArray(IOUtils.toString(SystemParamServiceHelper.class.getResource("/appparams.json"), "UTF-8"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(params(appParam));
    }

    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        params(appParam).putAll(params);
    }

    private static Map<String, Object> params(AppParam appParam) {
        return PARAMS.computeIfAbsent(appParam.key(), key -> {
            Map<String, Object> params = new ConcurrentHashMap<>();
            for (int i = 0; i < DEFAULTS.size(); i++) {
                JSONObject defaults = DEFAULTS.getJSONObject(i);
                if (key.startsWith(defaults.getString("appId") + "/") && key.endsWith("/" + defaults.getString("viewType"))) {
                    params.putAll(defaults.getJSONObject("params"));
                }
            }
            return params;
        });
    }
}
