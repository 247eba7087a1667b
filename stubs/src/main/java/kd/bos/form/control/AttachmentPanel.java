// Stand-in for the host platform's attachment panel (kd.bos): a control of a form's layout that holds
// the files attached to the form's row. A file the user uploads (runner: upload) is kept as a
// temporary file (kd.bos.cache.TempFileCache) under its URL; saving the bill binds the panel's files to
// its row (kd.bos.servicehelper.AttachmentServiceHelper), and the bill opened again shows them.
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
	private List<Map<String, Object>> attachments;
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	/** The files of the panel: name, url, size, uid; those bound to the form's row when it has one. */
	public List<Map<String, Object>> getAttachmentData() {
		if (attachments == null) {
			attachments = new ArrayList<>();
			Object pk = view == null ? null : view.getModel().getDataEntity().getPkValue();
			if (pk != null && !"0".equals(String.valueOf(pk))) {
				attachments.addAll(AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key));
			}
		}
		return attachments;
	}

	/** The user uploads a local file: it becomes a temporary file; the listeners are told. */
	public void upload(Path file) {
		String url;
		try (InputStream in = Files.newInputStream(file)) {
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getFileName().toString(), in, 7200);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("uid", "rc-upload-" + System.nanoTime());
		a.put("name", file.getFileName().toString());
		a.put("url", url);
		try {
			a.put("size", Files.size(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		getAttachmentData().add(a);
		record("attachments", names());
		UploadEvent e = new UploadEvent(this, new Object[] { url }, key);
		for (UploadListener l : new ArrayList<>(uploadListeners)) {
			l.upload(e);
		}
		for (UploadListener l : new ArrayList<>(uploadListeners)) {
			l.afterUpload(e);
		}
	}

	/** The host binds the panel's files to the row just saved. */
	public void bindTo(Object pk) {
		if (attachments != null) {
			AttachmentServiceHelper.save(view.getEntityId(), pk, key, attachments);
		}
	}

	private List<Object> names() {
		List<Object> names = new ArrayList<>();
		for (Map<String, Object> a : attachments) {
			names.add(a.get("name"));
		}
		return names;
	}
}
