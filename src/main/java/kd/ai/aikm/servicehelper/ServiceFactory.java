/*
 * Maps service names to fully qualified implementation class names and returns an instance of the
 * mapped class through TypesContainer. Two names are registered when the class loads. putService
 * adds or replaces entries after that, and a lookup for a name with no entry throws.
 */
package kd.ai.aikm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

/**
 * 服务工厂
 *
 */
public class ServiceFactory {
    private static final Map<String, String> serviceMap = new HashMap<>();

    // 已知服务实现类放这里，其他的通过putService注册进来
    static {
        serviceMap.put("GaiChatCallBackService", "kd.bos.gptas.qa.batchrun.runner.GaiChatCallBackServiceImpl");
        serviceMap.put("AIKMService", "kd.ai.km.service.AIKMServiceImpl");
    }

    /**
     * 根据接口定义的class获取服务实现类实例
     * @param clazz 服务接口
     * @param <T> 返回类型
     * @return 服务实现类
     */
    public static <T> T getService(Class<T> clazz) {
        // The key is the simple name only, so the interface's package plays no part in the lookup.
        String key = clazz.getSimpleName();
        return (T) getService(key);
    }

    /**
     * 注册服务实现类
     * @param serviceName 服务名(服务接口名不加包名部分)
     * @param serviceImpl 服务实现类完整类名
     */
    public static void putService(String serviceName, String serviceImpl) {
        // A later put with the same name replaces the earlier class name, including the two preset
        // ones.
        serviceMap.put(serviceName, serviceImpl);
    }

    /**
     * 获取服务
     * @param serviceName 服务名(服务接口名不加包名部分)
     * @return 服务实现类
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if(className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_0", "bos-core-api", new Object[0]), serviceName, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
