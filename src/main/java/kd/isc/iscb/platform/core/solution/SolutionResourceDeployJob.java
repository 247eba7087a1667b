/*
 * Deploys a solution through the shared import job and, after a fully successful import, marks the
 * source solution as deployed.
 */
package kd.isc.iscb.platform.core.solution;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.imp.AbstractImportJob;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 方案部署：导入方案的资源；没有失败的资源时，方案（导入单的 resid）记为已部署，部署次数加一
 */
public class SolutionResourceDeployJob extends AbstractImportJob {

	public SolutionResourceDeployJob(long billId, String title) {
		super(Factory.class, billId, title);
	}

	@Override
	protected void afterImport(DynamicObject bill, boolean failed) {
		// Nothing is updated when any resource failed or the bill names no solution (resid 0).
		if (failed || D.l(bill.get("resid")) == 0) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Example: a null deploy count becomes 0 + 1 = 1; a count of 2 becomes 3.
			DbUtil.executeUpdate(cn, "UPDATE T_ISC_SOLUTION_CENTER SET fis_deployed = '1', fdeploytimes = COALESCE(fdeploytimes, 0) + 1 WHERE fid = ?",
					Arrays.<Object>asList(D.l(bill.get("resid"))), Arrays.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			super("isc_dts_solution_deploy", info -> new SolutionResourceDeployJob(D.l(info.getParams().get("billId")), info.getTitle()));
		}
	}
}
