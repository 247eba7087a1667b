// Stand-in for the host platform's operation service plug-in (kd.bos): a plug-in of an entity's
// operations on the server, named in the entity definition ("opPlugins"); the operation service
// (kd.bos.servicehelper.operation.OperationServiceHelper) tells it before and after the data work of
// each operation on the entity's rows. Each callback is empty unless a plug-in overrides it.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
