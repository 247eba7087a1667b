// Stand-in for the host platform's service locator (kd.bos): the services the code asks for.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == MetadataService.class) {
			return (T) new MetadataService();
		}
		throw new UnsupportedOperationException(type.getName());
	}
}
