/*
 * Drives a script debugger form by claiming one shared debug session in ScriptDebugCache and then
 * polling it on every progress bar tick. Each tick pulls the logs and breakpoints that changed
 * since the timestamps kept in the page cache under "logsTs" and "bkpTs". It shows them in two
 * entry grids, two HTML panes and the "editor" custom control. Commands for resume, expression
 * evaluation, termination and line breakpoints go through ScriptDebugSignal to the single selected
 * breakpoint row. The timestamps are reset to "0" before the progress bar starts, so the first
 * tick loads the full lists.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * Implements the progress listener so that onProgress, the polling loop, runs on each tick of the
 * "progressor" bar once setButtonsEnabled starts it.
 */
public class ScriptDebuggerFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When another user holds the session, enableDebug has already shown a message and the
        // form stays idle: grids, buttons and editor are left untouched and polling never starts.
        if (enableDebug(this)) {
            saveTimestamps();
            clearEntries();
            setButtonsEnabled();
            initScriptEditor();
        }
    }

    /**
     * Sends the first configuration to the editor control: read-only, in debugger mode, with
     * keywords from a bundled resource (an empty map if it can't be read) and no tips or
     * completion keys.
     */
    private void initScriptEditor() {
        Map<String, Object> data = new HashMap<String, Object>();
        Map<Object, Object> keywords = AbstractScriptEditorFormPlugin.readResource("iscb/script/global/keys.js", Collections.emptyMap());
        data.put("keywords", keywords);
        data.put("all_keys", Collections.emptyMap());
        data.put("tips", Collections.emptyList());
        data.put("editable", Boolean.FALSE);
        data.put("for_debugger", Boolean.TRUE);
        data.put("height", 300);
        data.put("width", 1000);
        data.put("script", "Debugger is ready.");
        ((CustomControl) getControl("editor")).setData(data);
    }

    /**
     * Each collection is cleared in place and then set back on the data entity, for the
     * breakpoints grid and then the logs grid.
     */
    private void clearEntries() {
        // clear breakpoints entry
        DynamicObjectCollection breakpoints = getView().getModel().getDataEntity().getDynamicObjectCollection("breakpoints");
        breakpoints.clear();
        getView().getModel().getDataEntity(true).set("breakpoints", breakpoints);

        // clear logs entry
        DynamicObjectCollection logs = getView().getModel().getDataEntity().getDynamicObjectCollection("logs");
        logs.clear();
        getView().getModel().getDataEntity(true).set("logs", logs);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object op = e.getSource();
        // Only the "enable_debug" no-op operation is handled; it is cancelled when the session
        // belongs to someone else, and otherwise the timestamps are reset so the next tick reloads
        // everything.
        if (op instanceof Donothing && "enable_debug".equals(((Donothing) op).getOperateKey())) {
            if (enableDebug(this)) {
                saveTimestamps();
                setButtonsEnabled();
            } else {
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Results of commands are never read here; they arrive on a later progress tick through
        // refreshBreakpoints and refreshExprResult.
        String op = e.getOperateKey();
        if ("disable_debug".equals(op)) {
            disableDebug();
        } else if ("close".equals(op)) {
            // The session is released before the view closes, so the next user is not blocked.
            disableDebug();
            getView().close();
        } else if ("resume".equals(op)) {
            resume();
        } else if ("eval_expr".equals(op)) {
            evalExpr(null);
        } else if ("terminate".equals(op)) {
            // Termination reuses the expression channel, sending the fixed text "shut down" as the
            // expression for the selected breakpoint.
            evalExpr("shut down");
        } else if ("clear_logs".equals(op)) {
            ScriptDebugCache.clearLogs();
        } else if ("terminate_script_test".equals(op)) {
            // The cancel signal is keyed by the current user's id, not by a breakpoint, so it
            // needs no row selection.
            SignalManager.sendCancelSignal(RequestContext.get().getUserId());
        }
    }

    private void resume() {
        EntryGrid e = getView().getControl("breakpoints");
        int[] rows = e.getSelectRows();
        // Zero or several selected rows give an error notification and no signal is sent.
        if (rows.length != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。", "ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            String id = (String) getModel().getValue("breakpointid", rows[0]);
            ScriptDebugSignal.resume(id);
            getView().showSuccessNotification(ResManager.loadKDString("断点继续执行命令已发送，请稍候...", "ScriptDebuggerFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), 1);
        }
    }

    private void evalExpr(String command) {
        EntryGrid e = getView().getControl("breakpoints");
        int[] rows = e.getSelectRows();
        if (rows.length != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。", "ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            String id = (String) getModel().getValue("breakpointid", rows[0]);
            // A null command means the expression is taken from the "expr" field; terminate passes
            // a fixed one instead.
            String expr = command != null ? command : D.s(getModel().getValue("expr"));
            ScriptDebugSignal.setExpr(id, expr);
            getView().showSuccessNotification(ResManager.loadKDString("表达式求值命令已发送，请稍候...", "ScriptDebuggerFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * Stops the progress bar as well, because onProgress calls enableDebug on every tick and would
     * otherwise claim the session again right after it was released.
     */
    private void disableDebug() {
        ScriptDebugCache.disableDebug();
        clearEntries();
        clearHtmlControls();
        getView().updateView("tabap");
        ProgressBar bar = getControl("progressor");
        bar.stop();
        getView().setEnable(Boolean.TRUE, new String[] { "btn_enable_debug" });
        getView().setEnable(Boolean.FALSE, new String[] { "btn_disable_debug" });
    }

    /**
     * Succeeds when nobody holds the session or the current user already does, so reopening the
     * form as the same user does not block itself; the message names the holder returned by
     * getDebugUser.
     */
    public static boolean enableDebug(AbstractFormPlugin form) {
        String debugUser = ScriptDebugCache.getDebugUserId();
        // another user is already debugging
        if (debugUser != null && !debugUser.equals(RequestContext.get().getUserId())) {
            FormOpener.showMessage(form, ResManager.loadKDString("脚本调试", "ScriptDebuggerFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("%s 正在调试，请稍后再试。", "ScriptDebuggerFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]), ScriptDebugCache.getDebugUser()));
            return false;
        }
        ScriptDebugCache.enableDebug();
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any property change, not only "ignore_logs", pushes the current "ignore_logs" value to
        // the cache.
        ScriptDebugCache.setLogsIgnored(D.x(getModel().getValue("ignore_logs")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getView().getControl("progressor");
        bar.addProgressListener(this);
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {

            @Override
            public void tabSelected(TabSelectEvent e) {
                // Switching tabs empties both panes, and opening the log tab also clears the log
                // grid's selection, so no row stays highlighted next to empty panes.
                clearHtmlControls();
                if ("tab_log".equals(e.getTabKey())) {
                    EntryGrid logsEntry = getView().getControl("logs");
                    logsEntry.selectRows(new int[0], 0);
                }
            }
        });

        EntryGrid logsEntry = getView().getControl("logs");
        logsEntry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent e) {
                int row = e.getRow();
                ScriptDebuggerFormPlugin form = ScriptDebuggerFormPlugin.this;
                // The full script and data come from the hidden tag columns and are escaped with
                // Xml.escape, so markup characters inside them display as text inside the pre
                // block.
                String script = (String) form.getModel().getValue("log_script_tag", row);
                ((Html) form.getView().getControl("script")).setConent(String.format("<pre>%s", ResManager.loadKDString("脚本：", "ScriptDebuggerFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0])) + "\r\n\r\n" + String.format("%s</pre>", Xml.escape(script)));
                String data = (String) form.getModel().getValue("log_data_tag", row);
                ((Html) form.getView().getControl("content")).setConent(String.format("<pre>%s", ResManager.loadKDString("数据：", "ScriptDebuggerFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0])) + "\r\n\r\n" + String.format("%s</pre>", Xml.escape(data)));
            }
        });

        EntryGrid breakpoints = getView().getControl("breakpoints");
        breakpoints.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent e) {
                ScriptDebuggerFormPlugin form = ScriptDebuggerFormPlugin.this;
                clearHtmlControls();
                String breakpointid = (String) form.getModel().getValue("breakpointid", e.getRow());
                // A row without a breakpoint id only clears the panes and leaves the editor as it
                // was.
                if (breakpointid != null) {
                    showBreakpointInfo(breakpointid);
                }
            }
        });
    }

    /**
     * Logs are refreshed before breakpoints on purpose: refreshLogs clears the HTML panes whenever
     * logs change, so an expression result written later by refreshBreakpoints survives the same
     * tick.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onProgress(ProgressEvent event) {
        // make sure debugging stays enabled
        ScriptDebugCache.enableDebug();

        // refresh debug logs
        refreshLogs();

        // refresh breakpoints
        refreshBreakpoints();
    }

    @SuppressWarnings("unchecked")
    private void refreshBreakpoints() {
        // The new timestamp is taken before the fetch, so a change made while the fetch runs is
        // picked up again on the next tick rather than skipped.
        long newTs = System.currentTimeMillis();
        long oldTs = D.l(this.getPageCache().get("bkpTs"));
        Collection<Map<String, Object>> breakpoints = ScriptDebugCache.getBreakpoints(oldTs);
        // A null result means nothing changed since oldTs; the stored timestamp is then kept, so
        // the next tick asks from the same point.
        if (breakpoints != null) {
            getPageCache().put("bkpTs", String.valueOf(newTs));
            showBreakpoints(breakpoints);
            // reload expression result if found
            refreshExprResult();
        }
    }

    @SuppressWarnings("unchecked")
    private void refreshLogs() {
        long newTs = System.currentTimeMillis();
        long oldTs = D.l(this.getPageCache().get("logsTs"));
        Collection<Map<String, Object>> logs = ScriptDebugCache.getDebugLogs(oldTs);
        // After the log rows are replaced, the panes are cleared, since the text they show may
        // belong to a row that no longer exists.
        if (logs != null) {
            getPageCache().put("logsTs", String.valueOf(newTs));
            showLogs(logs);
            clearHtmlControls();
        }
    }

    private void saveTimestamps() {
        // "0" makes the next poll ask for everything since time zero, which forces full lists into
        // both grids.
        this.getPageCache().put("logsTs", "0");
        this.getPageCache().put("bkpTs", "0");
    }

    private void refreshExprResult() {
        EntryGrid breakpointsEntry = getView().getControl("breakpoints");
        int[] rows = breakpointsEntry.getSelectRows();
        // The result is looked up by breakpoint id and the current text of "expr", so editing the
        // field after sending changes what is looked up; a missing result clears the panes.
        if (rows.length == 1) {
            String id = (String) getModel().getValue("breakpointid", rows[0]);
            String expr = D.s(getModel().getValue("expr"));
            if (expr != null) {
                String result = ScriptDebugCache.getExprResult(id, expr);
                if (result != null) {
                    ((Html) getView().getControl("content")).setConent(String.format("<pre>%s", ResManager.loadKDString("结果：", "ScriptDebuggerFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0])) + "\r\n\r\n" + String.format("%s</pre>", Xml.escape(result)));
                } else {
                    clearHtmlControls();
                }
            }
        }
    }

    private void clearScriptBreakpoints() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "set_script_data");
        // A fresh random id is sent with each command, together with a blank script and no
        // breakpoints.
        data.put("id", UUID.randomUUID().toString());
        data.put("script", "    ");
        data.put("breakpoints", Collections.emptyList());

        ((CustomControl) getControl("editor")).setData(data);
    }

    @SuppressWarnings("unchecked")
    private void showBreakpoints(Collection<Map<String, Object>> breakpoints) {
        // The selection is read before the rows are cleared, because clearing removes the rows it
        // points to.
        String breakpointId = getSelectedBreakpointId();
        String program = getSelectedProgram();
        String selectedBreakpointId = breakpointId;
        DynamicObjectCollection entries = getView().getModel().getDataEntity().getDynamicObjectCollection("breakpoints");
        entries.clear();
        int i = 0;
        int selected = -1;
        for (Map<String, Object> log : breakpoints) {
            DynamicObject entry = entries.addNew();
            entry.set("breakpoint_time", log.get("time"));
            entry.set("breakpoint_thread", log.get("thread"));
            entry.set("breakpoint_script", D.s(log.get("script_short")));
            entry.set("breakpoint_script_tag", log.get("script_long"));
            entry.set("breakpoint_line", log.get("line"));
            entry.set("breakpointid", log.get("id"));
            entry.set("program", log.get("program"));

            // An exact id match always wins, even over an earlier row of the same program.
            // Example: B2 of program P selected, new list [B3(P), B2(P)]: B3 first sets
            // selected=0, then B2 sets selected=1. If B2 is gone, B3 stays selected.
            if (Objects.equals(log.get("id"), breakpointId)) {
                selected = i;
                selectedBreakpointId = breakpointId;
            } else if (selected < 0 && Objects.equals(log.get("program"), program)) {
                selectedBreakpointId = D.s(log.get("id"));
                selected = i;
            }
            i++;
        }

        getView().getModel().getDataEntity(true).set("breakpoints", entries);
        getView().updateView("breakpoints");
        // Without any match the editor is reset to an empty script, so breakpoint lines from a
        // previous script are not left shown.
        if (selected > -1) {
            EntryGrid e = getView().getControl("breakpoints");
            e.selectRows(selected);
            showBreakpointInfo(selectedBreakpointId);
        } else {
            clearScriptBreakpoints();
        }
    }

    @SuppressWarnings("unchecked")
    private void showLogs(Collection<Map<String, Object>> logs) {
        DynamicObjectCollection entries = getView().getModel().getDataEntity().getDynamicObjectCollection("logs");
        entries.clear();
        for (Map<String, Object> log : logs) {
            DynamicObject entry = entries.addNew();
            entry.set("log_time", log.get("time"));
            entry.set("log_thread", log.get("thread"));
            entry.set("log_script", D.s(log.get("script_short")));
            entry.set("log_script_tag", log.get("script_long"));
            entry.set("log_script_line", log.get("line"));

            String data = D.s(log.get("data"));
            entry.set("log_data_tag", data);
            // The grid column shows the data cut down by StringUtil.trim with a limit of 50, while
            // the full text stays in "log_data_tag" for the row click handler.
            entry.set("log_data", StringUtil.trim(data, 50));
        }

        getView().getModel().getDataEntity(true).set("logs", entries);
        getView().updateView("logs");
    }

    private void clearHtmlControls() {
        ((Html) getView().getControl("script")).setConent("<pre></pre>");
        ((Html) getView().getControl("content")).setConent("<pre></pre>");
    }

    private void setButtonsEnabled() {
        // The two buttons are always set to opposite states. Only while the session is enabled is
        // the ignore-logs flag pushed and the progress bar started, which begins polling.
        boolean enabled = ScriptDebugCache.isDebugEnabled();
        getView().setEnable(Boolean.valueOf(!enabled), new String[] { "btn_enable_debug" });
        getView().setEnable(Boolean.valueOf(enabled), new String[] { "btn_disable_debug" });
        if (enabled) {
            ScriptDebugCache.setLogsIgnored(D.x(getModel().getValue("ignore_logs")));
            ProgressBar bar = getControl("progressor");
            bar.start();
        }
    }

    private void setScriptBreakpoints(Map<String, Object> info) {
        @SuppressWarnings("unchecked")
        List<?> breakpoints = (List<?>) info.get("breakpoints");
        @SuppressWarnings("unchecked")
        List<?> lines = (List<?>) info.get("lines");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "set_script_data");
        data.put("id", UUID.randomUUID().toString());
        // The script lines from the cache are joined with CRLF into the editor text, and the
        // breakpoint list is passed on as it is, with a fresh command id for each update.
        data.put("script", StringUtil.join(lines, "\r\n"));
        data.put("breakpoints", breakpoints);
        ((CustomControl) getControl("editor")).setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        // These events come from the editor control with the line number as argument; attach sends
        // true and detach sends false, and without exactly one selected breakpoint the event is
        // ignored.
        if ("attach_breakpoint".equals(event) || "detach_breakpoint".equals(event)) {
            String breakpointId = getSelectedBreakpointId();
            if (breakpointId != null) {
                int line = D.i(e.getEventArgs());
                ScriptDebugSignal.setBreakpoint(breakpointId, line, "attach_breakpoint".equals(event));
            }
        }
    }

    /**
     * Returns null unless exactly one row is selected, which callers treat as no selection.
     */
    private String getSelectedBreakpointId() {
        EntryGrid breakpointsEntry = getView().getControl("breakpoints");
        int[] rows = breakpointsEntry.getSelectRows();
        if (rows.length == 1) {
            return (String) getModel().getValue("breakpointid", rows[0]);
        }
        return null;
    }

    private String getSelectedProgram() {
        EntryGrid breakpointsEntry = getView().getControl("breakpoints");
        int[] rows = breakpointsEntry.getSelectRows();
        if (rows.length == 1) {
            return (String) getModel().getValue("program", rows[0]);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void showBreakpointInfo(String breakpointid) {
        Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakpointid);
        // When the cache has no info for the id, the editor is reset instead of keeping a stale
        // script.
        if (info != null) {
            setScriptBreakpoints(info);
        } else {
            clearScriptBreakpoints();
        }
    }
}
