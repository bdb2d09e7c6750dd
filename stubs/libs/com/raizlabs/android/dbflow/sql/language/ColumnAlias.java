// Stand-in for DBFlow 2.x's ColumnAlias: a column, optionally qualified by a table alias, optionally renamed with AS.
package com.raizlabs.android.dbflow.sql.language;

public class ColumnAlias {

    private final String column;
    private String alias;

    private ColumnAlias(String column) {
        this.column = column;
    }

    public static ColumnAlias column(String columnName) {
        return new ColumnAlias(quote(columnName));
    }

    public static ColumnAlias columnWithTable(String tableName, String columnName) {
        return new ColumnAlias(quote(tableName) + "." + quote(columnName));
    }

    public ColumnAlias as(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * The column without its alias, as used in conditions and GROUP BY.
     */
    public String getColumnQuery() {
        return column;
    }

    /**
     * The column as a result column of a SELECT.
     */
    public String getQuery() {
        return alias == null ? column : column + " AS " + quote(alias);
    }

    public static String quote(String name) {
        return "`" + name + "`";
    }
}
