/*
 * Reads a remote attachment as a byte stream, fetching it chunk by chunk. Each chunk response
 * carries a Base64 FilePart, an IsLast flag and the StartIndex to request next. The constructor
 * loads the first chunk. Reads then serve bytes from the decoded array. When the array is used up
 * it is dropped and the next chunk is fetched, unless the previous response was marked last, in
 * which case -1 is returned.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractInputStream;

public class K3SkyAttachmentInputStream extends AbstractInputStream {

    private K3SkyWebApiContext ctx;
    private String attachmentId;
    private byte[] data;
    private boolean last;
    private int startIndex;
    private int pos;
    private int length;
    private Map<String, Object> result;

    public K3SkyAttachmentInputStream(){}
    
    public K3SkyAttachmentInputStream(K3SkyWebApiContext ctx, Map<String, Object> fileInfo) {
        this.ctx = ctx;
        attachmentId = D.s(fileInfo.get("srcAttachId"));
        startIndex = 0;
        loadAttachmentChunk();
    }

    @Override
    public void markError() {
    }

    @Override
    public int read() throws IOException {
        return readByte();
    }

    private int readByte() throws IOException {
        // 若数组不空，读取数组元素
        if (data != null) {
            return innerReadByte();
        }

        // After the last chunk has been consumed, every further read returns -1 without another
        // remote call.
        if (last) {
            return -1;
        }

        // 未获取到数据，加载块数据
        loadAttachmentChunk();

        // 递归读
        return readByte();
    }

    public int innerReadByte() throws IOException {
        if (pos < length) {
            // Masking gives 0 to 255, so a data byte of 0xFF is never confused with the -1 end
            // marker.
            return (int) (data[pos++] & 0x0ff);
        } else {
            data = null;
            return readByte();
        }
    }

    private void loadAttachmentChunk() {
    	result = K3SkyAttachmentUtil.retrieveAttachment(ctx, attachmentId, startIndex);
        initParams();
    }

    public void initParams() {
    	last = D.x(result.get("IsLast"));
    	// The returned StartIndex becomes the offset passed to the next retrieveAttachment call.
    	startIndex = D.i(result.get("StartIndex"));
    	String dataStr = D.s(result.get("FilePart"));
        // If a response has no FilePart, data stays null, so the next read either fetches again or
        // ends if IsLast was set.
        if (dataStr != null) {
            data = Base64.getDecoder().decode(dataStr);
            length = data.length;
        }
        pos = 0;
    }
}
