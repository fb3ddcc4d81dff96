// Stand-in for the host platform: JSON serialisation, through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String text, Class<?> type) {
        return JSON.parseArray(text, type);
    }
}
