/*
 * Imports the rows of an import bill. Dependency rows are imported first, then main rows, and each
 * outcome is written back to the row's entry table. Progress and state are written directly to
 * T_ISCB_DTS_IMP2 through FileResourceParseJob.setProgress. Subclasses can change the omit
 * decision through getOmitReason and add work through afterImport. The actual save of each row
 * goes through ImportDynamicObject.executeImport.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 导入单（isc_dts_imp、isc_dts_solution_deploy，表 T_ISCB_DTS_IMP2）的导入：先导入依赖资源，再导入主资源。
 * <p>
 * 每行按 ImportController 判断是否导入：不导入的记为 OMITTED，导入成功的记为 SUCCESS，失败的记为 FAILED（堆栈记入该行）；
 * 解析时已失败的行不导入。导入单的进度先为 IMPORTING，完成后为 IMPORTED，有失败的行时状态为 FAILED，否则为 SUCCESS。
 */
public abstract class AbstractImportJob extends AbstractJob {
	public static final String BILL_ENTITY = "isc_dts_solution_deploy";
	public static final String MAIN_TABLE = "T_ISCB_DTS_IMP_MRS2";
	public static final String REF_TABLE = "T_ISCB_DTS_IMP_RRS2";

	/**
	 * The bill id also forms the job's parameter map, which the factories read back.
	 */
	protected final long billId;

	/** 同一导入单同时只有一个作业 */
	protected AbstractImportJob(Class<? extends JobFactory> factory, long billId, String title) {
		super(factory, title, billId, Collections.<String, Object>singletonMap("billId", billId));
		this.billId = billId;
	}

	@Override
	public void run(JobContext ctx) {
		// Row states come from this single load; updates made while the job runs are written to
		// the tables, not to this object.
		DynamicObject bill = loadBill(billId);
		FileResourceParseJob.setProgress(billId, "IMPORTING", null);
		DynamicObjectCollection refs = bill.getDynamicObjectCollection("ref_resources");
		DynamicObjectCollection mains = bill.getDynamicObjectCollection("main_resources");
		// With 3 dependency rows and 1 main row, progress goes 25, 50, 75, 100.
		int total = refs.size() + mains.size();
		int done = 0;
		boolean failed = false;
		for (DynamicObject row : refs) {
			// Dependencies are imported first so they exist before the main rows that refer to
			// them are saved; |= keeps any earlier failure.
			failed |= !importRow(REF_TABLE, row, "ref_");
			ctx.setProgress(++done * 100 / total);
		}
		for (DynamicObject row : mains) {
			failed |= !importRow(MAIN_TABLE, row, "main_");
			ctx.setProgress(++done * 100 / total);
		}
		// The hook runs before the final progress and state are written.
		afterImport(bill, failed);
		FileResourceParseJob.setProgress(billId, "IMPORTED", failed ? "FAILED" : "SUCCESS");
	}

	/** 导入完成后（failed：有失败的行） */
	protected void afterImport(DynamicObject bill, boolean failed) {
	}

	/** 不导入的原因，导入时为 null */
	protected String getOmitReason(String op, String entity, Object id, String trace) {
		return ImportController.checkImportResource(op, entity, id, trace);
	}

	/** 导入一行，返回是否没有失败 */
	@SuppressWarnings("unchecked")
	private boolean importRow(String table, DynamicObject row, String prefix) {
		String state = D.s(row.get(prefix + "state"));
		// Rows that failed during parsing count as failures and are not retried; rows that already
		// succeeded are skipped on a rerun.
		if ("FAILED".equals(state)) {
			return false;
		}
		if ("SUCCESS".equals(state)) {
			return true;
		}
		long entryId = D.l(row.getPkValue());
		try {
			String entity = FileResourceUtil.getEntityName(D.s(row.get(prefix + "res_type")));
			Object id = FileResourceUtil.parseResPK(D.s(row.get(prefix + "res_pk")), entity);
			// A non-null reason marks the row OMITTED, and the row does not count as a failure.
			String reason = getOmitReason(D.s(row.get(prefix + "importing_operation")), entity, id, D.s(row.get(prefix + "res_trace")));
			if (reason != null) {
				FileResourceUtil.setEntryState(table, entryId, "OMITTED", reason);
				return true;
			}
			// The stored JSON content is imported as a whole.
			ImportDynamicObject.executeImport((Map<String, Object>) Json.toObject(D.s(row.get(prefix + "res_content_tag"))));
			FileResourceUtil.setEntryState(table, entryId, "SUCCESS", null);
			return true;
		} catch (Exception e) {
			FileResourceUtil.setEntryState(table, entryId, "FAILED", StringUtil.toString(e));
			return false;
		}
	}

	/**
	 * Shared with FileResourceParseJob; a missing bill throws.
	 */
	static DynamicObject loadBill(long billId) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, BILL_ENTITY);
		if (bill == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("导入单(%s)不存在。", "AbstractImportJob_0",
					"isc-iscb-platform-formplugin"), billId));
		}
		return bill;
	}
}
