package kd.isc.iscb.platform.core.connector.self;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 当前账套实体的附件面板标识（实体表单上的附件面板），按实体缓存。在开发平台给实体增加附件面板后，重置缓存，同步集成对象才能取到
 */
public class AttachmentUtil {
	private static final Map<String, List<String>> PANELS = new ConcurrentHashMap<String, List<String>>();

	public static List<String> getAttachmentPanels(String entity) {
		List<String> panels = PANELS.get(entity);
		if (panels == null) {
			panels = new ArrayList<String>();
			for (Control c : FormMetadataCache.getRootControl(entity).getItems()) {
				if (c instanceof AttachmentPanel) {
					panels.add(c.getKey());
				}
			}
			PANELS.put(entity, panels);
		}
		return panels;
	}

	/**
	 * 记下写入目标系统的附件（isc_attachment_temp，id 由附件在目标系统中的标识得来）：名称、类型、地址、字节数、
	 * 上传者与说明，绑定附件到单据时取用
	 */
	public static void saveTempAttachmentDetail(long id, String name, String type, String url, int bytes, String uid, String description) {
		DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("isc_attachment_temp");
		temp.set("id", id);
		temp.set("name", name);
		temp.set("type", type);
		temp.set("url", url);
		temp.set("bytes", bytes);
		temp.set("uid", uid);
		temp.set("description", description);
		temp.set("createtime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { temp });
	}

	public static void resetCache() {
		PANELS.clear();
	}
}
