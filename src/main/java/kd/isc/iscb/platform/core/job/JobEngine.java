package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.startjob.ServerInstanceUtil;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 作业引擎：作业记录在 isc_job_inst（t_isc_job_inst），在后台线程池中运行，
 * 状态、进度、开始/结束时间和错误堆栈写回记录。
 * <pre>
 * CREATED   计划在 plan_time 执行          READY     到期，等待分派
 * WAITING   已分派，等待空闲线程            RUNNING   运行中
 * COMPLETED 完成   FAILED 失败（error_tag 为堆栈）   CANCELLED 已取消
 * </pre>
 * 调度线程每隔几秒把到期的作业分派到线程池；notify 立即分派。
 */
public class JobEngine {
	private static final Log LOG = LogFactory.getLog(JobEngine.class);

	public static final String CREATED = "CREATED";
	public static final String READY = "READY";
	public static final String WAITING = "WAITING";
	public static final String RUNNING = "RUNNING";
	public static final String COMPLETED = "COMPLETED";
	public static final String FAILED = "FAILED";
	public static final String CANCELLED = "CANCELLED";

	private static final String TABLE = "t_isc_job_inst";
	private static final String COLUMNS = "fid,ftype,fname,fjob_owner,fstate,fparams_tag";
	private static final long POLL_MILLIS = 5000L;
	/** 本节点（主机名）：分派的作业记在其下，重启时只恢复它的作业 */
	private static final String NODE = ServerInstanceUtil.getHostName();

