// Stand-in for the host platform: app parameters, kept in memory per app, org and view type.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(PARAMS.getOrDefault(appParam.key(), new HashMap<>()));
    }

    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        PARAMS.computeIfAbsent(appParam.key(), key -> new ConcurrentHashMap<>()).putAll(params);
    }
}
