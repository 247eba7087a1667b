/*
 * Imports JSON resource files found on the class path under one directory. In each file every
 * item's data gets preset set to "1", and the file's items are imported together through
 * ImportDynamicObject.innerImport. Files go in name order, progress is reported after each file,
 * and DatabaseType.resetEnvironment runs once at the end.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 导入随程序发布的预置资源：类路径下 path 目录中的资源文件，预置的数据标为 preset
 */
public class JarResourceImportJob extends AbstractJob {
	private final String path;

	/** 同一目录的导入同时只有一个 */
	public JarResourceImportJob(String title, String path) {
		// The owner id comes from ownerOf(path), so a job for the same directory shares its owner;
		// path is the only parameter, and Factory reads it back.
		super(Factory.class, title, ownerOf(path), Collections.<String, Object>singletonMap("path", path));
		this.path = path;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run(JobContext ctx) throws IOException {
		List<String> files = listFiles();
		for (int i = 0; i < files.size(); i++) {
			List<String> contents = new ArrayList<String>();
			try (InputStream in = JarResourceImportJob.class.getClassLoader().getResourceAsStream(path + '/' + files.get(i))) {
				for (Object res : (List<Object>) Json.toObject(NetUtil.readText(in))) {
					((Map<String, Object>) ((Map<String, Object>) res).get("data")).put("preset", "1");
					contents.add(Json.toString(res));
				}
			}
			ImportDynamicObject.innerImport(contents);
			// Whole percent by integer division: with 3 files this reports 33, 66, then 100.
			ctx.setProgress((i + 1) * 100 / files.size());
		}
		DatabaseType.resetEnvironment();
	}

	/** 目录中的文件名：目录在文件系统或 jar 中 */
	private List<String> listFiles() throws IOException {
		List<String> files = new ArrayList<String>();
		URL url = JarResourceImportJob.class.getClassLoader().getResource(path);
		// A missing directory gives an empty list, so run imports nothing and only resets the
		// environment.
		if (url == null) {
			return files;
		} else if ("jar".equals(url.getProtocol())) {
			JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				// Keeps file entries under the directory with its prefix removed: path "res" and
				// entry "res/a.json" give "a.json", and deeper entries keep their subfolder part.
				if (name.startsWith(path + '/') && !name.endsWith("/")) {
					files.add(name.substring(path.length() + 1));
				}
			}
		} else {
			String[] names = new File(url.getPath()).list();
			// list returns null when the path is not a readable directory, and that case becomes
			// an empty list.
			Collections.addAll(files, names == null ? new String[0] : names);
		}
		Collections.sort(files);
		return files;
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			super(null, info -> new JarResourceImportJob(info.getTitle(), D.s(info.getParams().get("path"))));
		}
	}
}
