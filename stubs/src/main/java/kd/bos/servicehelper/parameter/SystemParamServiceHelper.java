// Stand-in for the host platform's parameter service (kd.bos): an application's parameters, kept as
// JSON values in the table t_bos_app_param of the one database.
package kd.bos.servicehelper.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		Map<String, Object> values = new LinkedHashMap<>();
		try (Connection cn = DB.getConnection();
				PreparedStatement ps = cn.prepareStatement("SELECT fkey, fvalue FROM t_bos_app_param WHERE fappid = ?")) {
			ps.setString(1, param.getAppId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.put(rs.getString(1), JSON.parse(rs.getString(2)));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return values;
	}

	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return loadAppParameterFromCache(param).get(key);
	}

	public static void saveAppParameter(AppParam param, Map<String, Object> values) {
		try (Connection cn = DB.getConnection();
				PreparedStatement ps = cn.prepareStatement("MERGE INTO t_bos_app_param (fappid, fkey, fvalue) KEY (fappid, fkey) VALUES (?, ?, ?)")) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				ps.setString(1, param.getAppId());
				ps.setString(2, e.getKey());
				ps.setString(3, JSON.toJSONString(e.getValue()));
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
