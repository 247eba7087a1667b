package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 资源导入：导入单中解析出的资源
 */
public class FileResourceImportJob extends AbstractImportJob {

	public FileResourceImportJob(long billId, String title) {
		super(billId, title);
	}

	@Override
	public String getType() {
		return Factory.class.getName();
	}

	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return "isc_dts_imp";
		}

		@Override
		public Job restore(JobInfo info) {
			return new FileResourceImportJob(D.l(info.getParams().get("billId")), info.getTitle());
		}
	}
}
