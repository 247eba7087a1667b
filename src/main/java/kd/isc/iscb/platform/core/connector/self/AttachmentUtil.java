/*
 * Finds and caches the keys of attachment panels on each entity's form, and carries attachment
 * bytes from a write to a later bind. A writer buffers the bytes, and on close it stores them as a
 * temporary file and records a row in isc_attachment_temp whose generated id becomes the
 * attachment id. bind later reads those rows by id and saves them as the files of a panel on one
 * record. The panel cache lasts until resetCache.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.id.IDService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractOutputStream;

/**
 * 当前账套实体的附件面板标识（实体表单上的附件面板），按实体缓存。在开发平台给实体增加附件面板后，重置缓存，同步集成对象才能取到
 */
public class AttachmentUtil {
	/**
	 * Keyed by entity number; the cached list is handed out directly and shared by all callers.
	 */
	private static final Map<String, List<String>> PANELS = new ConcurrentHashMap<String, List<String>>();

	public static List<String> getAttachmentPanels(String entity) {
		List<String> panels = PANELS.get(entity);
		if (panels == null) {
			panels = new ArrayList<String>();
			collectPanels(FormMetadataCache.getRootControl(entity).getItems(), panels);
			PANELS.put(entity, panels);
		}
		return panels;
	}

	/**
	 * Walks the control tree depth first: an AttachmentPanel is collected and not searched
	 * further, and any other Container is searched, so panel keys come in item order.
	 */
	private static void collectPanels(Iterable<? extends Control> items, List<String> panels) {
		for (Control c : items) {
			if (c instanceof AttachmentPanel) {
				panels.add(c.getKey());
			} else if (c instanceof Container) {
				collectPanels(((Container) c).getItems(), panels);
			}
		}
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

	/** 写入本平台的附件：关闭时存为临时文件并记下（isc_attachment_temp），其 id 为附件的标识；出错标记后不存 */
	public static AbstractOutputStream newWriter(final Map<String, Object> fileInfo) {
		return new AbstractOutputStream() {
			private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			private String id;
			private boolean error;

			@Override
			public void write(int b) {
				bytes.write(b);
			}

			@Override
			public void markError() {
				error = true;
			}

			@Override
			public String getAttachmentId() {
				return id;
			}

			@Override
			public void close() {
				// After a successful close, id is set, so later close calls return without saving
				// again; after markError nothing is saved and getAttachmentId stays null.
				if (error || id != null) {
					return;
				}
				String name = D.s(fileInfo.get("name"));
				String type = D.s(fileInfo.get("type"));
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName(name, type),
						new ByteArrayInputStream(bytes.toByteArray()), 7200);
				long key = IDService.get().genLongId();
				// The recorded size is the buffered byte count; no uploader or description is
				// known here.
				saveTempAttachmentDetail(key, name, type, url, bytes.size(), null, null);
				id = String.valueOf(key);
			}
		};
	}

	/** 附件面板的附件改为这些写入的附件（其标识的列表） */
	public static void bind(String entity, Object pk, String panel, Object attachIds) {
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		// A collection is taken item by item and any other value as a single id; null ids and ids
		// with no temp row are skipped, so the panel may be saved with an empty list.
		for (Object id : attachIds instanceof Collection ? (Collection<?>) attachIds : Collections.singletonList(attachIds)) {
			DynamicObject temp = id == null ? null : BusinessDataServiceHelper.loadSingle(D.l(id), "isc_attachment_temp");
			if (temp != null) {
				Map<String, Object> file = new HashMap<String, Object>();
				file.put("uid", D.s(id));
				file.put("name", fileName(temp.getString("name"), temp.getString("type")));
				file.put("url", temp.getString("url"));
				file.put("size", temp.getLong("bytes"));
				files.add(file);
			}
		}
		AttachmentServiceHelper.save(entity, pk, panel, files);
	}

	/**
	 * Appends the type as an extension when there is one: name a with type pdf gives a.pdf.
	 */
	private static String fileName(String name, String type) {
		return type == null ? name : name + '.' + type;
	}

	public static void resetCache() {
		PANELS.clear();
	}
}
