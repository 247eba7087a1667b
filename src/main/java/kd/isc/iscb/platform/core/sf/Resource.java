/*
 * Base for a resource a service flow depends on: it carries the id, number and name, and each
 * subclass supplies its category. Both call styles fail by default with a message naming the
 * resource, so only subclasses that override invoke or invokeWithParams can be called from
 * scripts.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 服务流程（与脚本测试工具）所依赖的资源：按别名在脚本中引用；可调用的资源（如 WebAPI）以别名作函数调用
 */
public abstract class Resource {
	private final long id;
	private final String number;
	private final String name;

	protected Resource(long id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public abstract ResourceCategory getCategory();

	/** 按位置传参调用资源 */
	public Object invoke(Object[] args) {
		// This is the default for resources that cannot be called; callable subclasses override
		// it.
		throw notCallable();
	}

	/** 按参数名传参调用资源 */
	public Object invokeWithParams(Map<String, Object> params) {
		throw notCallable();
	}

	private IscBizException notCallable() {
		// The message takes name as the first placeholder and number as the second.
		return new IscBizException(String.format(ResManager.loadKDString("资源“%1$s（%2$s）”不能调用。", "Resource_0",
				"isc-iscb-platform-formplugin"), name, number));
	}

	@Override
	public String toString() {
		// For example, category entity isc_apic_webapi with number orders gives
		// "isc_apic_webapi:orders".
		return getCategory().getEntity() + ':' + number;
	}
}
