/*
 * Lists, checks and binds attachments of a remote bill through web API calls made with
 * `ctx.getApi()`. For reading, `getAttachmentList` queries `BOS_Attachment` rows for one bill and
 * form, then `getFileInfos` turns each row into a map. `isAttachmentChanged` downloads a file
 * piece by piece with `retrieveAttachment`, feeds the decoded parts to MD5 and compares the result
 * with an expected digest. `bindAttachment` reads `Model.$file_list` and queries the bill's
 * existing attachment rows. It then builds update, create and unbind models in `getModel` and
 * sends them all in one `batchSave`, whose response `parseBindResult` checks.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3AttachmentInfo;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

public class K3SkyAttachmentUtil {
    /**
     * Used by `parseResult` to log call duration and by `isAttachmentChanged` to log failures.
     */
    private static final Log log = LogFactory.getLog(K3SkyAttachmentUtil.class);

    private static final String MD5 = "MD5";
    /**
     * Entity that `bindAttachments` loads, keyed by `getAttachTempId`, to get the name, size and
     * type of each attachment it binds.
     */
    public static final String ENTITY_ISC_ATTACHMENT_TEMP = "isc_attachment_temp";


    /**
     * Returns one map per attachment row of the bill, or an empty list when there are none. Any
     * error, including one raised by `CheckResult`, is rethrown wrapped in `IscBizException`.
     */
    public static List<Map<String, Object>> getAttachmentList(K3SkyWebApiContext ctx, Object billId, String formId) {
        // api地址
        String url = ctx.getRemoteURL()
                + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // `getFileInfo` reads these columns by position 0 to 4, so this order must match it.
        String fieldKeys = "FFileId,FAttachmentName,FExtName,FAttachmentSize,FAttachmentDes";
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", "BOS_Attachment");
        param.put("FieldKeys", fieldKeys);
        // Both values go through `quote`, so a quote inside an id cannot end the literal early;
        // bill 100 and form X give "FInterID = '100' and FBillType = 'X'".
        param.put("FilterString", "FInterID = '" + quote(billId) + "' and FBillType = '" + quote(formId) + "'");
        try {
            String data = Json.toString(param, true);
            Object response = ctx.getApi().executeBillQuery(data);
            // `CheckResult` validates the raw response, and its return value is treated as a list
            // of rows.
            CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery");
            List<List<Object>> attachments = (List<List<Object>>) checkResult.check(response);
            return getFileInfos(billId, attachments);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    // 单引号加倍，使值保留在过滤条件的字符串字面量内
    private static String quote(Object value) {
        // Example: O'Neil becomes O''Neil; a null value becomes the text "null" through
        // `String.valueOf`.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * k3查询附件，吧返回的接口转为Map
     *
     * @param billId
     * @param attachments
     * @return
     */
    public static List<Map<String, Object>> getFileInfos(Object billId, List<List<Object>> attachments) {
        // A null or empty input gives an immutable empty list, so callers must not add to the
        // result.
        if (ObjectUtils.isEmpty(attachments)) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> fileInfos = new ArrayList<>(attachments.size());

        for (List<Object> attachment : attachments) {
            Map<String, Object> fileInfo = getFileInfo(billId, attachment);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * Needs a row with at least five columns in the order of the query's field keys.
     */
    private static Map<String, Object> getFileInfo(Object billId, List<Object> attachment) {
        Map<String, Object> fileInfo = new HashMap<>(12);
        fileInfo.put("srcBillId", billId);
        fileInfo.put("srcAttachId", attachment.get(0));
        String fileName = D.s(attachment.get(1));
        if (null != fileName) {
            // Only the last extension is removed, and only when the dot is not the first
            // character: "report.v2.pdf" gives "report.v2", while ".hidden" stays as it is.
            int dot = fileName.lastIndexOf('.');
            if (dot > 0) {
                fileName = fileName.substring(0, dot);
            }
        }
        String fileType = D.s(attachment.get(2));
        // ".pdf" splits into "" and "pdf", so the type becomes "pdf"; for ".tar.gz" only "tar" is
        // kept.
        if (fileType != null && fileType.startsWith(".")) {
            String[] type = fileType.split("\\.");
            fileType = type[1];
        }
        fileInfo.put("name", fileName);
        fileInfo.put("type", fileType);
        // The size column is taken as kilobytes, so 2.5 becomes 2560.0 bytes; `bindAttachments`
        // divides by 1024 again.
        double kb = Double.parseDouble(D.s(attachment.get(3)));
        fileInfo.put("bytes", kb * 1024);
        fileInfo.put("desc", attachment.get(4));
        return fileInfo;
    }

    /**
     * 根据附件id下载附件，起始位置：startIndex
     *
     * @param ctx
     * @param attachmentId
     * @param startIndex
     * @return
     */
    public static Map<String, Object> retrieveAttachment(K3SkyWebApiContext ctx, String attachmentId, int startIndex) {

        // The same map is the request body and also the input that `parseResult` logs and puts in
        // its error text.
        Map<String, Object> fileId = new HashMap<>(2);
        fileId.put("FileId", attachmentId);
        fileId.put("StartIndex", startIndex);

        // Taken before the remote call so that `parseResult` can log how long the call took.
        long begin = System.currentTimeMillis();

        Map<String, Object> response;
        try {
            // Transport errors and JSON parse errors are both wrapped in `IscBizException`.
            response = (Map<String, Object>) Script.parseJson(ctx.getApi().attachmentDownLoad(Json.toString(fileId, true)));
        } catch (Exception e) {
            throw new IscBizException(e);
        }

        return parseResult(fileId, begin, response);
    }

    /**
     * Returns the inner `Result` map only when `ResponseStatus.IsSuccess` is true; otherwise it
     * throws with the request and the result. Expects both `Result` and `ResponseStatus` to be
     * present.
     */
    public static Map<String, Object> parseResult(Map<String, Object> param, long begin, Map<String, Object> response) {
        long end = System.currentTimeMillis();
        K3SkyAttachmentUtil.log.info("K3CloudAttachmentUtil，调用星空接口:AttachmentDownLoad,入参:{},耗时:{}ms.", param, (end - begin));

        Map<String, Object> result = (Map<String, Object>) response.get("Result");
        Map<String, Object> status = (Map<String, Object>) result.get("ResponseStatus");
        boolean isSuccess = D.x(status.get("IsSuccess"));
        if (isSuccess) {
            return result;
        } else {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("调用星空附件下载接口失败，入参是：%1$s，返回结果是：%2$s", "K3SkyAttachmentUtil_7",
                                    "isc-iscb-connector-other"), D.s(param),
                            result));
        }
    }


    /**
     * K3云平台 判断星空附件是否已经改变。
     *
     * @param ctx
     * @param fileInfo
     * @return
     */
    public static boolean isAttachmentChanged(K3SkyWebApiContext ctx, Map<String, Object> fileInfo, String md5Code) {
        // Returns false only when the whole file was read and its digest equals `md5Code`. A
        // missing file id, a missing digest, any error or a different digest all give true.
        String attachmentId = D.s(fileInfo.get("checkFileId"));
        boolean isChanged = true;
        if (attachmentId == null || md5Code == null) {
            return isChanged;
        }
        try {
            MessageDigest md5Instance = getMd5Instance();
            int index = 0;
            boolean last = false;
            // Each response gives the offset for the next request in `StartIndex`, and the loop
            // stops once `IsLast` is true; parts without `FilePart` add nothing to the digest.
            while (!last) {
                Map<String, Object> result = retrieveAttachment(ctx, attachmentId, index);

                last = D.x(result.get("IsLast"));
                index = D.i(result.get("StartIndex"));
                String dataStr = D.s(result.get("FilePart"));
                if (dataStr != null) {
                    byte[] data = Base64.getDecoder().decode(dataStr);
                    md5Instance.update(data);
                }
            }

            // The digest is compared as text with `equals`, so `md5Code` must use the same letter
            // case as `Hex.encode`.
            String hashCode = Hex.encode(md5Instance.digest());

            return !md5Code.equals(hashCode);
        } catch (Exception e) {
            // The error is only logged, and the file is reported as changed.
            log.warn("判断星空附件是否变化时出错，错误原因：" + e);
            return true;
        }
    }

    private static MessageDigest getMd5Instance() {
        try {
            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into the platform's unchecked hash-algorithm error.
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, new String[]{MD5});
        }
    }

    /**
     * K3云平台 绑定附件
     *
     * @param ctx
     * @param formId
     * @param billId
     * @param data
     */
    public static void bindAttachment(K3SkyWebApiContext ctx, String formId, Object billId, Map<String, Object> data) {
        // `data.Model` must be a map. When `$file_list` is absent or not a list, the method does
        // nothing, and the bill id is not checked in that case.
        Object fileList = ((Map<String, Object>) data.get("Model")).get("$file_list");
        if (!(fileList instanceof List)) {
            return;
        }

        if (billId == null) {
            // The message suggests checking that the bill was saved and that the save API returns
            // its id.
            throw new IscBizException(
                    String.format(ResManager.loadKDString("同步单据：【%s】附件时，单据id为空。问题排查：", "K3SkyAttachmentUtil_8", "isc-iscb-connector-other"),
                            formId) + "\n"
                            + ResManager.loadKDString("1、请确认单据是否保存/更新成功。", "K3SkyAttachmentUtil_9", "isc-iscb-connector-other") + "\n"
                            + ResManager.loadKDString("2、调用星空该单据的WEBAPI保存接口时是否会默认返回Id信息。", "K3SkyAttachmentUtil_5",
                            "isc-iscb-connector-other"));

        }

        // An empty list returns before any remote call, so existing attachments stay bound.
        if (((List<?>) fileList).isEmpty()) {
            return;
        }

        bind(ctx, formId, billId, (List<Map<String, Object>>) fileList);
    }

    private static void bind(K3SkyWebApiContext ctx, String formId, Object billId,
                             List<Map<String, Object>> attachInfos) {
        // One query for existing rows and one `batchSave` that carries both the bind and the
        // unbind models.
        List<Object> model = getModel(ctx, formId, billId, attachInfos);
        Map<String, Object> params = getBindParams(model);

        // 调用星空保存接口，批量保存附件
        Map<String, Object> response;
        try {
            response = (Map<String, Object>) Script.parseJson(ctx.getApi().batchSave("BOS_Attachment", Json.toString(params, true)));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        parseBindResult(params, response);

    }

    public static void parseBindResult(Map<String, Object> params, Map<String, Object> response) {
        Object result = response.get("Result");
        // Status is checked only when `Result` is a map; any other shape passes without an
        // exception.
        if (result instanceof Map) {

            Map<String, Object> responseStatus = (Map<String, Object>) (((Map<String, Object>) result).get("ResponseStatus"));
            boolean success = D.x(responseStatus.get("IsSuccess"));
            if (!success) {
                throw new IscBizException(
                        String.format(ResManager.loadKDString("调用星空附件绑定接口失败，入参是%1$s，返回结果是：%2$s", "K3SkyAttachmentUtil_10",
                                        "isc-iscb-connector-other"), D.s(params),
                                responseStatus));
            }
        }
    }


    /**
     * 构造调用星空保存接口时的入参
     *
     * @param model
     * @return
     */
    public static Map<String, Object> getBindParams(List<Object> model) {
        // Wraps the models as {"Model": [...]}, the body shape used for the batch save.
        Map<String, Object> data = new HashMap<>(1);
        data.put("Model", model);
        return data;
    }


    /**
     * 构造绑定附件时调用星空保存接口的入参model
     *
     * @param ctx
     * @param formId
     * @param billId
     * @param attachInfos
     * @return 绑定与解绑附件的model列表
     */
    private static List<Object> getModel(K3SkyWebApiContext ctx, String formId, Object billId,
                                         List<Map<String, Object>> attachInfos) {
        // Existing rows are split by whether they have a file id; only rows that have one can be
        // matched to incoming attachments.
        List<K3AttachmentInfo> attachments = getK3AttachmentInfos(ctx, formId, billId);

        List<K3AttachmentInfo> validList = new ArrayList<>(attachments.size());
        List<K3AttachmentInfo> invalidList = new ArrayList<>(attachments.size());
        initAttachInfoList(attachments, validList, invalidList);
        List<Object> models = new ArrayList<>(12);

        Collection<K3AttachmentInfo> remainShouldUnbindAttachments = bindAttachments(formId, billId, attachInfos, validList, models);

        // Example: the bill has rows A, B and C, where C has no file id, and the incoming list is
        // A and D. A is updated, D is created, and B and C are unbound.
        invalidList.addAll(remainShouldUnbindAttachments);
        unBindAttachments(formId, invalidList, models);

        return models;

    }

    private static void initAttachInfoList(List<K3AttachmentInfo> attachments, List<K3AttachmentInfo> validList,
                                           List<K3AttachmentInfo> invalidList) {
        // A row goes to the valid list only when its file id is not null; all other rows are
        // unbound later.
        for (K3AttachmentInfo attachmentInfo : attachments) {
            String fileid = attachmentInfo.getFileid();
            if (fileid != null) {
                validList.add(attachmentInfo);
            } else {
                invalidList.add(attachmentInfo);
            }
        }
    }

    /**
     * 调用星空接口，查询单据绑定附件
     *
     * @param ctx
     * @param formId
     * @param billId
     * @return
     */
    private static List<K3AttachmentInfo> getK3AttachmentInfos(K3SkyWebApiContext ctx, String formId, Object billId) {
        String fieldKeys = "FID,FFileId";
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", "BOS_Attachment");
        param.put("FieldKeys", fieldKeys);
        param.put("FilterString", "FInterID = '" + quote(billId) + "' and FBillType = '" + quote(formId) + "'");
        try {
            String data = Json.toString(param, true);
            Object response = ctx.getApi().executeBillQuery(data);
            CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery");
            List<List<Object>> check = (List<List<Object>>) checkResult.check(response);
            List<K3AttachmentInfo> attachments = new ArrayList<>(check.size());
            for (List<Object> obj : check) {
                String fid = D.s(obj.get(0));
                String fileid = D.s(obj.get(1));
                attachments.add(new K3AttachmentInfo(fid, fileid));
            }
            return attachments;
        } catch (Exception e) {
            throw new IscBizException(e);
        }


    }

    /**
     * 绑定附件，将附件信息传到星空中
     *
     * @param formId
     * @param billId
     * @param attachInfos
     * @param attachmentInfos
     * @param models
     * @return 多余的星空附件，需要解绑
     */
    public static Collection<K3AttachmentInfo> bindAttachments(String formId, Object billId,
                                                               List<Map<String, Object>> attachInfos, List<K3AttachmentInfo> attachmentInfos, List<Object> models) {
        // Keyed by file id; if two existing rows share a file id, only the later one is in the
        // map.
        Map<String, K3AttachmentInfo> fileIdToInfo = makeFileIdToInfoMap(attachmentInfos);

        // bosAttachment基础信息
        for (Map<String, Object> attachInfo : attachInfos) {
            Map<String, Object> model = new HashMap<>(12);
            models.add(model);
            String attachId = D.s(attachInfo.get("attachId"));

            // Removing the match keeps the row out of the returned leftovers; a second incoming
            // entry with the same `attachId` then gets a create model instead.
            K3AttachmentInfo info = fileIdToInfo.remove(attachId);
            // A matched row keeps its `FID`, so the save updates it; without `FID` a new row is
            // created.
            if (info != null) {
                model.put("FID", info.getFid());
                model.put("FModifyTime", new Timestamp(System.currentTimeMillis()));
            } else {
                model.put("FCreateTime", new Timestamp(System.currentTimeMillis()));
            }
            // The temporary record is found by the hashed `attachId` and supplies the name, size
            // and type below.
            DynamicObject attachmentTemp = BusinessDataServiceHelper.loadSingle(getAttachTempId(attachId),
                    ENTITY_ISC_ATTACHMENT_TEMP);
            model.put("FFileId", attachId);
            model.put("FAttachmentName", attachmentTemp.getString("name"));
            model.put("FBillType", formId);
            model.put("FInterID", billId);
            // Stored bytes are turned back into kilobytes, so 2560 becomes 2.5.
            model.put("FAttachmentSize", Double.parseDouble(attachmentTemp.getString("bytes")) / 1024);
            // The leading dot that `getFileInfo` strips is put back, so "pdf" becomes ".pdf".
            model.put("FExtName", "." + attachmentTemp.getString("type"));
            model.put("FEntrykey", " ");
            model.put("FEntryinterId", "-1");

        }
        // The values that remain are the existing rows that no incoming attachment matched; the
        // caller unbinds them.
        return fileIdToInfo.values();
    }

    private static Map<String, K3AttachmentInfo> makeFileIdToInfoMap(List<K3AttachmentInfo> attachmentInfos) {
        Map<String, K3AttachmentInfo> fileIdToInfo = new HashMap<>(attachmentInfos.size());
        for (K3AttachmentInfo attachmentInfo : attachmentInfos) {
            fileIdToInfo.put(attachmentInfo.getFileid(), attachmentInfo);
        }
        return fileIdToInfo;
    }

    public static long getAttachTempId(String attachId) {
        // The record key is the absolute value of the 64-bit murmur hash of the id's UTF-8 bytes.
        return Math.abs(Hash.mur64(attachId.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 解绑附件
     *
     * @param formId
     * @param unbindList
     * @param models
     */
    public static void unBindAttachments(String formId, List<K3AttachmentInfo> unbindList, List<Object> models) {
        // Each model keeps `FID` to target an existing row but blanks the file fields and sets
        // `FInterID` to a space, which detaches the row from the bill.
        for (K3AttachmentInfo info : unbindList) {
            Map<String, Object> model = new HashMap<>(12);
            models.add(model);
            model.put("FID", info.getFid());
            model.put("FFileId", " ");
            model.put("FAttachmentName", " ");
            model.put("FBillType", formId);
            model.put("FInterID", " ");
            model.put("FAttachmentSize", 0);
            model.put("FExtName", " ");
            model.put("FModifyTime", new Timestamp(System.currentTimeMillis()));
            model.put("FEntrykey", " ");
            model.put("FEntryinterId", "-1");
        }
    }
}
