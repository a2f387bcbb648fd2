// Replaces the data-access framework's Join: base table to referenced table on column pairs and/or a
// criteria. Join type 1 = LEFT OUTER, 2 = INNER (as the callers use the literals).
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Join implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private Table baseTable;
    private Table referencedTable;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private Criteria criteria;
    private int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseAlias, String referencedAlias, int joinType) {
        this.baseTable = new Table(baseTable, baseAlias);
        this.referencedTable = new Table(referencedTable, referencedAlias);
        this.baseTableColumns = baseColumns;
        this.referencedTableColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return joinType == j.joinType && baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable)
                && Arrays.equals(baseTableColumns, j.baseTableColumns)
                && Arrays.equals(referencedTableColumns, j.referencedTableColumns)
                && Objects.equals(String.valueOf(criteria), String.valueOf(j.criteria));
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseTable, referencedTable, joinType);
    }

    @Override
    public Join clone() {
        try {
            Join j = (Join) super.clone();
            j.criteria = criteria == null ? null : criteria.clone();
            return j;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return (joinType == INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ") + baseTable + "->" + referencedTable + " "
                + Arrays.toString(baseTableColumns) + "=" + Arrays.toString(referencedTableColumns)
                + (criteria == null ? "" : " " + criteria);
    }
}
