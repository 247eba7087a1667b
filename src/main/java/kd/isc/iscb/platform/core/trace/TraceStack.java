/*
 * Keeps a per-thread stack of frames so nested calls can see the trace id and caller of the call
 * around them. trace reuses the enclosing id or starts a new one, and run takes the id from an
 * object's id. Both go through exec, which pushes a frame, runs the task, pops the frame and, when
 * tracing is enabled, logs one line.
 */
package kd.isc.iscb.platform.core.trace;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 当前线程的跟踪栈：每次跟踪调用在一个跟踪号下执行，嵌套调用沿用外层的跟踪号；
 * 对象的跟踪号由对象 id 得出，对象的重做因此归入同一跟踪。
 * 启用跟踪（系统属性 isc.trace.enabled）时，每一层记录发起方、类型、跟踪号、耗时和错误。
 */
public class TraceStack {
	private static final Log LOG = LogFactory.getLog(TraceStack.class);

	/**
	 * Each thread gets its own deque, so frames from different threads never mix.
	 */
	private static final ThreadLocal<Deque<Frame>> FRAMES = new ThreadLocal<Deque<Frame>>() {
		@Override
		protected Deque<Frame> initialValue() {
			return new ArrayDeque<Frame>();
		}
	};

	public static boolean isTraceEnabled() {
		return D.x(System.getProperty("isc.trace.enabled"));
	}

	public static String getTraceId(long id) {
		// Hex form of the id, e.g. 255 becomes ff.
		return Long.toHexString(id);
	}

	private static String getCurrentTraceId() {
		Frame f = FRAMES.get().peek();
		return f == null ? null : f.traceId;
	}

	/** 在当前跟踪中执行；线程尚未跟踪时开始新的跟踪 */
	public static Object trace(Caller caller, TraceTask task) {
		String traceId = getCurrentTraceId();
		if (traceId == null) {
			// This is the outermost call on the thread, so a freshly generated id is used.
			traceId = getTraceId(IDService.get().genLongId());
		}
		return exec(new Frame(caller, null, traceId), task);
	}

	/** 在指定的跟踪中执行 */
	public static Object trace(Caller caller, String traceId, TraceTask task) {
		return exec(new Frame(caller, null, traceId), task);
	}

	/** 对对象执行操作，归入该对象的跟踪 */
	public static Object run(TraceType type, DynamicObject obj, TraceTask task) {
		Frame outer = FRAMES.get().peek();
		// The caller is taken from the enclosing frame; if there is none, Front is used.
		Caller caller = outer == null ? Caller.Front : outer.caller;
		// The trace id always comes from the object's id, even inside another trace.
		return exec(new Frame(caller, type, getTraceId(D.l(obj.get("id")))), task);
	}

	private static Object exec(Frame f, TraceTask task) {
		Deque<Frame> frames = FRAMES.get();
		frames.push(f);
		long start = System.currentTimeMillis();
		Throwable error = null;
		try {
			return task.invoke();
		} catch (RuntimeException | Error e) {
			error = e;
			throw e;
		} catch (Exception e) {
			error = e;
			throw D.e(e);
		} finally {
			// Popping in finally keeps the stack balanced when the task fails.
			frames.pop();
			// The property is read on every exit, so a change applies to the next finished call.
			// Depth is counted after the pop, so the outermost frame logs depth=1.
			if (isTraceEnabled()) {
				LOG.info("trace " + f.traceId + " " + f.caller + (f.type == null ? "" : " " + f.type) + " depth="
						+ (frames.size() + 1) + " time=" + (System.currentTimeMillis() - start) + "ms"
						+ (error == null ? "" : " error=" + error));
			}
		}
	}

	private static class Frame {
		final Caller caller;
		final TraceType type;
		final String traceId;

		Frame(Caller caller, TraceType type, String traceId) {
			this.caller = caller;
			this.type = type;
			this.traceId = traceId;
		}
	}
}
