/*
 * Runs a user-written integration script from a form and shows, downloads and logs its result. The
 * execute, execute_for_new and debug operations either read the editor text directly or write a
 * progress message and invoke get_script_data. A run builds a context of named functions,
 * connections and resources, compiles and evaluates the script with a timeout and breakpoints, and
 * writes the timed result or error into the form. Without a test password the context holds only a
 * few helper objects. With the password it adds database connections, resources and invokers,
 * which are always closed after the run. Every run, whether it succeeds or fails, queues a log
 * record.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.formplugin.tools.ScriptDebuggerFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.StartEventDataCopy;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.CalcEasPwd;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.func.InvokeAction;
import kd.isc.iscb.platform.core.sf.func.InvokeActionWithParams;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Form plugin behind the script execution tool; it holds no per-run state in fields, so each run
 * passes its connections, context and timestamps through method arguments.
 */
public class ScriptExecuteFormPlugin extends AbstractScriptEditorFormPlugin {

    /**
     * Operation keys matched in afterDoOperation.
     */
    private static final String
            OPER_EXECUTE = "execute",
            OPER_SHOW_LOGS = "viewlog";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit connection = getView().getControl("connection");
        IFormView view = getView();

        // Replaces the default detail view of a selected connection with the form that fits the
        // connection's database type.
        connection.addBeforeF7ViewDetailListener((BeforeF7ViewDetailEvent evt) -> {
            // Cancelling stops the platform from opening its own detail form for the base data.
            evt.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            // Only database_type is loaded, because that is all that is needed to pick the form
            // id.
            DynamicObject ds = BusinessDataServiceHelper.loadSingle(evt.getPkId(), "isc_database_link", "database_type");
            param.setFormId(DatabaseType.getForm(ds.getString("database_type")));
            param.setPkId(evt.getPkId());
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.VIEW);
            view.showForm(param);
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // Only "execute" reads the editor text here and runs it at once; the other run paths go
        // through get_script_data instead.
        if (StringUtils.equals(OPER_EXECUTE, operationKey)) {
            CodeEdit editor = (CodeEdit) getView().getControl("script_editor");
            String script = D.s(editor.getText());
            executeScript(script);
        } else if (StringUtils.equals(OPER_SHOW_LOGS, operationKey)) {
            FormOpener.openExistedBillList(this, "isc_sql_exe_log", null);
        } else if ("execute_for_new".equals(operationKey)) {
            // The user registered as the debugger owner is sent to the debugger even when they
            // choose a plain run.
            if(RequestContext.get().getUserId().equals(ScriptDebugCache.getDebugUserId())) {
                debugScript();
            } else {
                executeScript();
            }
        } else if ("debug".equals(operationKey)){
            // Stops when enableDebug returns false, so the debugger tab is not opened.
            if(!ScriptDebuggerFormPlugin.enableDebug(this)){
                return;
            }
            debugScript();
        }
		 
    }
    
    private void executeScript() {
    	String tips;
    	// With debugging enabled, the hint about stopping a long run through the debugger is left
    	// out of the progress text.
    	if(ScriptDebugCache.isDebugEnabled()){
    		tips = ResManager.loadKDString("脚本执行中...", "ScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
    	} else {
    		tips = ResManager.loadKDString("脚本执行中...", "ScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0])+"\r\n\r"+ResManager.loadKDString("提示：如果长时间未结束且需终止执行，请通过菜单启动脚本调试器，点击“终止脚本测试”按钮。", "ScriptExecuteFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]);
    	}
    	// The result box shows a progress message first, so the user sees feedback before any
    	// output arrives.
    	getModel().setValue("result",tips);
        // This method never runs the script itself; it only invokes the get_script_data operation.
        getView().invokeOperation("get_script_data");
    }

