package kd.isc.iscb.util.io;

/**
 * 逐个读取对象：read() 读完返回 null，用完 close()
 */
public interface ObjectReader<T> {
	/**
	 * A null result ends reading, so null can never be a real item.
	 */
	T read();

	void close();

	/**
	 * 对象总数，不知道时返回 -1
	 */
	int getTotalCount();
}
