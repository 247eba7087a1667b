package kd.isc.iscb.util.db;

/**
 * 数据表：直接读写数据表的连接器（doDataAction）所写入的主表与分录表
 */
public class Table {
}
