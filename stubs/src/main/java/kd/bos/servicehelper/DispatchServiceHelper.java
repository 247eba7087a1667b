// Stand-in for the host platform's micro-service dispatcher (kd.bos): it calls a service of another
// application of the cloud. No other application is deployed here, so every call is refused with an
// error naming the service.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		throw new KDBizException("application " + appId + " is not deployed here: micro-service " + cloudId + "/" + appId + "/"
				+ serviceName + "." + methodName + " is not available");
	}
}
