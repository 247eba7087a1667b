/*
 * Memory control switch kept in a replaceable AtomicReference. It is on by default unless
 * ISC_MEMORY_CONTROL equals "false" in any case, and an absent property leaves it on.
 */
package kd.isc.iscb.util.misc.mem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 内存控制的开关：系统参数 ISC_MEMORY_CONTROL 为 false 时关闭
 */
public class MemoryControl {
	public static final AtomicReference<MemoryControl> REF = new AtomicReference<MemoryControl>(
			new MemoryControl(!"false".equalsIgnoreCase(System.getProperty("ISC_MEMORY_CONTROL"))));

	private final boolean enabled;

	public MemoryControl(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
