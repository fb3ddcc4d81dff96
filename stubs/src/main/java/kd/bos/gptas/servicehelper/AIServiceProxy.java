// Stand-in for the host platform: calls a service of the AI service centre (through DispatchServiceHelper).
package kd.bos.gptas.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class AIServiceProxy {

    public static Object invokeAICCServiceMethod(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService("ai", "aicc", serviceName, methodName, args);
    }
}
