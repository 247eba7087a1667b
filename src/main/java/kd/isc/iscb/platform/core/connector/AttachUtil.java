/*
 * Supplies the block size for moving attachments between connectors, read from a JVM system
 * property.
 */
package kd.isc.iscb.platform.core.connector;

/**
 * 连接器间传递附件的公共设置
 */
public class AttachUtil {
	private static final int DEFAULT_BLOCK_SIZE = 1024 * 1024;

	/** 附件分块读写的块大小（字节）：设置 isc.attachment.block.size，默认 1 MB */
	public static int getBlockSize() {
		int size = Integer.getInteger("isc.attachment.block.size", DEFAULT_BLOCK_SIZE);
		// Zero or negative settings fall back to 1048576 bytes; Integer.getInteger also returns
		// the default when the value is not an integer.
		return size > 0 ? size : DEFAULT_BLOCK_SIZE;
	}
}