    private void debugScript() {
        // The debugger tab opens before the progress text is written and before get_script_data is
        // invoked.
        FormOpener.showAppIdTabForm(this, 
        		"isc_script_debugger", 
        		ResManager.loadKDString("脚本调试器", "ScriptExecuteFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), 
        		new HashMap<>());
        String tips = ResManager.loadKDString("脚本执行中...", "ScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0])+"\r\n\r\n"
        		+ResManager.loadKDString("提示：", "ScriptExecuteFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0])+"\r\n"
                +ResManager.loadKDString("1.如果调试器未启动调试，请点击“开始调试”按钮启动调试。", "ScriptExecuteFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0])+"\r\n"
        		+ResManager.loadKDString("2.如果捕获不到脚本断点且需终止执行，请点击“终止脚本测试”按钮。", "ScriptExecuteFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]);
        getModel().setValue("result",tips);
        getView().invokeOperation("get_script_data");
    }

    @Override
    protected int getHeight() {
        return 540;
    }

    @Override
    protected int getWidth() {
        return 900;
    }

    @Override
    protected void handleScript(String script) {
        executeScript(script);
    }

    private void executeScript(String script) {
        String password = D.s(getModel().getValue("password"));
        // A non-null password switches the run to full mode, and it must match the configured test
        // password first; with no password the script still runs, but in the restricted mode set
        // up by prepareConnections and prepareBeforeEval.
        if (password != null) {
            // Read from a system property or the environment; if it is unset, no password can be
            // accepted and the run is refused.
            String required_password = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));
            if (required_password == null) {
                getView().showTipNotification(ResManager.loadKDString("集成测试密码未设置!", "ScriptExecuteFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
                getModel().setValue("result", null);
                getModel().setValue("result_tag", null);
                return;
            }
            // MessageDigest.isEqual compares the two UTF-8 byte arrays without stopping at the
            // first differing byte.
            if (!MessageDigest.isEqual(required_password.getBytes(StandardCharsets.UTF_8),
                    password.getBytes(StandardCharsets.UTF_8))) {
                getView().showTipNotification(ResManager.loadKDString("密码不正确!", "ScriptExecuteFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                getModel().setValue("result", null);
                getModel().setValue("result_tag", null);
                return;
            }
        }

        // Both refusal branches above clear result and result_tag; an empty script only shows a
        // notice and leaves them unchanged.
        if (script == null) {
            getView().showTipNotification(ResManager.loadKDString("脚本为空!", "ScriptExecuteFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            execute(script, password);
        }
    }

    private void execute(final String script, String password) {
        // Start time is taken before compiling, so the reported elapsed time includes compile and
        // context setup.
        final long start = System.currentTimeMillis();
        // Filled by prepareConnections as each connection opens, so the finally block can close
        // those already opened even if setup throws partway.
        List<ConnectionWrapper> cns = new ArrayList<>();
        try {
            final Map<String, Object> ctx = prepareConnections(cns, password);
            Script p = IscScript.compile(script, ctx);

            // Must come after compile, because timeout and breakpoints are set on the compiled
            // Script.
            prepareBeforeEval(password, p);

            final Script p2 = p;
            // Evaluation runs inside a front-end trace; the nested finally blocks unregister the
            // user's signal task before the connection pool is disposed, even when eval throws.
            Object result = TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public Object invoke() {
                    DataSourceResource.createConnectionPool();
                    try {
                        // The task is keyed by the current user id, the same id used to unregister
                        // it.
                        SignalManager.registerTask(RequestContext.get().getUserId());
                        try {
                            return p2.eval(ctx);
                        } finally {
                            SignalManager.unregisterTask(RequestContext.get().getUserId());
                        }
                    } finally {
                        DataSourceResource.disposeConnectionPool();
                    }
                }
            });
            handleResult(start, result);
            getView().showSuccessNotification(
                    ResManager.loadKDString("执行成功！", "ScriptExecuteFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]),
                    2000);
        } catch (Throwable e) {
            long end = System.currentTimeMillis();
            String errorMsg = ShowStackTraceUtil.getErrorMsg(e);
            setResult(errorMsg, start, end);
            getModel().setValue("result_tag", errorMsg);
            getView().showTipNotification(ResManager.loadKDString("执行失败！", "ScriptExecuteFormPlugin_8", "isc-iscb-platform-formplugin",
                    new Object[0]));
        } finally {
            // Connections are closed before the log is queued; the returned connection summary is
            // stored in the log.
            String links = closeConnections(cns);
            // Resource JSON is cut to 1999 characters before it is stored in the log.
            String resources = StringUtil.trim(collectResources(), 1999);
            saveLog(script, links, resources);
        }
    }

    private void handleResult(long start, Object result) {
        long end = System.currentTimeMillis();
        // Throw.toMessage turns the script's return value into the text that is shown.
        String s = Throw.toMessage(result);
        setResult(s, start, end);
        // result_tag keeps up to 100000 characters, while the visible result is cut to 1024 by
        // setResult.
        getModel().setValue("result_tag", trim(s, 100000));

        // A download is offered only when the isdownload box is checked.
        if(D.x(getModel().getValue("isdownload"))) {
            downloadResult(s, getView());
        }
    }

    private void downloadResult(String s, IFormView view) {
        // Oversized results show a message and produce no file.
        if (isResultOverSize(s)) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = sdf.format(new Date());
        try (InputStream input = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))) {
            // The file name carries the current local time as yyyyMMdd_HHmmss; the text is stored
            // in the temporary file cache, which returns a URL.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.format(ResManager.loadKDString("脚本执行工具_%s.txt", "ScriptExecuteFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]), format), input, 300);
            // Download permission is granted for the isc_script_tool app before the URL is opened.
            FileUtil.addDownloadPermission("isc_script_tool", urls, view.getFormShowParameter().getServiceAppId());
            view.openUrl(urls);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("下载失败，原因：%s", "ScriptExecuteFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]), e.getMessage()), e);
        }
    }

    private boolean isResultOverSize(String s) {
        // The size check uses DbUtil.getObjectSize rather than the character count, and the limit
        // is the one QueryList applies to query results.
        long objectSize = DbUtil.getObjectSize(s);
        int maxSize = QueryList.getResultSetMaxSize();
        // Equal to the limit already counts as too large.
        if (objectSize >= maxSize) {
            FormOpener.showMessage(this, ResManager.loadKDString("下载内容超出系统允许上限", "ScriptExecuteFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("脚本执行结果的总字节数已经超过允许下载的最大值%s个字节，建议解决办法：优化执行脚本；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。", 
                    		"ScriptExecuteFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]), maxSize)
            );
            return true;
        }
        return false;
    }

    private String collectResources() {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (DynamicObject item : getModel().getEntryEntity("resources")) {
            // Rows without a category are left out of the log JSON.
            if (!StringUtils.isEmpty(item.getString("res_category"))) {
                Map<String, Object> res = new HashMap<>(3);
                res.put("type", item.getString("res_category"));
                res.put("number", item.getString("res_ref.number"));
                res.put("alias", item.getString("res_alias"));
                resources.add(res);
            }
        }
        return Json.toString(resources);
    }

    private void prepareBeforeEval(String password, Script p) {
        // Runs without a password get a timeout of 3000; password runs get 60000.
        if (password == null) {
            p.setTimeout(3000);
        } else {
            p.setTimeout(60000);
        }

        // With no debug user, breakpoints go on every line; when the current user is the debug
        // user, only some lines get breakpoints and the timeout grows; for any other user no
        // breakpoints are attached.
        String debugUser = ScriptDebugCache.getDebugUserId();
        if (debugUser == null) {
            attachBreakpointAtAll(p);
        } else {
            if (debugUser.equals(RequestContext.get().getUserId())) {
                attachBreakpointAtSome(p);
                // 调试时，增加本次解析的脚本超时时间
                p.setTimeout(30 * 60 * 1000);
            }
        }
    }

    private void attachBreakpointAtAll(Script p) {
        // Line numbers are one-based, from 1 up to and including lineCount.
        int lines = p.getProgram().getScriptReader().lineCount();
        for (int i = 1; i <= lines; i++) {
            p.getProgram().attachBreakpoint(i);
        }
    }

    private void attachBreakpointAtSome(Script p) {
        int lines = p.getProgram().getScriptReader().lineCount();
        // Stops at the first line where attachBreakpoint returns true, so one breakpoint lands on
        // the first line that accepts it.
        for (int i = 1; i <= lines; i++) {
            if (p.getProgram().attachBreakpoint(i)) {
                break;
            }
        }
        for (int i = 1; i <= 5; i++) {
            p.getProgram().attachBreakpoint(i);
        }
    }

    private void setResult(String result, long start, long end) {
        // Only the time of day with milliseconds is shown, e.g. start 10:15:02.120 and end
        // 10:15:03.450 give an elapsed time of 1330 ms.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        String res = String.format(ResManager.loadKDString("本次执行开始于：%1$s，结束于：%2$s，\r\n耗时：%3$s毫秒，结果：\r\n%4$s\r\n\r\n", "ScriptExecuteFormPlugin_28", "isc-iscb-platform-formplugin", new Object[0]),
                df.format(D.t(start)),
                df.format(D.t(end)),
                end - start,
                trim(result, 1024));
        getModel().setValue("result", res);
    }

    private Object trim(String s, int max) {
        // Null becomes the text "null", so the result box never receives a null value.
        if (s == null) return "null";
        // Only the first max characters are kept, plus "...": "abcdef" with max 4 gives "abcd...".
        if (s.length() > max) {
            return s.substring(0, max) + "...";
        }
        return s;
    }

    private void saveLog(final String script, final String links, final String resources) {
        // Saving the log is handed to a light task with a random UUID id, so the form's response
        // does not wait for the database write.
        LightTaskManager.submit(new LightTask(){
            @Override
            public void run() {
                saveExecuteLog(links, script, resources);
            }

            @Override
            public String getId() {
                return id;
            }

            private String id = UUID.randomUUID().toString();
        });
    }

    private String closeConnections(List<ConnectionWrapper> cns) {
        // Closes and clears the SelfConnection that prepareConnections set as the current
        // SqlRuntime.
        DbUtil.close(SqlRuntime.getCurrent(), false);
        SqlRuntime.setCurrent(null);

        StringBuilder links = new StringBuilder();
        for (ConnectionWrapper cn : cns) {
            links.append(cn.getConfig().get("number")).append(';');
            ConnectorUtil.close(cn);
        }
        // The summary is "$this" when no connection was opened, and the full "num1;num2;" text up
        // to 50 characters. A longer string keeps its characters 1 to 47 plus "..", so 60
        // characters become 49.
        return links.length() == 0 ? "$this" : links.length() <= 50 ? links.toString() : links.toString().substring(1, 48) + "..";
    }

    private Map<String, Object> prepareConnections(List<ConnectionWrapper> cns, String password) {
        // These helper objects are put into every context, with or without a password.
        Map<String, Object> ctx = new HashMap<>(8);
        ctx.put("encode", new EncodeFunction());
        ctx.put("decode", new DecodeFunction());
        ctx.put("LicenseInfo", new LicenseInfo());
        ctx.put("InstanceInfo", new InstanceInfo());
        ctx.put("calc_eas_pwd", new CalcEasPwd());
        ctx.put("ScheduledTasks", new ScheduledTasks());
        ctx.put("RunningTasks", new RunningTasks());

        // Without a password the script gets no connections, resources, SelfConnection or
        // invokers.
        if (password == null) {
            return ctx;
        }

        Set<String> alias_set = new HashSet<>();
        setConnections(cns, ctx, alias_set);
        setResources(ctx, alias_set);

        // The SelfConnection serves as $this and as the current SqlRuntime for the SQL functions.
        SelfConnection cn = new SelfConnection();
        SqlRuntime.setCurrent(cn);

        // These fixed names are put after the aliases, so an alias with the same name is
        // overwritten.
        ctx.put("$this", cn);
        ctx.put("execute_update", new ExecuteUpdate(true));
        ctx.put("execute_call", new ExecuteCall());
        ctx.put("execute_batch", new ExecuteBatch());
        ctx.put("bizQuery", new BizQueryFunction());
        ctx.put("IERP_BOTP", new BotpServiceInvoker());
        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("StartEventServiceFlow", new StartEventServiceFlow());
        ctx.put("StartEventDataCopy", new StartEventDataCopy());
        ctx.put("ORM", new ORMToolKit());
        ctx.put("$action", new InvokeAction());
        ctx.put("$action2", new InvokeActionWithParams());

        return ctx;
    }

    private void setResources(Map<String, Object> ctx, Set<String> alias_set) {
        for (DynamicObject item : getModel().getEntryEntity("resources")) {
            DynamicObject ref = item.getDynamicObject("res_ref");
            if (ref != null) {
                // The category text is upper-cased and mapped with ResourceCategory.valueOf; a
                // text with no matching constant throws IllegalArgumentException.
                String s = ((String) item.get("res_category")).toUpperCase();
                ResourceCategory category = ResourceCategory.valueOf(s);
                Resource res = create(ref, category);

                String alias = D.s(item.getString("res_alias"));
                // Aliases share one set with the connection aliases, so a name may appear only
                // once across both entries.
                checkAndAddSet(alias_set, alias);
                ctx.put(alias, res);
            }
        }
    }

    private void setConnections(List<ConnectionWrapper> cns, Map<String, Object> ctx, Set<String> alias_set) {
        for (DynamicObject item : getModel().getEntryEntity("connections")) {
            DynamicObject cfg = item.getDynamicObject("connection");
            if (cfg != null) {
                // Added to cns right after opening, before the alias check, so a duplicate alias
                // still leaves this connection to be closed.
                ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"));
                cns.add(cn);
                // Each connection is reachable under its number and also under its alias.
                ctx.put(cfg.getString("number"), cn);

                String alias = D.s(item.getString("alias"));
                checkAndAddSet(alias_set, alias);
                ctx.put(alias, cn);
            }
        }
    }

    private void checkAndAddSet(Set<String> alias_set, String alias) {
        // A set can hold null, so two rows with empty aliases also count as duplicates.
        if (alias_set.contains(alias)) {
            throw new KDBizException(String.format(ResManager.loadKDString("【系统连接】分录和【依赖资源】分录中别名【%s】存在重复值，请检查。", "ScriptExecuteFormPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), alias));
        } else {
            alias_set.add(alias);
        }
    }
    
    private static Resource create(DynamicObject ref, ResourceCategory category) {
        // The reference's number becomes the resource name and its name becomes the title.
        long id = ref.getLong("id");
        String name = ref.getString("number");
        String title = ref.getString("name");
        return category.create(id, name, title);
    }

    private void saveExecuteLog(String dataSource, String script, String resources) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sql_exe_log");
        // A null data source is stored as "{none}".
        log.set("data_source", dataSource == null ? "{none}" : dataSource);
        log.set("sql", script);
        log.set("creator", RequestContext.get().getUserId());
        log.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
        log.set("resources", resources);

        // The log holds the full script text, the creator's user id and the local creation time.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
