/*
 * Builds SQL for incremental reads over a time column: one query finds the largest time in a
 * window, the other selects the rows in a window. Owner, table and column names are appended
 * verbatim, while the window bounds are left as ? placeholders.
 */
package com.github.obmemex.schedule2.tools;

public class SqlBuilder {
    private String owner;
    private String table;
    private String sjc;

    public SqlBuilder(String owner, String table, String sjc) {
        this.owner = owner;
        this.table = table;
        this.sjc = sjc;
    }

    /**
     * Binds the inclusive upper bound first, then the exclusive lower bound.
     */
    public String maxSql(){
        return new StringBuilder()
                .append("select MAX(").append(sjc).append(") ")
                .append(" from ").append(owner).append(".").append(table)
                .append(" where ").append(sjc).append(" <= ? ")
                .append(" and ").append(sjc).append(" > ? ").toString();
    }

    /**
     * The bound order is reversed from maxSql: exclusive lower bound first, then inclusive upper
     * bound. The table is not qualified with owner.
     */
    public String readSql(){
        return new StringBuilder()
                .append("select * from ").append(table)
                .append(" where ").append(sjc).append(" > ?")
                .append(" and ").append(sjc).append(" <= ?").toString();
    }
}