	/** 本节点提交、尚未开始运行的作业对象 */
	private static final Map<Long, Job> SUBMITTED = new ConcurrentHashMap<Long, Job>();
	/** 本节点运行中的作业 */
	/** 提交者所执行的资源有方案许可的作业：作业打开的连接同样服务于该资源 */
	private static final Set<Long> LICENSED = ConcurrentHashMap.newKeySet();
	private static final Map<Long, JobContext> RUNNING_JOBS = new ConcurrentHashMap<Long, JobContext>();
	private static final Map<String, JobFactory> FACTORIES = new ConcurrentHashMap<String, JobFactory>();

	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(
			Integer.getInteger("isc.job.threads", 4), TaskManager.threads("isc-job-"));
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
			TaskManager.threads("isc-job-scheduler-"));

	static {
		try {
			recover();
		} catch (RuntimeException e) {
			LOG.error("job recovery failed", e);
		}
		SCHEDULER.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					JobEngine.notify(System.currentTimeMillis());
				} catch (Throwable e) {
					LOG.error("job scheduler failed", e);
				}
			}
		}, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
	}

	/** 提交作业，立即执行；返回作业记录 id */
	public static long submit(Job job) {
		return submit(job, System.currentTimeMillis());
	}

	/** 提交作业，计划在 planTime（毫秒）执行；返回作业记录 id */
	public static long submit(Job job, long planTime) {
		long id = IDService.get().genLongId();
		long now = System.currentTimeMillis();
		String state = planTime <= now ? READY : CREATED;
		Map<String, Object> params = job.getParams();
		SUBMITTED.put(id, job);
		if (ConnectionManager.isResLicensed()) {
			LICENSED.add(id);
		}
		try {
			update("insert into " + TABLE
					+ " (fid,fnumber,ftype,fname,fjob_owner,fstate,fprogress,fplan_time,fcreate_time,fparams_tag)"
					+ " values (?,?,?,?,?,?,0,?,?,?)",
					values(id, String.valueOf(id), job.getType(), StringUtil.trim(job.getTitle(), 200), job.getOwnerId(),
							state, new Timestamp(planTime), new Timestamp(now),
							params == null ? null : Json.toString(params)),
					types(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR,
							Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR));
		} catch (RuntimeException e) {
			SUBMITTED.remove(id);
			LICENSED.remove(id);
			throw e;
		}
		if (READY.equals(state)) {
			dispatch(id);
		}
		return id;
	}

	/** 立即执行计划中或待分派的作业 */
	public static void startImmediately(long id) {
		int n = update("update " + TABLE + " set fstate=?, fplan_time=? where fid=? and fstate in (?,?)",
				values(READY, now(), id, CREATED, READY),
				types(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.VARCHAR));
		if (n > 0) {
			dispatch(id);
		}
	}

	/** 取消作业：未运行的直接取消，运行中的发出取消信号，作业结束时记为已取消 */
	public static void cancel(long id) {
		int n = update("update " + TABLE + " set fstate=?, fend_time=? where fid=? and fstate in (?,?,?)",
				values(CANCELLED, now(), id, CREATED, READY, WAITING),
				types(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
		if (n > 0) {
			SUBMITTED.remove(id);
			LICENSED.remove(id);
			return;
		}
		JobContext ctx = RUNNING_JOBS.get(id);
		if (ctx != null) {
			ctx.cancel();
		}
	}

	/** 失败的作业重新置为待分派（由工厂重建后运行）；不是失败状态时返回 false */
	public static boolean resetFailedJob(long id) {
		int n = update("update " + TABLE + " set fstate=?, fprogress=0, fplan_time=?, fstart_time=null,"
				+ " fend_time=null, ferror_tag=null where fid=? and fstate=?",
				values(READY, now(), id, FAILED), types(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
		return n > 0;
	}

	/** 唤醒调度：计划时间不晚于 now 的作业置为待分派，待分派的作业分派到线程池 */
	public static void notify(long now) {
		update("update " + TABLE + " set fstate=? where fstate=? and fplan_time<=?", values(READY, CREATED,
				new Timestamp(now)), types(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP));
		List<DataRow> rows = query("select fid from " + TABLE + " where fstate=? order by fplan_time, fid",
				values(READY), types(Types.VARCHAR));
		for (DataRow row : rows) {
			dispatch(D.l(row.get("fid")));
		}
	}

	/** 作业类型（工厂类名）的工厂，没有时为 null */
	public static JobFactory findFactory(String type) {
		if (D.s(type) == null) {
			return null;
		}
		JobFactory factory = FACTORIES.get(type);
		if (factory == null) {
			try {
				Class<?> c = Class.forName(type);
				if (!JobFactory.class.isAssignableFrom(c)) {
					return null;
				}
				factory = (JobFactory) c.newInstance();
			} catch (ClassNotFoundException e) {
				return null;
			} catch (ReflectiveOperationException e) {
				throw D.e(e);
			}
			FACTORIES.put(type, factory);
		}
		return factory;
	}

	/** 所属对象未结束的作业（待分派、等待、运行中），最新的在前 */
	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		return load("fjob_owner=? and fstate in (?,?,?) order by fid desc", values(ownerId, READY, WAITING, RUNNING),
				types(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
	}

	/** 所属对象的全部作业，最新的在前 */
	public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		return load("fjob_owner=? order by fid desc", values(ownerId), types(Types.BIGINT));
	}

	/** 所属对象计划中的作业，最早执行的在前 */
	public static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
		return load("fjob_owner=? and fstate=? order by fplan_time, fid", values(ownerId, CREATED),
				types(Types.BIGINT, Types.VARCHAR));
	}

	/** 本节点运行中作业的线程堆栈，作业不在本节点运行时为 null */
	public static String getStackTrace(long id) {
		JobContext ctx = RUNNING_JOBS.get(id);
		if (ctx == null) {
			return null;
		}
		Thread t = ctx.getThread();
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n');
		for (StackTraceElement e : t.getStackTrace()) {
			sb.append("\tat ").append(e).append('\n');
		}
		return sb.toString();
	}

	static void setProgress(long id, int progress) {
		update("update " + TABLE + " set fprogress=? where fid=? and fstate=?",
				values(Math.max(0, Math.min(100, progress)), id, RUNNING),
				types(Types.INTEGER, Types.BIGINT, Types.VARCHAR));
	}

	private static void dispatch(final long id) {
		int n = update("update " + TABLE + " set fstate=?, fnode=? where fid=? and fstate=?", values(WAITING, NODE, id, READY),
				types(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
		if (n == 0) {
			return;
		}
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				execute(id);
			}
		});
	}

	private static void execute(long id) {
		int n = update("update " + TABLE + " set fstate=?, fprogress=0, fstart_time=?, fend_time=null,"
				+ " ferror_tag=null where fid=? and fstate=?", values(RUNNING, now(), id, WAITING),
				types(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
		if (n == 0) {
			SUBMITTED.remove(id);
			LICENSED.remove(id);
			return;
		}
		JobContext ctx = new JobContext(id, Thread.currentThread());
		RUNNING_JOBS.put(id, ctx);
		ConnectionManager.pushResLicense(LICENSED.remove(id));
		try {
			Job job = SUBMITTED.remove(id);
			if (job == null) {
				job = restore(id);
			}
			job.run(ctx);
			finish(id, ctx.isCancelled() ? CANCELLED : COMPLETED, null);
		} catch (Throwable e) {
			LOG.error("job " + id + " failed", e);
			finish(id, ctx.isCancelled() ? CANCELLED : FAILED, StringUtil.toString(e));
		} finally {
			ConnectionManager.popResLicense();
			RUNNING_JOBS.remove(id);
		}
	}

	private static Job restore(long id) {
		List<JobInfo> jobs = load("fid=?", values(id), types(Types.BIGINT));
		if (jobs.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("作业记录(%s)不存在。", "JobEngine_0",
					"isc-iscb-platform-formplugin", new Object[0]), id));
		}
		JobInfo info = jobs.get(0);
		JobFactory factory = findFactory(info.getType());
		if (factory == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("作业类型(%s)没有对应的作业工厂，无法重建作业。",
					"JobEngine_1", "isc-iscb-platform-formplugin", new Object[0]), info.getType()));
		}
		return factory.restore(info);
	}

	private static void finish(long id, String state, String error) {
		update("update " + TABLE + " set fstate=?, fend_time=?, ferror_tag=?"
				+ (COMPLETED.equals(state) ? ", fprogress=100" : "") + " where fid=? and fstate=?",
				values(state, now(), error, id, RUNNING),
				types(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
	}

	/** 启动时：本节点上次运行中断的作业记为失败，已分派未运行的重新待分派；其它节点的作业不动 */
	private static void recover() {
		String error = ResManager.loadKDString("服务重启，作业运行被中断。", "JobEngine_2", "isc-iscb-platform-formplugin", new Object[0]);
		List<JobInfo> interrupted = load("fstate=? and (fnode=? or fnode is null)", values(RUNNING, NODE), types(Types.VARCHAR, Types.VARCHAR));
		update("update " + TABLE + " set fstate=?, fend_time=?, ferror_tag=? where fstate=? and (fnode=? or fnode is null)",
				values(FAILED, now(), error, RUNNING, NODE), types(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
		for (JobInfo job : interrupted) {
			JobFactory factory = findFactory(job.getType());
			if (factory != null) {
				factory.interrupted(job, error);
			}
		}
		update("update " + TABLE + " set fstate=? where fstate=? and (fnode=? or fnode is null)", values(READY, WAITING, NODE),
				types(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
	}

	@SuppressWarnings("unchecked")
	private static List<JobInfo> load(String where, List<Object> values, List<Integer> types) {
		List<DataRow> rows = query("select " + COLUMNS + " from " + TABLE + " where " + where, values, types);
		List<JobInfo> jobs = new ArrayList<JobInfo>(rows.size());
		for (DataRow row : rows) {
			Object params = Json.toObject(D.s(row.get("fparams_tag")));
			jobs.add(new JobInfo(D.l(row.get("fid")), D.s(row.get("ftype")), D.s(row.get("fname")),
					D.l(row.get("fjob_owner")), D.s(row.get("fstate")), (Map<String, Object>) params));
		}
		return jobs;
	}

	private static int update(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn);
		}
	}

	private static List<DataRow> query(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, values, types);
		} finally {
			DbUtil.close(cn);
		}
	}

	private static List<Object> values(Object... values) {
		return Arrays.asList(values);
	}

	private static List<Integer> types(Integer... types) {
		return Arrays.asList(types);
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
