/*
 * Opens the deployment form for a solution record, or reopens the job of an import already in
 * progress. deploy looks for a deploy bill of this solution in IMPORTING progress; if that bill
 * has a job, the job's view is reopened, otherwise a new deploy bill is built. Building copies the
 * solution header into a new isc_dts_solution_deploy record and batch-inserts one row per main and
 * per referenced resource into two tables, all keyed by that bill's id, and only then shows the
 * modal form on the bill.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class DeployUtil {
	public static void deploy(IFormView view, AbstractFormPlugin plugin, long pkValue) {
		// Only bills of this solution whose progress is still IMPORTING match; a bill at any other
		// progress leads to a new bill being built.
		DynamicObject[] deployArray = BusinessDataServiceHelper.load("isc_dts_solution_deploy", "id,resid",
				new QFilter[] { new QFilter("resid", "=", D.s(pkValue)).and(new QFilter("progress", "=", "IMPORTING")) });
		if (deployArray.length != 0) {
			// Only the first matching bill and the first of its jobs are used.
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(deployArray[0].getPkValue()));
			if (!jobs.isEmpty()) {
				JobInfo jobInfo = jobs.get(0);
				FormOpener.reopenJob(plugin, jobInfo.getId(), jobInfo.getTitle(), "imported");
			} else {
				// A bill in IMPORTING with no job also leads to a new bill; the old record is left
				// unchanged.
				openDeployForm(view, plugin, pkValue);
			}
		} else {
			openDeployForm(view, plugin, pkValue);
		}
	}

	private static void openDeployForm(IFormView view, AbstractFormPlugin plugin, long pkValue) {
		// The bill and its entry rows are written before the form opens, so the form can load them
		// by pk id.
		long id = saveAsDtsImpl2(pkValue);

		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_solution_deploy");
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		// MUTEX_OBJ_ID carries the solution id, not the new bill id.
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(pkValue));
		param.setCustomParam("entity", "isc_solution_center_m");
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("部署解决方案", "DeployUtil_0", "isc-iscb-platform-formplugin"));
		// When the modal closes, the plugin gets a callback with the action id "importschema".
		param.setCloseCallBack(new CloseCallBack(plugin, "importschema"));
		view.showForm(param);
	}

	private static long saveAsDtsImpl2(long pkValue) {
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(pkValue, "isc_solution_center_m");
		
		DynamicObjectCollection mainEntries = solution.getDynamicObjectCollection("main_resources");
		// This check runs before saveHead, so an empty main resource list throws and nothing is
		// written.
		if (mainEntries.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("当前解决方案的资源列表为空，请通过【方案订阅】进行方案资源的下载，下载资源后再进行部署操作。", "DeployUtil_1", "isc-iscb-platform-formplugin"));
		}
		
		// The head is saved first, and its id becomes FID of every main and referenced entry row.
		long billId = saveHead(solution);
		saveMainContents(billId, mainEntries);

		DynamicObjectCollection refEntries = solution.getDynamicObjectCollection("ref_resources");
		if (!refEntries.isEmpty()) {
			saveRefContents(billId, refEntries);
		}
		return billId;
	}

	private static long saveHead(DynamicObject solution) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
		// The id is generated here rather than left to the save, so it can be returned and reused
		// as the key of the entry rows.
		long billId = IDService.get().genLongId();
		object.set("id", billId);
		object.set("billstatus", 'A');
		object.set("creator", RequestContext.get().getUserId());
		// The bill number is a hash of a random UUID, so it carries no order or sequence.
		object.set("billno", Hash.mur32(UUID.randomUUID().toString()));
		object.set("resid", solution.getPkValue());
		object.set("res_version", solution.get("version"));
		object.set("res_type", FileResourceUtil.getEntityTitle("isc_solution_center_m"));
		// A new bill starts at PARSED/READY, so the IMPORTING query in deploy does not match it.
		object.set("progress", "PARSED");
		object.set("state", "READY");
		object.set("modifytime", D.t(System.currentTimeMillis()));
		object.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[] { object });
		return billId;
	}

	private static void saveMainContents(long billId, DynamicObjectCollection mainEntries) {
		// One 12-value array per entry feeds a single batched insert; the index order must match
		// the column order in the SQL below.
		List<Object[]> allParams = new ArrayList<>(mainEntries.size());
		for (int i = 0; i < mainEntries.size(); i++) {
			DynamicObject e = (DynamicObject) mainEntries.get(i);
			Object[] params = new Object[12];
			params[0] = billId;
			params[1] = IDService.get().genLongId();
			// FSEQ is the 1-based entry position, so the third entry gets 3.
			params[2] = i + 1;
			params[3] = "INSERT";
			params[4] = e.getString("main_res_name");
			params[5] = e.getString("main_res_number");
			params[6] = D.t(e.get("main_res_time"));
			DynamicObject type = e.getDynamicObject("main_res_type");
			String entity = D.s(type.getPkValue());
			String pk = D.s(e.get("main_res_pk"));
			// The local time is looked up by the resource's type pk as entity and its pk, and is
			// kept apart from the source time in index 6.
			params[7] = SolutionUtil.getLocalTime(entity, pk);
			params[8] = "READY";
			params[9] = e.getString("main_res_content_tag");
			params[10] = pk;
			// FTYPE is the display text "name(number)", so a type named A with number B gives
			// "A(B)".
			params[11] = type.getString("name") + "(" + type.getString("number") + ")";
			allParams.add(params);
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2("
				+ "FID,FENTRYID, FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,"
				+ "    FCONTENT,FRES_PK, FTYPE)"
				+ "VALUES("
				+ "?,?,?,?,"
				+ "    ?,?,?,?,?,"
				+ "    ?,?,?)";
		// All rows go in one batch on the ISCB route.
		DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
	}

	private static void saveRefContents(long billId, DynamicObjectCollection refEntries) {
		// An empty list returns early, so no empty batch is sent.
		if (refEntries.isEmpty()) {
			return;
		}
		List<Object[]> allParams = new ArrayList<>(refEntries.size());
		for (int i = 0; i < refEntries.size(); i++) {
			DynamicObject e = (DynamicObject) refEntries.get(i);
			// Same layout as the main entries, but it reads the ref_res_* fields and writes to
			// T_ISCB_DTS_IMP_RRS2; FSEQ starts again at 1.
			Object[] params = new Object[12];
			params[0] = billId;
			params[1] = IDService.get().genLongId();
			params[2] = i + 1;
			params[3] = "INSERT";
			params[4] = e.getString("ref_res_name");
			params[5] = e.getString("ref_res_number");
			params[6] = D.t(e.get("ref_res_time"));
			DynamicObject type = e.getDynamicObject("ref_res_type");
			String entity = D.s(type.getPkValue());
			String pk = D.s(e.get("ref_res_pk"));
			params[7] = SolutionUtil.getLocalTime(entity, pk);
			params[8] = "READY";
			params[9] = e.getString("ref_res_content_tag");
			params[10] = pk;
			params[11] = type.getString("name") + "(" + type.getString("number") + ")";
			allParams.add(params);
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2("
				+ "FID,FENTRYID, FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,    FCONTENT,FRES_PK,FTYPE)VALUES("
				+ "?,?,?,?,     "
				+ "?,?,?,?,   "
				+ " ?,?,?,?)";
		DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
	}
}
