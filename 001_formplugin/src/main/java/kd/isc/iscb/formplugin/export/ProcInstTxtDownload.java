/*
 * Builds a zip in memory with one UTF-8 text entry per process instance, stores it as a temporary
 * file and returns that file's URL. Each entry holds the pretty-printed JSON map from buildLog, a
 * blank line, and then that instance's log rows ordered by id, one line each as time, level, title
 * and message.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 流程实例的日志导出为 zip：每个实例一个文本文件（实例编号.txt），内容为实例的信息与变量（JSON），其后是流程日志
 */
public class ProcInstTxtDownload extends AbstractPrcoInstDownload {
	private final List<Object> ids;

	public ProcInstTxtDownload(List<Object> ids) {
		this.ids = ids;
	}

	/** 生成文件，返回其下载地址 */
	public String download() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is closed by try-with-resources before the bytes are read below, so the archive
		// is complete when it is saved; any IOException is rethrown as IscBizException.
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			for (Object id : ids) {
				Map<String, Object> log = buildLog(id);
				StringBuilder sb = new StringBuilder(Json.toString(log, true)).append("\n\n");
				for (DynamicObject row : QueryServiceHelper.query("isc_sf_proc_log", "created_time,level,title,message",
						new QFilter[] { new QFilter("proc_inst", "=", D.l(id)) }, "id")) {
					sb.append(D.s(row.get("created_time"))).append(' ').append(row.get("level")).append(' ').append(row.get("title"))
							.append(": ").append(row.get("message")).append('\n');
				}
				// The entry name comes from proc_number in the built log, and ZipOutputStream
				// rejects a second entry with the same name by throwing, so two instances with
				// equal numbers abort the whole export.
				zip.putNextEntry(new ZipEntry(log.get("proc_number") + ".txt"));
				zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		// The file name carries the current time in the yyyyMMddHHmmss pattern.
		String name = "proc_inst_logs_" + D.format(new Date(), "yyyyMMddHHmmss") + ".zip";
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(bytes.toByteArray()), 600);
	}
}
