// Stand-in for the host platform's request context creator (kd.bos): sets the context the current
// thread runs for (as the host does when it takes a message from its queue).
package kd.bos.context;

public class RequestContextCreator {
	public static void restoreForMQ(RequestContext context) {
		RequestContext.set(context);
	}
}
