/*
 * Shows a read-only text dialog. On creation it copies the caller's "content" custom parameter
 * into the model field of the same name and puts the view in view status. The "copy_local"
 * operation sends that field's value to the client as a "copyLocal" action with the payload shape
 * {data: {content: value}}.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TextContentDialogFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		// The custom params may be null or may lack "content". In that case the field keeps its
		// default value, but the view still switches to view status below.
		if(params != null){
			Object content =  params.get("content");
			if(content != null){
				this.getModel().setValue("content", content);
			}
		}
		this.getView().setStatus(OperationStatus.VIEW);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Runs after the operation finishes; any other operation key is ignored.
		if("copy_local".equals(args.getOperateKey())){
			Map<String, Object> content  = new HashMap<String, Object>();
			content.put("content", this.getModel().getValue("content"));
			Map<String, Object> map  = new HashMap<String, Object>();
			map.put("data", content);

			// The action goes out through the view's client proxy service. The nested map gives
			// the client payload the data.content shape.
			final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			proxy.addAction("copyLocal", map);
		}
	}

}
