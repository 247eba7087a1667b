package kd.isc.iscb.util.io;

import java.io.OutputStream;

/**
 * 连接器写入附件的输出流：写完关闭后 getAttachmentId() 为目标系统中附件的标识；写入出错时 markError() 标记
 */
public abstract class AbstractOutputStream extends OutputStream {

	/** 写入出错：目标系统不应保留本流的数据 */
	public abstract void markError();

	/** 目标系统中附件的标识，关闭后可用 */
	public abstract String getAttachmentId();
}
