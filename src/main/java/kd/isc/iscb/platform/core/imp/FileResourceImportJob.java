/*
 * Imports the resources parsed into an isc_dts_imp bill, using the shared AbstractImportJob flow.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.util.dt.D;

/**
 * 资源导入：导入单中解析出的资源
 */
public class FileResourceImportJob extends AbstractImportJob {

	public FileResourceImportJob(long billId, String title) {
		super(Factory.class, billId, title);
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			// Rebuilds the job from the stored billId parameter and title.
			super("isc_dts_imp", info -> new FileResourceImportJob(D.l(info.getParams().get("billId")), info.getTitle()));
		}
	}
}
