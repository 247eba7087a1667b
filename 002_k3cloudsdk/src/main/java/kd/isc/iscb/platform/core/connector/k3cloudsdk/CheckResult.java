/*
 * Inspects a parsed Web API response and retries the same call when its status reports a failure.
 * The constructor fixes the full service name and the argument array, which the retry paths send
 * again unchanged through ctx's API. check finds the status map, either directly or as the first
 * element of the first inner list, and returns the response when nothing failed. On failure it
 * goes by the first error message: a lost session leads to up to three paced calls, a deadlock to
 * one call after five seconds, and anything else throws IscBizException.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class CheckResult {
    private static final Log log = LogFactory.getLog(CheckResult.class);

    /**
     * Full service name sent on every retry; set once by the constructor.
     */
    private String url;
    private Object[] parameters;
    private K3SkyWebApiContext ctx;

    public CheckResult(K3SkyWebApiContext ctx, Object[] parameters, String action) {
        this.ctx = ctx;
        this.parameters = parameters;
        // Names already starting with Kingdee.BOS are used as given; others get pre_url in front,
        // so Save becomes Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Save.
        if(action.startsWith("Kingdee.BOS")){
            this.url = action;
        }else{
            this.url = pre_url+action;
        }

    }

    /**
     * Prefix for short action names, shared with K3CloudWebApiFactory.callService.
     */
    public static final String pre_url = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.";

    public Object check(Object result) {
        Object checkResult = null;

        // Empty responses are returned untouched, with no status checked.
        if(ObjectUtils.isEmpty(result)){
           return result;
        }
        if(result instanceof  List){
            // Batch responses are a list of lists; only the first element of the first inner list
            // is checked, and a non-map there means there is no status to inspect.
            Object re = ((List<?>)((List<?>) result).get(0)).get(0);
            if(!(re instanceof  Map)){
                return result;
            }
            checkResult = check((Map)re);
        } else if(result instanceof Map){
            checkResult = check((Map)result);
        }
        return checkResult;
    }

    /**
     * Returns the original response when the status is missing or successful, returns the retried
     * response when a lost session or deadlock was handled, and throws with the first error for
     * any other failure. Only the first entry of Errors is read.
     */
    private Object check(Map<String,Object> responseResult){


        Map<String,Object> result = (Map<String,Object>)responseResult.get("Result");
        Map<String,Object> responseStatus = (Map<String,Object>)result.get("ResponseStatus");
        Object retryResult = null;
        if (null != responseStatus && responseStatus.get("IsSuccess").equals(false)) {
            List<Object> list = (List<Object>)responseStatus.get("Errors");
            Map<String,Object> errors = (Map<String,Object>)list.get(0);
            String message =D.s( errors.get("Message"));
            if (null != message && message.contains("会话信息已丢失，请重新登录")) {
                //会话信息已丢失，则重试调用
                retryResult = loginFailedRetryInvoke();
            } else if(null != message && message.contains("死锁")){
                //自动重试1次，间隔5秒
                retryResult = deadLockRetryInvoke();
            }else{
                throw new IscBizException(D.s(errors));
            }
        }
        return retryResult == null ? responseResult : retryResult;
    }

    /**
     * 所有接口
     * 如果返回死锁
     * 则等待5秒，再做1次请求
     */
    private Object deadLockRetryInvoke() {

        // An interrupted sleep is only logged, and the retry still runs at once.
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            log.warn("星空接口返回死锁信息，执行线程睡眠5S然后重试调用时，线程睡眠失败。");
        }
        Object response = null;

        // Any failure of the call or of JSON parsing is wrapped in IscBizException.
        try {
             response = Script.parseJson(ctx.getApi().execute(url,this.parameters));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        // checkIsSuccess throws on an empty Result, an empty ResponseStatus or a failed status, so
        // a response that gets past this block has either passed the check or has a shape that is
        // not checked.
        if (response instanceof Map) {
            if (checkIsSuccess((Map)response) == true) {
                return response;
            }
        } else if (response instanceof List) {
            Object re = ((List) ((List) response).get(0)).get(0);
            if (re instanceof Map && checkIsSuccess((Map)re) == true) {
                return response;
            }
        }
        return response;
    }
    /**
     * Returns true or throws; it never returns false. The message names url and the empty value
     * when Result or ResponseStatus is missing, or carries the whole Errors value for a failed
     * status.
     */
    private boolean checkIsSuccess(Map<String,Object> responseResult){
        Map<String,Object> result = (Map<String,Object>) responseResult.get("Result");
        if(ObjectUtils.isEmpty(result)){
            throw new IscBizException(String.format(ResManager.loadKDString("调用星空URL:%1$s,返回结果中Result参数为：%2$s",
                "CheckResult_7", "isc-iscb-connector-other",new Object[0]),url,result));

        }
        Map<String,Object> responseStatus = (Map<String,Object>)result.get("ResponseStatus");
        if(ObjectUtils.isEmpty(responseStatus)){
            throw new IscBizException(String.format(ResManager.loadKDString("调用星空URL:%1$s,返回结果中ResponseStatus参数为：%2$s",
                "CheckResult_8", "isc-iscb-connector-other",new Object[0]),url,responseStatus));

        }


        if (responseStatus.get("IsSuccess").equals(false)) {
            Object errors = responseStatus.get("Errors");
            throw new IscBizException(D.s(errors));
        }
        return true;
    }


    /**
     * Repeats the call until checkError accepts the response; checkMaxLimit counts each rejected
     * response and throws on the third, so at most three calls are made here. Responses that are
     * neither a map nor a list of lists with a map inside are returned unchecked.
     */
    private Object loginFailedRetryInvoke() {
        int count = 0;
        Object result;
        while (true) {
            result = tryInvoke();
            if (result instanceof Map) {
                if (checkError((Map) result) == true) {
                    return result;
                }
                count = checkMaxLimit(count);
            } else if (result instanceof List) {
                Object re = ((List) ((List) result).get(0)).get(0);
                if (re  instanceof Map){
                    if(checkError((Map) re) == true){
                        return result;
                    }
                }else{
                         return result;
                }
                count = checkMaxLimit(count);
            } else {
                return result;
            }
        }
    }

    /**
     * Raises the count and throws once it reaches 3; otherwise it hands D.sleep 6000 × count ms,
     * so the waits are 6 s after the first rejection and 12 s after the second.
     */
    public int checkMaxLimit(int count) {
        count++;
        if (count >= 3) {
            throw new IscBizException(ResManager.loadKDString("数据集成过程中发现星空服务的登录操作存在异常，已重试登录3次仍然无法登录成功，请检查星空服务器当前状态是否正常。",
                "CheckResult_9", "isc-iscb-connector-other",new Object[0]));
        }
        D.sleep(6 * count * 1000L);
        return count;
    }

    /**
     * Repeats the exact request held in url and parameters.
     */
    private Object tryInvoke() {
        try {
            return Script.parseJson(ctx.getApi().execute(this.url, this.parameters));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    private void refreshCookie() {
    }

    /**
     * Returns false only for the lost-session message, which tells loginFailedRetryInvoke to try
     * again. Any other failure throws with the first error, and a missing status or a success
     * returns true.
     */
    public boolean checkError(Map<String, Object> responseResult) {

        Map<String,Object> result = (Map<String,Object>)responseResult.get("Result");
        Map<String,Object> responseStatus = (Map<String,Object>)result.get("ResponseStatus");

        if (null != responseStatus && responseStatus.get("IsSuccess").equals(false)) {
            List<Object> list = (List<Object>)responseStatus.get("Errors");
            Map<String,Object> errors = (Map<String,Object>)list.get(0);
            String message =D.s(errors.get("Message"));
            if (null != message && message.contains("会话信息已丢失，请重新登录")) {
                return false;
            }
            throw new IscBizException(D.s(errors));
        }
        return true;
    }
}
