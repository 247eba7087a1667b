/*
 * Uploads an attachment to the remote system in Base64 chunks. Written bytes fill a buffer of at
 * most 1 MiB, and the full buffer is sent with IsLast false as soon as another byte arrives. The
 * FileId returned by the first successful upload is sent with every later chunk. close sends the
 * remaining bytes with IsLast true. Once a FileId exists, close also records a temporary
 * attachment entry with the name, type and total byte count.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.IscK3CloudApi;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

@SuppressWarnings("unchecked")
public class K3SkyAttachmentOutputStream extends AbstractOutputStream {

    /**
     * 限制单次上传限制1M
     */
    public static final int MAX_SIZE = 1024 * 1024;

    private K3SkyWebApiContext ctx;

    /**
     * 上传数据缓存
     */
    private byte[] buffer;
    /**
     * 附件名
     */
    private String fileName;
    /**
     * 已写入字节数
     */
    private int count;
    /**
     * 内存中已存的字节数
     */
    private int index;
    /**
     * 附件后缀
     */
    private String fileType;
    /**
     * 星空FileId
     */
    private String fileId;
    /**
     * 分片大小
     */
    private int blockSize;

    public K3SkyAttachmentOutputStream(){}

    public K3SkyAttachmentOutputStream(K3SkyWebApiContext ctx, Map<String, Object> fileInfo, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.ctx = ctx;
        // For example, size 3,000,000 gives a 1,048,576-byte block, while size 500 gives a
        // 500-byte buffer.
        this.blockSize = Math.min(MAX_SIZE, size);
        this.buffer = new byte[blockSize];
        this.fileType = D.s(fileInfo.get("type"));
        this.fileName = D.s(fileInfo.get("name")) + "." + fileType;
        this.count = 0;
    }

    public String getAttachmentId() {
        return fileId;
    }

    @Override
    public void markError() {
    }

    @Override
    public void write(int b) {
        // count covers every byte ever written and becomes the recorded size, while index counts
        // only the bytes in the current buffer.
        count++;
        // The flush happens before the next byte is stored, so a full buffer goes out as
        // non-final. With blockSize 4 and 8 bytes written, the fifth write sends 4 bytes here and
        // close sends the other 4 marked last.
        if (index == blockSize) {
            // 暂存数据取满，执行上传逻辑
            flushBuffer(false);
        }
        buffer[index++] = (byte) b;
    }

    private void flushBuffer(boolean last) {
        uploadAttachment(last);
        // 恢复buffer容量
        buffer = new byte[blockSize];
        index = 0;
    }

    private void uploadAttachment(boolean last) {
        Map<String, Object> params = getParams(last);
        Map<String, Object> response = new HashMap<>();
        try {
        	IscK3CloudApi api = ctx.getApi();
            response = (Map<String, Object>) Script.parseJson(api.IscUploadFile(Json.toString(params, true)));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        parseResult(params, response);
    }

    /**
     * A successful reply sets fileId from Result.FileId. A failed one throws with the request
     * parameters, so no later chunk is sent.
     */
    public void parseResult(Map<String, Object> params, Map<String, Object> response) {
        Map<String, Object> result = (Map<String, Object>) response.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        boolean isSuccess = D.x(responseStatus.get("IsSuccess"));
        if (isSuccess) {
            fileId = D.s(result.get("FileId"));
            return;
        }
        // 错误信息中不带附件内容
        Map<String, Object> map = new HashMap<>(params.size());
        for(Map.Entry<String, Object> entry : params.entrySet()){
            if(!"SendByte".equals(entry.getKey())){
                map.put(entry.getKey(), entry.getValue());
            }
        }
        throw new IscBizException(String.format(
                ResManager.loadKDString("调用星空附件上传接口失败，入参：%1$s，原始返回结果是：%2$s", "K3SkyAttachmentOutputStream_2", "isc-iscb-connector-other"),
                Json.toString(map), response));
    }

    /**
     * 构建上传参数
     */
    private Map<String, Object> getParams(boolean last) {
        // 上传参数
        // 1. FileId  Guid  如果是续传(分段上传)，则FileId不能为空
        // 2. FileName String  附件名称
        // 3. IsLast  Boolean  是否上传完成
        // 4. SendByte String  附件字节(文件内容)
        Map<String, Object> data = new HashMap<>(12);
        data.put("FileName", fileName);
        data.put("IsLast", last);
        // FileId is omitted on the first chunk, before any reply has supplied one.
        if (fileId != null) {
            // 非第一次调用此接口，即数据分块上传时，附件fileId(原样返回)
            data.put("FileId", fileId);
        }
        data.put("SendByte", Base64.getEncoder().encodeToString(getBuffer(last)));
        return data;
    }

    /**
     * 获取待上传的buffer
     */
    private byte[] getBuffer(boolean last) {
        // Only the first index bytes are valid in the final chunk. If index is 0, an empty chunk
        // is still sent with IsLast true.
        if (last) {
            // 上传最后一批数据，只取index大小
            byte[] bs = new byte[index];
            System.arraycopy(buffer, 0, bs, 0, index);
            return bs;
        } else {
            return buffer;
        }
    }

    public void close() throws IOException {
        flushBuffer(true);
        // Reached only after a successful final reply, so a null fileId here means that reply
        // carried no FileId, and nothing is saved.
        if (fileId == null) {
            return;
        }
        // count supplies the size of the temporary entry, whose id is derived from the remote
        // FileId.
        AttachmentUtil.saveTempAttachmentDetail(K3SkyAttachmentUtil.getAttachTempId(fileId), fileName, fileType, null, count, null, null);
    }

}
