/*
 * Describes one database index as a name, a uniqueness flag and an ordered list of columns, each
 * paired with whether it sorts ascending; columns keep the order in which addColumn is called.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.misc.Pair;

/**
 * 数据库表的一个索引：名称、是否唯一、按顺序的列（列名与是否升序）
 */
public class Index {
	private final String name;
	private final boolean unique;
	private final List<Pair<String, Boolean>> columns = new ArrayList<Pair<String, Boolean>>();

	public Index(String name, boolean unique) {
		this.name = name;
		this.unique = unique;
	}

	public String getName() {
		return name;
	}

	public boolean isUnique() {
		return unique;
	}

	public List<Pair<String, Boolean>> getColumns() {
		return columns;
	}

	public void addColumn(String column, boolean ascending) {
		columns.add(new Pair<String, Boolean>(column, ascending));
	}

	@Override
	public String toString() {
		// Appends the column list's own text to the name with no separator.
		return name + columns;
	}
}
