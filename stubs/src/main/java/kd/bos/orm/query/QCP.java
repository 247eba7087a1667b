// Stand-in for the host platform's filter operators (kd.bos).
package kd.bos.orm.query;

/**
 * Of these, ObjectTypes handles only =, <>, in and like.
 */
public class QCP {
	public static final String equals = "=";
	public static final String not_equals = "<>";
	public static final String large_than = ">";
	public static final String large_equals = ">=";
	public static final String less_than = "<";
	public static final String less_equals = "<=";
	public static final String like = "like";
	public static final String not_like = "not like";
	public static final String in = "in";
	public static final String not_in = "not in";
	public static final String is_null = "is null";
	public static final String is_notnull = "is not null";
}
