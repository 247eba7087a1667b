// Stand-in for the host platform's public parameters (kd.bos): none are set on this machine.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

public class ParameterReader {
	public static Map<String, Object> loadPublicParameterFromCache() {
		return new HashMap<>();
	}
}
