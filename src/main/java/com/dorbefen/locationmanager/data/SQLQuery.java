/*
 * Mutable filter that TSLog applies when reading its history; the defaults select every record,
 * oldest first, with no limit.
 */
package com.dorbefen.locationmanager.data;

/**
 * Selects log records: a time range (ms; end 0 = no end), a limit (-1 = none) and an order.
 */
public class SQLQuery {
    public static final String ORDER_ASC = "ASC";
    public static final String ORDER_DESC = "DESC";

    public long start = 0;
    public long end = 0;
    public int limit = -1;
    public String order = ORDER_ASC;

    public static SQLQuery create() {
        return new SQLQuery();
    }
}
