/*
 * Immutable result of writing one target row, holding the target key, the write kind and extra
 * info.
 */
package kd.isc.iscb.util.connector;

/**
 * 写入目标一行数据的结果：目标数据的主键、写入的类型与附带的信息
 */
public class Response {
	private final String id;
	private final SaveDataType type;
	private final Object info;

	public Response(String id, SaveDataType type, Object info) {
		this.id = id;
		this.type = type;
		this.info = info;
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	public Object getInfo() {
		return info;
	}

	@Override
	public String toString() {
		// Prints the kind and key, such as INSERT:1001; info is left out.
		return type + ":" + id;
	}
}
