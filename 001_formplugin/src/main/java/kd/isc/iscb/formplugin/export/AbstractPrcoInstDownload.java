/*
 * Builds an export log for one process instance. It loads the instance's flow runtime by id and
 * sorts the current value of each flow variable into input, output or other maps. The sorting uses
 * the is_input and is_output flags in the variable's "define" attribute. The log also records the
 * instance number, flow number and name, the context summary, and the localized state text.
 */
package kd.isc.iscb.formplugin.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;

public class AbstractPrcoInstDownload {

    /**
     * Constant names must match the stored state strings exactly, because buildLog resolves them
     * with valueOf; an unknown state string throws IllegalArgumentException.
     */
    static enum ProInstState {
        Created(new MultiLangEnumBridge("新建", "AbstractPrcoInstDownload_0", "isc-iscb-platform-formplugin")),
        Waiting(new MultiLangEnumBridge("等待中", "AbstractPrcoInstDownload_1", "isc-iscb-platform-formplugin")),
        Running(new MultiLangEnumBridge("执行中", "AbstractPrcoInstDownload_2", "isc-iscb-platform-formplugin")),
        Failed(new MultiLangEnumBridge("已失败", "AbstractPrcoInstDownload_3", "isc-iscb-platform-formplugin")),
        Complete(new MultiLangEnumBridge("已结束", "AbstractPrcoInstDownload_4", "isc-iscb-platform-formplugin")),
        Terminated(new MultiLangEnumBridge("已撤销", "AbstractPrcoInstDownload_5", "isc-iscb-platform-formplugin")),
        Ignored(new MultiLangEnumBridge("已忽略", "AbstractPrcoInstDownload_6", "isc-iscb-platform-formplugin")),
        Interrupted(new MultiLangEnumBridge("已中断", "AbstractPrcoInstDownload_7", "isc-iscb-platform-formplugin"));

        private final MultiLangEnumBridge desc;

        ProInstState(MultiLangEnumBridge desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * Values are read from the runtime by the variable's own name, not by the map key. A variable
     * flagged both input and output lands in both maps. Only variables with neither flag go to
     * "other". The maps keep the order in which the flow returns its variables.
     */
    protected static void buildVars(FlowRuntime flowRuntime, Map<String, ? extends Variable> variables,
                                    Map<String, Object> input, Map<String, Object> output, Map<String, Object> other) {
        for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
            String name = entry.getValue().getName();
            Object value = flowRuntime.get(name);
            Variable variable = entry.getValue();
            // Every variable is expected to carry a "define" attribute map, since its flags are
            // read without a null check.
            Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
            boolean isInput = D.x(varDefine.get("is_input"));
            boolean isOutput = D.x(varDefine.get("is_output"));
            if (isInput) {
                input.put(name, value);
            }
            if (isOutput) {
                output.put(name, value);
            }

            if (!(isInput || isOutput)) {
                other.put(name, value);
            }
        }
    }

    protected Map<String, Object> buildLog(Object id) {
        FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(D.l(id));
        Flow flow = flowRuntime.getFlow();
        DynamicObject inst = ProcessRuntime.getProcessObj(flowRuntime);
        Map<String, ? extends Variable> variables = flow.getVariables();

        Map<String, Object> input = new LinkedHashMap<>();
        Map<String, Object> output = new LinkedHashMap<>();
        Map<String, Object> other = new LinkedHashMap<>();
        // The three maps are linked maps, so the exported log lists variables in the flow's own
        // order.
        buildVars(flowRuntime, variables, input, output, other);

        Map<String, Object> log = new LinkedHashMap<>();
        log.put("proc_id", id);
        log.put("proc_number", inst.getString("number")); // 流程编号
        log.put("flow_number", inst.getString("flow.number")); // 流程号
        log.put("flow_name", inst.getString("flow.name")); // 流程名称
        log.put("flow_digest", inst.getString("context")); // 流程摘要
        // The stored state code is replaced by its translated description, for example "Running"
        // becomes the text loaded for AbstractPrcoInstDownload_2.
        log.put("proc_state", ProInstState.valueOf(inst.getString("state")).getDesc()); // 流程实例状态

        log.put("input", input);
        log.put("output", output);
        log.put("other", other);
        return log;
    }
}
