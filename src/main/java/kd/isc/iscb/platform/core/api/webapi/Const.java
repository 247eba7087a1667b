package kd.isc.iscb.platform.core.api.webapi;

/**
 * WebAPI 界面与参数处理的公共常量接口（目前的实现各自定义其常量）
 */
public interface Const {
}
