package com.welvizo.MR.data.mainprovider.tables;

/**
 * Columns of the nodes table, paired by index with their SQL types. DatabaseHelper adds _id.
 * The generic T1..T9 (text) and I1..I9 (integer) columns hold the fields of each node type.
 */
public final class NodeTableColumns {

    public static final String[] columnNames = {
            "doc_id", "uid", "type", "invisible", "inactive", "disabled", "bookmarked", "parent",
            "order_in_parent", "bookmark_value", "search_value",
            "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9",
            "I1", "I2", "I3", "I4", "I5", "I6", "I7", "I8", "I9"
    };

    public static final String[] columnTypes = {
            "INTEGER", "TEXT", "TEXT", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "TEXT",
            "INTEGER", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"
    };
}
