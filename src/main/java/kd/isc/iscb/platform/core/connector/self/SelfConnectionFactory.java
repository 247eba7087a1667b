package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;

/**
 * 当前账套连接器：本平台自己的数据库
 */
public class SelfConnectionFactory extends JdbcConnectionFactory {
	@Override
	protected Connection open(DynamicObject cfg) {
		return DB.getConnection();
	}
}
