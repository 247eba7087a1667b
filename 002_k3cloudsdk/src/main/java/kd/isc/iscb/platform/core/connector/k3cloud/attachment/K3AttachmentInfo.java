/*
 * Immutable pair of an attachment's fid and fileid, set once in the constructor and read through
 * the getters.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

/**
 * 星空单据上绑定的附件（BOS_Attachment）：附件内码与文件标识
 */
public class K3AttachmentInfo {
	private final String fid;
	private final String fileid;

	public K3AttachmentInfo(String fid, String fileid) {
		this.fid = fid;
		this.fileid = fileid;
	}

	public String getFid() {
		return fid;
	}

	public String getFileid() {
		return fileid;
	}
}
