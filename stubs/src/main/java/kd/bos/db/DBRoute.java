// Stand-in for the host platform's database route (kd.bos): every route is the one H2 database.
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
