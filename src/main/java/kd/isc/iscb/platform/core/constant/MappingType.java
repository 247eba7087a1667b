/*
 * Maps a 'source_target' pair of MetaType names to one of the mapping kinds; for example,
 * TABLE_ENTITY gives DATA_DATA.
 */
package kd.isc.iscb.platform.core.constant;

import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 值转换规则的映射类型：源与目标集成对象各是基础数据（表、视图、实体、查询等）、枚举还是元素
 */
public enum MappingType {
	DATA_DATA, DATA_ENUM, DATA_ELEMENT, ENUM_DATA, ENUM_ENUM, ENUM_ELEMENT, ELEMENT_DATA, ELEMENT_ENUM, ELEMENT_ELEMENT, UNKNOWN;

	public String getType() {
		return name();
	}

	/** 按"源种类_目标种类"（集成对象的种类，如 TABLE_ENTITY）得到映射类型 */
	public static MappingType getType(String types) {
		if (types == null) {
			return UNKNOWN;
		}
		for (MetaType src : MetaType.values()) {
			// The first MetaType whose name plus '_' is a prefix of the string decides the source.
			// The rest of the string must itself be a MetaType name.
			if (types.startsWith(src.name() + '_')) {
				String tar = kind(types.substring(src.name().length() + 1));
				return tar == null || kind(src.name()) == null ? UNKNOWN : valueOf(kind(src.name()) + '_' + tar);
			}
		}
		return UNKNOWN;
	}

	private static String kind(String type) {
		if (MetaType.ENUM.name().equals(type) || MetaType.ELEMENT.name().equals(type)) {
			return type;
		}
		try {
			// ENUM and ELEMENT keep their own kind. EVT_RSC and unknown names give null, and
			// therefore UNKNOWN. Every other MetaType counts as DATA.
			return MetaType.valueOf(type) == MetaType.EVT_RSC ? null : "DATA";
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
