package kd.isc.iscb.util.io;

import java.io.InputStream;

/**
 * 连接器读取附件的输入流：读取出错时 markError() 标记，由连接器决定如何收尾
 */
public abstract class AbstractInputStream extends InputStream {

	/** 读取出错：本流的数据不完整 */
	public abstract void markError();
}
