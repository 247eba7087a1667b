/*
 * Nine constants naming the kinds an integration object can take.
 */
package kd.isc.iscb.util.connector.server;

/**
 * 集成对象（元数据）的种类
 */
public enum MetaType {
	TABLE, VIEW, ENTITY, ENUM, STRUCT, SERVICE, QUERY, ELEMENT, EVT_RSC
}
