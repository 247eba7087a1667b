/*
 * An import job for resource center deployment; the import work is in AbstractImportJob, and
 * Factory rebuilds the job from its billId param and title.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.imp.AbstractImportJob;
import kd.isc.iscb.util.dt.D;

/**
 * 资源中心的部署：导入从已下载的方案中选出的资源及其依赖的资源
 */
public class ResourceCenterDeployJob extends AbstractImportJob {

	public ResourceCenterDeployJob(long billId, String title) {
		super(Factory.class, billId, title);
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			super("isc_dts_solution_deploy", info -> new ResourceCenterDeployJob(D.l(info.getParams().get("billId")), info.getTitle()));
		}
	}
}
