// Stand-in for the host platform's attachment service (kd.bos): the files of a row's attachment
// panels, kept in the table t_bos_attachment (form, row, panel, name, URL of the file, size).
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class AttachmentServiceHelper {

	/** The files attached to a row in a panel of a form, in the order they were added. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey) {
		List<Map<String, Object>> list = new ArrayList<>();
		try (Connection cn = DB.getConnection(); PreparedStatement ps = cn.prepareStatement(
				"SELECT fuid, fname, furl, fsize FROM t_bos_attachment WHERE fformid = ? AND finterid = ? AND fattachmentpanel = ? ORDER BY fseq")) {
			ps.setString(1, formId);
			ps.setString(2, String.valueOf(pkId));
			ps.setString(3, attachmentKey);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> a = new LinkedHashMap<>();
					a.put("uid", rs.getString(1));
					a.put("name", rs.getString(2));
					a.put("url", rs.getString(3));
					a.put("size", rs.getLong(4));
					list.add(a);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return list;
	}

	/** The files of a row's panel are now these. */
	public static void save(String formId, Object pkId, String attachmentKey, List<Map<String, Object>> attachments) {
		try (Connection cn = DB.getConnection()) {
			try (PreparedStatement ps = cn.prepareStatement(
					"DELETE FROM t_bos_attachment WHERE fformid = ? AND finterid = ? AND fattachmentpanel = ?")) {
				ps.setString(1, formId);
				ps.setString(2, String.valueOf(pkId));
				ps.setString(3, attachmentKey);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = cn.prepareStatement("INSERT INTO t_bos_attachment (fformid, finterid, fattachmentpanel, fseq, fuid, fname, furl, fsize)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
				for (int i = 0; i < attachments.size(); i++) {
					Map<String, Object> a = attachments.get(i);
					ps.setString(1, formId);
					ps.setString(2, String.valueOf(pkId));
					ps.setString(3, attachmentKey);
					ps.setInt(4, i + 1);
					ps.setString(5, String.valueOf(a.get("uid")));
					ps.setString(6, String.valueOf(a.get("name")));
					ps.setString(7, String.valueOf(a.get("url")));
					ps.setLong(8, a.get("size") instanceof Number ? ((Number) a.get("size")).longValue() : 0L);
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
