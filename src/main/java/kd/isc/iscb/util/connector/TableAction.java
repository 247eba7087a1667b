/*
 * Write operations on a table; constant names carry a leading underscore, such as _SAVE.
 */
package kd.isc.iscb.util.connector;

/**
 * 数据表的写入操作：保存（有则改，无则增）、新增、修改、删除
 */
public enum TableAction {
	_SAVE, _INSERT, _UPDATE, _DELETE
}
