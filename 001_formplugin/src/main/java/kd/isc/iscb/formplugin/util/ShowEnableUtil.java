/*
 * Reports whether an isc_base_schema record points at the given data schema. Ids of zero or below
 * return false without a query.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按钮可用的判断
 */
public class ShowEnableUtil {

	/** 集成对象是否已有基础数据模型 */
	public static boolean IsBaseSchemaExist(long dataSchemaId) {
		return dataSchemaId > 0 && QueryServiceHelper.exists("isc_base_schema", new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
	}
}
