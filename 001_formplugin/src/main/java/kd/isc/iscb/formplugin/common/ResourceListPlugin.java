/*
 * Both history operations open the isc_res_history list filtered by resid equal to the selected
 * row id, and do nothing when no id is selected. show_history2 also passes hidden_restore "true",
 * which RecycleResourceListPlugin reads to hide its restore control.
 */
package kd.isc.iscb.formplugin.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class ResourceListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if ("show_history".equals(args.getOperateKey())) {
            Object id = FormOpener.getSelectedId(this, args);
            if (id != null) {
                FormOpener.showList(this, "isc_res_history", "resid", id);
            }
        }

        if ("show_history2".equals(args.getOperateKey())) {
            Object id = FormOpener.getSelectedId(this, args);
            if (id != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("hidden_restore", "true");
                FormOpener.showListWithParam(this, "isc_res_history", "resid", id, map);
            }
        }
    }
}
