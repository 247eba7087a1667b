// Stand-in for the host platform's temporary file service (kd.bos): a file saved here is kept under
// target/tempfiles (setting isc.tempfile.dir) under the download URL it is given, and read back by that URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.url.UrlService;

public class TempFileCache {
	private static final Path DIR = Paths.get(System.getProperty("isc.tempfile.dir", "target/tempfiles"));
	private static final String PREFIX = "/tempfile/download.do?id=";

	/** Saves the file and answers its download URL (the file is kept; timeout is not enforced here). */
	public String saveAsUrl(String name, InputStream in, int timeout) {
		String id = UUID.randomUUID().toString();
		try {
			Path dir = Files.createDirectories(DIR.resolve(id));
			Files.copy(in, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return UrlService.getDomainContextUrl() + PREFIX + id + "&name=" + name;
	}

	/** The content of the file saved under this download URL. */
	public InputStream getInputStream(String url) {
		int at = url.indexOf(PREFIX);
		int amp = url.indexOf("&name=");
		if (at < 0 || amp < at) {
			throw new IllegalArgumentException("not a temporary file: " + url);
		}
		try {
			return Files.newInputStream(DIR.resolve(url.substring(at + PREFIX.length(), amp)).resolve(url.substring(amp + 6)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
