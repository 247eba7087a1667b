/*
 * Wraps an optional license number; a null number means the connection takes no license and
 * reports "no".
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * 数据中心一个连接的许可：平台许可服务分给它的许可号，没有许可号的连接不占许可
 */
public class ConnectionInfo {
	private final String licenseSN;

	ConnectionInfo(String licenseSN) {
		this.licenseSN = licenseSN;
	}

	/** 是否占用许可：yes / no */
	public String getStateString() {
		return licenseSN == null ? "no" : "yes";
	}

	public String getLicenseSN() {
		return licenseSN;
	}
}
