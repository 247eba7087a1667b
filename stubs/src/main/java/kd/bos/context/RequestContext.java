// Stand-in for the host platform's request context (kd.bos): the user a request runs for. One fixed
// user of one tenant and data centre, unless a thread is set to run for another user (as the host
// does for each request).
package kd.bos.context;

public class RequestContext {
	private static final RequestContext DEFAULT = new RequestContext("1", "administrator");
	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

	private final String userId;
	private final String userName;

	public RequestContext(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public static RequestContext get() {
		RequestContext c = CURRENT.get();
		return c == null ? DEFAULT : c;
	}

	public static void set(RequestContext context) {
		CURRENT.set(context);
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getTenantId() {
		return "isc";
	}

	public String getAccountId() {
		return "isc_dc";
	}
}
