/*
 * Named object that Script.define places in the global table under name().
 */
package kd.isc.iscb.util.script.core;

/**
 * 脚本中按名称引用的扩展对象：函数、系统变量
 */
public interface Identifier {
	String name();
}
