// Stand-in for the host platform: calls a business service of another application by service name and method
// name; the services here are AiccService and GaiRefrenceService (kd.bos.gptas.service).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.service.AiccService;
import kd.bos.gptas.service.GaiRefrenceService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("AiccService", new AiccService());
        SERVICES.put("GaiRefrenceService", new GaiRefrenceService());
    }

    /**
     * Only the two services registered above can be called, and appId and cloudId appear only in
     * the error text, unlike the platform, which routes the call to the service of that cloud and
     * application.
     */
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
                                          Object[] args) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " in " + cloudId + "/" + appId);
        }
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, args == null ? new Object[0] : args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException(serviceName + "." + methodName + ": " + e);
                }
            }
        }
        throw new KDBizException("No method " + methodName + " with " + count + " arguments in " + serviceName);
    }
}
