/*
 * Outcome kinds reported as a Response's type.
 */
package kd.isc.iscb.util.connector;

/**
 * 写入目标一行数据的结果：新增、修改、删除、未做（NOP，如待修改的数据不存在）
 */
public enum SaveDataType {
	INSERT, UPDATE, DELETE, NOP
}
