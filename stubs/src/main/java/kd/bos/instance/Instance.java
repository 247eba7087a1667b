// Stand-in for the host platform's description of this node (kd.bos): one node of the cluster
// "local" that runs the integration application.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
	private static final String[] APPS = { "iscb" };

	public static String[] getAppIds() {
		return APPS.clone();
	}

	public static String getAppName() {
		return "iscb";
	}

	public static String getClusterName() {
		return "local";
	}

	public static String getConfigAppName() {
		return "iscb";
	}

	public static String[] getDeployedAppIds() {
		return APPS.clone();
	}

	public static String[] getInnerAppIds() {
		return APPS.clone();
	}

	public static String getInstanceId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
