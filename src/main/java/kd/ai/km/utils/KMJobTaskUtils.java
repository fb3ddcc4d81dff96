/*
 * Reads the result a scheduled job hands back: a map whose "taskinfo" entry holds a
 * JSON-serialized TaskInfo. One method reports whether the task has ended. The other waits for the
 * end, parses the task's data string as a JSON map and returns one of its entries as text.
 */
package kd.ai.km.utils;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.TaskInfo;

public class KMJobTaskUtils {

    /**
     * 获取任务定时执行，执行完毕的返回值。
     *
     * @param jobTaskReturnData job任务返回结果
     * @param paramName         参数名称
     * @return 参数值
     */
    public static String getJobTaskParam(Object jobTaskReturnData, String paramName) {
        if (!(jobTaskReturnData instanceof Map)) {
            return null;
        }
        // A result without a "taskinfo" entry, or with a blank one, gives null rather than
        // failing.
        Object taskInfoData = ((Map<String, Object>) jobTaskReturnData).get("taskinfo");
        if (StringUtils.isBlank(taskInfoData)) {
            return null;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoData.toString(), TaskInfo.class);
        // 任务执行结束，获取返回结果
        if (taskInfo != null && !StringUtils.isBlank(taskInfo.getData()) && taskInfo.isTaskEnd()) {
            // Data is only read once the task has ended and its data is non-blank, so a running
            // task gives null.
            String data = taskInfo.getData();
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
            // A missing key and a null value both give null; any other value is returned through
            // toString.
            return dataMap.get(paramName) == null ? null : dataMap.get(paramName).toString();
        }
        return null;
    }

    /**
     * 校验Job任务是否已经执行结束
     *
     * @param jobTaskReturnData job任务返回结果
     * @return true:任务执行结束,false:任务没有执行结束
     */
    public static boolean isJobTaskEnd(Object jobTaskReturnData) {
        if (!(jobTaskReturnData instanceof Map)) {
            return false;
        }
        Object taskInfoData = ((Map<String, Object>) jobTaskReturnData).get("taskinfo");
        if (StringUtils.isBlank(taskInfoData)) {
            return false;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoData.toString(), TaskInfo.class);
        // A null deserialization result counts as not ended.
        if(taskInfo == null) {
            return false;
        }
        return taskInfo.isTaskEnd();
    }

}
