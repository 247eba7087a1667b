package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.imp.AbstractImportJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 资源中心的部署：导入从已下载的方案中选出的资源及其依赖的资源
 */
public class ResourceCenterDeployJob extends AbstractImportJob {

	public ResourceCenterDeployJob(long billId, String title) {
		super(billId, title);
	}

	@Override
	public String getType() {
		return Factory.class.getName();
	}

	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return "isc_dts_solution_deploy";
		}

		@Override
		public Job restore(JobInfo info) {
			return new ResourceCenterDeployJob(D.l(info.getParams().get("billId")), info.getTitle());
		}
	}
}
