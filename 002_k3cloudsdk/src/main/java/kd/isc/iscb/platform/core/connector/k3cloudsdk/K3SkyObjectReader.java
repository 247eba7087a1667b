/*
 * Reads bills one at a time from a fixed list of ids. Each read takes the next id, fetches the
 * bill and the entity metadata through QueryCloudData, maps the fields named in requires, and adds
 * the attachment list when file copy is requested. read returns null once the ids run out.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;
import kd.isc.iscb.util.io.ObjectReader;

public class K3SkyObjectReader implements ObjectReader<Map<String, Object>> {

	private K3SkyWebApiContext ctx;
	
	private Map<String, Object> requires;
	
	private Iterator<Object> id;
	
	private String entity;
	
	private int count;

	public K3SkyObjectReader(K3SkyWebApiContext ctx, Map<String, Object> requires, List<Object> ids, String entity) {
		this.ctx = ctx;
		// Adds id to the caller's own requires map, so the bill id is among the requested fields.
		requires.put("id", 1);
		this.requires = requires;
		this.id = ids.iterator();
		this.entity = entity;
		// The total is fixed at construction from the size of the id list, however many bills have
		// been read.
		this.count = ids.size();
	}

	public int getTotalCount() {
		return count;
	}
	
	@Override
	public Map<String, Object> read() {
		try {
			if (!id.hasNext()) {
				return null;
			}
			Object billId = id.next();
			//获取单据数据
			Map<String, Object> billInfo = QueryCloudData.getBillInfo(ctx, billId, entity);
			//获取实体元数据
			DynamicObjectCollection entityMeta = QueryCloudData.getEntityMeta(ctx, entity);
			//解析字段数据
			Map<String, Object> sourceBill = QueryCloudData.getSrcData(ctx, billInfo, entityMeta, requires);
			// Only the presence of this key matters, not its value.
			if (requires.containsKey("$supports_file_copy")) {
				List<Map<String, Object>> attachmentList = K3SkyAttachmentUtil.getAttachmentList(ctx, billId, entity);
				sourceBill.put("$file_list",attachmentList);
			}
			sourceBill.put("$keyMapping", Collections.emptyMap());
			return sourceBill;
		} catch (Exception e) {
			// Every failure, including one from the metadata or attachment lookups, is wrapped
			// with the reader-failure message.
			throw K3SkyError.K3CLOUD_READER_FAILURE.wrap(e);
		}
	}

	@Override
	public void close() {
	}
}
