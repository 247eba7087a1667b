// Stand-in for the host platform's URL service (kd.bos): the address of this machine's web context.
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("isc.domain.url", "http://localhost:8080/ierp");
	}
}
